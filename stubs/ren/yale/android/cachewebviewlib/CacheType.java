// Working replacement for CacheWebView (not served): how the web view cache decides what to keep.
package ren.yale.android.cachewebviewlib;

public enum CacheType {
    /** Keep and reuse responses as their HTTP cache headers allow. */
    NORMAL
}
