package ad.process;

import listener.InterstitialListener;

/**
 * The listener is read when run, not when posted. presenter must be an InterstitialAdPresenter.
 */
public final class AdOpenedNotifier implements Runnable {
    public final Object presenter;

    @Override
    public final void run() {
        InterstitialListener listener = ((InterstitialAdPresenter) this.presenter).getEventsListener();
        if (listener != null) {
            listener.onAdOpened();
        }

    }

    public AdOpenedNotifier(Object presenter) {
        this.presenter = presenter;
    }
}
