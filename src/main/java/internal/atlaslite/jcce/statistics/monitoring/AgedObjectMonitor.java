package internal.atlaslite.jcce.statistics.monitoring;

import internal.atlaslite.jcce.collections.AgedObjectString;
import internal.atlaslite.jcce.statistics.spectrometer.Spectrometer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks objects in flight (e.g. requests, keyed by thread name): the total added, the current and peak
 * concurrency (and how often the peak was reached) and the age of the oldest. The ages of removed objects go
 * into a Spectrometer. Thread-safe.
 *
 * @param <T> the tracked objects, keyed by getKey()
 */
public class AgedObjectMonitor<T extends AgedObjectString>
{
    private final String m_name;
    private final int m_maxDataPoints;
    /**
     * The insertion order is kept, so getAll lists objects in the order their keys were first
     * added; re-adding a key keeps its place.
     */
    private final Map<String, T> m_objects = new LinkedHashMap<>();
    /**
     * This map always has the same keys as m_objects, because add and remove change both.
     */
    private final Map<String, Long> m_added = new HashMap<>();
    private Spectrometer m_statistics;
    private long m_total;
    private long m_peak;
    private long m_peakSeen;

    /**
     * @param name describes what is tracked
     * @param maxDataPoints the samples per spectrometer of the age statistics
     */
    public AgedObjectMonitor(final String name, final long maxDataPoints)
    {
        m_name = name;
        m_maxDataPoints = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, maxDataPoints));
        m_statistics = new Spectrometer(m_maxDataPoints);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Adds (or replaces) the object of its key.
     */
    public synchronized void add(final T object)
    {
        // Re-adding an existing key restarts its age and still counts toward the total; the size
        // stays the same, so it can count as reaching the peak again.
        m_objects.put(object.getKey(), object);
        m_added.put(object.getKey(), System.currentTimeMillis());
        m_total++;
        // m_peakSeen counts the adds that reach the current peak; a new, higher peak restarts it
        // at 1.
        if (m_objects.size() > m_peak)
        {
            m_peak = m_objects.size();
            m_peakSeen = 1;
        }
        else if (m_objects.size() == m_peak)
        {
            m_peakSeen++;
        }
    }

    /**
     * @return the object of the key, or null; its age goes into the statistics
     */
    public synchronized T remove(final String name)
    {
        final T object = m_objects.remove(name);
        final Long added = m_added.remove(name);
        // Only the removal of a tracked key records an age; an unknown name returns null and
        // records nothing.
        if (null != object && null != added)
        {
            m_statistics.add(System.currentTimeMillis() - added);
        }
        return object;
    }

    public synchronized void reset()
    {
        // Objects still in flight survive a reset, so the total and the peak restart from their
        // current count.
        m_total = m_objects.size();
        m_peak = m_objects.size();
        m_peakSeen = (0 == m_peak) ? 0 : 1;
        // A new Spectrometer is made rather than cleared, so one returned earlier by getStatistics
        // keeps its samples.
        m_statistics = new Spectrometer(m_maxDataPoints);
    }

    public synchronized long getTotal()
    {
        return m_total;
    }

    public synchronized long size()
    {
        return m_objects.size();
    }

    public synchronized long getPeakConcurrentCount()
    {
        return m_peak;
    }

    public synchronized long getPeakConcurrentCountSeen()
    {
        return m_peakSeen;
    }

    /**
     * @return the age (ms) of the oldest object; 0 when there is none
     */
    public synchronized long getOldestAge()
    {
        long oldest = Long.MAX_VALUE;
        for (Long added : m_added.values())
        {
            oldest = Math.min(oldest, added);
        }
        // The isEmpty check stops an empty map from reporting now minus Long.MAX_VALUE.
        return m_added.isEmpty() ? 0L : System.currentTimeMillis() - oldest;
    }

    /**
     * @param ageMillis the age from which an object counts as old
     * @param dest receives the old objects; may be null
     * @return "count" of the old objects and the add times (ms) of the "oldest" and the "youngest" of them (0 if none)
     */
    public synchronized Map<String, Long> getSuspiciouslyOldRequests(final long ageMillis, final Collection<T> dest)
    {
        final long now = System.currentTimeMillis();
        long count = 0;
        long oldest = 0;
        long youngest = 0;
        for (Map.Entry<String, Long> e : m_added.entrySet())
        {
            final long added = e.getValue();
            // An object exactly ageMillis old counts as old, and an ageMillis of 0 selects every
            // object.
            if (now - added >= ageMillis)
            {
                // The first match seeds the minimum; otherwise the initial 0 would always win.
                oldest = (count == 0) ? added : Math.min(oldest, added);
                youngest = Math.max(youngest, added);
                count++;
                if (null != dest)
                {
                    // dest gets objects in HashMap order, not in the order they were added.
                    dest.add(m_objects.get(e.getKey()));
                }
            }
        }
        final Map<String, Long> result = new LinkedHashMap<>();
        result.put("count", count);
        result.put("oldest", oldest);
        result.put("youngest", youngest);
        return result;
    }

    /**
     * @return a snapshot of the objects in flight
     */
    public synchronized Collection<T> getAll()
    {
        return new ArrayList<>(m_objects.values());
    }

    /**
     * @return the age statistics of the removed objects
     */
    public synchronized Spectrometer getStatistics()
    {
        return m_statistics;
    }
}
