/*
 * Gives internal code an internal ServletOutputStream that writes into a container's
 * javax.servlet.ServletOutputStream. Every print, println, write, flush and close override
 * forwards to the delegate's same-named method. Formatting, buffering, encoding and closing are
 * therefore all done by the container stream, and no state is kept beyond the delegate.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.ServletOutputStream;

import java.io.IOException;

public class ServletOutputStreamJavax extends ServletOutputStream
{
    /**
     * The container stream that receives every call; it is fixed at construction.
     */
    private final javax.servlet.ServletOutputStream m_delegate;

    /**
     * Null in, null out, so a missing container stream is never turned into a wrapper.
     */
    public static ServletOutputStream wrap(javax.servlet.ServletOutputStream delegate)
    {
        if (delegate != null)
        {
            return new ServletOutputStreamJavax(delegate);
        }
        return null;
    }

    private ServletOutputStreamJavax(javax.servlet.ServletOutputStream delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.ServletOutputStream getDelegate()
    {
        return m_delegate;
    }

    /**
     * Because each print and println variant is overridden, not only write, the base class's own
     * versions are bypassed and text reaches the delegate exactly as the delegate's print produces
     * it.
     */
    @Override
    public void print(String s) throws IOException
    {
        getDelegate().print(s);
    }

    @Override
    public void print(boolean b) throws IOException
    {
        getDelegate().print(b);
    }

    @Override
    public void print(char c) throws IOException
    {
        getDelegate().print(c);
    }

    @Override
    public void print(int i) throws IOException
    {
        getDelegate().print(i);
    }

    @Override
    public void print(long l) throws IOException
    {
        getDelegate().print(l);
    }

    @Override
    public void print(float f) throws IOException
    {
        getDelegate().print(f);
    }

    @Override
    public void print(double d) throws IOException
    {
        getDelegate().print(d);
    }

    @Override
    public void println() throws IOException
    {
        getDelegate().println();
    }

    @Override
    public void println(String s) throws IOException
    {
        getDelegate().println(s);
    }

    @Override
    public void println(boolean b) throws IOException
    {
        getDelegate().println(b);
    }

    @Override
    public void println(char c) throws IOException
    {
        getDelegate().println(c);
    }

    @Override
    public void println(int i) throws IOException
    {
        getDelegate().println(i);
    }

    @Override
    public void println(long l) throws IOException
    {
        getDelegate().println(l);
    }

    @Override
    public void println(float f) throws IOException
    {
        getDelegate().println(f);
    }

    @Override
    public void println(double d) throws IOException
    {
        getDelegate().println(d);
    }

    @Override
    public void write(int b) throws IOException
    {
        // By the OutputStream contract only the low eight bits of b are written, so 0x141 writes
        // the byte 0x41.
        getDelegate().write(b);
    }

    @Override
    public void write(byte[] bytes) throws IOException
    {
        getDelegate().write(bytes);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException
    {
        // The delegate checks offset and length; this wrapper adds no bounds check of its own.
        getDelegate().write(bytes, offset, length);
    }

    @Override
    public void flush() throws IOException
    {
        getDelegate().flush();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the wrapper closes the container stream itself, so any later writes through this
        // or another wrapper go to a closed stream.
        getDelegate().close();
    }

}
