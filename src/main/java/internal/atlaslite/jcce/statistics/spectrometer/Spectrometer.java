package internal.atlaslite.jcce.statistics.spectrometer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Statistics of long samples (e.g. durations in ms): count, minimum, maximum, mean and the number of samples per
 * value range ("unit space": 0-1, 1-10, 10-100, ... ms). The samples go into a chain of spectrometers: the
 * current one takes at most maxDataPoints samples, then it is kept as the previous one (up to
 * {@link #CHAIN_LENGTH} in the chain) and a new current one starts. Thread-safe.
 */
public class Spectrometer
{
    /**
     * How much of the chain statistics() reports.
     */
    public enum SpectrometerDepth
    {
        /** only the current spectrometer */
        CURRENT_SPECTROMETER_ONLY,
        /** the current spectrometer, then the older ones */
        ALL_SPECTROMETERS
    }

    /** the number of spectrometers kept in the chain */
    public static final int CHAIN_LENGTH = 4;

    /** the lower bounds of the unit spaces; the last one is open */
    static final long[] UNIT_SPACE_BOUNDS = {0L, 1L, 10L, 100L, 1000L, 10000L};

    /**
     * The statistics of one spectrometer of the chain.
     */
    public static final class BasicStatistics
    {
        private long m_count;
        private long m_min;
        private long m_max;
        private long m_sum;
        private final long[] m_unitSpaceCounts = new long[UNIT_SPACE_BOUNDS.length];

        BasicStatistics()
        {
        }

        /**
         * The counts array is copied, so a snapshot does not change with later adds.
         */
        BasicStatistics(final BasicStatistics other)
        {
            m_count = other.m_count;
            m_min = other.m_min;
            m_max = other.m_max;
            m_sum = other.m_sum;
            System.arraycopy(other.m_unitSpaceCounts, 0, m_unitSpaceCounts, 0, m_unitSpaceCounts.length);
        }

        void add(final long value)
        {
            // The first sample seeds the minimum and maximum, so the initial zeros never enter
            // them.
            m_min = (0 == m_count) ? value : Math.min(m_min, value);
            m_max = (0 == m_count) ? value : Math.max(m_max, value);
            m_count++;
            m_sum += value;
            int i = UNIT_SPACE_BOUNDS.length - 1;
            // This scans down from the top bound until it finds one the value reaches. 250 lands
            // in 3 (100-1000), 1 in 1 (1-10), and 0 or any negative value in 0.
            while (i > 0 && value < UNIT_SPACE_BOUNDS[i])
            {
                i--;
            }
            m_unitSpaceCounts[i]++;
        }

        void add(final BasicStatistics other)
        {
            // An empty member is skipped so its zero minimum and maximum are not merged in.
            if (0 == other.m_count)
            {
                return;
            }
            m_min = (0 == m_count) ? other.m_min : Math.min(m_min, other.m_min);
            m_max = (0 == m_count) ? other.m_max : Math.max(m_max, other.m_max);
            m_count += other.m_count;
            m_sum += other.m_sum;
            for (int i = 0; i < m_unitSpaceCounts.length; i++)
            {
                m_unitSpaceCounts[i] += other.m_unitSpaceCounts[i];
            }
        }

        public long getNumericEventCount()
        {
            return m_count;
        }

        /**
         * @return the least sample; 0 without samples
         */
        public long getMinimum()
        {
            return m_min;
        }

        /**
         * @return the greatest sample; 0 without samples
         */
        public long getMaximum()
        {
            return m_max;
        }

        /**
         * @return the mean; 0 without samples
         */
        public double getMean()
        {
            return (0 == m_count) ? 0.0 : (double) m_sum / m_count;
        }

        /**
         * @return the number of samples in unit space i (see getUnitSpaceLowerBound)
         */
        public long getUnitSpaceCount(final int i)
        {
            return m_unitSpaceCounts[i];
        }

        public static int getUnitSpaceCount()
        {
            return UNIT_SPACE_BOUNDS.length;
        }

        public static long getUnitSpaceLowerBound(final int i)
        {
            return UNIT_SPACE_BOUNDS[i];
        }

        /**
         * @return the first value above unit space i; Long.MAX_VALUE for the last one
         */
        public static long getUnitSpaceUpperBound(final int i)
        {
            return (i + 1 < UNIT_SPACE_BOUNDS.length) ? UNIT_SPACE_BOUNDS[i + 1] : Long.MAX_VALUE;
        }
    }

    private final int m_maxDataPoints;
    private final LinkedList<BasicStatistics> m_chain = new LinkedList<>();

    /**
     * @param maxDataPoints the number of samples of one spectrometer of the chain
     */
    public Spectrometer(final int maxDataPoints)
    {
        // A value below 1 becomes 1, so each spectrometer takes at least one sample.
        m_maxDataPoints = Math.max(1, maxDataPoints);
        // The chain always has at least one member, so getFirst here and in add never meets an
        // empty list.
        m_chain.add(new BasicStatistics());
    }

    public synchronized void add(final long value)
    {
        // The chain rolls over only when a new sample arrives, so the current spectrometer can
        // hold exactly maxDataPoints. With 100 and CHAIN_LENGTH 4, the latest 301 to 400 samples
        // are kept.
        if (m_chain.getFirst().getNumericEventCount() >= m_maxDataPoints)
        {
            m_chain.addFirst(new BasicStatistics());
            while (m_chain.size() > CHAIN_LENGTH)
            {
                m_chain.removeLast();
            }
        }
        m_chain.getFirst().add(value);
    }

    /**
     * @return snapshots, the current spectrometer first; never empty
     */
    public synchronized List<BasicStatistics> statistics(final SpectrometerDepth depth)
    {
        final List<BasicStatistics> list = new ArrayList<>();
        for (BasicStatistics s : m_chain)
        {
            list.add(new BasicStatistics(s));
            // Only the first member, the current spectrometer, is copied for
            // CURRENT_SPECTROMETER_ONLY.
            if (SpectrometerDepth.CURRENT_SPECTROMETER_ONLY == depth)
            {
                break;
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * @return the statistics of the whole chain together
     */
    public synchronized BasicStatistics aggregate()
    {
        final BasicStatistics total = new BasicStatistics();
        for (BasicStatistics s : m_chain)
        {
            total.add(s);
        }
        return total;
    }

    public String format(final SpectrometerFormatterMonitoring formatter)
    {
        final StringBuilder sb = new StringBuilder();
        // This uses no prefix, no extra tags and no Description line.
        formatter.format(sb, this, "", Collections.emptyMap(), null);
        return sb.toString();
    }
}
