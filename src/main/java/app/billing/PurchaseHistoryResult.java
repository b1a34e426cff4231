/*
 * Stores a billing result together with its history record list in final fields and exposes both
 * through getters.
 */
package app.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public final class PurchaseHistoryResult {
    public final BillingResult billingResult;
    public final List<PurchaseHistoryRecord> purchaseHistoryRecords;

    /**
     * The list is stored as given, not copied, and may be null, so callers of
     * getPurchaseHistoryRecords must handle null.
     */
    public PurchaseHistoryResult(BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords) {
        this.billingResult = billingResult;
        this.purchaseHistoryRecords = purchaseHistoryRecords;
    }

    public final BillingResult getBillingResult() {
        return this.billingResult;
    }

    public final List<PurchaseHistoryRecord> getPurchaseHistoryRecords() {
        return this.purchaseHistoryRecords;
    }
}
