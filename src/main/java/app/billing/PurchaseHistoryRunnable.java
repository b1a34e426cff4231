/*
 * When run, delivers the fixed result e_2.n with a null record list to a stored history listener,
 * without querying any client.
 */
package app.billing;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

public final class PurchaseHistoryRunnable implements Runnable {
    public final PurchaseHistoryResponseListener listener;

    public PurchaseHistoryRunnable(PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        this.listener = purchaseHistoryResponseListener;
    }

    @Override
    public final void run() {
        this.listener.onPurchaseHistoryResponse(com.android.billingclient.api.e_2.n, null);
    }
}
