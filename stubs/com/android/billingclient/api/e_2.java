// Stand-in for the billing library's internal table of fixed results (package-private in the served 4.0.0 AAR): only
// `n`, the result its timeout runnables hand to a listener.
package com.android.billingclient.api;

public final class e_2 {

    public static final BillingResult n = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
            .setDebugMessage("Timeout communicating with service.")
            .build();

    private e_2() {
    }
}
