/*
 * Presents a jakarta.servlet.ServletRequest as the OSP ServletRequest. Plain values such as
 * parameters, attributes, addresses and locales come straight from the delegate. Container objects
 * are wrapped or mapped into their OSP types on every call: the input stream, dispatcher, servlet
 * context, async context and dispatcher type. The protected constructor and getDelegate let
 * subclasses extend the adapter and let classes in this package recover the container request, as
 * startAsync does with its arguments.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.AsyncContext;
import internal.osp.servlet.DispatcherType;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletInputStream;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter of a jakarta.servlet.ServletRequest to the OSP ServletRequest
 */
public class ServletRequestJakarta implements ServletRequest
{
    private final jakarta.servlet.ServletRequest m_delegate;

    /**
     * Returns null for a null request; otherwise a new adapter around it.
     */
    public static ServletRequest wrap(final jakarta.servlet.ServletRequest delegate)
    {
        if (delegate != null)
        {
            return new ServletRequestJakarta(delegate);
        }
        return null;
    }

    protected ServletRequestJakarta(final jakarta.servlet.ServletRequest delegate)
    {
        m_delegate = delegate;
    }

    protected jakarta.servlet.ServletRequest getDelegate()
    {
        return m_delegate;
    }

    @Override
    public Object getAttribute(final String name)
    {
        return getDelegate().getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        return getDelegate().getAttributeNames();
    }

    @Override
    public String getCharacterEncoding()
    {
        return getDelegate().getCharacterEncoding();
    }

    @Override
    public void setCharacterEncoding(final String encoding) throws UnsupportedEncodingException
    {
        // Throws UnsupportedEncodingException for an unknown charset name; it takes effect only if
        // called before parameters or the reader are first read.
        getDelegate().setCharacterEncoding(encoding);
    }

    @Override
    public int getContentLength()
    {
        return getDelegate().getContentLength();
    }

    @Override
    public String getContentType()
    {
        return getDelegate().getContentType();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException
    {
        // Converted through ServletInputStream.wrap so callers only see the OSP stream type; the
        // servlet API lets a request use either this stream or getReader, not both.
        return ServletInputStream.wrap(getDelegate().getInputStream());
    }

    @Override
    public String getParameter(final String name)
    {
        return getDelegate().getParameter(name);
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
        return getDelegate().getParameterNames();
    }

    @Override
    public String[] getParameterValues(final String name)
    {
        return getDelegate().getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
        // The container's map is returned as is, not copied.
        return getDelegate().getParameterMap();
    }

    @Override
    public String getProtocol()
    {
        return getDelegate().getProtocol();
    }

    @Override
    public String getScheme()
    {
        return getDelegate().getScheme();
    }

    @Override
    public String getServerName()
    {
        return getDelegate().getServerName();
    }

    @Override
    public int getServerPort()
    {
        return getDelegate().getServerPort();
    }

    @Override
    public BufferedReader getReader() throws IOException
    {
        // BufferedReader is a JDK type, so unlike getInputStream the delegate's reader is returned
        // without an adapter.
        return getDelegate().getReader();
    }

    @Override
    public String getRemoteAddr()
    {
        return getDelegate().getRemoteAddr();
    }

    @Override
    public String getRemoteHost()
    {
        return getDelegate().getRemoteHost();
    }

    @Override
    public void setAttribute(final String name, final Object object)
    {
        getDelegate().setAttribute(name, object);
    }

    @Override
    public void removeAttribute(final String name)
    {
        getDelegate().removeAttribute(name);
    }

    @Override
    public Locale getLocale()
    {
        return getDelegate().getLocale();
    }

    @Override
    public Enumeration<Locale> getLocales()
    {
        return getDelegate().getLocales();
    }

    @Override
    public boolean isSecure()
    {
        return getDelegate().isSecure();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(final String path)
    {
        // Converted with RequestDispatcher.wrap, so forward and include calls go through the OSP
        // dispatcher type.
        return RequestDispatcher.wrap(getDelegate().getRequestDispatcher(path));
    }

    /**
     * Resolved through the ServletContext: ServletRequest.getRealPath is gone from jakarta.servlet 6
     */
    @Override
    @Deprecated
    public String getRealPath(final String path)
    {
        return getDelegate().getServletContext().getRealPath(path);
    }

    @Override
    public int getRemotePort()
    {
        return getDelegate().getRemotePort();
    }

    @Override
    public String getLocalName()
    {
        return getDelegate().getLocalName();
    }

    @Override
    public String getLocalAddr()
    {
        return getDelegate().getLocalAddr();
    }

    @Override
    public int getLocalPort()
    {
        return getDelegate().getLocalPort();
    }

    @Override
    public ServletContext getServletContext()
    {
        return ServletContext.wrap(getDelegate().getServletContext());
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException
    {
        // Puts the request into async mode through the container, which throws
        // IllegalStateException if async is unsupported or already started; the result is
        // converted to the OSP AsyncContext.
        return AsyncContext.wrap(getDelegate().startAsync());
    }

    @Override
    public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse)
            throws IllegalStateException
    {
        // Both arguments are cast to this package's adapters to reach the container objects, so
        // they must be ServletRequestJakarta and ServletResponseJakarta instances; another
        // implementation throws ClassCastException and null throws NullPointerException.
        return AsyncContext.wrap(getDelegate().startAsync(((ServletRequestJakarta) servletRequest).getDelegate(),
                ((ServletResponseJakarta) servletResponse).getDelegate()));
    }

    @Override
    public boolean isAsyncStarted()
    {
        return getDelegate().isAsyncStarted();
    }

    @Override
    public boolean isAsyncSupported()
    {
        return getDelegate().isAsyncSupported();
    }

    @Override
    public AsyncContext getAsyncContext()
    {
        return AsyncContext.wrap(getDelegate().getAsyncContext());
    }

    @Override
    public DispatcherType getDispatcherType()
    {
        // The jakarta enum constant is translated to the OSP DispatcherType by
        // DispatcherType.fromJakarta.
        return DispatcherType.fromJakarta(getDelegate().getDispatcherType());
    }

}
