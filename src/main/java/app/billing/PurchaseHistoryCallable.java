/*
 * Captures a client, a product type string and a history listener, and forwards them to
 * queryPurchaseHistoryAsync when call runs on whatever executor receives it.
 */
package app.billing;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.concurrent.Callable;

/**
 * Runs the history query; the client passes the billing result and the record list to the
 * listener.
 */
public final class PurchaseHistoryCallable implements Callable {
    public final com.android.billingclient.api.BillingClient billingClient;
    /**
     * Passed unchanged as the type argument of the query.
     */
    public final String skuType;
    public final PurchaseHistoryResponseListener listener;

    public PurchaseHistoryCallable(com.android.billingclient.api.BillingClient billingClient, String skuType, PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        this.billingClient = billingClient;
        this.skuType = skuType;
        this.listener = purchaseHistoryResponseListener;
    }

    @Override
    public final Object call() {
        // Returns null; nothing from the query comes back through the Callable.
        this.billingClient.queryPurchaseHistoryAsync(this.skuType, this.listener);
        return null;
    }
}
