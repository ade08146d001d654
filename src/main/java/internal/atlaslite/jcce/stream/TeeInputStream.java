package internal.atlaslite.jcce.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An InputStream that copies every byte it reads into another stream. On close it reads (and copies) what is left
 * of the input, so that the copy is complete even when the reader stops early. The copy is not closed.
 */
public class TeeInputStream extends FilterInputStream
{
    private final OutputStream m_copy;

    public TeeInputStream(final InputStream in, final OutputStream copy)
    {
        super(in);
        m_copy = copy;
    }

    /**
     * End of input (-1) is returned but not copied.
     */
    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if (b >= 0)
        {
            m_copy.write(b);
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
        {
            m_copy.write(b, off, n);
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException
    {
        // Skipping goes through read so the skipped bytes still reach the copy. A negative n gives
        // an empty buffer and a result of 0.
        byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long skipped = 0;
        while (skipped < n)
        {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            // At end of input the loop stops early, so fewer than n bytes may be reported.
            if (r < 0)
            {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    /**
     * Replaying marked bytes would copy them a second time, so mark/reset is refused.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public synchronized void mark(final int readLimit)
    {
    }

    @Override
    public synchronized void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            byte[] buf = new byte[8192];
            // Draining through read copies the unread rest. The finally block closes the input
            // even if reading or copying fails, and the copy is left open.
            while (read(buf, 0, buf.length) >= 0)
            {
                // copy the rest
            }
        }
        finally
        {
            in.close();
        }
    }
}
