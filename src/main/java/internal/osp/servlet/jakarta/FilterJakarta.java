/*
 * Registers an internal Filter with a Jakarta container by implementing jakarta.servlet.Filter and
 * forwarding init, doFilter and destroy to the delegate in whatever order the container calls
 * them. Container objects are wrapped into internal types on the way in. An internal
 * ServletException is translated into the Jakarta ServletException on the way out.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class FilterJakarta implements Filter {

    public static Filter wrap(
            internal.osp.servlet.Filter delegate ) {
        Filter result = null;
        if (delegate != null) {
            result = new FilterJakarta( delegate );
        }
        return result;
    }

    private final internal.osp.servlet.Filter m_delegate;

    private FilterJakarta( internal.osp.servlet.Filter delegate ) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.Filter getDelegate() {
        return m_delegate;
    }

    @Override
    public void init( FilterConfig config )
            throws ServletException {
        try {
            // The config is wrapped so that the delegate reads its name, parameters and context
            // through internal types.
            getDelegate().init( internal.osp.servlet.FilterConfig.wrap( config ) );
        } catch (internal.osp.servlet.ServletException ex) {
            throw new ServletException( ex );
        }
    }

    @Override
    public void doFilter(
            ServletRequest request,
            ServletResponse response,
            FilterChain chain )
            throws IOException, ServletException {
        try {
            // HTTP requests and responses get the HTTP-specific internal wrappers, so the delegate
            // can reach HTTP methods. Any other kind falls back to the plain wrappers, and the
            // request and the response are each checked independently.
            getDelegate().doFilter(
                    request instanceof HttpServletRequest
                            ? internal.osp.servlet.http.HttpServletRequest.wrap( (HttpServletRequest)request )
                            : internal.osp.servlet.ServletRequest.wrap( request ),
                    response instanceof HttpServletResponse
                            ? internal.osp.servlet.http.HttpServletResponse.wrap( (HttpServletResponse)response )
                            : internal.osp.servlet.ServletResponse.wrap( response ),
                    internal.osp.servlet.FilterChain.wrap( chain ) );
        } catch (internal.osp.servlet.ServletException ex) {
            throw new ServletException( ex );
        }
    }

    @Override
    public void destroy() {
        getDelegate().destroy();
    }

}
