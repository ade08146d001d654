/*
 * Lets code written against javax.servlet run on a jakarta container by presenting the jakarta
 * context through the javax interface. Simple calls pass straight to the delegate. Session
 * tracking modes are converted one by one between the two enums through the OSP
 * SessionTrackingMode. The deprecated servlet lookups return empty results instead of throwing.
 * Unlike the wrap-based adapters, the public constructor takes whatever delegate it is given, and
 * nested contexts from getContext are wrapped the same way.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.SessionTrackingMode;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Presents a jakarta.servlet.ServletContext as a javax.servlet.ServletContext. Attributes, init parameters,
 * resources, logging and settings are delegated; what would need a javax view of jakarta objects (dispatchers,
 * servlets, filters, listeners, registrations, descriptors) is not supported.
 */
public class ServletContextJakartaToJavax implements ServletContext
{
    /**
     * Shared message for each UnsupportedOperationException thrown below, so all such failures
     * read the same.
     */
    private static final String UNSUPPORTED = "Not supported on a jakarta.servlet.ServletContext";

    private final jakarta.servlet.ServletContext m_delegate;

    /**
     * Takes the delegate as given; with null, the first forwarded call throws
     * NullPointerException.
     */
    public ServletContextJakartaToJavax(final jakarta.servlet.ServletContext delegate)
    {
        m_delegate = delegate;
    }

    protected jakarta.servlet.ServletContext getDelegate()
    {
        return m_delegate;
    }

    @Override
    public String getContextPath()
    {
        return getDelegate().getContextPath();
    }

    @Override
    public ServletContext getContext(final String uripath)
    {
        // The container may return null, for example when cross-context access is off or no
        // context matches; that null is kept rather than wrapped.
        jakarta.servlet.ServletContext context = getDelegate().getContext(uripath);
        // Each non-null result gets a fresh adapter, so two calls for the same path return
        // distinct objects over the same context.
        return (context != null) ? new ServletContextJakartaToJavax(context) : null;
    }

    @Override
    public int getMajorVersion()
    {
        // Version numbers are the jakarta container's own and are not translated to javax
        // numbering.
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
    public String getMimeType(final String file)
    {
        return getDelegate().getMimeType(file);
    }

    @Override
    public Set<String> getResourcePaths(final String path)
    {
        // The container's set is returned as is; it may be null when no resources lie under the
        // path.
        return getDelegate().getResourcePaths(path);
    }

    @Override
    public URL getResource(final String path) throws MalformedURLException
    {
        // Both APIs declare MalformedURLException, so a bad path error passes through unchanged.
        return getDelegate().getResource(path);
    }

    @Override
    public InputStream getResourceAsStream(final String path)
    {
        return getDelegate().getResourceAsStream(path);
    }

    @Override
    public RequestDispatcher getRequestDispatcher(final String path)
    {
        // Fails with an exception rather than returning null, so a javax caller cannot mistake it
        // for a missing resource.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public RequestDispatcher getNamedDispatcher(final String name)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    @Deprecated
    public Servlet getServlet(final String name) throws ServletException
    {
        // Returns null without consulting the delegate, so this deprecated lookup behaves as if no
        // servlet is found instead of throwing.
        return null;
    }

    @Override
    @Deprecated
    public Enumeration<Servlet> getServlets()
    {
        // Empty rather than throwing, matching getServlet's not-found behaviour.
        return Collections.emptyEnumeration();
    }

    @Override
    @Deprecated
    public Enumeration<String> getServletNames()
    {
        return Collections.emptyEnumeration();
    }

    @Override
    public void log(final String msg)
    {
        getDelegate().log(msg);
    }

    @Override
    @Deprecated
    public void log(final Exception exception, final String msg)
    {
        // Reorders the arguments onto the delegate's log(String, Throwable).
        getDelegate().log(msg, exception);
    }

    @Override
    public void log(final String message, final Throwable throwable)
    {
        getDelegate().log(message, throwable);
    }

    @Override
    public String getRealPath(final String path)
    {
        // Null when the container cannot map the path to the file system, for example when content
        // is served from an archive.
        return getDelegate().getRealPath(path);
    }

    @Override
    public String getServerInfo()
    {
        return getDelegate().getServerInfo();
    }

    @Override
    public String getInitParameter(final String name)
    {
        return getDelegate().getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames()
    {
        return getDelegate().getInitParameterNames();
    }

    @Override
    public boolean setInitParameter(final String name, final String value)
    {
        // Returns false when the name is already set; the container throws IllegalStateException
        // once the context is initialized.
        return getDelegate().setInitParameter(name, value);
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
    public void setAttribute(final String name, final Object object)
    {
        // Attributes live in the delegate, so values set here are seen by jakarta code on the same
        // context and the other way round; a null value acts as removal.
        getDelegate().setAttribute(name, object);
    }

    @Override
    public void removeAttribute(final String name)
    {
        getDelegate().removeAttribute(name);
    }

    @Override
    public String getServletContextName()
    {
        return getDelegate().getServletContextName();
    }

    @Override
    public ServletRegistration.Dynamic addServlet(final String servletName, final String className)
    {
        // Each servlet registration method below throws, as the container's registrations are
        // jakarta objects with no javax view here.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(final String servletName, final Servlet servlet)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ServletRegistration.Dynamic addServlet(final String servletName, final Class<? extends Servlet> servletClass)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ServletRegistration.Dynamic addJspFile(final String servletName, final String jspFile)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public <T extends Servlet> T createServlet(final Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ServletRegistration getServletRegistration(final String servletName)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public Map<String, ? extends ServletRegistration> getServletRegistrations()
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(final String filterName, final String className)
    {
        // Filter registration is refused the same way as servlet registration.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(final String filterName, final Filter filter)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public FilterRegistration.Dynamic addFilter(final String filterName, final Class<? extends Filter> filterClass)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public <T extends Filter> T createFilter(final Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public FilterRegistration getFilterRegistration(final String filterName)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public Map<String, ? extends FilterRegistration> getFilterRegistrations()
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public SessionCookieConfig getSessionCookieConfig()
    {
        // No javax view of the container's cookie config is provided, so this throws too.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public void setSessionTrackingModes(final Set<javax.servlet.SessionTrackingMode> sessionTrackingModes)
    {
        // Built as an EnumSet of the delegate's mode type, so modes that map to the same jakarta
        // constant are stored once and the caller's set is never handed to the container.
        Set<jakarta.servlet.SessionTrackingMode> modes = EnumSet.noneOf(jakarta.servlet.SessionTrackingMode.class);
        // A null argument is treated as an empty set, so the delegate receives an empty EnumSet
        // rather than null.
        if (sessionTrackingModes != null)
        {
            for (javax.servlet.SessionTrackingMode mode : sessionTrackingModes)
            {
                // Each mode goes from javax to OSP to jakarta; for example, a set holding two
                // javax modes yields a jakarta set of at most two modes.
                modes.add(SessionTrackingMode.fromJavax(mode).toJakarta());
            }
        }
        getDelegate().setSessionTrackingModes(modes);
    }

    @Override
    public Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        // Converted into a new set on each call, so changes to the returned set never reach the
        // container.
        return toJavax(getDelegate().getDefaultSessionTrackingModes());
    }

    @Override
    public Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        return toJavax(getDelegate().getEffectiveSessionTrackingModes());
    }

    /**
     * Mirror of the conversion in setSessionTrackingModes: null becomes an empty set and each
     * jakarta mode is mapped through the OSP enum to its javax constant.
     */
    private static Set<javax.servlet.SessionTrackingMode> toJavax(final Set<jakarta.servlet.SessionTrackingMode> modes)
    {
        Set<javax.servlet.SessionTrackingMode> result = EnumSet.noneOf(javax.servlet.SessionTrackingMode.class);
        if (modes != null)
        {
            for (jakarta.servlet.SessionTrackingMode mode : modes)
            {
                result.add(SessionTrackingMode.fromJakarta(mode).toJavax());
            }
        }
        return result;
    }

    @Override
    public void addListener(final String className)
    {
        // All addListener and createListener forms throw, whatever the listener type.
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public <T extends EventListener> void addListener(final T t)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public void addListener(final Class<? extends EventListener> listenerClass)
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public <T extends EventListener> T createListener(final Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public JspConfigDescriptor getJspConfigDescriptor()
    {
        throw new UnsupportedOperationException(UNSUPPORTED);
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return getDelegate().getClassLoader();
    }

    @Override
    public void declareRoles(final String... roleNames)
    {
        // The role names array is passed through unchanged; the container throws
        // IllegalStateException once the context is initialized.
        getDelegate().declareRoles(roleNames);
    }

    @Override
    public String getVirtualServerName()
    {
        return getDelegate().getVirtualServerName();
    }

    @Override
    public int getSessionTimeout()
    {
        // Timeout in minutes, as kept by the delegate.
        return getDelegate().getSessionTimeout();
    }

    @Override
    public void setSessionTimeout(final int sessionTimeout)
    {
        getDelegate().setSessionTimeout(sessionTimeout);
    }

    @Override
    public String getRequestCharacterEncoding()
    {
        // Null when no default request encoding was set on the context.
        return getDelegate().getRequestCharacterEncoding();
    }

    @Override
    public void setRequestCharacterEncoding(final String encoding)
    {
        getDelegate().setRequestCharacterEncoding(encoding);
    }

    @Override
    public String getResponseCharacterEncoding()
    {
        return getDelegate().getResponseCharacterEncoding();
    }

    @Override
    public void setResponseCharacterEncoding(final String encoding)
    {
        getDelegate().setResponseCharacterEncoding(encoding);
    }

}
