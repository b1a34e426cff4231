/*
 * Turns purchases-updated broadcasts into calls on one listener; its manager asks it to register,
 * and a flag stops it from registering twice.
 */
package app.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

public final class PurchasesUpdatedReceiver extends BroadcastReceiver {
    /**
     * Set to true after the first registration and never cleared in this class.
     */
    public boolean registered;
    public final BillingBroadcastManager manager;
    public final PurchasesUpdatedListener listener;

    public PurchasesUpdatedReceiver(BillingBroadcastManager billingBroadcastManager, PurchasesUpdatedListener purchasesUpdatedListener, ReceiverMarker marker) {
        this.manager = billingBroadcastManager;
        this.listener = purchasesUpdatedListener;
    }

    public static PurchasesUpdatedListener listenerOf(PurchasesUpdatedReceiver purchasesUpdatedReceiver) {
        return purchasesUpdatedReceiver.listener;
    }

    public final void register(Context context, IntentFilter intentFilter) {
        if (!this.registered) {
            // Registers the manager's receiver, which is this same object, so the flag tracks the
            // real registration.
            context.registerReceiver(BillingBroadcastManager.receiverOf(this.manager), intentFilter);
            this.registered = true;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The result comes from zzg applied to the intent, and the purchase list from zzi applied
        // to the intent's extras; both go straight to the listener.
        BillingResult billingResult = com.google.android.gms.internal.play_billing.zza.zzg(intent, "BillingBroadcastManager");
        Bundle extras = intent.getExtras();
        this.listener.onPurchasesUpdated(billingResult, com.google.android.gms.internal.play_billing.zza.zzi(extras));
    }
}
