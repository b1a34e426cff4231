// Stand-in for the GreedyGame ads SDK (not served): the partner types an ad can come from, read
// from the partner's type (null when unknown).
package com.greedygame.sdkx.core;

import com.greedygame.core.network.model.responses.Partner;

public enum AdType {
    ADMOB, ADMOB_BANNER, ADMOB_INTERSTITIAL, ADMOB_APP_OPEN, ADMOB_REWARDED_AD, ADMOB_REWARDED_INTERSTITIAL,
    FACEBOOK, FACEBOOK_BANNER, FACEBOOK_INTERSTITIAL, FACEBOOK_REWARDED,
    MOPUB,
    S2S, S2S_INTERSTITIAL, S2S_BANNER, S2S_VIDEO;

    public static AdType from(Partner partner) {
        if (partner == null || partner.getType() == null) {
            return null;
        }
        for (AdType type : values()) {
            if (type.name().equalsIgnoreCase(partner.getType())) {
                return type;
            }
        }
        return null;
    }
}
