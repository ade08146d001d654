/*
 * Presents a container's jakarta.servlet.AsyncEvent as the internal AsyncEvent, reading every
 * value from the held source on demand. The context, request and response are wrapped into
 * internal types on each call, while the throwable is returned unchanged.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.AsyncContext;
import internal.osp.servlet.AsyncEvent;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

public class AsyncEventJakarta extends AsyncEvent {

    /**
     * A null source yields null instead of a wrapper, so getSource is non-null on every instance.
     */
    public static AsyncEvent wrap(
            jakarta.servlet.AsyncEvent source ) {
        AsyncEvent result = null;
        if (source != null) {
            result = new AsyncEventJakarta( source );
        }
        return result;
    }

    private final jakarta.servlet.AsyncEvent m_source;

    private AsyncEventJakarta( jakarta.servlet.AsyncEvent source ) {
        m_source = source;
    }

    protected jakarta.servlet.AsyncEvent getSource() {
        return m_source;
    }

    @Override
    public AsyncContext getAsyncContext() {
        return AsyncContext.wrap( getSource().getAsyncContext() );
    }

    @Override
    public ServletRequest getSuppliedRequest() {
        return ServletRequest.wrap( getSource().getSuppliedRequest() );
    }

    @Override
    public ServletResponse getSuppliedResponse() {
        return ServletResponse.wrap( getSource().getSuppliedResponse() );
    }

    @Override
    public Throwable getThrowable() {
        return getSource().getThrowable();
    }

}
