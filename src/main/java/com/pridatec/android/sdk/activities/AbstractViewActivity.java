/*
 * Loads the abstract on a background executor with the shared OkHttp client, parses it with Gson,
 * and passes the result to show on the UI thread, or null on any failure. show fills the views,
 * records the abstract's url, and merges its suggestions into the AbstractViewItems singleton,
 * which every abstract screen in one reading chain shares. A screen opened from a suggestion
 * carries an extra, so it keeps that shared state instead of resetting it. Empty text fields hide
 * their views rather than showing blanks.
 */
package com.pridatec.android.sdk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.pridatec.android.sdk.AbstractViewItems;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.AbstractViewData;
import com.pridatec.android.sdk.models.AbstractViewSuggestion;

import executors.TaskExecutor;

import java.util.Date;
import java.util.Iterator;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shows the JSON abstract of a link (extra "url"): image, title, sub-title, author and date,
 * summary, a button to the full story, and the suggestions gathered in AbstractViewItems while
 * reading. A suggestion with a slug opens its own abstract beside this one; any other opens its
 * link.
 */
public class AbstractViewActivity extends AppCompatActivity {

    private static final String TAG = "AbstractViewActivity";
    /**
     * Intent flag set only by openSuggestion; when it is absent, a new reading starts.
     */
    private static final String EXTRA_FROM_ABSTRACT = "from_abstract";

    private String abstractUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abstract_view);

        abstractUrl = getIntent().getStringExtra("url");
        // a new reading starts with no suggestions; one opened from a suggestion keeps them
        if (!getIntent().getBooleanExtra(EXTRA_FROM_ABSTRACT, false)) {
            AbstractViewItems.getInstance().reset();
        }
        // The reset above runs before this check, so even a screen that closes for lack of a url
        // clears the shared suggestions.
        if (abstractUrl == null || abstractUrl.isEmpty()) {
            finish();
            return;
        }

        TaskExecutor.getInstance().getBackgroundExecutor().execute(() -> {
            AbstractViewData data = null;
            try {
                Request request = new Request.Builder().url(abstractUrl).get().build();
                // try-with-resources closes the response. A non-success status or a null body
                // leaves data null, which show handles like any other load error.
                try (Response response = Pridatec.getOkHttpClient().newCall(request).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        data = new Gson().fromJson(body.string(), AbstractViewData.class);
                    }
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "error loading abstract " + abstractUrl + ", e: " + e.getMessage());
            }
            // Copied to a final local because the lambda can capture only effectively final
            // values, and data is reassigned above.
            final AbstractViewData loaded = data;
            runOnUiThread(() -> show(loaded));
        });
    }

    private void show(AbstractViewData data) {
        // The load may finish after the user has left; the views and the toast are then skipped.
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.abstract_progress).setVisibility(View.GONE);
        if (data == null) {
            Toast.makeText(this, R.string.abstract_load_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (data.displayName != null && !data.displayName.isEmpty()) {
            setTitle(data.displayName);
        }

        ImageView image = findViewById(R.id.abstract_image);
        if (data.image != null && !data.image.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            Glide.with(this).load(data.image).into(image);
        }
        setText(R.id.abstract_title, data.title);
        setText(R.id.abstract_subtitle, data.subTitle);
        setText(R.id.abstract_meta, meta(data.author, data.dateLong));
        setText(R.id.abstract_summary, data.summary);

        // Prefers mUrl and falls back to url when mUrl is null or empty; when both are empty the
        // button keeps its layout state and gets no listener.
        final String storyUrl = data.mUrl != null && !data.mUrl.isEmpty() ? data.mUrl : data.url;
        Button readMore = findViewById(R.id.abstract_read_more);
        if (storyUrl != null && !storyUrl.isEmpty()) {
            readMore.setVisibility(View.VISIBLE);
            readMore.setOnClickListener(v -> ChromeTabUtils.getInstance(this).open(v, storyUrl, false));
        }

        AbstractViewItems items = AbstractViewItems.getInstance();
        // Records this abstract's url and drops any queued suggestion that points to it, so the
        // page being read is not offered to itself.
        if (data.url != null) {
            items.items.add(data.url);
            for (Iterator<AbstractViewSuggestion> it = items.suggestions.iterator(); it.hasNext(); ) {
                if (data.url.equals(it.next().url)) {
                    it.remove();
                }
            }
        }
        if (data.suggest != null) {
            for (AbstractViewSuggestion suggestion : data.suggest) {
                // A suggestion is queued only when add on items reports its url as new, so a link
                // already read or already suggested is skipped. Null entries and null urls are
                // ignored.
                if (suggestion != null && suggestion.url != null && items.items.add(suggestion.url)) {
                    items.suggestions.add(suggestion);
                }
            }
        }
        showSuggestions(items);
    }

    private void showSuggestions(AbstractViewItems items) {
        LinearLayout list = findViewById(R.id.abstract_suggestions);
        // Rebuilt from scratch, since the shared list may have grown or shrunk since it was last
        // drawn.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final AbstractViewSuggestion suggestion : items.suggestions) {
            View row = inflater.inflate(R.layout.item_abstract_suggestion, list, false);
            ((TextView) row.findViewById(R.id.abstract_suggestion_title)).setText(suggestion.title);
            TextView subtitle = row.findViewById(R.id.abstract_suggestion_subtitle);
            subtitle.setText(suggestion.subTitle);
            // A null or empty sub-title hides its line, the same rule setText applies.
            subtitle.setVisibility(suggestion.subTitle == null || suggestion.subTitle.isEmpty() ? View.GONE : View.VISIBLE);
            ImageView image = row.findViewById(R.id.abstract_suggestion_image);
            if (suggestion.image != null && !suggestion.image.isEmpty()) {
                Glide.with(this).load(suggestion.image).into(image);
            } else {
                image.setVisibility(View.GONE);
            }
            row.setOnClickListener(v -> openSuggestion(v, suggestion));
            list.addView(row);
        }
        // The section heading shows only when at least one suggestion is listed.
        findViewById(R.id.abstract_suggestions_title)
                .setVisibility(items.suggestions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openSuggestion(View view, AbstractViewSuggestion suggestion) {
        // A slug opens a chained abstract screen flagged with EXTRA_FROM_ABSTRACT. Without a slug
        // the link opens through ChromeTabUtils, preferring mUrl over url.
        if (suggestion.slug != null && !suggestion.slug.isEmpty()) {
            Intent intent = new Intent(this, AbstractViewActivity.class);
            // Swaps the last path segment of the current url for the slug plus .json: a url ending
            // in /dir/first.json with slug second becomes one ending in /dir/second.json. With no
            // slash, lastIndexOf gives -1, the prefix is empty, and the result is just
            // second.json.
            intent.putExtra("url", abstractUrl.substring(0, abstractUrl.lastIndexOf('/') + 1) + suggestion.slug + ".json");
            intent.putExtra(EXTRA_FROM_ABSTRACT, true);
            startActivity(intent);
        } else {
            ChromeTabUtils.getInstance(this).open(view, suggestion.mUrl != null && !suggestion.mUrl.isEmpty()
                    ? suggestion.mUrl : suggestion.url, false);
        }
    }

    /**
     * Joins the author and the medium-format date, with dateLong read as epoch milliseconds. The
     * result is the author alone, the date alone, both as "author · date", or an empty string,
     * which setText then hides.
     */
    private String meta(String author, Long dateLong) {
        StringBuilder meta = new StringBuilder();
        if (author != null && !author.isEmpty()) {
            meta.append(author);
        }
        if (dateLong != null) {
            if (meta.length() > 0) {
                meta.append(" · ");
            }
            meta.append(DateFormat.getMediumDateFormat(this).format(new Date(dateLong)));
        }
        return meta.toString();
    }

    /**
     * Shows and reveals the view when the text is non-empty, and hides it otherwise, so a missing
     * field leaves no blank gap.
     */
    private void setText(int id, String text) {
        TextView view = findViewById(id);
        if (text != null && !text.isEmpty()) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
