// Stand-in for the GreedyGame ads SDK (not served): the callbacks of an interstitial ad.
package listener;

import com.greedygame.core.models.general.AdErrors;

public interface InterstitialListener {
    void onAdLoaded();

    void onAdLoadFailed(AdErrors error);

    void onAdShowFailed();

    void onAdOpened();

    void onAdClosed();
}
