/*
 * Adapts a container's jakarta.servlet.AsyncContext to the internal AsyncContext interface by
 * forwarding each call to the held delegate. Values that come out of the container, such as the
 * request and response, are wrapped into internal types. Internal arguments going in are unwrapped
 * by casting to the matching Jakarta wrapper classes, so callers must pass objects produced by
 * those wrappers. Listeners are adapted the other way, into Jakarta listeners, before they are
 * registered.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.AsyncContext;
import internal.osp.servlet.AsyncListener;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

public class AsyncContextJakarta implements AsyncContext {

    /**
     * Returns null for a null delegate, so every instance holds a non-null delegate and
     * getDelegate never yields null.
     */
    public static AsyncContext wrap(
            jakarta.servlet.AsyncContext delegate ) {
        AsyncContext result = null;
        if (delegate != null) {
            result = new AsyncContextJakarta( delegate );
        }
        return result;
    }

    private final jakarta.servlet.AsyncContext m_delegate;

    private AsyncContextJakarta( jakarta.servlet.AsyncContext delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.AsyncContext getDelegate() {
        return m_delegate;
    }

    @Override
    public ServletRequest getRequest() {
        // Nothing is cached here: each call fetches the container's current request and passes it
        // through ServletRequest.wrap.
        return ServletRequest.wrap( getDelegate().getRequest() );
    }

    @Override
    public ServletResponse getResponse() {
        return ServletResponse.wrap( getDelegate().getResponse() );
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        return getDelegate().hasOriginalRequestAndResponse();
    }

    @Override
    public void dispatch() {
        getDelegate().dispatch();
    }

    @Override
    public void dispatch( String path ) {
        getDelegate().dispatch( path );
    }

    @Override
    public void dispatch(
            ServletContext context,
            String path ) {
        // The context must be a ServletContextJakarta; any other implementation fails with
        // ClassCastException before the dispatch reaches the container.
        getDelegate().dispatch( ((ServletContextJakarta)context).getDelegate(), path );
    }

    @Override
    public void complete() {
        getDelegate().complete();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void start( Runnable run ) {
        getDelegate().start( run );
    }

    @Override
    public void addListener( AsyncListener listener ) {
        getDelegate().addListener( AsyncListener.wrapForJakarta( listener ) );
    }

    @Override
    public void addListener(
            AsyncListener listener,
            ServletRequest request,
            ServletResponse response ) {
        // The request and response must be ServletRequestJakarta and ServletResponseJakarta
        // instances so that their container objects can be extracted; the listener is converted
        // before these casts run.
        getDelegate().addListener( AsyncListener.wrapForJakarta( listener ),
                ((ServletRequestJakarta)request).getDelegate(),
                ((ServletResponseJakarta)response).getDelegate() );
    }

    @Override
    public <T extends AsyncListener> T createListener(
            Class<T> clazz ) throws ServletException {
        throw new java.lang.UnsupportedOperationException( "Not yet implemented" );
    }

    @Override
    public void setTimeout( long timeout ) {
        getDelegate().setTimeout( timeout );
    }

    @Override
    public long getTimeout() {
        return getDelegate().getTimeout();
    }
}
