/*
 * A lazily created singleton holding a cached thread pool and a single-thread executor. Three
 * accessors return the same cached pool.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background executors: one pool for background work and one thread for disk I/O.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * One thread, so disk tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService diskIO = Executors.newSingleThreadExecutor();

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public Executor background() {
        return background;
    }

    public Executor getBackgroundExecutor() {
        return background;
    }

    public Executor backgroundThread() {
        return background;
    }

    public Executor getDiskIO() {
        return diskIO;
    }
}
