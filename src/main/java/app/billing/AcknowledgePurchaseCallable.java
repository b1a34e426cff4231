package app.billing;

import java.util.concurrent.Callable;

/**
 * Lets the acknowledge call run on an executor. The listener is passed on with the params, and the
 * callable always returns null.
 */
public final class AcknowledgePurchaseCallable implements Callable {
    public final com.android.billingclient.api.a_2 billingClient;
    public final AcknowledgePurchaseParams params;
    public final AcknowledgePurchaseResponseListener listener;

    public AcknowledgePurchaseCallable(com.android.billingclient.api.a_2 billingClient, AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        this.billingClient = billingClient;
        this.params = params;
        this.listener = acknowledgePurchaseResponseListener;
    }

    @Override
    public final Object call() {
        this.billingClient.C(this.params, this.listener);
        return null;
    }
}
