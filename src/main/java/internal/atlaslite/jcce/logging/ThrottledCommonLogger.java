/*
 * Filters messages before they reach a delegate CommonLogger. A text registered through
 * registerFrequency is forwarded only when its interval has passed since it was last forwarded,
 * while unregistered texts and null go straight through. Each log overload asks pass() first, and
 * the level and debug checks go to the delegate unchanged. Two concurrent maps hold the interval
 * of each registered text and the time that text was last let through.
 */
package internal.atlaslite.jcce.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Wraps a CommonLogger: a message text registered with a frequency is passed on at most once per interval;
 * other messages pass through.
 */
public class ThrottledCommonLogger implements CommonLogger
{
    private final CommonLogger m_delegate;
    private final Map<String, Long> m_intervals = new ConcurrentHashMap<>();
    private final Map<String, Long> m_lastLogged = new ConcurrentHashMap<>();

    public ThrottledCommonLogger(final CommonLogger delegate)
    {
        // A null delegate becomes the discarding logger, so the forwarding methods need no null
        // checks.
        m_delegate = (null != delegate) ? delegate : NullCommonLogger.INSTANCE;
    }

    /**
     * @param message the exact message text to throttle
     * @param minIntervalMillis the least time between two messages passed on
     */
    public void registerFrequency(final String message, final long minIntervalMillis)
    {
        if (null != message)
        {
            // Registering the same text again replaces its interval and keeps its last-logged
            // time.
            m_intervals.put(message, minIntervalMillis);
        }
    }

    @Override
    public boolean isLoggable(final Level level)
    {
        return m_delegate.isLoggable(level);
    }

    @Override
    public boolean isDebugMode()
    {
        return m_delegate.isDebugMode();
    }

    @Override
    public void log(final Level level, final String message)
    {
        if (pass(message))
        {
            m_delegate.log(level, message);
        }
    }

    @Override
    public void log(final Level level, final String message, final long start, final long duration)
    {
        if (pass(message))
        {
            m_delegate.log(level, message, start, duration);
        }
    }

    @Override
    public void log(final Level level, final String message, final Throwable t)
    {
        if (pass(message))
        {
            m_delegate.log(level, message, t);
        }
    }

    private boolean pass(final String message)
    {
        final Long interval = (null != message) ? m_intervals.get(message) : null;
        if (null == interval)
        {
            return true;
        }
        final long now = System.currentTimeMillis();
        final boolean[] passed = new boolean[1];
        // compute() runs atomically per key on a ConcurrentHashMap, so two threads logging the
        // same text at once cannot both pass; the one-element array carries the decision out of
        // the lambda. Example: with interval 1000 and a last pass at 5000, a call at 5600 is
        // dropped and 5000 is kept, and a call at 6000 passes and stores 6000.
        m_lastLogged.compute(message, (k, last) ->
        {
            passed[0] = null == last || now - last >= interval;
            return passed[0] ? now : last;
        });
        return passed[0];
    }
}
