/*
 * Serves bytes from a slice of a caller's array without copying it: m_pos walks from offset toward
 * m_end, and each read method stops at m_end, returning -1 once it is reached. mark and reset only
 * save and restore m_pos, and close does nothing, so the stream can be read again after a reset.
 */
package internal.atlaslite.jcce.io;

import java.io.InputStream;

/**
 * An unsynchronised InputStream over a byte array (or a slice of one).
 */
public class MemoryInputStream extends InputStream
{
    private final byte[] m_data;
    private final int m_end;
    private int m_pos;
    private int m_mark;

    public MemoryInputStream(final byte[] data)
    {
        this(data, 0, data.length);
    }

    public MemoryInputStream(final byte[] data, final int offset, final int length)
    {
        // Rejects a slice that starts before the array or runs past its end; an empty slice
        // (length 0) is allowed and reads as end of stream at once.
        if ((offset < 0) || (length < 0) || (offset + length > data.length))
        {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + data.length);
        }
        m_data = data;
        m_pos = offset;
        m_mark = offset;
        m_end = offset + length;
    }

    @Override
    public int read()
    {
        // The mask maps signed bytes to 0..255 (byte -1 reads as 255), so -1 is returned only at
        // end of stream.
        return (m_pos < m_end) ? (m_data[m_pos++] & 0xFF) : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
    {
        if ((off < 0) || (len < 0) || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0)
        {
            return 0;
        }
        if (m_pos >= m_end)
        {
            return -1;
        }
        // A short count is returned when fewer bytes remain: asking for 10 with 3 left copies 3
        // and moves m_pos to m_end.
        int n = Math.min(len, m_end - m_pos);
        System.arraycopy(m_data, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    @Override
    public long skip(final long n)
    {
        // Clamps the skip to between 0 and the bytes left, so a negative n skips nothing; k fits
        // in an int because it never exceeds m_end - m_pos.
        long k = Math.max(0, Math.min(n, m_end - m_pos));
        m_pos += (int) k;
        return k;
    }

    @Override
    public int available()
    {
        return m_end - m_pos;
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public void mark(final int readLimit)
    {
        // readLimit is not used; the whole slice stays in memory, so any marked position can be
        // restored.
        m_mark = m_pos;
    }

    @Override
    public void reset()
    {
        m_pos = m_mark;
    }

    @Override
    public void close()
    {
    }
}
