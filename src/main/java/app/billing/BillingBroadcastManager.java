/*
 * Pairs a context with a PurchasesUpdatedReceiver built around the given listener, and registers
 * that receiver for the purchases-updated broadcast action.
 */
package app.billing;

import android.content.Context;
import android.content.IntentFilter;

import com.android.billingclient.api.PurchasesUpdatedListener;

public final class BillingBroadcastManager {
    public final Context context;
    public final PurchasesUpdatedReceiver receiver;

    public BillingBroadcastManager(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        // The receiver keeps a back-reference to this manager, which it uses to fetch itself
        // during registration.
        this.receiver = new PurchasesUpdatedReceiver(this, purchasesUpdatedListener, null);
    }

    public static PurchasesUpdatedReceiver receiverOf(BillingBroadcastManager billingBroadcastManager) {
        return billingBroadcastManager.receiver;
    }

    public final PurchasesUpdatedListener getListener() {
        return PurchasesUpdatedReceiver.listenerOf(this.receiver);
    }

    public final void register() {
        // Repeat calls register only once, because the receiver skips registration after its
        // registered flag is set.
        this.receiver.register(this.context, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
    }
}
