package com.pridatec.android.sdk.helpers;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text helpers for links.
 */
public class TextUtils {

    /**
     * Turns any text, such as a url, into a lower-case slug: accents dropped, every run of other
     * characters than a-z and 0-9 made one "-", none at either end. For example
     * "https://News.example/Big Story?id=7" gives "https-news-example-big-story-id-7".
     */
    public static String makeSlug(String text) {
        if (text == null) {
            return "";
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
    }
}
