// Stand-in for Google Mobile Ads (no served version matches the calls): an interstitial ad. None is
// served: load reports "no fill" to the callback on the main looper, so no instance is handed out.
// Only test code sets `fill`: then a load hands out an (empty) ad whose show reports it shown and
// then dismissed, on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /** Test knob (set by tests only): loads are filled. */
    public static volatile boolean fill;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new Filled(adUnitId));
            } else {
                loadCallback.onAdFailedToLoad(
                        new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    /** The ad a filled load hands out: it shows nothing, and a show is at once reported shown and dismissed. */
    private static final class Filled extends InterstitialAd {
        private final String adUnitId;
        private FullScreenContentCallback callback;

        Filled(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            new Handler(Looper.getMainLooper()).post(() -> {
                FullScreenContentCallback current = callback;
                if (current != null) {
                    current.onAdShowedFullScreenContent();
                    current.onAdDismissedFullScreenContent();
                }
            });
        }
    }
}
