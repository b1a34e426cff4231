/*
 * Redeclares the library's purchases-updated callback, which takes a non-null billing result and a
 * purchase list that may be null.
 */
package app.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener extends com.android.billingclient.api.PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list);
}
