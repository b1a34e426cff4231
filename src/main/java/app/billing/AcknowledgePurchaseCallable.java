/*
 * Wraps one acknowledge request as a Callable so it can be handed to an executor: the constructor
 * captures the client, the parameters and the listener, and call forwards all three unchanged to
 * acknowledgePurchase.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

import java.util.concurrent.Callable;

public final class AcknowledgePurchaseCallable implements Callable {
    public final com.android.billingclient.api.BillingClient billingClient;
    public final AcknowledgePurchaseParams params;
    public final AcknowledgePurchaseResponseListener listener;

    public AcknowledgePurchaseCallable(com.android.billingclient.api.BillingClient billingClient, AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        this.billingClient = billingClient;
        this.params = params;
        this.listener = acknowledgePurchaseResponseListener;
    }

    /**
     * Returns null because nothing comes back through the Callable; the outcome goes to the
     * listener passed to the client.
     */
    @Override
    public final Object call() {
        this.billingClient.acknowledgePurchase(this.params, this.listener);
        return null;
    }
}
