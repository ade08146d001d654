/*
 * Presents a javax.servlet.AsyncContext as the OSP AsyncContext, with requests, responses and
 * contexts crossing in both directions. Results from the container are wrapped into OSP types. OSP
 * arguments are cast back to this package's javax adapters to recover the container objects, and
 * listeners are converted by AsyncListener.wrapForJavax before registration. The private
 * constructor means instances come only from wrap, which maps null to null.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.AsyncContext;
import internal.osp.servlet.AsyncListener;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

/**
 * Adapter of a javax.servlet.AsyncContext to the OSP AsyncContext
 */
public class AsyncContextJavax implements AsyncContext
{
    private final javax.servlet.AsyncContext m_delegate;

    public static AsyncContext wrap(final javax.servlet.AsyncContext delegate)
    {
        if (delegate != null)
        {
            return new AsyncContextJavax(delegate);
        }
        return null;
    }

    private AsyncContextJavax(final javax.servlet.AsyncContext delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.AsyncContext getDelegate()
    {
        return m_delegate;
    }

    @Override
    public ServletRequest getRequest()
    {
        // Each call wraps the container's current request, which may be a wrapper supplied to
        // startAsync rather than the original.
        return ServletRequest.wrap(getDelegate().getRequest());
    }

    @Override
    public ServletResponse getResponse()
    {
        return ServletResponse.wrap(getDelegate().getResponse());
    }

    @Override
    public boolean hasOriginalRequestAndResponse()
    {
        return getDelegate().hasOriginalRequestAndResponse();
    }

    @Override
    public void dispatch()
    {
        getDelegate().dispatch();
    }

    @Override
    public void dispatch(final String path)
    {
        getDelegate().dispatch(path);
    }

    @Override
    public void dispatch(final ServletContext context, final String path)
    {
        // The context must be a ServletContextJavax; any other implementation throws
        // ClassCastException.
        getDelegate().dispatch(((ServletContextJavax) context).getDelegate(), path);
    }

    @Override
    public void complete()
    {
        getDelegate().complete();
    }

    @Override
    public void start(final Runnable run)
    {
        getDelegate().start(run);
    }

    @Override
    public void addListener(final AsyncListener listener)
    {
        getDelegate().addListener(AsyncListener.wrapForJavax(listener));
    }

    @Override
    public void addListener(final AsyncListener listener, final ServletRequest request, final ServletResponse response)
    {
        // Request and response must be this package's javax adapters, since they are cast to reach
        // the container objects.
        getDelegate().addListener(AsyncListener.wrapForJavax(listener),
                ((ServletRequestJavax) request).getDelegate(),
                ((ServletResponseJavax) response).getDelegate());
    }

    @Override
    public <T extends AsyncListener> T createListener(final Class<T> clazz) throws ServletException
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void setTimeout(final long timeout)
    {
        // Timeout in milliseconds; zero or less means no timeout.
        getDelegate().setTimeout(timeout);
    }

    @Override
    public long getTimeout()
    {
        return getDelegate().getTimeout();
    }

}
