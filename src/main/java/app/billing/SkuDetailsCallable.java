/*
 * Captures a client, a product type and a list of product identifiers; when called, it builds
 * library SkuDetailsParams from them and starts querySkuDetailsAsync with the stored listener.
 */
package app.billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.concurrent.Callable;

public final class SkuDetailsCallable implements Callable {
    public final com.android.billingclient.api.BillingClient billingClient;
    public final String skuType;
    public final List skuList;
    public final SkuDetailsResponseListener listener;

    /**
     * The fourth argument is not stored.
     */
    public SkuDetailsCallable(com.android.billingclient.api.BillingClient billingClient, String skuType, List skuList, String str2, SkuDetailsResponseListener skuDetailsResponseListener) {
        this.billingClient = billingClient;
        this.skuType = skuType;
        this.skuList = skuList;
        this.listener = skuDetailsResponseListener;
    }

    @Override
    public final Object call() {
        // The params are rebuilt on every call, so calling twice issues two queries with identical
        // parameters; null is returned because the details go to the listener.
        this.billingClient.querySkuDetailsAsync(com.android.billingclient.api.SkuDetailsParams.newBuilder().setType(this.skuType).setSkusList(this.skuList).build(), this.listener);
        return null;
    }
}
