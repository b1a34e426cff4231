// Stand-in for the GreedyGame ads SDK (not served): the banner (GGAdview) load listener.
package banner;

import com.greedygame.core.models.general.AdErrors;

public interface GGAdLoadListener {
    void onAdLoaded();

    void onAdLoadFailed(AdErrors errorCode);

    void onUiiClosed();

    void onUiiOpened();

    void onReadyForRefresh();
}
