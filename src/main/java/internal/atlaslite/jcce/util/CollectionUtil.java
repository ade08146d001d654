package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasId;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Null-safe collection helpers, and factories of unmodifiable ("final") collections.
 */
public final class CollectionUtil
{
    private CollectionUtil()
    {
    }

    public static boolean isEmpty(final Collection<?> c)
    {
        return (c == null) || c.isEmpty();
    }

    public static boolean isEmpty(final Map<?, ?> m)
    {
        return (m == null) || m.isEmpty();
    }

    public static boolean isEmpty(final Iterable<?> i)
    {
        // Only hasNext is called, so no element is consumed.
        return (i == null) || !i.iterator().hasNext();
    }

    /**
     * @return An immutable map entry.
     */
    public static <K, V> Map.Entry<K, V> newEntry(final K key, final V value)
    {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /**
     * @return An unmodifiable list of the items, in order.
     */
    @SafeVarargs
    public static <T> Collection<? extends T> finalCollection(final T... items)
    {
        // Arrays.asList is a view of the varargs array. Copying keeps later changes to that array
        // out of the result.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
    }

    /**
     * @return An unmodifiable set of the items, in order.
     */
    @SafeVarargs
    public static <T> Collection<? extends T> finalHashSet(final T... items)
    {
        return finalHashSet(Arrays.asList(items));
    }

    /**
     * @return An unmodifiable set of the items of {@code c} (none for null), in order.
     */
    public static <T> Collection<? extends T> finalHashSet(final Collection<? extends T> c)
    {
        // LinkedHashSet keeps first-seen order and drops later duplicates.
        return Collections.unmodifiableSet(new LinkedHashSet<T>(isEmpty(c) ? Collections.<T>emptySet() : c));
    }

    /**
     * @return An unmodifiable set of the items, in their natural order.
     */
    @SafeVarargs
    public static <T> Collection<? extends T> finalSortedSet(final T... items)
    {
        // Items must be mutually comparable and not null. Items that compare equal collapse to the
        // first.
        return Collections.unmodifiableSortedSet(new TreeSet<>(Arrays.asList(items)));
    }

    /**
     * @return An unmodifiable set of the items, in the order of {@code cmp}.
     */
    @SafeVarargs
    public static <T> Collection<? extends T> finalSortedSet(final Comparator<? super T> cmp, final T... items)
    {
        // A null cmp means natural order. Items equal under cmp collapse to the first.
        TreeSet<T> set = new TreeSet<>(cmp);
        set.addAll(Arrays.asList(items));
        return Collections.unmodifiableSortedSet(set);
    }

    /**
     * @return An unmodifiable hash map of the entries.
     */
    @SafeVarargs
    public static <K, V> Map<? extends K, ? extends V> finalHashMap(final Map.Entry<? extends K, ? extends V>... entries)
    {
        // Sized so that all entries fit without rehashing. A repeated key keeps its last value.
        Map<K, V> map = new HashMap<>(getHashInitialCapacity(entries.length));
        for (Map.Entry<? extends K, ? extends V> e : entries)
        {
            map.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * @return An unmodifiable map of the entries, sorted by {@code cmp}.
     */
    @SafeVarargs
    public static <K, V> Map<? extends K, ? extends V> finalTreeMap(final Comparator<? super K> cmp,
                                                                  final Map.Entry<? extends K, ? extends V>... entries)
    {
        // A null cmp means natural order. Keys equal under cmp keep the last value.
        Map<K, V> map = new TreeMap<>(cmp);
        for (Map.Entry<? extends K, ? extends V> e : entries)
        {
            map.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * @return An unmodifiable map from the values of {@code m} to its keys.
     * @throws IllegalArgumentException If a value occurs twice.
     */
    public static <K, V> Map<? extends V, ? extends K> finalReverseMap(final Map<? extends K, ? extends V> m)
    {
        Map<V, K> map = new HashMap<>(getHashInitialCapacity(m.size()));
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
        {
            // put returns the key already stored for this value, which signals the duplicate.
            if (map.put(e.getValue(), e.getKey()) != null)
            {
                throw new IllegalArgumentException("Duplicate value " + e.getValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * @return An unmodifiable copy of {@code c}; empty for null.
     */
    public static <T> Collection<? extends T> finalize(final Collection<? extends T> c)
    {
        // This is a copy, so later changes to c do not show through, unlike
        // unmodifiableCollection.
        return isEmpty(c) ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(c));
    }

    /**
     * @return An unmodifiable view of {@code c}; empty for null.
     */
    public static <T> Collection<? extends T> unmodifiableCollection(final Collection<? extends T> c)
    {
        // This is a view, so later changes to c show through.
        return (c == null) ? Collections.<T>emptyList() : Collections.unmodifiableCollection(c);
    }

    /**
     * @return A new ArrayList holding {@code c}; empty for null.
     */
    public static <T> List<T> assignArrayListNoNull(final Collection<? extends T> c)
    {
        return (c == null) ? new ArrayList<T>() : new ArrayList<T>(c);
    }

    /**
     * @return A new list of the remaining elements of {@code e}; empty for null.
     */
    public static <T> Collection<T> assignNoNull(final Enumeration<? extends T> e)
    {
        List<T> list = new ArrayList<>();
        if (e != null)
        {
            while (e.hasMoreElements())
            {
                list.add(e.nextElement());
            }
        }
        return list;
    }

    /**
     * @return A new list holding the elements of {@code a} then those of {@code b}; null parts count as empty.
     */
    public static <T> Collection<T> aggregate(final Iterable<? extends T> a, final Iterable<? extends T> b)
    {
        List<T> list = new ArrayList<>();
        // The elements of a come before those of b.
        for (Iterable<? extends T> part : Arrays.<Iterable<? extends T>>asList(a, b))
        {
            if (part != null)
            {
                for (T t : part)
                {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /**
     * @return The first element, or null if {@code c} is null or empty.
     */
    public static <T> T getFirst(final Iterable<? extends T> c)
    {
        if (c == null)
        {
            return null;
        }
        Iterator<? extends T> it = c.iterator();
        // A null result is ambiguous when the first element is itself null.
        return it.hasNext() ? it.next() : null;
    }

    /**
     * @return The last element, or null if {@code c} is null or empty.
     */
    public static <T> T getLast(final Collection<? extends T> c)
    {
        if (isEmpty(c))
        {
            return null;
        }
        // Lists are indexed directly. Other collections are walked to the end.
        if (c instanceof List)
        {
            return ((List<? extends T>) c).get(c.size() - 1);
        }
        T last = null;
        for (T t : c)
        {
            last = t;
        }
        return last;
    }

    /**
     * @return The element at (0-based) position {@code n}, or null if out of range.
     */
    public static <T> T getNth(final int n, final Collection<? extends T> c)
    {
        // The range check comes first, so the iterator below never runs out.
        if ((c == null) || (n < 0) || (n >= c.size()))
        {
            return null;
        }
        if (c instanceof List)
        {
            return ((List<? extends T>) c).get(n);
        }
        Iterator<? extends T> it = c.iterator();
        for (int i = 0; i < n; i++)
        {
            it.next();
        }
        return it.next();
    }

    /**
     * @param n The number of entries.
     * @return An initial capacity for a hash collection that holds {@code n} entries without rehashing.
     */
    public static int getHashInitialCapacity(final int n)
    {
        // Divides by HashMap's default load factor of 0.75. For example, 12 entries give 12 / 0.75
        // + 1 = 17, which HashMap rounds up to 32 with a threshold of 24. A negative n counts as
        // 0, giving 1.
        return (int) (Math.max(n, 0) / 0.75f) + 1;
    }

    /**
     * Replaces the contents of {@code dest} with those of {@code src} (null clears {@code dest}).
     */
    public static <T> void copy(final Collection<T> dest, final Collection<? extends T> src)
    {
        // For the same instance, clearing first would also empty the source.
        if (dest == src)
        {
            return;
        }
        // dest is cleared even when src is null.
        dest.clear();
        if (src != null)
        {
            dest.addAll(src);
        }
    }

    /**
     * @return True if both are null, or both hold equal elements in the same order.
     */
    public static boolean equals(final Collection<?> a, final Collection<?> b)
    {
        if (a == b)
        {
            return true;
        }
        // Equal sizes guarantee that ib.next() never runs out below.
        if ((a == null) || (b == null) || (a.size() != b.size()))
        {
            return false;
        }
        Iterator<?> ib = b.iterator();
        for (Object o : a)
        {
            if (!Objects.equals(o, ib.next()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return True if both hold the same elements the same number of times, in any order; null equals empty.
     */
    public static boolean equalsIgnoreOrder(final Collection<?> a, final Collection<?> b)
    {
        if (isEmpty(a) || isEmpty(b))
        {
            return isEmpty(a) && isEmpty(b);
        }
        if (a.size() != b.size())
        {
            return false;
        }
        // Removing matches from a copy of b counts repeats: [x, x, y] against [x, y, y] fails at
        // the second x. The cost grows with the square of the size.
        List<Object> rest = new ArrayList<>(b);
        for (Object o : a)
        {
            if (!rest.remove(o))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two collections lexicographically; null sorts first, and a shorter prefix first.
     */
    public static <T extends Comparable<? super T>> int compareTo(final Collection<? extends T> a,
                                                                 final Collection<? extends T> b)
    {
        if (a == b)
        {
            return 0;
        }
        if (a == null)
        {
            return -1;
        }
        if (b == null)
        {
            return 1;
        }
        Iterator<? extends T> ia = a.iterator();
        Iterator<? extends T> ib = b.iterator();
        while (ia.hasNext() && ib.hasNext())
        {
            // Null elements sort before non-null ones.
            int cmp = Comparator.<T>nullsFirst(Comparator.naturalOrder()).compare(ia.next(), ib.next());
            if (cmp != 0)
            {
                return cmp;
            }
        }
        // A proper prefix sorts first, e.g. [1, 2] before [1, 2, 3].
        return ia.hasNext() ? 1 : (ib.hasNext() ? -1 : 0);
    }

    /**
     * @return The first element whose id equals {@code id}, or null.
     */
    public static <T extends HasId> T findById(final String id, final Collection<? extends T> c)
    {
        if (c != null)
        {
            for (T t : c)
            {
                // Null elements are skipped. A null id matches an element whose id is null.
                if ((t != null) && Objects.equals(id, t.getId()))
                {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first element whose id equals {@code id}.
     *
     * @return The removed element, or null.
     */
    public static <T extends HasId> T removeById(final String id, final Collection<T> c)
    {
        if (c != null)
        {
            for (Iterator<T> it = c.iterator(); it.hasNext();)
            {
                T t = it.next();
                if ((t != null) && Objects.equals(id, t.getId()))
                {
                    // Removing through the iterator avoids ConcurrentModificationException. c's
                    // iterator must support remove.
                    it.remove();
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * @return True if {@code c} is not null and contains {@code o}.
     */
    public static boolean isObjectIn(final Object o, final Collection<?> c)
    {
        return (c != null) && c.contains(o);
    }

    /**
     * @return True if the collections have an element in common.
     */
    public static boolean isAnyObjectIn(final Collection<?> a, final Collection<?> b)
    {
        // Null or empty on either side means nothing in common.
        return !isEmpty(a) && !isEmpty(b) && !Collections.disjoint(a, b);
    }
}
