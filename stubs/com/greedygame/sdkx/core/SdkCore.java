// Stand-in for the GreedyGame ads SDK (not served): the SDK core that caches ad assets.
package com.greedygame.sdkx.core;

import cache.CacheRequest;
import cache.CacheResult;

public interface SdkCore {
    void cacheAssets(CacheRequest request, CacheListener listener);

    interface CacheListener {
        void onCacheResult(CacheResult cacheResModel);
    }
}
