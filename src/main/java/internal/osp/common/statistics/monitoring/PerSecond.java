package internal.osp.common.statistics.monitoring;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rate of completed events (e.g. incoming HTTP requests) per second, measured over a sliding sampling interval.
 * Completions are counted in one-second buckets so the memory used does not depend on the event rate.
 */
public class PerSecond
{
    /** Default sampling interval in milliseconds. */
    public static final long DEFAULT_SAMPLING_INTERVAL = 60000L;

    private static final long BUCKET_MS = 1000L;

    private final Deque<long[]> m_buckets = new ArrayDeque<>();
    private long m_samplingInterval = DEFAULT_SAMPLING_INTERVAL;
    private long m_started = System.currentTimeMillis();

    /**
     * Records a completed event.
     *
     * @param ageMs How long the event lasted in milliseconds; the event counts at its completion time.
     */
    public synchronized void add(final long ageMs)
    {
        final long now = System.currentTimeMillis();
        // Start of the one-second bucket, e.g. now 12345 gives 12000.
        final long bucket = now - (now % BUCKET_MS);
        final long[] last = m_buckets.peekLast();

        if (null != last && last[0] == bucket)
        {
            last[1]++;
        }
        else
        {
            m_buckets.addLast(new long[] { bucket, 1L });
        }
        prune(now);
    }

    /**
     * Forgets every recorded event and restarts the measurement.
     */
    public synchronized void reset()
    {
        m_buckets.clear();
        m_started = System.currentTimeMillis();
    }

    /**
     * @return The number of events per second completed within the last sampling interval (or since the last reset
     *         when that is more recent).
     */
    public synchronized double getEventsPerSecond()
    {
        final long now = System.currentTimeMillis();

        prune(now);

        long count = 0L;

        for (final long[] b : m_buckets)
        {
            count += b[1];
        }

        // Divisor in milliseconds, clamped between one second and the interval. Example: 30 events
        // 10 s after reset give 30 * 1000 / 10000 = 3.0. At 0.2 s after reset the divisor is still
        // 1000.
        final long span = Math.min(m_samplingInterval, Math.max(now - m_started, BUCKET_MS));

        return (count * 1000.0d) / span;
    }

    /**
     * @param ms The sampling interval in milliseconds; values below one second are raised to one second.
     */
    public synchronized void setSamplingInterval(final long ms)
    {
        m_samplingInterval = Math.max(ms, BUCKET_MS);
        // Prune now so a shortened interval takes effect before the next add or read.
        prune(System.currentTimeMillis());
    }

    /**
     * @return The sampling interval in milliseconds.
     */
    public synchronized long getSamplingInterval()
    {
        return m_samplingInterval;
    }

    private void prune(final long now)
    {
        final long oldest = now - m_samplingInterval;

        // A bucket goes only when its whole second ends at or before now minus the interval. With
        // interval 60000 and now 125500, bucket 64000 goes and bucket 65000 stays.
        while (!m_buckets.isEmpty() && m_buckets.peekFirst()[0] + BUCKET_MS <= oldest)
        {
            m_buckets.removeFirst();
        }
    }
}
