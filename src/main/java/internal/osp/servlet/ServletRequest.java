package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletRequestJakarta;
import internal.osp.servlet.javax.ServletRequestJavax;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapper for javax.servlet.ServletRequest and jakarta.servlet.ServletRequest
 *
 *
 */
public interface ServletRequest {

    /**
     * Resolve javax.servlet.ServletRequest to OSP ServletRequest
     *
     * @param request equivalent javax.servlet.ServletRequest interface
     * @return implementing ServletRequestJavax class using javax.servlet.ServletRequest interface
     */
    public static ServletRequest wrap(final javax.servlet.ServletRequest request) {
        // This goes inward: the container request is wrapped so callers only work with OSP types.
        // getInputStream, getRequestDispatcher, getServletContext, startAsync, getAsyncContext and
        // getDispatcherType all return OSP wrapper types, never javax ones. Overload choice
        // follows the static type of request, and a bare null literal will not compile without a
        // cast.
        return ServletRequestJavax.wrap(request);
    }

    /**
     * Resolve jakarta.servlet.ServletRequest to OSP ServletRequest
     *
     * @param request equivalent jakarta.servlet.ServletRequest interface
     * @return implementing ServletRequestJakarta class using jakarta.servlet.ServletRequest interface
     */
    public static ServletRequest wrap(final jakarta.servlet.ServletRequest request) {
        // Jakarta counterpart. Because the interface names only OSP types, code written against it
        // compiles against either servlet namespace. The two-argument startAsync takes OSP request
        // and response objects, and AsyncEvent later hands those back through getSuppliedRequest
        // and getSuppliedResponse.
        return ServletRequestJakarta.wrap(request);
    }

    /**
     * Get attribute from request
     *
     * @param name Name of attribute to retrieve
     * @return Object stored or null
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Object getAttribute(final String name);

    /**
     * Get attribute names stored in request
     *
     * @return Enumeration of attribute names or empty
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Enumeration<String> getAttributeNames();

    /**
     * get character encoding
     *
     * @return Encoding
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getCharacterEncoding();

    /**
     * Set Character encoding
     *
     * @param encoding Encoding to set
     * @throws UnsupportedEncodingException If encoding is not supported
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public void setCharacterEncoding(final String encoding) throws UnsupportedEncodingException;

    /**
     * get content length
     *
     * @return Length
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public int getContentLength();

    /**
     * get content type
     *
     * @return Type
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getContentType();

    /**
     * Get ServletInputStream for request
     *
     * @return ServletInputStream
     * @throws IOException
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public ServletInputStream getInputStream() throws IOException;

    /**
     * Get parameter by name
     *
     * @param name Name of parameter to retrieve
     * @return Value of parameter
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getParameter(final String name);

    /**
     * Get parameter names
     *
     * @return Names of parameters
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Enumeration<String> getParameterNames();

    /**
     * Get parameter values as array
     *
     * @param name Name of parameter to retrieve
     * @return Values of parameter or null
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String[] getParameterValues(final String name);

    /**
     * Get parameter map
     *
     * @return Parameter map or empty
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Map<String, String[]> getParameterMap();

    /**
     * Get protocol
     *
     * @return Protocol HTTP/1.1, etc
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getProtocol();

    /**
     * Get Scheme
     *
     * @return Scheme http, https, etc.
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getScheme();

    /**
     * Get server name
     *
     * @return Server name
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getServerName();

    /**
     * Get server port
     *
     * @return Server port
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public int getServerPort();

    /**
     * Get BufferReader on InputStream
     *
     * @return BufferedReader
     * @throws IOException
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public BufferedReader getReader() throws IOException;

    /**
     * Get remote address
     *
     * @return Remote addr
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getRemoteAddr();

    /**
     * Get remote host
     *
     * @return Remote host
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getRemoteHost();

    /**
     * Set attribute on request
     *
     * @param name Name of attribute to set
     * @param object Value of attribute to set
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public void setAttribute(final String name, final Object object);

    /**
     * Remove attribute on request
     *
     * @param name Name of attribute to remove
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public void removeAttribute(final String name);

    /**
     * get locale
     *
     * @return Locale
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Locale getLocale();

    /**
     * get locales
     *
     * @return Locales
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public Enumeration<Locale> getLocales();

    /**
     * is secured connection
     *
     * @return True/False
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public boolean isSecure();

    /**
     * get RequestDispatcher for request
     *
     * @param path Path to produce RequestDispatcher
     * @return RequestDispatcher
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public RequestDispatcher getRequestDispatcher(final String path);

    /**
     * get real path
     *
     * @param path Path to produce
     * @return real path
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    @Deprecated
    public String getRealPath(final String path);

    /**
     * get Remote Port
     *
     * @return Remote port
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public int getRemotePort();

    /**
     * get local host
     *
     * @return local host
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getLocalName();

    /**
     * get local address
     *
     * @return local address
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public String getLocalAddr();

    /**
     * get local port
     *
     * @return local port
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public int getLocalPort();

    /**
     * get servlet context
     *
     * @return servlet context
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public ServletContext getServletContext();

    /**
     * startAsync processing
     *
     * @return AsyncContext
     * @throws IllegalStateException
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public AsyncContext startAsync() throws IllegalStateException;

    /**
     * startAsync processing
     *
     * @return AsyncContext
     * @param servletRequest {@inheritDoc}
     * @param servletResponse {@inheritDoc}
     * @throws IllegalStateException
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse) throws IllegalStateException;

    /**
     * is Async processing started
     *
     * @return True/False
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public boolean isAsyncStarted();

    /**
     * is Async processing supported
     *
     * @return True/False
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public boolean isAsyncSupported();

    /**
     * get AsyncContext
     *
     * @return AsyncContext
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public AsyncContext getAsyncContext();

    /**
     * get DispatcherType
     *
     * @return DispatcherType
     * @see javax.servlet.ServletRequest {@inheritDoc}
     */
    public DispatcherType getDispatcherType();

}
