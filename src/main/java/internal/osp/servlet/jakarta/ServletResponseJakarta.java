/*
 * Presents a jakarta.servlet.ServletResponse as the OSP ServletResponse, forwarding content type,
 * encoding, buffer and locale calls and converting the output stream to the OSP type. wrap turns
 * null into null; the protected constructor and getDelegate let subclasses and classes in this
 * package reach the container response.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.ServletOutputStream;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;
import java.util.Locale;

/**
 * Adapter of a jakarta.servlet.ServletResponse to the OSP ServletResponse
 */
public class ServletResponseJakarta implements ServletResponse
{
    private final jakarta.servlet.ServletResponse m_delegate;

    public static ServletResponse wrap(final jakarta.servlet.ServletResponse delegate)
    {
        if (delegate != null)
        {
            return new ServletResponseJakarta(delegate);
        }
        return null;
    }

    protected ServletResponseJakarta(final jakarta.servlet.ServletResponse delegate)
    {
        m_delegate = delegate;
    }

    protected jakarta.servlet.ServletResponse getDelegate()
    {
        return m_delegate;
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException
    {
        // Passed through ServletOutputStream.wrap so callers only see the OSP stream type.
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

    @Override
    public void resetBuffer()
    {
        // Clears buffered body content but keeps status and headers; the container throws
        // IllegalStateException once the response is committed.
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
