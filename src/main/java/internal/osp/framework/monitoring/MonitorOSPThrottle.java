package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.collections.CounterMap;

/**
 * Counts throttle events, one named counter per reason.
 */
public class MonitorOSPThrottle {
    /**
     * These strings are the counter keys themselves. Changing one renames the counter that gets
     * reported.
     */
    public static final String COUNTER_THROTTLE_MEMORY = "{B} Total Memory";
    public static final String COUNTER_THROTTLE_UNINITIALIZED = "{C} Total Uninitialized";
    public static final String COUNTER_THROTTLE_MAX_THREADS = "{D} Total Max Threads";
    public static final String COUNTER_THROTTLE_PER_REQUEST = "{E} Total Per Request Throttles";
    public static final String COUNTER_THROTTLE_ABOVE_REQUEST_COUNT = "{F} Total Per Request Above Request Count Throttles";

    private CounterMap m_namedValues; // Special counters

    /**
     * Constructor
     */
    public MonitorOSPThrottle() {
        reset();
    }

    /**
     * Call to reset all the monitoring data.
     */
    public void reset() {
        // Replaces the map rather than clearing it, discarding all counts at once.
        m_namedValues = new CounterMap();
    }

    /**
     * Call when we are not in a running state (uninitialized).
     */
    public void throttledDueToNonRunningState() {
        m_namedValues.inc(COUNTER_THROTTLE_UNINITIALIZED);
    }

    /**
     * Get number of times monitoring has noted that we were throttled due to our non-running state (uninitialized).
     */
    public long getThrottledDueToNonRunningStateCount() {
        return m_namedValues.get(COUNTER_THROTTLE_UNINITIALIZED);
    }

    /**
     * Call when currently we are at a memory throttle value
     *
     * @param iMemoryMask Bitwise memory mask
     */
    public void throttledDueToMemory(int iMemoryMask) {
        m_namedValues.inc(COUNTER_THROTTLE_MEMORY);
    }

    /**
     * Get number of times monitoring has noted that we were throttled due to our memory throttle.
     */
    public long getThrottledDueToMemoryCount() {
        return m_namedValues.get(COUNTER_THROTTLE_MEMORY);
    }

    /**
     * Call when OSP throttles the data stream per request.
     */
    public void throttlePerRequest() {
        m_namedValues.inc(COUNTER_THROTTLE_PER_REQUEST);
    }

    /**
     * Get number of times server was throttled per request.
     */
    public long getThrottlePerRequest() {
        return m_namedValues.get(COUNTER_THROTTLE_PER_REQUEST);
    }

    /**
     * Call when OSP throttles the data stream per request because user is over their request count.
     */
    public void throttleAboveRequestCount() {
        // Kept in its own counter, separate from the general per-request count.
        m_namedValues.inc(COUNTER_THROTTLE_ABOVE_REQUEST_COUNT);
    }

    /**
     * Get number of times server was throttled because a user was over their request count.
     */
    public long getThrottleAboveRequest() {
        return m_namedValues.get(COUNTER_THROTTLE_ABOVE_REQUEST_COUNT);
    }

    /**
     * Call when OSP throttles due to max threads.
     *
     * @param iMaxThreads Max threads as stored
     */
    public void throttledDueToMaxThreads(long iMaxThreads) {
        m_namedValues.inc(COUNTER_THROTTLE_MAX_THREADS);
    }

    /**
     * Get number of times monitoring has noted that we were throttled due to max threads.
     */
    public long getThrottledDueToMaxThreadsCount() {
        return m_namedValues.get(COUNTER_THROTTLE_MAX_THREADS);
    }
}
