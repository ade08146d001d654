/*
 * Exposes a container's javax.servlet.ServletContext through the internal ServletContext
 * interface. Plain values such as paths, versions, attributes, init parameters, log calls and
 * resources are forwarded untouched. Values of servlet-API types are converted at the boundary.
 * Dispatchers, registrations, cookie config and JSP config coming back are wrapped, servlets and
 * filters going in pass through wrapForJavax, and session tracking modes are translated with
 * toJavax and fromJavax. unwrap runs the other way, returning the javax context for a javax
 * wrapper or building a ServletContextJakartaToJavax bridge for a jakarta one.
 */
package internal.osp.servlet.javax;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.servlet.Filter;
import internal.osp.servlet.FilterRegistration;
import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.Servlet;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.SessionCookieConfig;
import internal.osp.servlet.SessionTrackingMode;
import internal.osp.servlet.descriptor.JspConfigDescriptor;
import internal.osp.servlet.jakarta.ServletContextJakarta;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServletContextJavax implements ServletContext
{

    /**
     * The container context; getDelegate is public so that unwrap callers and other adapters can
     * reach the javax object.
     */
    private final javax.servlet.ServletContext m_delegate;

    public static ServletContext wrap(
            javax.servlet.ServletContext delegate)
    {
        return new ServletContextJavax(delegate);
    }

    /**
     * Lets a context of either flavour reach javax-only code. A javax wrapper yields its delegate
     * directly, a jakarta wrapper is adapted, and anything else, null included, throws
     * IllegalStateException.
     */
    public static javax.servlet.ServletContext unwrap(
            ServletContext context)
    {
        if (context instanceof ServletContextJavax)
        {
            return ((ServletContextJavax) context).getDelegate();
        }
        else if (context instanceof ServletContextJakarta)
        {
            // Each call builds a new bridge around the jakarta context returned by
            // ServletContextJakarta.unwrap; no bridge is cached.
            return new ServletContextJakartaToJavax(ServletContextJakarta.unwrap(context));
        }

        throw new IllegalStateException(
                "Passed ServletContext wraps neither a javax ServletContext "
                        + "nor a jakarta ServletContext.");
    }

    private ServletContextJavax(javax.servlet.ServletContext delegate)
    {
        m_delegate = delegate;
    }

    public javax.servlet.ServletContext getDelegate()
    {
        return m_delegate;
    }

    @Override
    public String getContextPath()
    {
        return getDelegate().getContextPath();
    }

    @Override
    public ServletContext getContext(String uripath)
    {
        javax.servlet.ServletContext context = getDelegate().getContext(uripath);
        // The container returns null when it will not expose a context for uripath, and that null
        // is kept rather than wrapped.
        return context == null ? null : new ServletContextJavax(context);
    }

    @Override
    public int getMajorVersion()
    {
        return getDelegate().getMajorVersion();
    }

    @Override
    public int getMinorVersion()
    {
        return getDelegate().getMinorVersion();
    }

    @Override
    public int getEffectiveMajorVersion()
    {
        return getDelegate().getEffectiveMajorVersion();
    }

    @Override
    public int getEffectiveMinorVersion()
    {
        return getDelegate().getEffectiveMinorVersion();
    }

    @Override
    public String getMimeType(String file)
    {
        return getDelegate().getMimeType(file);
    }

    @Override
    public Set<String> getResourcePaths(String path)
    {
        return getDelegate().getResourcePaths(path);
    }

    @Override
    public URL getResource(String path) throws MalformedURLException
    {
        return getDelegate().getResource(path);
    }

    @Override
    public InputStream getResourceAsStream(String path)
    {
        return getDelegate().getResourceAsStream(path);
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return RequestDispatcher.wrap(getDelegate().getRequestDispatcher(path));
    }

    @Override
    public RequestDispatcher getNamedDispatcher(String name)
    {
        return RequestDispatcher.wrap(getDelegate().getNamedDispatcher(name));
    }

    @Override
    @Deprecated
    public Servlet getServlet(String name) throws ServletException
    {
        // Returns null for any name without asking the container, just as getServlets below yields
        // an empty enumeration; of the three deprecated lookups only getServletNames still
        // forwards.
        return null;
    }

    @Override
    @Deprecated
    public Enumeration<Servlet> getServlets()
    {
        return Collections.emptyEnumeration();
    }

    @Override
    @Deprecated
    public Enumeration<String> getServletNames()
    {
        return getDelegate().getServletNames();
    }

    @Override
    public void log(String msg)
    {
        getDelegate().log(msg);
    }

    @Override
    @Deprecated
    public void log(Exception exception, String msg)
    {
        getDelegate().log(exception, msg);
    }

    @Override
    public void log(String message, Throwable throwable)
    {
        getDelegate().log(message, throwable);
    }

    @Override
    public String getRealPath(String path)
    {
        return getDelegate().getRealPath(path);
    }

    @Override
    public String getServerInfo()
    {
        return getDelegate().getServerInfo();
    }

    @Override
    public String getInitParameter(String name)
    {
        return getDelegate().getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames()
    {
        return getDelegate().getInitParameterNames();
    }

    @Override
    public boolean setInitParameter(String name, String value)
    {
        return getDelegate().setInitParameter(name, value);
    }

    @Override
    public Object getAttribute(String name)
    {
        return getDelegate().getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames()
    {
        return getDelegate().getAttributeNames();
    }

    @Override
    public void setAttribute(String name, Object object)
    {
        getDelegate().setAttribute(name, object);
    }

    @Override
    public void removeAttribute(String name)
    {
        getDelegate().removeAttribute(name);
    }

    @Override
    public String getServletContextName()
    {
        return getDelegate().getServletContextName();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, String className)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
    {
        // The internal servlet is first adapted with Servlet.wrapForJavax so the container can
        // call it, and the container's Dynamic registration is then adapted back for the caller.
        return ServletRegistration.Dynamic.wrap(getDelegate()
                .addServlet(servletName, Servlet.wrapForJavax(servlet)));
    }

    @Override
    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public ServletRegistration getServletRegistration(String servletName)
    {
        return ServletRegistration.wrap(getDelegate().getServletRegistration(servletName));
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations()
    {
        Map<String, ? extends javax.servlet.ServletRegistration> registrations = getDelegate()
                .getServletRegistrations();
        // When CollectionUtil reports the container map empty, an immutable empty map is returned.
        // Otherwise a new HashMap is filled with each registration wrapped under its original
        // name, so edits to the result never reach the container's map. For example, registrations
        // "a" and "b" give a two-entry map of wrapped values.
        if (!CollectionUtil.isEmpty(registrations))
        {
            Map<String, ServletRegistration> result =
                    new HashMap<String, ServletRegistration>(CollectionUtil
                            .getHashInitialCapacity(registrations.size()));
            for (Map.Entry<String, ? extends javax.servlet.ServletRegistration> entry : registrations.entrySet())
            {
                result.put(entry.getKey(), ServletRegistration.wrap(entry.getValue()));
            }
            return result;
        }
        return Collections.emptyMap();
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, String className)
    {
        // The class name goes through unchanged for the container to load, and the Dynamic result
        // is wrapped for the caller.
        return FilterRegistration.Dynamic.wrap(getDelegate().addFilter(filterName, className));
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter)
    {
        // Same two-way adaptation as addServlet: the filter is wrapped for javax going in, and the
        // registration is wrapped coming out.
        return FilterRegistration.Dynamic.wrap(getDelegate()
                .addFilter(filterName, Filter.wrapForJavax(filter)));
    }

    @Override
    public FilterRegistration.Dynamic addFilter(String filterName,
            Class<? extends Filter> filterClass)
    {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public <T extends Filter> T createFilter(Class<T> filterClass) throws ServletException
    {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public FilterRegistration getFilterRegistration(String filterName)
    {
        return FilterRegistration.wrap(getDelegate().getFilterRegistration(filterName));
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations()
    {
        Map<String, ? extends javax.servlet.FilterRegistration> registrations = getDelegate()
                .getFilterRegistrations();
        // Same conversion as getServletRegistrations, applied to filter registrations: empty gives
        // an immutable empty map, otherwise a new HashMap of wrapped values.
        if (!CollectionUtil.isEmpty(registrations))
        {
            Map<String, FilterRegistration> result =
                    new HashMap<String, FilterRegistration>(CollectionUtil
                            .getHashInitialCapacity(registrations.size()));
            for (Map.Entry<String, ? extends javax.servlet.FilterRegistration> entry : registrations
                    .entrySet())
            {
                result.put(entry.getKey(), FilterRegistration.wrap(entry.getValue()));
            }
            return result;
        }
        return Collections.emptyMap();
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig()
    {
        return SessionCookieConfig.wrap(getDelegate().getSessionCookieConfig());
    }

    @Override
    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes)
    {
        Set<javax.servlet.SessionTrackingMode> modes;
        // An empty request, as judged by CollectionUtil.isEmpty, is still sent, as an immutable
        // empty javax set, so the container always receives the call. Otherwise each mode is
        // translated with toJavax into a new HashSet.
        if (!CollectionUtil.isEmpty(sessionTrackingModes))
        {
            modes =
                    new HashSet<javax.servlet.SessionTrackingMode>(CollectionUtil
                            .getHashInitialCapacity(sessionTrackingModes.size()));
            for (SessionTrackingMode mode : sessionTrackingModes)
            {
                modes.add(mode.toJavax());
            }
        }
        else
        {
            modes = Collections.emptySet();
        }
        getDelegate().setSessionTrackingModes(modes);
    }

    @Override
    public Set<SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        Set<javax.servlet.SessionTrackingMode> modes = getDelegate()
                .getDefaultSessionTrackingModes();
        // Each mode is converted back with fromJavax into a new mutable HashSet. An empty
        // container result becomes an immutable empty set, so callers must not add to it.
        if (!CollectionUtil.isEmpty(modes))
        {
            Set<SessionTrackingMode> result =
                    new HashSet<SessionTrackingMode>(CollectionUtil
                            .getHashInitialCapacity(modes.size()));
            for (javax.servlet.SessionTrackingMode mode : modes)
            {
                result.add(SessionTrackingMode.fromJavax(mode));
            }
            return result;
        }
        return Collections.emptySet();
    }

    @Override
    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        Set<javax.servlet.SessionTrackingMode> modes = getDelegate()
                .getEffectiveSessionTrackingModes();
        // Same translation as getDefaultSessionTrackingModes, applied to the modes currently in
        // force.
        if (!CollectionUtil.isEmpty(modes))
        {
            Set<SessionTrackingMode> result =
                    new HashSet<SessionTrackingMode>(CollectionUtil
                            .getHashInitialCapacity(modes.size()));
            for (javax.servlet.SessionTrackingMode mode : modes)
            {
                result.add(SessionTrackingMode.fromJavax(mode));
            }
            return result;
        }
        return Collections.emptySet();
    }

    @Override
    public void addListener(String className)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public <T extends EventListener> void addListener(T t)
    {
        // A null listener is dropped instead of passed on. Any other listener goes to the
        // container unconverted, so it must already implement a javax listener interface the
        // container accepts.
        if (t != null)
            getDelegate().addListener(t);
    }

    @Override
    public void addListener(Class<? extends EventListener> listenerClass)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor()
    {
        return JspConfigDescriptor.wrap(getDelegate().getJspConfigDescriptor());
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return getDelegate().getClassLoader();
    }

    @Override
    public void declareRoles(String... roleNames)
    {
        // Role names pass straight through; the container decides whether declaring roles is still
        // allowed at this point.
        getDelegate().declareRoles(roleNames);
    }

}
