package internal.atlaslite.jcce.util;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Random data from a pool of SecureRandom instances. The pool is sized with {@link #setPoolParameters(int, long)}
 * and released with {@link #close(boolean)}; a caller that finds no free instance within the timeout uses a new
 * one.
 */
public final class RandomUtil
{
    /**
     * The pooled instances; at most its capacity are made, then callers wait for a free one.
     */
    private static final class Pool
    {
        private final BlockingQueue<SecureRandom> m_free;
        private final AtomicInteger m_made = new AtomicInteger();
        private final int m_size;
        private final long m_timeoutMillis;

        Pool(final int size, final long timeoutMillis)
        {
            // A size below 1 becomes 1, and a negative timeout becomes 0, which means no wait.
            m_size = Math.max(1, size);
            m_free = new ArrayBlockingQueue<>(m_size);
            m_timeoutMillis = Math.max(0, timeoutMillis);
        }

        SecureRandom take()
        {
            // A free instance is reused first. Otherwise m_made counts a new one while fewer than
            // m_size have been made. Past that, the count is undone and the caller waits up to the
            // timeout.
            SecureRandom random = m_free.poll();
            if ((random == null) && (m_made.incrementAndGet() > m_size))
            {
                m_made.decrementAndGet();
                try
                {
                    random = m_free.poll(m_timeoutMillis, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is set again so the caller can still see it; the method
                    // then goes on to a new instance.
                    Thread.currentThread().interrupt();
                }
            }
            // After a timeout or an interrupt the caller gets an instance from outside the pool.
            return (random != null) ? random : new SecureRandom();
        }

        void give(final SecureRandom random)
        {
            // offer returns false on a full queue, so an instance beyond the capacity is dropped
            // rather than kept.
            m_free.offer(random);
        }
    }

    private static volatile Pool s_pool = new Pool(10, 30000L);

    private RandomUtil()
    {
    }

    /**
     * @param poolSize      The number of instances kept in the pool.
     * @param timeoutMillis How long to wait for a free instance before using a new one.
     */
    public static void setPoolParameters(final int poolSize, final long timeoutMillis)
    {
        s_pool = new Pool(poolSize, timeoutMillis);
    }

    /**
     * Releases the pooled instances.
     *
     * @param immediate True when shutting down without waiting for callers (the pool is emptied either way).
     */
    public static void close(final boolean immediate)
    {
        Pool old = s_pool;
        // The new pool is published before the old one is cleared, so later callers take from the
        // new pool.
        s_pool = new Pool(old.m_size, old.m_timeoutMillis);
        old.m_free.clear();
    }

    /**
     * @return {@code n} random bytes from a pooled SecureRandom.
     */
    public static byte[] generateRandomByteArray(final int n)
    {
        return generateRandomByteArray(n, false);
    }

    /**
     * @param n      The number of bytes.
     * @param strong True to use the platform's strong (possibly blocking) SecureRandom instead of a pooled one.
     * @return {@code n} random bytes.
     */
    public static byte[] generateRandomByteArray(final int n, final boolean strong)
    {
        byte[] b = new byte[n];
        if (strong)
        {
            try
            {
                SecureRandom.getInstanceStrong().nextBytes(b);
                return b;
            }
            catch (NoSuchAlgorithmException e)
            {
                // fall back to a pooled instance
            }
        }
        fill(b, 0, n);
        return b;
    }

    /**
     * @param strong True to use the strong SecureRandom for the random part.
     * @return A unique identifier: the current time and 8 random bytes, in hexadecimal.
     */
    public static String generateTimeBasedId(final boolean strong)
    {
        return Long.toHexString(System.currentTimeMillis()) + HexUtil.bytesToHex(generateRandomByteArray(8, strong));
    }

    /**
     * @param bufferSize The number of random bytes fetched at a time.
     * @return An endless stream of random bytes.
     */
    public static InputStream getRandomInputStream(final int bufferSize)
    {
        return new InputStream()
        {
            private final byte[] m_buf = new byte[Math.max(1, bufferSize)];
            // Starting at the end makes the first read fill the buffer.
            private int m_pos = m_buf.length;

            @Override
            public synchronized int read()
            {
                if (m_pos >= m_buf.length)
                {
                    fill(m_buf, 0, m_buf.length);
                    m_pos = 0;
                }
                // Masked to 0..255 as InputStream.read requires; -1 is never returned.
                return m_buf[m_pos++] & 0xFF;
            }

            @Override
            public synchronized int read(final byte[] b, final int off, final int len)
            {
                if ((off < 0) || (len < 0) || (len > b.length - off))
                {
                    throw new IndexOutOfBoundsException();
                }
                fill(b, off, len);
                return len;
            }
        };
    }

    private static void fill(final byte[] b, final int off, final int len)
    {
        // Read once so that take and give use the same pool even if it is swapped in between.
        Pool pool = s_pool;
        SecureRandom random = pool.take();
        // nextBytes fills a whole array, so a slice goes through a temporary array.
        if ((off == 0) && (len == b.length))
        {
            random.nextBytes(b);
        }
        else
        {
            byte[] tmp = new byte[len];
            random.nextBytes(tmp);
            System.arraycopy(tmp, 0, b, off, len);
        }
        pool.give(random);
    }
}
