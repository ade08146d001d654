package internal.osp.servlet;

import internal.osp.servlet.descriptor.JspConfigDescriptor;
import internal.osp.servlet.jakarta.ServletContextJakarta;
import internal.osp.servlet.javax.ServletContextJavax;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for javax.servlet.ServletContext and jakarta.servlet.ServletContext
 *
 * @see javax.servlet.ServletContext
 */
public interface ServletContext
{
    /**
     * Resolve javax.servlet.ServletContext to OSP ServletContext
     *
     * @param context equivalent javax.servlet.ServletContext interface
     * @return implementing ServletContextJavax class using javax.servlet.ServletContext interface
     */
    public static ServletContext wrap(final javax.servlet.ServletContext context)
    {
        // The overload is picked from the argument's compile-time type, not its runtime class. A
        // context held in a variable typed Object reaches neither overload, and a bare null
        // literal matches both and does not compile without a cast. The interface methods return
        // OSP types such as RequestDispatcher, ServletRegistration.Dynamic,
        // FilterRegistration.Dynamic and SessionCookieConfig. Code holding the result therefore
        // works in OSP types throughout. Compiling this interface needs both the javax and the
        // jakarta servlet APIs on the class path.
        return ServletContextJavax.wrap(context);
    }

    /**
     * Resolve jakarta.servlet.ServletContext to OSP ServletContext
     *
     * @param context equivalent jakarta.servlet.ServletContext interface
     * @return implementing ServletContextJakarta class using jakarta.servlet.ServletContext interface
     */
    public static ServletContext wrap(final jakarta.servlet.ServletContext context)
    {
        // The jakarta overload has the same return type as the javax one, so callers above this
        // point can handle either container the same way. addServlet, addFilter and createServlet
        // take OSP Servlet and Filter types. Registering from OSP code therefore goes through this
        // wrapped context, not the jakarta context it was made from.
        return ServletContextJakarta.wrap(context);
    }

    /** @return the context path of the web application */
    public String getContextPath();

    /**
     * @param path URI path of another web application of the container
     * @return its ServletContext, or null
     */
    public ServletContext getContext(final String path);

    /** @return major version of the servlet API the container supports */
    public int getMajorVersion();

    /** @return minor version of the servlet API the container supports */
    public int getMinorVersion();

    /** @return major version of the servlet API the application is based on */
    public int getEffectiveMajorVersion();

    /** @return minor version of the servlet API the application is based on */
    public int getEffectiveMinorVersion();

    /**
     * @param file File name
     * @return MIME type of the file, or null
     */
    public String getMimeType(final String file);

    /**
     * @param path Partial path of a resource directory
     * @return paths of the resources below path, or null
     */
    public Set<String> getResourcePaths(final String path);

    /**
     * @param path Path of a resource, starting with "/"
     * @return URL of the resource, or null
     * @throws MalformedURLException If the path is not well formed
     */
    public URL getResource(final String path) throws MalformedURLException;

    /**
     * @param path Path of a resource, starting with "/"
     * @return stream on the resource, or null
     */
    public InputStream getResourceAsStream(final String path);

    /**
     * @param path Path of the resource to dispatch to
     * @return RequestDispatcher, or null
     */
    public RequestDispatcher getRequestDispatcher(final String path);

    /**
     * @param name Name of a servlet
     * @return RequestDispatcher, or null
     */
    public RequestDispatcher getNamedDispatcher(final String name);

    /**
     * @param name Name of a servlet
     * @return always null since servlet 2.1
     * @throws ServletException Never
     */
    @Deprecated
    public Servlet getServlet(final String name) throws ServletException;

    /** @return always empty since servlet 2.1 */
    @Deprecated
    public Enumeration<Servlet> getServlets();

    /** @return always empty since servlet 2.1 */
    @Deprecated
    public Enumeration<String> getServletNames();

    /** @param msg Message to write to the container log */
    public void log(final String msg);

    /**
     * @param exception Exception to log
     * @param msg Message to log
     */
    @Deprecated
    public void log(final Exception exception, final String msg);

    /**
     * @param msg Message to log
     * @param throwable Throwable to log
     */
    public void log(final String msg, final Throwable throwable);

    /**
     * @param path Virtual path
     * @return real file system path, or null
     */
    public String getRealPath(final String path);

    /** @return name and version of the container */
    public String getServerInfo();

    /**
     * @param name Name of context init parameter
     * @return value, or null
     */
    public String getInitParameter(final String name);

    /** @return names of the context init parameters */
    public Enumeration<String> getInitParameterNames();

    /**
     * @param name Name of context init parameter
     * @param value Value to set
     * @return false if a parameter of that name is already set
     */
    public boolean setInitParameter(final String name, final String value);

    /**
     * @param name Name of attribute
     * @return value, or null
     */
    public Object getAttribute(final String name);

    /** @return names of the context attributes */
    public Enumeration<String> getAttributeNames();

    /**
     * @param name Name of attribute
     * @param object Value to set
     */
    public void setAttribute(final String name, final Object object);

    /** @param name Name of attribute to remove */
    public void removeAttribute(final String name);

    /** @return display name of the web application */
    public String getServletContextName();

    /**
     * @param servletName Name of the servlet
     * @param className Class name of the servlet
     * @return registration, or null if a servlet of that name exists
     */
    public ServletRegistration.Dynamic addServlet(final String servletName, final String className);

    /**
     * @param servletName Name of the servlet
     * @param servlet Servlet instance
     * @return registration, or null if a servlet of that name exists
     */
    public ServletRegistration.Dynamic addServlet(final String servletName, final Servlet servlet);

    /**
     * @param servletName Name of the servlet
     * @param servletClass Class of the servlet
     * @return registration, or null if a servlet of that name exists
     */
    public ServletRegistration.Dynamic addServlet(final String servletName, final Class<? extends Servlet> servletClass);

    /**
     * @param <T> Servlet type
     * @param clazz Class of the servlet
     * @return new servlet instance
     * @throws ServletException If the servlet cannot be instantiated
     */
    public <T extends Servlet> T createServlet(final Class<T> clazz) throws ServletException;

    /**
     * @param servletName Name of the servlet
     * @return registration, or null
     */
    public ServletRegistration getServletRegistration(final String servletName);

    /** @return registrations of all servlets, by name */
    public Map<String, ? extends ServletRegistration> getServletRegistrations();

    /**
     * @param filterName Name of the filter
     * @param className Class name of the filter
     * @return registration, or null if a filter of that name exists
     */
    public FilterRegistration.Dynamic addFilter(final String filterName, final String className);

    /**
     * @param filterName Name of the filter
     * @param filter Filter instance
     * @return registration, or null if a filter of that name exists
     */
    public FilterRegistration.Dynamic addFilter(final String filterName, final Filter filter);

    /**
     * @param filterName Name of the filter
     * @param filterClass Class of the filter
     * @return registration, or null if a filter of that name exists
     */
    public FilterRegistration.Dynamic addFilter(final String filterName, final Class<? extends Filter> filterClass);

    /**
     * @param <T> Filter type
     * @param clazz Class of the filter
     * @return new filter instance
     * @throws ServletException If the filter cannot be instantiated
     */
    public <T extends Filter> T createFilter(final Class<T> clazz) throws ServletException;

    /**
     * @param filterName Name of the filter
     * @return registration, or null
     */
    public FilterRegistration getFilterRegistration(final String filterName);

    /** @return registrations of all filters, by name */
    public Map<String, ? extends FilterRegistration> getFilterRegistrations();

    /** @return configuration of the session tracking cookies */
    public SessionCookieConfig getSessionCookieConfig();

    /** @param sessionTrackingModes Session tracking modes to use */
    public void setSessionTrackingModes(final Set<SessionTrackingMode> sessionTrackingModes);

    /** @return session tracking modes supported by default */
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes();

    /** @return session tracking modes in effect */
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes();

    /** @param className Class name of the listener to add */
    public void addListener(final String className);

    /**
     * @param <T> Listener type
     * @param listener Listener to add
     */
    public <T extends EventListener> void addListener(final T listener);

    /** @param listenerClass Class of the listener to add */
    public void addListener(final Class<? extends EventListener> listenerClass);

    /**
     * @param <T> Listener type
     * @param clazz Class of the listener
     * @return new listener instance
     * @throws ServletException If the listener cannot be instantiated
     */
    public <T extends EventListener> T createListener(final Class<T> clazz) throws ServletException;

    /** @return JSP configuration from web.xml and web-fragment.xml, or null */
    public JspConfigDescriptor getJspConfigDescriptor();

    /** @return class loader of the web application */
    public ClassLoader getClassLoader();

    /** @param roleNames Role names to declare */
    public void declareRoles(final String... roleNames);

}
