/*
 * Passes all reads and writes through to a backing map and adds one to a shared change number for
 * each call that can alter it, so two readings of the number show whether anything changed in
 * between. The entry view wraps each backing entry so that setValue and iterator removal are
 * counted too. AbstractMap builds keySet, values and its iterator-based operations on this entry
 * view, so changes made through them are counted as well.
 */
package internal.atlaslite.jcce.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map over a backing map that counts changes: every put, removal (also through its views and iterators), clear
 * and entry update increments the change number.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class ChangeTrackingMap<K, V> extends AbstractMap<K, V>
{
    private final Map<K, V> m_backing;
    /**
     * Volatile so getChangeNumber can read without a lock; the increment is synchronized because
     * ++ on a volatile field is not atomic.
     */
    private volatile int m_changeNumber;

    public ChangeTrackingMap(final Map<K, V> backing)
    {
        m_backing = backing;
    }

    /**
     * @return The number of changes so far.
     */
    public int getChangeNumber()
    {
        return m_changeNumber;
    }

    /**
     * Counts a change made outside this map (e.g. inside a value).
     */
    public synchronized void incrementChangeNumber()
    {
        m_changeNumber++;
    }

    @Override
    public int size()
    {
        return m_backing.size();
    }

    @Override
    public boolean containsKey(final Object key)
    {
        return m_backing.containsKey(key);
    }

    @Override
    public V get(final Object key)
    {
        return m_backing.get(key);
    }

    @Override
    public V put(final K key, final V value)
    {
        // Counted even when the value does not change, so putting the same key and value twice
        // adds 2.
        incrementChangeNumber();
        return m_backing.put(key, value);
    }

    @Override
    public V remove(final Object key)
    {
        // Only a present key counts as a change, so removing an absent key leaves the number as it
        // was; a key mapped to null is present and is counted.
        if (!m_backing.containsKey(key))
        {
            return null;
        }
        incrementChangeNumber();
        return m_backing.remove(key);
    }

    @Override
    public void clear()
    {
        // Clearing an already empty map is not counted.
        if (!m_backing.isEmpty())
        {
            incrementChangeNumber();
            m_backing.clear();
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                final Iterator<Map.Entry<K, V>> it = m_backing.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next()
                    {
                        final Map.Entry<K, V> e = it.next();
                        // A SimpleEntry copy lets setValue be overridden; the copy and the backing
                        // entry must then both be updated.
                        return new SimpleEntry<K, V>(e)
                        {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(final V value)
                            {
                                incrementChangeNumber();
                                // Updating the copy keeps getValue on this entry current; the
                                // backing entry's setValue then writes through and returns the old
                                // value.
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove()
                    {
                        // The backing removal runs first, so if it throws (for example when next
                        // was not called) the number is not raised.
                        it.remove();
                        incrementChangeNumber();
                    }
                };
            }

            @Override
            public int size()
            {
                return m_backing.size();
            }

            @Override
            public void clear()
            {
                // Goes through the outer clear so that clearing the entry view is counted once,
                // and only when the map was not empty.
                ChangeTrackingMap.this.clear();
            }
        };
    }
}
