package internal.atlaslite.jcce.collections;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe map of named counters.
 */
public class CounterMap
{
    /**
     * ConcurrentHashMap refuses null keys, so inc(null) and get(null) throw NullPointerException.
     */
    private final ConcurrentMap<String, AtomicLong> m_counters = new ConcurrentHashMap<>();

    /**
     * Adds 1 to a counter, creating it at 0 first if needed.
     */
    public void inc(final String key)
    {
        // computeIfAbsent is atomic, so concurrent first increments of a new name all land on one
        // counter.
        m_counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    /**
     * @return The value of a counter; 0 if it does not exist.
     */
    public long get(final String key)
    {
        AtomicLong counter = m_counters.get(key);
        return (counter == null) ? 0L : counter.get();
    }

    /**
     * @return A sorted snapshot of the counter names.
     */
    public Set<String> keySet()
    {
        // Later changes to the counters do not show in the returned set.
        return new TreeSet<>(m_counters.keySet());
    }
}
