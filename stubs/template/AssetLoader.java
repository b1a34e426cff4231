// Stand-in for the GreedyGame ads SDK (not served): loads, caches and resolves a template's assets.
package template;

import android.net.Uri;

import java.util.List;

public interface AssetLoader {
    void cacheUrls(List<String> urls);

    Uri resolveUri(String url);

    void downloadAssets(List<String> urls, String directive, AssetDownloadListener assetDownloadListener);

    byte[] getCachedBytes(String url);
}
