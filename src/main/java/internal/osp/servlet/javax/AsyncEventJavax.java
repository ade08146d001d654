/*
 * Exposes a javax.servlet.AsyncEvent through the OSP AsyncEvent type, converting its async
 * context, request and response to OSP wrappers on each call. Instances are built only by wrap,
 * which maps null to null.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.AsyncContext;
import internal.osp.servlet.AsyncEvent;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

/**
 * Adapter of a javax.servlet.AsyncEvent to the OSP AsyncEvent
 */
public class AsyncEventJavax extends AsyncEvent
{
    private final javax.servlet.AsyncEvent m_source;

    public static AsyncEvent wrap(final javax.servlet.AsyncEvent source)
    {
        if (source != null)
        {
            return new AsyncEventJavax(source);
        }
        return null;
    }

    private AsyncEventJavax(final javax.servlet.AsyncEvent source)
    {
        m_source = source;
    }

    protected javax.servlet.AsyncEvent getSource()
    {
        return m_source;
    }

    @Override
    public AsyncContext getAsyncContext()
    {
        return AsyncContext.wrap(getSource().getAsyncContext());
    }

    @Override
    public ServletRequest getSuppliedRequest()
    {
        return ServletRequest.wrap(getSource().getSuppliedRequest());
    }

    @Override
    public ServletResponse getSuppliedResponse()
    {
        return ServletResponse.wrap(getSource().getSuppliedResponse());
    }

    @Override
    public Throwable getThrowable()
    {
        // Returned as is since Throwable is a JDK type; null for events that carry no error.
        return getSource().getThrowable();
    }

}
