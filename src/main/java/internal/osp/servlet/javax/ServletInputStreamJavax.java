/*
 * Presents a javax.servlet input stream as the OSP ServletInputStream by forwarding every call,
 * unchanged, to the wrapped stream. The adapter keeps no buffer or position of its own, so reads,
 * skips, marks and close all act directly on the container's stream.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.ServletInputStream;

import java.io.IOException;

/**
 * Adapter of a javax.servlet.ServletInputStream to the OSP ServletInputStream
 */
public class ServletInputStreamJavax extends ServletInputStream
{
    private final javax.servlet.ServletInputStream m_delegate;

    /**
     * Returns null for a null stream instead of an adapter around null, so a possibly absent
     * stream passes straight through to the caller.
     */
    public static ServletInputStream wrap(final javax.servlet.ServletInputStream delegate)
    {
        if (delegate != null)
        {
            return new ServletInputStreamJavax(delegate);
        }
        return null;
    }

    private ServletInputStreamJavax(final javax.servlet.ServletInputStream delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.ServletInputStream getDelegate()
    {
        return m_delegate;
    }

    @Override
    public int read() throws IOException
    {
        return getDelegate().read();
    }

    @Override
    public int read(final byte[] b) throws IOException
    {
        return getDelegate().read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        return getDelegate().read(b, off, len);
    }

    @Override
    public long skip(final long n) throws IOException
    {
        return getDelegate().skip(n);
    }

    @Override
    public int available() throws IOException
    {
        return getDelegate().available();
    }

    @Override
    public void close() throws IOException
    {
        getDelegate().close();
    }

    /**
     * Mark and reset work only as far as the wrapped stream supports them, and markSupported
     * reports that stream's answer.
     */
    @Override
    public void mark(final int readLimit)
    {
        getDelegate().mark(readLimit);
    }

    @Override
    public void reset() throws IOException
    {
        getDelegate().reset();
    }

    @Override
    public boolean markSupported()
    {
        return getDelegate().markSupported();
    }

}
