package app.billing;

import java.util.List;
import java.util.concurrent.Callable;

public final class SkuDetailsCallable implements Callable {
    public final com.android.billingclient.api.a_2 billingClient;
    public final String skuType;
    public final List skuList;
    public final SkuDetailsResponseListener listener;

    /**
     * The fourth argument is not stored; null is passed in its place when the call is made.
     */
    public SkuDetailsCallable(com.android.billingclient.api.a_2 billingClient, String str, List list, String str2, SkuDetailsResponseListener skuDetailsResponseListener) {
        this.billingClient = billingClient;
        this.skuType = str;
        this.skuList = list;
        this.listener = skuDetailsResponseListener;
    }

    @Override
    public final Object call() {
        // Results reach the caller only through the listener. The callable itself always returns
        // null.
        this.billingClient.D(this.skuType, this.skuList, null, this.listener);
        return null;
    }
}
