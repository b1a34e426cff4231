// Working replacement for CacheWebView (not served): serves a WebView's static resources (scripts,
// styles, images, fonts) through an OkHttp client with a disk cache, so they load from disk when
// their HTTP cache headers allow; pages themselves and non-GET requests go to the WebView as usual.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebViewCacheInterceptor {

    private static final Set<String> STATIC_EXTENSIONS = new HashSet<>(Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "bmp",
            "woff", "woff2", "ttf", "otf", "eot", "json", "mp3", "mp4"));

    private final OkHttpClient client;

    WebViewCacheInterceptor(Builder builder) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(builder.cachePath, builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the resource from the cache or the network, or null to let the WebView load it
     * itself (not a GET, not http(s), not a static resource, or the fetch failed).
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || !STATIC_EXTENSIONS.contains(extension.toLowerCase())) {
            return null;
        }
        try {
            Request.Builder okRequest = new Request.Builder().url(uri.toString());
            if (request.getRequestHeaders() != null) {
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    okRequest.header(header.getKey(), header.getValue());
                }
            }
            Response response = client.newCall(okRequest.build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                response.close();
                return null;
            }
            MediaType type = body.contentType();
            String mimeType = type != null ? type.type() + "/" + type.subtype()
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            String encoding = type != null && type.charset() != null ? type.charset().name() : null;
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                List<String> values = response.headers(name);
                headers.put(name, values.get(values.size() - 1));
            }
            String reason = response.message() == null || response.message().isEmpty() ? "OK" : response.message();
            return new WebResourceResponse(mimeType, encoding, response.code(), reason, headers, body.byteStream());
        } catch (Exception e) {
            return null;
        }
    }

    public static class Builder {
        private final Context context;
        private File cachePath;
        private File dynamicCachePath;
        private long cacheSize = 100 * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheType cacheType = CacheType.NORMAL;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
            this.cachePath = new File(this.context.getCacheDir(), "web_cache");
        }

        /** Where the cached responses are kept. */
        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        /** A second folder, made when the interceptor is built; the cache itself lives in the cache path. */
        public Builder setDynamicCachePath(File dynamicCachePath) {
            this.dynamicCachePath = dynamicCachePath;
            return this;
        }

        /** Largest size of the cache in bytes. */
        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        /** NORMAL: responses are kept and reused as their HTTP cache headers allow. */
        public Builder setCacheType(CacheType cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        public WebViewCacheInterceptor build() {
            if (dynamicCachePath != null) {
                dynamicCachePath.mkdirs();
            }
            return new WebViewCacheInterceptor(this);
        }
    }
}
