/*
 * Converts between a container's jakarta.servlet.ServletConfig and the internal ServletConfig in
 * both directions. wrap builds the adapter, and unwrap recovers the container object from an
 * adapter that wrap built. Parameter and name lookups are forwarded directly, and the servlet
 * context is wrapped on each call.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;

import java.util.Enumeration;

public class ServletConfigJakarta implements ServletConfig {

    public static ServletConfig wrap(
            jakarta.servlet.ServletConfig delegate ) {
        ServletConfig result = null;
        if (delegate != null) {
            result = new ServletConfigJakarta( delegate );
        }
        return result;
    }

    /**
     * Only a ServletConfigJakarta can be unwrapped. Any other implementation raises
     * IllegalStateException, and so does null, since instanceof is false for null; null is never
     * returned.
     */
    public static jakarta.servlet.ServletConfig unwrap(
            ServletConfig delegate ) {
        jakarta.servlet.ServletConfig result;

        if (delegate instanceof ServletConfigJakarta) {
            ServletConfigJakarta wrapper = (ServletConfigJakarta)delegate;
            result = wrapper.getDelegate();
        } else {
            throw new IllegalStateException( "Passed ServletConfig does not wrap a jakarta.servlet.ServletConfig instance." );
        }
        return result;
    }

    private final jakarta.servlet.ServletConfig m_delegate;

    private ServletConfigJakarta( jakarta.servlet.ServletConfig delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.ServletConfig getDelegate() {
        return m_delegate;
    }

    @Override
    public String getInitParameter( String name ) {
        return getDelegate().getInitParameter( name );
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return getDelegate().getInitParameterNames();
    }

    @Override
    public ServletContext getServletContext() {
        // The context is wrapped on each call rather than held by this wrapper.
        return ServletContext.wrap( getDelegate().getServletContext() );
    }

    @Override
    public String getServletName() {
        return getDelegate().getServletName();
    }
}
