/*
 * Lets an internal AsyncListener receive callbacks from the container by implementing
 * jakarta.servlet.AsyncListener and forwarding each of the four event callbacks to the delegate.
 * Each incoming Jakarta event is converted with the internal AsyncEvent.wrap before delivery. An
 * IOException thrown by the delegate propagates to the container unchanged.
 */
package internal.osp.servlet.jakarta;

import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;

import java.io.IOException;

public class AsyncListenerJakarta implements AsyncListener {

    /**
     * Returns null for a null delegate, so a wrapper that has been built never forwards to null.
     */
    public static AsyncListener wrap(
            internal.osp.servlet.AsyncListener delegate ) {
        AsyncListener result = null;
        if (delegate != null) {
            result = new AsyncListenerJakarta( delegate );
        }
        return result;
    }

    private final internal.osp.servlet.AsyncListener m_delegate;

    private AsyncListenerJakarta( internal.osp.servlet.AsyncListener delegate ) {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.AsyncListener getDelegate() {
        return m_delegate;
    }

    @Override
    public void onComplete(
            AsyncEvent event )
            throws IOException {
        // The delegate receives the event as converted by the internal AsyncEvent.wrap at the time
        // of this callback.
        getDelegate().onComplete( internal.osp.servlet.AsyncEvent.wrap( event ) );
    }

    @Override
    public void onTimeout(
            AsyncEvent event )
            throws IOException {
        getDelegate().onTimeout( internal.osp.servlet.AsyncEvent.wrap( event ) );
    }

    @Override
    public void onError(
            AsyncEvent event )
            throws IOException {
        getDelegate().onError( internal.osp.servlet.AsyncEvent.wrap( event ) );
    }

    @Override
    public void onStartAsync(
            AsyncEvent event )
            throws IOException {
        getDelegate().onStartAsync( internal.osp.servlet.AsyncEvent.wrap( event ) );
    }
}
