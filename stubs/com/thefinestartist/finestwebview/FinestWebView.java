// Working replacement for FinestWebView (not served): the builder the app calls, under the member
// names the app uses; o0(url) opens FinestWebViewActivity, an in-app WebView under a toolbar title.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Collects the options for one in-app web view and starts it. Member names follow the callers:
 * a0 theme, j0 default title, H0 JavaScript, y0 DOM storage, C0 load with overview mode (wide
 * view port), b0 show the url under the title, k0 share menu entry, s0 take the title from the
 * page, r0 divider height under the toolbar in pixels, o0 show the url.
 */
public class FinestWebView {

    static final String EXTRA_URL = "finestwebview.url";
    static final String EXTRA_THEME = "finestwebview.theme";
    static final String EXTRA_TITLE = "finestwebview.title";
    static final String EXTRA_JAVASCRIPT = "finestwebview.javascript";
    static final String EXTRA_DOM_STORAGE = "finestwebview.dom_storage";
    static final String EXTRA_OVERVIEW = "finestwebview.overview";
    static final String EXTRA_SHOW_URL = "finestwebview.show_url";
    static final String EXTRA_SHARE = "finestwebview.share";
    static final String EXTRA_TITLE_FROM_HTML = "finestwebview.title_from_html";
    static final String EXTRA_DIVIDER_HEIGHT = "finestwebview.divider_height";

    private final Context context;
    private int theme;
    private int titleDefault;
    private boolean javaScriptEnabled = true;
    private boolean domStorageEnabled;
    private boolean loadWithOverviewMode;
    private boolean showUrl = true;
    private boolean showMenuShareVia = true;
    private boolean updateTitleFromHtml = true;
    private int dividerHeight = -1;

    public FinestWebView(Context context) {
        this.context = context;
    }

    /** The activity's theme (a style resource). */
    public FinestWebView a0(int theme) {
        this.theme = theme;
        return this;
    }

    /** The title (a string resource) shown until the page has one of its own. */
    public FinestWebView j0(int titleDefault) {
        this.titleDefault = titleDefault;
        return this;
    }

    public FinestWebView H0(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
        return this;
    }

    public FinestWebView y0(boolean domStorageEnabled) {
        this.domStorageEnabled = domStorageEnabled;
        return this;
    }

    public FinestWebView C0(boolean loadWithOverviewMode) {
        this.loadWithOverviewMode = loadWithOverviewMode;
        return this;
    }

    public FinestWebView b0(boolean showUrl) {
        this.showUrl = showUrl;
        return this;
    }

    public FinestWebView k0(boolean showMenuShareVia) {
        this.showMenuShareVia = showMenuShareVia;
        return this;
    }

    public FinestWebView s0(boolean updateTitleFromHtml) {
        this.updateTitleFromHtml = updateTitleFromHtml;
        return this;
    }

    /** Height in pixels of the line under the toolbar; 0 hides it. */
    public FinestWebView r0(int dividerHeight) {
        this.dividerHeight = dividerHeight;
        return this;
    }

    /** Opens the url in FinestWebViewActivity with the options set so far. */
    public void o0(String url) {
        Intent intent = new Intent(context, FinestWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_THEME, theme);
        intent.putExtra(EXTRA_TITLE, titleDefault);
        intent.putExtra(EXTRA_JAVASCRIPT, javaScriptEnabled);
        intent.putExtra(EXTRA_DOM_STORAGE, domStorageEnabled);
        intent.putExtra(EXTRA_OVERVIEW, loadWithOverviewMode);
        intent.putExtra(EXTRA_SHOW_URL, showUrl);
        intent.putExtra(EXTRA_SHARE, showMenuShareVia);
        intent.putExtra(EXTRA_TITLE_FROM_HTML, updateTitleFromHtml);
        intent.putExtra(EXTRA_DIVIDER_HEIGHT, dividerHeight);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
