// Stand-in for the GreedyGame ads SDK (not served): a rewarded ad that is not filled: a load
// reports NO_FILL and a show reports a show failure, both on the main looper; no reward is granted.
// Only test code sets `fill`: then a load reports the ad loaded, and a show of it reports it opened,
// the reward earned and the ad closed.
package com.greedygame.core.rewarded_ad.general;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.models.general.AdErrors;

import rewarded.RewardedAdListener;

public class GGRewardedAd {

    /** Test knob (set by tests only): loads are filled. */
    public static volatile boolean fill;

    private final String unitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedAdListener listener;
    private boolean loaded;

    public GGRewardedAd(Activity activity, String unitId) {
        this.unitId = unitId == null ? "" : unitId;
    }

    /** Sets the listener. */
    public void c(RewardedAdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void b() {
        handler.post(() -> {
            RewardedAdListener current = listener;
            if (current != null && fill && !unitId.isEmpty()) {
                loaded = true;
                current.onAdLoaded();
            } else if (current != null) {
                current.onAdLoadFailed(unitId.isEmpty() ? AdErrors.EMPTY_UNIT_ID : AdErrors.NO_FILL);
            }
        });
    }

    /** Shows the loaded ad; there is none unless a test filled it. */
    public void e() {
        handler.post(() -> {
            RewardedAdListener current = listener;
            boolean shown = loaded;
            loaded = false;
            if (current != null && shown) {
                current.onAdOpened();
                current.onReward();
                current.onAdClosed();
            } else if (current != null) {
                current.onAdShowFailed();
            }
        });
    }

    /** Destroys the ad: no callbacks after this. */
    public void a() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
