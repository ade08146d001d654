package internal.atlaslite.jcce.pool.thread;

import internal.atlaslite.jcce.enumerations.TernaryValue;

import java.util.concurrent.ThreadFactory;

/**
 * The settings of the common scheduled thread pool. Null (or UNDEFINED) values keep the JDK defaults.
 */
public interface ThreadPoolConfiguration
{
    int getCoreThreadPoolSize();

    ThreadFactory getThreadFactory();

    /**
     * @return the keep-alive time of idle threads above the core size, in ms; null for the default
     */
    Long getKeepAliveTime();

    /**
     * Null keeps the JDK default maximum pool size.
     */
    Integer getMaximumPoolSize();

    /**
     * UNDEFINED, here and in the two policies below, leaves the pool's default policy unchanged.
     */
    TernaryValue getContinueExistingPeriodicTasksAfterShutdownPolicy();

    TernaryValue getExecuteExistingDelayedTasksAfterShutdownPolicy();

    TernaryValue getRemoveOnCancelPolicy();

    /**
     * @return how long a shutdown waits for the running tasks, in ms; null for no wait
     */
    Long getShutdownWaitTime();
}
