// Working replacement for FinestWebView (not served): the in-app browser activity. It is one of
// the app's BaseActivity screens (BaseActivity.onResume skips its sync for this class) and shows
// the page in a WebView under a toolbar with the title, the url, a progress bar and a share entry.
package com.thefinestartist.finestwebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * This stub's activity extends the app's BaseActivity, where the library's FinestWebViewActivity
 * extends AppCompatActivity directly.
 */
public class FinestWebViewActivity extends BaseActivity {

    private static final int MENU_SHARE = 1;

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private WebView webView;
    private boolean showUrl;
    private boolean showMenuShareVia;
    private boolean updateTitleFromHtml;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(FinestWebView.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        String url = intent.getStringExtra(FinestWebView.EXTRA_URL);
        int title = intent.getIntExtra(FinestWebView.EXTRA_TITLE, 0);
        showUrl = intent.getBooleanExtra(FinestWebView.EXTRA_SHOW_URL, true);
        showMenuShareVia = intent.getBooleanExtra(FinestWebView.EXTRA_SHARE, true);
        updateTitleFromHtml = intent.getBooleanExtra(FinestWebView.EXTRA_TITLE_FROM_HTML, true);
        int dividerHeight = intent.getIntExtra(FinestWebView.EXTRA_DIVIDER_HEIGHT, -1);
        if (dividerHeight < 0) {
            dividerHeight = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        toolbar = new Toolbar(this);
        TypedValue primary = new TypedValue();
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true)) {
            toolbar.setBackgroundColor(primary.data);
        }
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.web_divider));
        divider.setVisibility(dividerHeight == 0 ? View.GONE : View.VISIBLE);
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The WebView is placed straight into the layout; the library wraps it in a
        // pull-to-refresh layout, which this stub leaves out.
        webView = new WebView(this);
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title != 0 ? getString(title) : "");
        }
        showPageUrl(url);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(intent.getBooleanExtra(FinestWebView.EXTRA_JAVASCRIPT, true));
        settings.setDomStorageEnabled(intent.getBooleanExtra(FinestWebView.EXTRA_DOM_STORAGE, false));
        boolean overview = intent.getBooleanExtra(FinestWebView.EXTRA_OVERVIEW, false);
        settings.setLoadWithOverviewMode(overview);
        settings.setUseWideViewPort(overview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri uri = Uri.parse(link);
                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                    return false;
                }
                // mailto:, tel:, market: and the like go to the app that handles them
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // nothing handles it: stay on the page
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String link, Bitmap favicon) {
                showPageUrl(link);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse cached = WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
                return cached != null ? cached : super.shouldInterceptRequest(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (updateTitleFromHtml && pageTitle != null && !pageTitle.isEmpty() && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(pageTitle);
                }
            }
        });

        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void showPageUrl(String url) {
        if (showUrl && getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(url);
        }
    }

    /**
     * Only a share entry is offered; the library's menu can also hold refresh, find, copy-link and
     * open-with entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showMenuShareVia) {
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.web_share_via);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == MENU_SHARE) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            startActivity(Intent.createChooser(share, getString(R.string.web_share_via)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
