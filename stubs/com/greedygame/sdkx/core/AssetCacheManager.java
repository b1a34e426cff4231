// Stand-in for the GreedyGame ads SDK (not served): the SDK's asset cache.
package com.greedygame.sdkx.core;

import android.net.Uri;

import java.util.List;

import cache.AssetRequest;
import cache.CacheResponse;

public interface AssetCacheManager {
    void registerUrls(List<String> urls);

    Uri getCachedUri(String url);

    byte[] getCachedBytes(String url);

    void download(AssetRequest request, CacheListener listener);

    interface CacheListener {
        void onCacheResult(CacheResponse cacheResModel);
    }
}
