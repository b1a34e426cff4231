// Stand-in for the GreedyGame ads SDK (not served): the base of the ad unit presenters. The
// stand-in holds nothing back: a load deferred until the SDK initialises is dropped with a log
// line.
package presenter;

import com.greedygame.commons.utils.Logger;

import config.AdUnit;
import listener.AdLoadCallback;
import logging.LogTag;

public abstract class BaseAdPresenter {

    public abstract AdUnit getUnit();

    public abstract void loadAd(AdLoadCallback callback);

    public abstract void onNetworkConnected();

    public abstract void onNetworkDisconnected();

    public void deferLoadAd(AdLoadCallback callback) {
        Logger.d(LogTag.tagFor(this), "SDK not initialised, ad load not started for " + getUnit().getId());
    }

    public void handleAdLoaded() {
    }

    public void handleDestroy() {
    }
}
