// Stand-in for the GreedyGame ads SDK (not served): loads, caches and resolves a native ad's
// assets.
package assets;

import android.net.Uri;

import java.util.List;

public interface AssetLoader {
    void trackUrls(List<String> urls);

    Uri resolveUri(String url);

    void downloadAssets(List<String> urls, String directive, AssetDownloadListener assetDownloadListener);

    byte[] loadAssetBytes(String url);
}
