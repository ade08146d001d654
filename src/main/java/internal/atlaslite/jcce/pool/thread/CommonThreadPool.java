package internal.atlaslite.jcce.pool.thread;

import internal.atlaslite.jcce.enumerations.TernaryValue;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The process-wide scheduled thread pool. initialize() (re)creates it from a configuration; getExecutor()
 * creates it with the default configuration when nothing initialized it.
 */
public final class CommonThreadPool
{
    /**
     * The outcome of the last shutdown.
     */
    public enum ShutdownResult
    {
        /** all tasks ended within the wait time */
        TERMINATED,
        /** tasks were still running when the wait time passed */
        TIMED_OUT,
        /** the wait was interrupted */
        INTERRUPTED,
        /** the shutdown did not wait */
        NOT_WAITED,
        /** there was no pool to shut down */
        NOT_STARTED
    }

    /**
     * Guarded by the class lock in every method that reads or writes it.
     */
    private static ScheduledThreadPoolExecutor s_executor;
    private static ThreadPoolConfiguration s_config = new DefaultThreadPoolConfiguration();
    /**
     * Volatile because shutdown writes it outside the lock. It only ever holds a ShutdownResult or
     * null.
     */
    private static volatile Object s_shutdownResult;

    private CommonThreadPool()
    {
    }

    /**
     * Creates the pool from config; a previous pool is shut down (its running tasks end normally).
     */
    public static synchronized void initialize(final ThreadPoolConfiguration config)
    {
        // A null config means the default configuration.
        s_config = (null != config) ? config : new DefaultThreadPoolConfiguration();
        // The old pool is shut down without waiting. Tasks already submitted to it stay on it and
        // are not moved to the new pool.
        if (null != s_executor && !s_executor.isShutdown())
        {
            s_executor.shutdown();
        }
        s_executor = create(s_config);
        // The result is cleared, so getShutdownResult reports only shutdowns made after this
        // initialize.
        s_shutdownResult = null;
    }

    private static ScheduledThreadPoolExecutor create(final ThreadPoolConfiguration config)
    {
        // The core size is at least 1, so 0 or a negative value gives one thread.
        final int iCore = Math.max(1, config.getCoreThreadPoolSize());
        final ThreadFactory factory = config.getThreadFactory();
        final ScheduledThreadPoolExecutor executor = (null != factory)
            ? new ScheduledThreadPoolExecutor(iCore, factory) : new ScheduledThreadPoolExecutor(iCore);
        final Integer max = config.getMaximumPoolSize();
        // A maximum below the core size is ignored, since the executor would reject it. The
        // maximum has no effect on a scheduled pool, whose queue is unbounded.
        if (null != max && max >= iCore)
        {
            executor.setMaximumPoolSize(max);
        }
        final Long keepAlive = config.getKeepAliveTime();
        // A keep-alive time of zero or less keeps the executor's default; the value is in
        // milliseconds.
        if (null != keepAlive && keepAlive > 0)
        {
            executor.setKeepAliveTime(keepAlive, TimeUnit.MILLISECONDS);
        }
        final TernaryValue periodic = config.getContinueExistingPeriodicTasksAfterShutdownPolicy();
        // Only TRUE or FALSE changes a policy; UNDEFINED keeps the executor's default. The same
        // holds for the two policies below.
        if (TernaryValue.TRUE == periodic || TernaryValue.FALSE == periodic)
        {
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(TernaryValue.TRUE == periodic);
        }
        final TernaryValue delayed = config.getExecuteExistingDelayedTasksAfterShutdownPolicy();
        if (TernaryValue.TRUE == delayed || TernaryValue.FALSE == delayed)
        {
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(TernaryValue.TRUE == delayed);
        }
        final TernaryValue removeOnCancel = config.getRemoveOnCancelPolicy();
        if (TernaryValue.TRUE == removeOnCancel || TernaryValue.FALSE == removeOnCancel)
        {
            executor.setRemoveOnCancelPolicy(TernaryValue.TRUE == removeOnCancel);
        }
        return executor;
    }

    /**
     * @return the pool; once shut down it rejects new tasks until initialize() is called again
     */
    public static synchronized ScheduledExecutorService getExecutor()
    {
        // The pool is created lazily but not recreated after a shutdown, so a shut-down pool is
        // returned.
        if (null == s_executor)
        {
            s_executor = create(s_config);
        }
        return s_executor;
    }

    /**
     * Shuts the pool down without waiting.
     *
     * @param now true to interrupt the running tasks and drop the waiting ones
     */
    public static void shutdown(final boolean now)
    {
        shutdown(now, false);
    }

    /**
     * @param now true to interrupt the running tasks and drop the waiting ones
     * @param wait true to wait (the configured shutdown wait time) for the tasks to end
     */
    public static void shutdown(final boolean now, final boolean wait)
    {
        final ScheduledThreadPoolExecutor executor;
        final Long waitTime;
        // The pool and wait time are read under the lock, but shutdown and waiting happen outside
        // it. So initialize and getExecutor are not blocked during the wait, and a concurrent
        // initialize leaves this call shutting down the pool it read.
        synchronized (CommonThreadPool.class)
        {
            executor = s_executor;
            waitTime = s_config.getShutdownWaitTime();
        }
        if (null == executor)
        {
            // NOT_STARTED is also reported when getExecutor was never called.
            s_shutdownResult = ShutdownResult.NOT_STARTED;
            return;
        }
        if (now)
        {
            executor.shutdownNow();
        }
        else
        {
            executor.shutdown();
        }
        // A null wait time means no waiting even when wait is true.
        if (!wait || null == waitTime)
        {
            s_shutdownResult = ShutdownResult.NOT_WAITED;
            return;
        }
        try
        {
            // A negative wait time is clamped to 0, so termination is checked once without
            // waiting.
            s_shutdownResult = executor.awaitTermination(Math.max(0L, waitTime), TimeUnit.MILLISECONDS)
                ? ShutdownResult.TERMINATED : ShutdownResult.TIMED_OUT;
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored so that the caller still sees the interrupt.
            Thread.currentThread().interrupt();
            s_shutdownResult = ShutdownResult.INTERRUPTED;
        }
    }

    /**
     * @return the ShutdownResult of the last shutdown, or null when there was none since initialize()
     */
    public static Object getShutdownResult()
    {
        return s_shutdownResult;
    }
}
