/*
 * Runnable that the interstitial presenter posts to the main thread so its listener hears
 * onAdClosed there. It reads the listener only when it runs and skips a null one.
 */
package ad.process;

import listener.InterstitialListener;

public final class AdClosedNotifier implements Runnable {
    public final InterstitialAdPresenter presenter;

    @Override
    public final void run() {
        InterstitialListener listener = this.presenter.getEventsListener();
        if (listener != null) {
            listener.onAdClosed();
        }

    }

    public AdClosedNotifier(InterstitialAdPresenter presenter) {
        this.presenter = presenter;
    }
}
