// Stand-in for the GreedyGame ads SDK (not served): the app-open ad (AppOpenAdManager) listener.
package appopen;

import com.greedygame.core.models.general.AdErrors;

public interface AppOpenAdListener {
    void onAdLoaded();

    void onAdLoadFailed(AdErrors adErrors);

    void onAdShowFailed();

    void onAdOpened();

    void onAdClosed();
}
