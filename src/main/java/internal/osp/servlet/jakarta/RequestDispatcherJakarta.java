/*
 * Adapts a container's jakarta.servlet.RequestDispatcher to the internal RequestDispatcher, so
 * internal code can forward or include through the container. Both operations unwrap their
 * arguments to the container objects and translate the Jakarta ServletException into the internal
 * one.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;

public class RequestDispatcherJakarta implements RequestDispatcher {

    /**
     * A null dispatcher gives null rather than a wrapper.
     */
    public static RequestDispatcher wrap(
            jakarta.servlet.RequestDispatcher dispatcher ) {
        RequestDispatcher result = null;
        if (dispatcher != null) {
            result = new RequestDispatcherJakarta( dispatcher );
        }
        return result;
    }

    private final jakarta.servlet.RequestDispatcher m_delegate;

    private RequestDispatcherJakarta( jakarta.servlet.RequestDispatcher delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.RequestDispatcher getDelegate() {
        return m_delegate;
    }

    @Override
    public void forward(
            ServletRequest request,
            ServletResponse response )
            throws ServletException, IOException {
        try {
            // The request and response must be ServletRequestJakarta and ServletResponseJakarta
            // wrappers. The Jakarta ServletException is wrapped in the internal type, and an
            // IOException passes through unchanged.
            getDelegate().forward( ((ServletRequestJakarta)request).getDelegate(), ((ServletResponseJakarta)response).getDelegate() );
        } catch (jakarta.servlet.ServletException ex) {
            throw new ServletException( ex );
        }
    }

    @Override
    public void include(
            ServletRequest request,
            ServletResponse response )
            throws ServletException, IOException {
        try {
            // Applies the same unwrapping and exception translation as forward, here to include.
            getDelegate().include( ((ServletRequestJakarta)request).getDelegate(), ((ServletResponseJakarta)response).getDelegate() );
        } catch (jakarta.servlet.ServletException ex) {
            throw new ServletException( ex );
        }
    }
}
