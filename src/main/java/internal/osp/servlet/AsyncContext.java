package internal.osp.servlet;

import internal.osp.servlet.jakarta.AsyncContextJakarta;
import internal.osp.servlet.javax.AsyncContextJavax;

/**
 * Wrapper for javax.servlet.AsyncContext and jakarta.servlet.AsyncContext
 *
 * @see javax.servlet.AsyncContext
 */
public interface AsyncContext
{
    /**
     * Resolve javax.servlet.AsyncContext to OSP AsyncContext
     *
     * @param context equivalent javax.servlet.AsyncContext interface
     * @return implementing AsyncContextJavax class using javax.servlet.AsyncContext interface
     */
    public static AsyncContext wrap(final javax.servlet.AsyncContext context)
    {
        // The overload is picked from the argument's compile-time type, so a context held in a
        // variable typed Object reaches neither overload. A bare null literal matches both wrap
        // methods and needs a cast to compile.
        return AsyncContextJavax.wrap(context);
    }

    /**
     * Resolve jakarta.servlet.AsyncContext to OSP AsyncContext
     *
     * @param context equivalent jakarta.servlet.AsyncContext interface
     * @return implementing AsyncContextJakarta class using jakarta.servlet.AsyncContext interface
     */
    public static AsyncContext wrap(final jakarta.servlet.AsyncContext context)
    {
        // The result speaks only OSP types: getRequest, getResponse and addListener use the OSP
        // request, response and listener, so async code does not depend on which servlet API the
        // container uses.
        return AsyncContextJakarta.wrap(context);
    }

    /**
     * @return Request used to start the async processing
     */
    public ServletRequest getRequest();

    /**
     * @return Response used to start the async processing
     */
    public ServletResponse getResponse();

    /**
     * @return True if started with the original (unwrapped) request and response
     */
    public boolean hasOriginalRequestAndResponse();

    /**
     * Dispatch the request to the original URI
     */
    public void dispatch();

    /**
     * Dispatch the request to path
     *
     * @param path Path, relative to the context of the request
     */
    public void dispatch(final String path);

    /**
     * Dispatch the request to path in context
     *
     * @param context Context to dispatch to
     * @param path Path, relative to context
     */
    public void dispatch(final ServletContext context, final String path);

    /**
     * Complete the async processing and commit the response
     */
    public void complete();

    /**
     * Run a task in a container thread
     *
     * @param run Task to run
     */
    public void start(final Runnable run);

    /**
     * @param listener Listener to add
     */
    public void addListener(final AsyncListener listener);

    /**
     * @param listener Listener to add
     * @param request Request to supply to the listener events
     * @param response Response to supply to the listener events
     */
    public void addListener(final AsyncListener listener, final ServletRequest request, final ServletResponse response);

    /**
     * @param <T> Listener type
     * @param clazz Class of the listener
     * @return New listener instance
     * @throws ServletException If the listener cannot be instantiated
     */
    public <T extends AsyncListener> T createListener(final Class<T> clazz) throws ServletException;

    /**
     * @param timeout Timeout in milliseconds, 0 or less for none
     */
    public void setTimeout(final long timeout);

    /**
     * @return Timeout in milliseconds
     */
    public long getTimeout();

}
