package app.billing;

import java.util.concurrent.Callable;

/**
 * Runs the history query, then passes the billing result and the record list to the listener on
 * the same thread.
 */
public final class PurchaseHistoryCallable implements Callable {
    public final com.android.billingclient.api.a_2 billingClient;
    public final String skuType;
    public final PurchaseHistoryResponseListener listener;

    public PurchaseHistoryCallable(com.android.billingclient.api.a_2 billingClient, String str, PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        this.billingClient = billingClient;
        this.skuType = str;
        this.listener = purchaseHistoryResponseListener;
    }

    @Override
    public final Object call() {
        PurchaseHistoryResult result = com.android.billingclient.api.a_2.x(this.billingClient, this.skuType);
        this.listener.onPurchaseHistoryResponse(result.getBillingResult(), result.getPurchaseHistoryRecords());
        // Always returns null. Results reach callers only through the listener.
        return null;
    }
}
