// Stand-in for the GreedyGame ads SDK (not served): the SDK configuration built by
// AppConfig.Builder. The stand-in's ad settings are empty, its SDK core caches nothing (each cache
// request reports a failure), it has no asset cache, enables no partner and sets no timeout.
package com.greedygame.core;

import android.content.Context;

import com.greedygame.commons.models.CacheStatus;
import com.greedygame.sdkx.core.AssetCacheManager;
import com.greedygame.sdkx.core.SdkCore;

import adconfig.AdConfig;
import cache.CacheResult;

public final class AppConfig {

    /** The SDK's cache directory, set when a configuration is built. */
    public static String cacheDirectory;

    private final Context context;
    private final String appId;
    private final boolean crashReporting;
    private final boolean installTracking;
    private final AdConfig adConfig = new AdConfig() {
    };
    private final SdkCore sdkCore = (request, listener) -> listener.onCacheResult(new CacheResult() {
        @Override
        public CacheStatus getStatus() {
            return CacheStatus.FAILURE;
        }

        @Override
        public String getError() {
            return "no asset cache in the ad SDK stand-in";
        }
    });

    private AppConfig(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.crashReporting = builder.crashReporting;
        this.installTracking = builder.installTracking;
        cacheDirectory = context.getCacheDir().getAbsolutePath();
    }

    public Context context() {
        return context;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public SdkCore getSdkCore() {
        return sdkCore;
    }

    public AssetCacheManager getAssetCacheManager() {
        return null;
    }

    public boolean isAdmobEnabled() {
        return false;
    }

    public boolean isFacebookEnabled() {
        return false;
    }

    public boolean isMopubEnabled() {
        return false;
    }

    /** Seconds; 0 is no timeout. */
    public int requestTimeout() {
        return 0;
    }

    public static final class Builder {
        private final Context context;
        private String appId = "";
        private boolean crashReporting = true;
        private boolean installTracking = true;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder enableCrashReporting(boolean enable) {
            this.crashReporting = enable;
            return this;
        }

        public Builder enableInstallTracking(boolean enable) {
            this.installTracking = enable;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }
}
