/*
 * Redeclares the library's acknowledge callback, which receives only a billing result, under this
 * package's name.
 */
package app.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgePurchaseResponseListener extends com.android.billingclient.api.AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
