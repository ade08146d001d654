package internal.atlaslite.jcce.io;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An unsynchronised, growable in-memory byte sink. It stays usable after {@link #close()}.
 */
public class MemoryOutputStream extends OutputStream
{
    private static final int DEFAULT_CAPACITY = 256;

    private byte[] m_buf;
    private int m_count;

    public MemoryOutputStream()
    {
        this(DEFAULT_CAPACITY);
    }

    /**
     * @param initialCapacity The initial capacity; a negative or zero value selects the default.
     */
    public MemoryOutputStream(final int initialCapacity)
    {
        m_buf = new byte[initialCapacity > 0 ? initialCapacity : DEFAULT_CAPACITY];
    }

    private void ensureCapacity(final int needed)
    {
        if (needed > m_buf.length)
        {
            // Grows to at least double so repeated small writes rarely copy; e.g. with 256 of 256
            // bytes used, one more byte gives 512, while a 300-byte write needs 556 and gets 556.
            m_buf = Arrays.copyOf(m_buf, Math.max(needed, m_buf.length * 2));
        }
    }

    @Override
    public void write(final int b)
    {
        ensureCapacity(m_count + 1);
        m_buf[m_count++] = (byte) b;
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
    {
        if ((off < 0) || (len < 0) || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(m_count + len);
        System.arraycopy(b, off, m_buf, m_count, len);
        m_count += len;
    }

    /**
     * @return A copy of the bytes written.
     */
    public byte[] toByteArray()
    {
        return Arrays.copyOf(m_buf, m_count);
    }

    /**
     * @param cs The charset of the bytes.
     * @return The bytes written, decoded.
     */
    public String toString(final Charset cs)
    {
        // Only the written bytes are decoded, not the spare capacity.
        return new String(m_buf, 0, m_count, cs);
    }

    /**
     * @return The number of bytes written.
     */
    public int size()
    {
        return m_count;
    }

    /**
     * Empties the buffer, keeping its capacity.
     */
    public void reset()
    {
        // Old bytes stay in the buffer but are overwritten by later writes and never returned.
        m_count = 0;
    }

    @Override
    public void close()
    {
    }
}
