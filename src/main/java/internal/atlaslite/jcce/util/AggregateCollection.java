/*
 * Presents two collections as one without copying: iteration yields every element of the first,
 * then every element of the second. size adds their current sizes, so later changes to either part
 * show through.
 */
package internal.atlaslite.jcce.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A read-only live view of two collections, the first then the second. Null parts count as empty.
 *
 * @param <E> The element type.
 */
public class AggregateCollection<E> extends AbstractCollection<E>
{
    private final Collection<? extends E> m_first;
    private final Collection<? extends E> m_second;

    public AggregateCollection(final Collection<? extends E> first, final Collection<? extends E> second)
    {
        // Null parts are replaced with an empty list, so the other members need no null checks.
        m_first = (first != null) ? first : Collections.<E>emptyList();
        m_second = (second != null) ? second : Collections.<E>emptyList();
    }

    @Override
    public Iterator<E> iterator()
    {
        // This iterator has no remove, so removal throws UnsupportedOperationException, as add
        // does in AbstractCollection.
        return new Iterator<E>()
        {
            private final Iterator<? extends E> m_it1 = m_first.iterator();
            private final Iterator<? extends E> m_it2 = m_second.iterator();

            @Override
            public boolean hasNext()
            {
                return m_it1.hasNext() || m_it2.hasNext();
            }

            @Override
            public E next()
            {
                if (m_it1.hasNext())
                {
                    return m_it1.next();
                }
                if (m_it2.hasNext())
                {
                    return m_it2.next();
                }
                throw new NoSuchElementException();
            }
        };
    }

    @Override
    public int size()
    {
        // Adds the current sizes of the parts, so parts of 2 and 3 elements give 5.
        return m_first.size() + m_second.size();
    }
}
