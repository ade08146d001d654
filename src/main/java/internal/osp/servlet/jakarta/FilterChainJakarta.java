/*
 * Exposes a container's jakarta.servlet.FilterChain through the internal FilterChain interface, so
 * internal filters can pass a request further down the chain.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.FilterChain;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;

public class FilterChainJakarta implements FilterChain {

    public static FilterChain wrap(
            jakarta.servlet.FilterChain delegate ) {
        FilterChain result = null;
        if (delegate != null) {
            result = new FilterChainJakarta( delegate );
        }
        return result;
    }

    private final jakarta.servlet.FilterChain m_delegate;

    private FilterChainJakarta( jakarta.servlet.FilterChain delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.FilterChain getDelegate() {
        return m_delegate;
    }

    @Override
    public void doFilter(
            ServletRequest request,
            ServletResponse response )
            throws IOException, ServletException {
        try {
            // The arguments must be ServletRequestJakarta and ServletResponseJakarta wrappers, or
            // the cast fails with ClassCastException. A Jakarta ServletException from later in the
            // chain is rethrown wrapped in the internal ServletException, while an IOException
            // passes through unchanged.
            getDelegate().doFilter( ((ServletRequestJakarta)request).getDelegate(), ((ServletResponseJakarta)response).getDelegate() );
        } catch (jakarta.servlet.ServletException ex) {
            throw new ServletException( ex );
        }
    }
}
