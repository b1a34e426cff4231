/*
 * When run, delivers the fixed result e_2.n to a stored acknowledge listener without contacting
 * any billing client.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

public final class AcknowledgePurchaseRunnable implements Runnable {
    public final AcknowledgePurchaseResponseListener listener;

    public AcknowledgePurchaseRunnable(AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        this.listener = acknowledgePurchaseResponseListener;
    }

    @Override
    public final void run() {
        // The listener is not checked, so a null listener throws NullPointerException here.
        this.listener.onAcknowledgePurchaseResponse(com.android.billingclient.api.e_2.n);
    }
}
