/*
 * Drives one interstitial ad unit. It binds to the InterstitialImplementation registered for its
 * unit, subscribes to six observables on it, and turns each value they push into a call on the
 * app's InterstitialEventsListener. loadAd checks the listener, the unit id, SDK initialisation
 * and an in-flight flag, then either uses an ad that is already ready or requests a new one. The
 * loading flag is set only on the ready path and is cleared by onLoaded or onLoadFailed. Open and
 * close callbacks are delivered on the main thread, and onDestroyed clears the listener, the
 * registry entry and the subscriptions.
 */
package ad.process;

import android.os.Handler;
import android.os.Looper;

import config.AdUnit;

import com.greedygame.commons.utils.Logger;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.sdkx.core.n_2;

import interstitial.InterstitialEventsListener;
import kotlin.Unit;
import lifecycle.DestroyListener;
import listener.AdLoadCallback;
import listener.InterstitialListener;
import logging.LogTag;
import presenter.BaseAdPresenter;

import java.util.Observable;
import java.util.Observer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InterstitialAdPresenter extends BaseAdPresenter implements DestroyListener, Observer {
    /**
     * Null until bindImplementation finds an InterstitialImplementation for the unit. While it is
     * null, getController returns null and the observer and load steps do nothing but log.
     */
    @Nullable
    public InterstitialImplementation implementation;
    /**
     * Starts as a placeholder interstitial AdUnit built in the constructor; setUnit replaces it
     * and keeps unitId in step.
     */
    @NotNull
    public AdUnit unit;
    /**
     * Empty until setUnit copies the unit's id here. onDestroyed uses it as the key when removing
     * the unit from UnitRegistry.
     */
    @NotNull
    public String unitId;
    @Nullable
    public InterstitialEventsListener eventsListener;
    /**
     * True from the moment a ready ad is used until onLoaded or onLoadFailed runs; while it is
     * set, loadAd rejects new requests.
     */
    public boolean loading;

    public InterstitialAdPresenter() {
        this.unit = new AdUnit(null, com.greedygame.core.ad.models.b_2.INTERSTITIAL, 1, null);
        this.unitId = "";
        // Registers as an internal destroy listener, which is the route by which onDestroy, and
        // through it onDestroyed, can be reached.
        GreedyGameAds.i.addInternalDestroyListener$com_greedygame_sdkx_core(this);
    }

    /**
     * Returns the AdContainer held by the bound implementation, or null while nothing is bound.
     */
    public final AdContainer getController() {
        n_2 controller = this.implementation;
        return controller == null ? null : controller.z();
    }

    public final void addDataObservers() {
        // Drops any earlier subscriptions before subscribing again; with no implementation bound,
        // the method only logs.
        this.removeDataObservers();
        Logger.c(LogTag.tagFor(this), "Adding Data Observer for " + this.getUnit().getId());
        n_2 controller = this.implementation;
        Unit outcome;
        if (controller == null) {
            outcome = null;
        } else {
            // Subscribes to all six observables the implementation exposes; every notification
            // they send arrives in update.
            controller.B().addObserver(this);
            controller.A().addObserver(this);
            controller.y().addObserver(this);
            controller.D().addObserver(this);
            controller.E().addObserver(this);
            controller.G().addObserver(this);
            outcome = Unit.INSTANCE;
        }

        if (outcome == null) {
            Logger.c(LogTag.tagFor(this), "Controller is null for " + this.getUnit().getId());
        }

    }

    /**
     * Undoes addDataObservers on the same six observables; when no implementation is bound it only
     * logs.
     */
    public final void removeDataObservers() {
        Logger.c(LogTag.tagFor(this), "Removing Data Observer for " + this.getUnit().getId());
        n_2 controller = this.implementation;
        Unit outcome;
        if (controller == null) {
            outcome = null;
        } else {
            controller.B().deleteObserver(this);
            controller.A().deleteObserver(this);
            controller.y().deleteObserver(this);
            controller.D().deleteObserver(this);
            controller.E().deleteObserver(this);
            controller.G().deleteObserver(this);
            outcome = Unit.INSTANCE;
        }

        if (outcome == null) {
            Logger.c(LogTag.tagFor(this), "Controller is null for " + this.getUnit().getId());
        }

    }

    public final void bindImplementation() {
        // Binds at most once and keeps an existing implementation. If the registry's controller
        // for the unit is not an InterstitialImplementation, nothing is bound and later loads find
        // no implementation.
        if (this.implementation == null) {
            n_2 controller = AdRegistry.INSTANCE.getController(this.getUnit());
            InterstitialImplementation interstitial;
            if (controller instanceof InterstitialImplementation) {
                interstitial = (InterstitialImplementation) controller;
            } else {
                interstitial = null;
            }
            if (interstitial == null) {
                Logger.d(LogTag.tagFor(this),
                        "Unit id " + this.getUnit().getId() + " is used in multiple ad formats. Please correct this");
            } else {
                this.implementation = interstitial;
                // Subscribing right after binding lets load results and errors from this
                // implementation reach update.
                this.addDataObservers();
            }
        }
    }

    /**
     * Retries a load when connectivity returns, but only if a listener is set and a bound
     * container exists and is not ready. With no container bound, nothing is loaded even though
     * the listener is set.
     */
    @Override
    public void onNetworkConnected() {
        Unit outcome;
        if (this.getEventsListener() == null) {
            outcome = null;
        } else {
            AdContainer container = this.getController();
            if (container != null && !container.isReady()) {
                Logger.c(LogTag.tagFor(this), "Network Observer :Loading Ad after network connected.");
                this.loadAdIfListenerSet();
            }

            outcome = Unit.INSTANCE;
        }

        if (outcome == null) {
            Logger.c(LogTag.tagFor(this), "Network Observer : Not Loading Ad  AdLoadCallback is null");
        }

    }

    @Override
    public void onNetworkDisconnected() {
        Logger.c(LogTag.tagFor(this), "Network Observer :Network disconnected. Will load ad after ");
    }

    @Override
    public void loadAd(@Nullable AdLoadCallback callback) {
        if (this.getEventsListener() == null) {
            Logger.d(LogTag.tagFor(this), "Call setListener and then loadAd for the new created instance of " + this.getUnitId());
        } else {
            boolean ready = false;
            boolean emptyUnitId;
            if (this.getUnit().getId().length() == 0) {
                emptyUnitId = true;
            } else {
                emptyUnitId = false;
            }

            if (emptyUnitId) {
                this.onLoadFailed(AdErrors.EMPTY_UNIT_ID);
            } else if (!GreedyGameAds.i.isSdkInitialized()) {
                super.deferLoadAd(callback);
            } else if (this.isLoading()) {
                Logger.c(LogTag.tagFor(this), "Currently loading ad. Rejecting this request");
            } else {
                // Binds lazily, so a presenter whose earlier binding in setUnit found no
                // interstitial implementation gets another try.
                if (this.implementation == null) {
                    this.bindImplementation();
                }

                AdContainer container = this.getController();
                if (container != null && container.isReady()) {
                    ready = true;
                }

                // Only the ready path sets loading before using the ready ad; the request path
                // leaves the flag as it was.
                if (ready) {
                    this.setLoading(true);
                    InterstitialImplementation interstitial = this.implementation;
                    if (interstitial != null) {
                        interstitial.useReadyAd();
                    }
                } else {
                    Logger.c(LogTag.tagFor(this), "Loading ad on load ad request");
                    InterstitialImplementation interstitial = this.implementation;
                    if (interstitial != null) {
                        interstitial.requestNewAd();
                    }
                }

            }
        }
    }

    /**
     * Passes the events listener itself as the load callback. Without a listener it only logs and
     * loads nothing.
     */
    public void loadAdIfListenerSet() {
        if (this.getEventsListener() == null) {
            Logger.d(LogTag.tagFor(this),
                    "Interstitial events listener should be set before calling loadAd. Use setListener(listener: GGInterstitialEventsListener) method");
        } else {
            this.loadAd(this.getEventsListener());
        }
    }

    @Override
    public void onDestroy() {
        this.onDestroyed();
    }

    @Override
    @NotNull
    public AdUnit getUnit() {
        return this.unit;
    }

    /**
     * Refreshes unitId and tries to bind straight away. Binding does not need the listener, but
     * loadAd does, so setListener must still come before loadAd.
     */
    public void setUnit(@NotNull AdUnit value) {
        this.unit = value;
        this.unitId = value.getId();
        this.bindImplementation();
    }

    @NotNull
    public String getUnitId() {
        return this.unitId;
    }

    @Nullable
    public InterstitialEventsListener getEventsListener() {
        return this.eventsListener;
    }

    public void setEventsListener(@Nullable InterstitialEventsListener listener) {
        this.eventsListener = listener;
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setListener(@NotNull InterstitialEventsListener listener) {
        Logger.c(LogTag.tagFor(this), "Setting new events listener for unit " + this.getUnitId());
        this.setEventsListener(listener);
    }

    public void clearEventsListener() {
        this.setEventsListener(null);
    }

    /**
     * Clearing the listener first means any notification that arrives during teardown finds no
     * listener. After that the unit id leaves UnitRegistry, the subscriptions are removed, and
     * handleDestroy runs last.
     */
    public void onDestroyed() {
        Logger.c(LogTag.tagFor(this), "Received on destroy, removing observers and current ggImplementation");
        this.clearEventsListener();
        UnitRegistry.INSTANCE.remove(this.getUnitId());
        this.removeDataObservers();
        this.handleDestroy();
    }

    public void releaseListener() {
        this.setEventsListener(null);
    }

    /**
     * Dispatches each notification by the type of its argument. An AdContainer means loaded and
     * AdErrors means failed. An a_2 value goes to handleAdEvent. A d_2 value of OPEN or CLOSE
     * triggers the open or close notification. Any other argument is ignored.
     */
    @Override
    public void update(@Nullable Observable observable, @Nullable Object arg) {
        if (arg instanceof AdContainer) {
            this.onLoaded((AdContainer) arg);
        } else if (arg instanceof AdErrors) {
            this.onLoadFailed((AdErrors) arg);
        } else if (arg instanceof com.greedygame.core.ad.models.a_2) {
            this.handleAdEvent((com.greedygame.core.ad.models.a_2) arg);
        } else if (arg instanceof com.greedygame.core.ad.models.d_2) {
            com.greedygame.core.ad.models.d_2 visibility = (com.greedygame.core.ad.models.d_2) arg;
            switch (visibility) {
                case OPEN:
                    this.notifyAdOpened();
                    break;
                case CLOSE:
                    this.notifyAdClosed();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Does nothing here. It is called with true after a load and with false after a failure or a
     * close.
     */
    public void onLoadingChanged(boolean loaded) {
    }

    /**
     * Clears the loading flag before telling the listener, so a loadAd call made from inside
     * onAdLoadFailed is not rejected as already loading.
     */
    public final void onLoadFailed(AdErrors error) {
        Logger.d(LogTag.tagFor(this), "Intersitial Ad Load failed " + error);
        this.setLoading(false);
        this.onLoadingChanged(false);
        InterstitialListener listener = this.getEventsListener();
        Unit outcome;
        if (listener == null) {
            outcome = null;
        } else {
            listener.onAdLoadFailed(error);
            outcome = Unit.INSTANCE;
        }

        if (outcome == null) {
            Logger.d(LogTag.tagFor(this), "Listener is null");
        }

    }

    /**
     * Runs handleAdLoaded first, then clears loading, then calls onAdLoaded on the listener. The
     * container argument itself is not read.
     */
    public final void onLoaded(AdContainer controller) {
        this.handleAdLoaded();
        this.setLoading(false);
        this.onLoadingChanged(true);
        InterstitialListener listener = this.getEventsListener();
        if (listener != null) {
            listener.onAdLoaded();
        }

    }

    /**
     * Acts only on FAILED_TO_OPEN, which becomes onAdShowFailed on the calling thread; every other
     * value is ignored.
     */
    public final void handleAdEvent(com.greedygame.core.ad.models.a_2 event) {
        switch (event) {
            case FAILED_TO_OPEN:
                InterstitialListener listener = this.getEventsListener();
                if (listener != null) {
                    listener.onAdShowFailed();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Calls the listener directly when already on the main looper; otherwise it posts an
     * AdOpenedNotifier there, so onAdOpened always runs on the main thread.
     */
    public final void notifyAdOpened() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            InterstitialListener listener = this.getEventsListener();
            if (listener != null) {
                listener.onAdOpened();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new AdOpenedNotifier(this));
        }

    }

    /**
     * onLoadingChanged(false) runs on the calling thread before any switch to the main thread.
     * onAdClosed itself always reaches the listener on the main looper.
     */
    public final void notifyAdClosed() {
        this.onLoadingChanged(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            InterstitialListener listener = this.getEventsListener();
            if (listener != null) {
                listener.onAdClosed();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new AdClosedNotifier(this));
        }

    }
}
