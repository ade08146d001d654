package internal.atlaslite.jcce.statistics.spectrometer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Spectrometers per key (e.g. a request path): each key has a pair, a spectrometer of a recent time window
 * (started anew when the window has passed) and a historical one. At most maxKeys keys are kept; the samples of
 * further keys are counted under {@link #OTHER_KEY}. Thread-safe.
 */
public class SpectrometerPairMap
{
    public static final String OTHER_KEY = "(other)";
    private static final long DEFAULT_WINDOW_MILLIS = 60000L;

    private final String m_windowDescription;
    private final int m_maxKeys;
    private final long m_windowMillis;
    private final String m_historicalDescription;
    private final int m_maxDataPoints;
    /**
     * The TreeMap keeps the output sorted by key and needs non-null keys, which add ensures.
     */
    private final Map<String, Pair> m_pairs = new TreeMap<>();

    private final class Pair
    {
        private Spectrometer m_window = new Spectrometer(m_maxDataPoints);
        private long m_windowStart = System.currentTimeMillis();
        private final Spectrometer m_historical = new Spectrometer(m_maxDataPoints);

        void add(final long value)
        {
            // Rolling before the add means a sample after an idle gap starts a new window instead
            // of joining stale samples.
            roll();
            m_window.add(value);
            m_historical.add(value);
        }

        void roll()
        {
            final long now = System.currentTimeMillis();
            // A window starts at the first add or format after the old one expires. With 60000 ms
            // and a start at 0, a sample at 90000 starts a window at 90000.
            if (now - m_windowStart >= m_windowMillis)
            {
                m_window = new Spectrometer(m_maxDataPoints);
                m_windowStart = now;
            }
        }
    }

    public SpectrometerPairMap(final int maxKeys, final int maxDataPoints)
    {
        // The description reads "Over Last 60000 Milliseconds".
        this("Over Last " + DEFAULT_WINDOW_MILLIS + " Milliseconds", maxKeys, DEFAULT_WINDOW_MILLIS, "Historical",
             maxDataPoints);
    }

    /**
     * @param windowDescription describes the window spectrometer
     * @param maxKeys the number of keys kept
     * @param windowMillis the length of the window
     * @param historicalDescription describes the historical spectrometer
     * @param maxDataPoints the samples per spectrometer of a chain
     */
    public SpectrometerPairMap(final String windowDescription, final int maxKeys, final long windowMillis,
                               final String historicalDescription, final int maxDataPoints)
    {
        m_windowDescription = windowDescription;
        m_maxKeys = Math.max(1, maxKeys);
        m_windowMillis = Math.max(1L, windowMillis);
        m_historicalDescription = historicalDescription;
        // This is not clamped here; Spectrometer raises values below 1 to 1.
        m_maxDataPoints = maxDataPoints;
    }

    public synchronized void add(final String key, final long value)
    {
        String k = (null != key) ? key : OTHER_KEY;
        // Once maxKeys keys exist, new keys go to OTHER_KEY, which may itself be one entry more.
        // With maxKeys 2 holding "a" and "b", adding "c" creates "(other)".
        if (!m_pairs.containsKey(k) && m_pairs.size() >= m_maxKeys)
        {
            k = OTHER_KEY;
        }
        m_pairs.computeIfAbsent(k, x -> new Pair()).add(value);
    }

    /**
     * Removes all keys.
     */
    public synchronized void empty()
    {
        m_pairs.clear();
    }

    public synchronized String format(final SpectrometerMapFormatterMonitoring formatter)
    {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Pair> e : m_pairs.entrySet())
        {
            // Rolling first makes an expired window show as empty rather than with its old
            // samples.
            e.getValue().roll();
            formatter.formatPair(sb, e.getKey(), new String[] {m_windowDescription, m_historicalDescription},
                                 new Spectrometer[] {e.getValue().m_window, e.getValue().m_historical});
        }
        return sb.toString();
    }
}
