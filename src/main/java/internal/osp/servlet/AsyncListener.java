package internal.osp.servlet;

import internal.osp.servlet.jakarta.AsyncListenerJakarta;
import internal.osp.servlet.javax.AsyncListenerJavax;

import java.io.IOException;
import java.util.EventListener;

/**
 * OSP listener for async events, adapted to javax.servlet.AsyncListener and jakarta.servlet.AsyncListener
 *
 * @see javax.servlet.AsyncListener
 */
public interface AsyncListener extends EventListener
{
    /**
     * Resolve OSP AsyncListener to javax.servlet.AsyncListener
     *
     * @param listener OSP AsyncListener to wrap
     * @return Implementing AsyncListenerJavax class using javax.servlet.AsyncListener interface
     */
    public static javax.servlet.AsyncListener wrapForJavax(final AsyncListener listener)
    {
        // This goes the other way from the request-side wraps: an OSP listener becomes a javax
        // listener that a javax container can call back.
        return AsyncListenerJavax.wrap(listener);
    }

    /**
     * Resolve OSP AsyncListener to jakarta.servlet.AsyncListener
     *
     * @param listener OSP AsyncListener to wrap
     * @return Implementing AsyncListenerJakarta class using jakarta.servlet.AsyncListener interface
     */
    public static jakarta.servlet.AsyncListener wrapForJakarta(final AsyncListener listener)
    {
        // A jakarta container needs this jakarta-typed adapter. AsyncContext.addListener accepts
        // the OSP listener type, not this result.
        return AsyncListenerJakarta.wrap(listener);
    }

    /**
     * @param event Async processing has completed
     * @throws IOException If an IO error occurs
     */
    public void onComplete(final AsyncEvent event) throws IOException;

    /**
     * @param event Async processing has timed out
     * @throws IOException If an IO error occurs
     */
    public void onTimeout(final AsyncEvent event) throws IOException;

    /**
     * @param event Async processing has failed
     * @throws IOException If an IO error occurs
     */
    public void onError(final AsyncEvent event) throws IOException;

    /**
     * @param event A new async cycle has started
     * @throws IOException If an IO error occurs
     */
    public void onStartAsync(final AsyncEvent event) throws IOException;

}
