// Working replacement for CacheWebView (not served): the app-wide interceptor, set up once by
// init(builder) and asked by the in-app web view for each resource it loads.
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private volatile WebViewCacheInterceptor interceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            interceptor = builder.build();
        }
    }

    /** Null (the WebView loads it itself) until init has run. */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        WebViewCacheInterceptor current = interceptor;
        return current != null ? current.interceptRequest(request) : null;
    }
}
