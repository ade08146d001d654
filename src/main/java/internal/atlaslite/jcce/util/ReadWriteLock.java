package internal.atlaslite.jcce.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock for try-with-resources:
 * {@code try (ReadWriteLock.LockState s = lock.lockForRead()) { ... }}.
 */
public class ReadWriteLock
{
    /**
     * A held lock; closing it releases the lock.
     */
    public interface LockState extends AutoCloseable
    {
        @Override
        void close();
    }

    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Acquires the read lock.
     *
     * @return The held lock.
     */
    public LockState lockForRead()
    {
        return acquire(m_lock.readLock());
    }

    /**
     * Acquires the write lock.
     *
     * @return The held lock.
     */
    public LockState lockForWrite()
    {
        return acquire(m_lock.writeLock());
    }

    /**
     * @return A new condition of the write lock.
     */
    public Condition newWriteCondition()
    {
        // Only the write lock has conditions; the read lock's newCondition throws
        // UnsupportedOperationException.
        return m_lock.writeLock().newCondition();
    }

    private static LockState acquire(final Lock lock)
    {
        // The lock is taken before the state exists, so every state stands for a held lock.
        lock.lock();
        return new LockState()
        {
            private boolean m_released;

            @Override
            public void close()
            {
                // A second close does nothing, so one state never unlocks twice. Close belongs on
                // the acquiring thread.
                if (!m_released)
                {
                    m_released = true;
                    lock.unlock();
                }
            }
        };
    }
}
