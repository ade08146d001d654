/*
 * Presents a javax.servlet.FilterConfig as the OSP FilterConfig, forwarding the filter name and
 * init parameters and wrapping the servlet context in the OSP type. Instances come only from wrap,
 * which maps null to null.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.FilterConfig;
import internal.osp.servlet.ServletContext;

import java.util.Enumeration;

/**
 * Adapter of a javax.servlet.FilterConfig to the OSP FilterConfig
 */
public class FilterConfigJavax implements FilterConfig
{
    private final javax.servlet.FilterConfig m_delegate;

    public static FilterConfig wrap(final javax.servlet.FilterConfig delegate)
    {
        if (delegate != null)
        {
            return new FilterConfigJavax(delegate);
        }
        return null;
    }

    private FilterConfigJavax(final javax.servlet.FilterConfig delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.FilterConfig getDelegate()
    {
        return m_delegate;
    }

    @Override
    public String getFilterName()
    {
        return getDelegate().getFilterName();
    }

    @Override
    public ServletContext getServletContext()
    {
        // The container context is converted through ServletContext.wrap on each call.
        return ServletContext.wrap(getDelegate().getServletContext());
    }

    @Override
    public String getInitParameter(final String name)
    {
        // Null when the filter has no parameter of that name.
        return getDelegate().getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames()
    {
        return getDelegate().getInitParameterNames();
    }

}
