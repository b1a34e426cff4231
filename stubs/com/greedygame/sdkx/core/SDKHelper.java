// Stand-in for the GreedyGame ads SDK (not served): where the SDK keeps campaign files: the SDK's
// cache directory.
package com.greedygame.sdkx.core;

import com.greedygame.core.AppConfig;

public final class SDKHelper {

    public static final SDKHelper INSTANCE = new SDKHelper();

    private SDKHelper() {
    }

    public String getStorageBasePath() {
        return AppConfig.cacheDirectory;
    }
}
