// Stand-in for the GreedyGame ads SDK (not served): loads an ad through a partner SDK (AdMob,
// Facebook, MoPub). No partner SDK is present, so load() reports an error to the event listener.
package com.greedygame.sdkx.core;

import android.content.Context;

import com.greedygame.core.AppConfig;

import ad.process.AdContainer;
import ad.process.AdEventListener;
import ad.process.AdProcessorListener;
import unitconfig.UnitConfig;

public class PartnerAdLoader {

    private final AdEventListener eventListener;

    private PartnerAdLoader(Builder builder) {
        this.eventListener = builder.eventListener;
    }

    public void load() {
        if (eventListener != null) {
            eventListener.onErrorCodes("Partner ad SDKs are not available");
        }
    }

    public static class Builder {
        private final Context context;
        private AdContainer adContainer;
        private AppConfig appConfig;
        private String cacheDirectory;
        private SdkCore sdkCore;
        private AdEventListener eventListener;
        private AdProcessorListener listener;
        private UnitConfig unitConfig;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdContainer(AdContainer adContainer) {
            this.adContainer = adContainer;
            return this;
        }

        public Builder setAppConfig(AppConfig appConfig) {
            this.appConfig = appConfig;
            return this;
        }

        public Builder setCacheDirectory(String cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public Builder setSdkCore(SdkCore sdkCore) {
            this.sdkCore = sdkCore;
            return this;
        }

        public Builder setEventListener(AdEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public Builder setListener(AdProcessorListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUnitConfig(UnitConfig unitConfig) {
            this.unitConfig = unitConfig;
            return this;
        }

        public PartnerAdLoader build() {
            return new PartnerAdLoader(this);
        }
    }
}
