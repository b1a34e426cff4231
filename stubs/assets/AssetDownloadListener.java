// Stand-in for the GreedyGame ads SDK (not served): told when a native ad's asset download ends.
package assets;

import cache.CacheResponse;

public interface AssetDownloadListener {
    void onDownloadComplete(CacheResponse cacheResponse);
}
