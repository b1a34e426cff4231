/*
 * When run, delivers the fixed result e_2.n with a null details list to a stored listener, without
 * querying any client.
 */
package app.billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

public final class SkuDetailsRunnable implements Runnable {
    public final SkuDetailsResponseListener listener;

    public SkuDetailsRunnable(SkuDetailsResponseListener skuDetailsResponseListener) {
        this.listener = skuDetailsResponseListener;
    }

    @Override
    public final void run() {
        this.listener.onSkuDetailsResponse(com.android.billingclient.api.e_2.n, null);
    }
}
