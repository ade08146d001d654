/*
 * Presents a container's javax.servlet.ServletConfig through the internal ServletConfig interface,
 * and returns the original through unwrap, so a config can cross between the two APIs in either
 * direction.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;

import java.util.Enumeration;

public class ServletConfigJavax implements ServletConfig
{
    private final javax.servlet.ServletConfig m_delegate;

    public static ServletConfig wrap(javax.servlet.ServletConfig delegate)
    {
        if (delegate != null)
        {
            return new ServletConfigJavax(delegate);
        }
        return null;
    }

    /**
     * Only configs created by this class's wrap can be unwrapped. Any other implementation, and
     * null as well, fails the instanceof test and raises IllegalStateException rather than a
     * ClassCastException.
     */
    public static javax.servlet.ServletConfig unwrap(ServletConfig delegate)
    {
        if (delegate instanceof ServletConfigJavax)
        {
            return ((ServletConfigJavax) delegate).getDelegate();
        }
        throw new IllegalStateException(
                "Passed ServletConfig does not wrap a "
                        + "javax.servlet.ServletConfig instance.");
    }

    private ServletConfigJavax(javax.servlet.ServletConfig delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.ServletConfig getDelegate()
    {
        return m_delegate;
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
    public ServletContext getServletContext()
    {
        // The container's context goes through ServletContext.wrap on each call; nothing is cached
        // here.
        return ServletContext
                .wrap(getDelegate().getServletContext());
    }

    @Override
    public String getServletName()
    {
        return getDelegate().getServletName();
    }

}
