package qunar.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the managed thread-pool helper: a plain scheduled pool.
 */
public class ManagedScheduledThreadPool extends ScheduledThreadPoolExecutor {
    public ManagedScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
