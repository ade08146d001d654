/*
 * Supplies fixed pool settings: a core size of the processor count but at least 2, one shared
 * factory of numbered daemon threads, null or UNDEFINED for settings left at their defaults, and a
 * 30000 ms shutdown wait.
 */
package internal.atlaslite.jcce.pool.thread;

import internal.atlaslite.jcce.enumerations.TernaryValue;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default thread pool settings: one core thread per processor (at least 2), daemon threads named
 * "CommonThreadPool-n", JDK policies and a 30 s shutdown wait.
 */
public class DefaultThreadPoolConfiguration implements ThreadPoolConfiguration
{
    public static final long DEFAULT_SHUTDOWN_WAIT_TIME = 30000L;

    /**
     * Static, so numbering runs on across all instances: threads are named CommonThreadPool-1,
     * CommonThreadPool-2, and so on.
     */
    private static final AtomicInteger s_threadNumber = new AtomicInteger(1);
    private static final ThreadFactory s_threadFactory = r ->
    {
        final Thread t = new Thread(r, "CommonThreadPool-" + s_threadNumber.getAndIncrement());
        // Daemon threads do not keep the JVM alive once only they remain.
        t.setDaemon(true);
        return t;
    };

    @Override
    public int getCoreThreadPoolSize()
    {
        // With 1 processor this gives 2; with 8 processors, 8.
        return Math.max(2, Runtime.getRuntime().availableProcessors());
    }

    @Override
    public ThreadFactory getThreadFactory()
    {
        return s_threadFactory;
    }

    @Override
    public Long getKeepAliveTime()
    {
        return null;
    }

    @Override
    public Integer getMaximumPoolSize()
    {
        return null;
    }

    @Override
    public TernaryValue getContinueExistingPeriodicTasksAfterShutdownPolicy()
    {
        return TernaryValue.UNDEFINED;
    }

    @Override
    public TernaryValue getExecuteExistingDelayedTasksAfterShutdownPolicy()
    {
        return TernaryValue.UNDEFINED;
    }

    @Override
    public TernaryValue getRemoveOnCancelPolicy()
    {
        return TernaryValue.UNDEFINED;
    }

    @Override
    public Long getShutdownWaitTime()
    {
        return DEFAULT_SHUTDOWN_WAIT_TIME;
    }
}
