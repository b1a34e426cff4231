/*
 * Ends the given billing client's connection when called, and returns null so it can run as a task
 * on an executor.
 */
package app.billing;

import java.util.concurrent.Callable;

public final class EndConnectionCallable implements Callable {
    public final com.android.billingclient.api.BillingClient target;

    public EndConnectionCallable(com.android.billingclient.api.BillingClient target) {
        this.target = target;
    }

    @Override
    public final Object call() {
        this.target.endConnection();
        return null;
    }
}
