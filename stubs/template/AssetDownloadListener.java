// Stand-in for the GreedyGame ads SDK (not served): told when a template asset download ends.
package template;

import models.CacheResponse;

public interface AssetDownloadListener {
    void onDownloaded(CacheResponse cacheResponse);
}
