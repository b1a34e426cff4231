// Stand-in for the GreedyGame ads SDK (not served): prepares a native ad's assets and template. The
// stand-in renders no native ads: process() reports an error to the listener. Only test code sets
// `fill`: then process() reports the ad ready.
package com.greedygame.sdkx.core;

import android.content.Context;

import com.greedygame.core.models.core.NativeMediatedAsset;
import com.greedygame.core.network.model.responses.Ad;

import listeners.AdLoadListener;

public class NativeAdProcessor {

    /** Test knob (set by tests only): native ads are prepared. */
    public static volatile boolean fill;

    private final AdLoadListener listener;

    private NativeAdProcessor(Builder builder) {
        this.listener = builder.listener;
    }

    public void process() {
        if (listener != null && fill) {
            listener.onAdReady();
        } else if (listener != null) {
            listener.onError("Native ads are not rendered by the ad SDK stand-in");
        }
    }

    public static class Builder {
        private final Context context;
        private SdkCore sdkCore;
        private Ad ad;
        private NativeMediatedAsset asset;
        private AdLoadListener listener;
        private String campaignBasePath;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSdkCore(SdkCore sdkCore) {
            this.sdkCore = sdkCore;
            return this;
        }

        public Builder setAd(Ad ad) {
            this.ad = ad;
            return this;
        }

        public Builder setAsset(NativeMediatedAsset asset) {
            this.asset = asset;
            return this;
        }

        public Builder setListener(AdLoadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCampaignBasePath(String campaignBasePath) {
            this.campaignBasePath = campaignBasePath;
            return this;
        }

        public NativeAdProcessor build() {
            return new NativeAdProcessor(this);
        }
    }
}
