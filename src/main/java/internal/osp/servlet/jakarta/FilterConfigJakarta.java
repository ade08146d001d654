/*
 * Presents a container's jakarta.servlet.FilterConfig as the internal FilterConfig. Name and
 * init-parameter lookups are forwarded directly, and the servlet context is wrapped into the
 * internal ServletContext type on each request.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.FilterConfig;
import internal.osp.servlet.ServletContext;

import java.util.Enumeration;

public class FilterConfigJakarta implements FilterConfig {

    /**
     * A null delegate yields null rather than a wrapper, so getDelegate is non-null on every
     * instance.
     */
    public static FilterConfig wrap(
            jakarta.servlet.FilterConfig delegate ) {
        FilterConfig result = null;
        if (delegate != null) {
            result = new FilterConfigJakarta( delegate );
        }
        return result;
    }

    private final jakarta.servlet.FilterConfig m_delegate;

    private FilterConfigJakarta( jakarta.servlet.FilterConfig delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.FilterConfig getDelegate() {
        return m_delegate;
    }

    @Override
    public String getFilterName() {
        return getDelegate().getFilterName();
    }

    @Override
    public ServletContext getServletContext() {
        return ServletContext.wrap( getDelegate().getServletContext() );
    }

    @Override
    public String getInitParameter( String name ) {
        return getDelegate().getInitParameter( name );
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        // The container's enumeration is handed back as it is, since both interfaces use
        // java.util.Enumeration of String.
        return getDelegate().getInitParameterNames();
    }
}
