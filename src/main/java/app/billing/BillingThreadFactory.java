/*
 * Creates threads through the default thread factory and renames each one PlayBillingLibrary-
 * followed by a counter, so the first is PlayBillingLibrary-1 and the next PlayBillingLibrary-2.
 */
package app.billing;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    /**
     * getAndIncrement keeps the numbers distinct even when threads are created concurrently.
     */
    public final AtomicInteger threadCount = new AtomicInteger(1);

    public BillingThreadFactory(com.android.billingclient.api.BillingClient billingClient) {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(runnable);
        StringBuilder sb = new StringBuilder(30);
        sb.append("PlayBillingLibrary-");
        sb.append(this.threadCount.getAndIncrement());
        newThread.setName(sb.toString());
        return newThread;
    }
}
