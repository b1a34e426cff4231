/*
 * Redeclares the library's connection callbacks: one for a lost service connection and one for the
 * result of setup.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

public interface BillingClientStateListener extends com.android.billingclient.api.BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
