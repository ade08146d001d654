/*
 * Lets an OSP AsyncListener be registered with a javax container. The container calls the four
 * javax callbacks, and each converts the javax event with the OSP AsyncEvent.wrap and forwards it
 * to the matching OSP method. An IOException thrown by the OSP listener reaches the container
 * unchanged.
 */
package internal.osp.servlet.javax;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

/**
 * Adapter of an OSP AsyncListener to javax.servlet.AsyncListener
 */
public class AsyncListenerJavax implements AsyncListener
{
    private final internal.osp.servlet.AsyncListener m_delegate;

    public static AsyncListener wrap(final internal.osp.servlet.AsyncListener delegate)
    {
        if (delegate != null)
        {
            return new AsyncListenerJavax(delegate);
        }
        return null;
    }

    private AsyncListenerJavax(final internal.osp.servlet.AsyncListener delegate)
    {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.AsyncListener getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void onComplete(final AsyncEvent event) throws IOException
    {
        // The event is converted before the call, so the OSP listener never sees javax event
        // types.
        getDelegate().onComplete(internal.osp.servlet.AsyncEvent.wrap(event));
    }

    @Override
    public void onTimeout(final AsyncEvent event) throws IOException
    {
        getDelegate().onTimeout(internal.osp.servlet.AsyncEvent.wrap(event));
    }

    @Override
    public void onError(final AsyncEvent event) throws IOException
    {
        getDelegate().onError(internal.osp.servlet.AsyncEvent.wrap(event));
    }

    @Override
    public void onStartAsync(final AsyncEvent event) throws IOException
    {
        getDelegate().onStartAsync(internal.osp.servlet.AsyncEvent.wrap(event));
    }

}
