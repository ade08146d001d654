/*
 * Presents a javax.servlet response as the OSP ServletResponse. Each call is forwarded to the
 * container, and only the output stream is converted into an OSP type; content type, encoding,
 * buffer and locale pass straight through.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.ServletOutputStream;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;
import java.util.Locale;

/**
 * Adapter of a javax.servlet.ServletResponse to the OSP ServletResponse
 */
public class ServletResponseJavax implements ServletResponse
{
    private final javax.servlet.ServletResponse m_delegate;

    public static ServletResponse wrap(final javax.servlet.ServletResponse delegate)
    {
        if (delegate != null)
        {
            return new ServletResponseJavax(delegate);
        }
        return null;
    }

    /**
     * Protected so a subclass can extend the adapter; wrap is the entry point that maps a null
     * response to null.
     */
    protected ServletResponseJavax(final javax.servlet.ServletResponse delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.ServletResponse getDelegate()
    {
        return m_delegate;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        return ServletOutputStream.wrap(getDelegate().getOutputStream());
    }

    @Override
    public void setContentType(final String type)
    {
        getDelegate().setContentType(type);
    }

    @Override
    public String getContentType()
    {
        return getDelegate().getContentType();
    }

    @Override
    public void setCharacterEncoding(final String charset)
    {
        getDelegate().setCharacterEncoding(charset);
    }

    /**
     * Clears buffered body bytes but keeps headers and status; the container throws
     * IllegalStateException once the response is committed.
     */
    @Override
    public void resetBuffer()
    {
        getDelegate().resetBuffer();
    }

    @Override
    public int getBufferSize()
    {
        return getDelegate().getBufferSize();
    }

    @Override
    public Locale getLocale()
    {
        return getDelegate().getLocale();
    }

}
