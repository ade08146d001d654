/*
 * Holds two elements in plain fields with no backing collection, fixes its size when it is made,
 * and iterates first then second, stopping after the first when the two are equal.
 */
package internal.atlaslite.jcce.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An immutable set of two elements, iterated in constructor order. Equal elements collapse to one.
 *
 * @param <E> The element type.
 */
public class DeuceSet<E> extends AbstractSet<E>
{
    private final E m_first;
    private final E m_second;
    private final int m_size;

    public DeuceSet(final E first, final E second)
    {
        m_first = first;
        m_second = second;
        // Objects.equals treats two nulls as equal, so (null, null) gives size 1 and (null, "a")
        // gives size 2.
        m_size = Objects.equals(first, second) ? 1 : 2;
    }

    @Override
    public Iterator<E> iterator()
    {
        return new Iterator<E>()
        {
            private int m_next = 0;

            @Override
            public boolean hasNext()
            {
                return m_next < m_size;
            }

            @Override
            public E next()
            {
                if (m_next >= m_size)
                {
                    throw new NoSuchElementException();
                }
                // The post-increment returns m_first on the first call and m_second on the second;
                // m_size stops a third call.
                return (m_next++ == 0) ? m_first : m_second;
            }
        };
    }

    @Override
    public int size()
    {
        return m_size;
    }
}
