package internal.atlaslite.jcce.util;

/**
 * A thread-safe holder of a lazily allocated value. The value is allocated on the first {@link #get()} and
 * kept (a null result too) until {@link #reset()}.
 *
 * @param <T> The type of the value.
 */
public class LazyAllocator<T>
{
    /**
     * Allocates the value of a {@link LazyAllocator}.
     *
     * @param <T> The type of the value.
     */
    public interface HasAllocate<T>
    {
        /**
         * @return The newly allocated value.
         */
        T allocate();
    }

    private final HasAllocate<T> m_allocator;
    /**
     * volatile orders the write of m_value before the flag, so a get that sees true without the
     * lock also sees the value.
     */
    private volatile boolean m_allocated;
    private T m_value;

    public LazyAllocator(final HasAllocate<T> allocator)
    {
        m_allocator = allocator;
    }

    /**
     * @return The value, allocated on the first call.
     */
    public T get()
    {
        if (!m_allocated)
        {
            synchronized (this)
            {
                if (!m_allocated)
                {
                    // Runs under the lock at most once per reset. If allocate throws, the flag
                    // stays false and the next get tries again.
                    m_value = m_allocator.allocate();
                    m_allocated = true;
                }
            }
        }
        return m_value;
    }

    /**
     * @return True if the value has been allocated and not reset since.
     */
    public boolean isAllocated()
    {
        return m_allocated;
    }

    /**
     * Drops the value, so that the next {@link #get()} allocates a new one.
     */
    public synchronized void reset()
    {
        m_allocated = false;
        // Clearing the value lets the old one be collected.
        m_value = null;
    }
}
