// Working replacement for ChatKit (not served): the hook through which rows load their images.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

import androidx.annotation.Nullable;

public interface ImageLoader {

    /**
     * Loads url into imageView; payload is whatever the holder passes along (may be null).
     */
    void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload);
}
