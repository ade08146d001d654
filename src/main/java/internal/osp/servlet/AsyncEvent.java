package internal.osp.servlet;

import internal.osp.servlet.jakarta.AsyncEventJakarta;
import internal.osp.servlet.javax.AsyncEventJavax;

/**
 * Simple wrapper interface so that the OIDP code can be compiled using javax.servlet or jakarta.servlet
 *
 *
 */
public abstract class AsyncEvent {

    /**
     * Wrapper for existing implementation
     * @param event simple wrapper for implementing class
     * @return wrapper for event
     */
    public static AsyncEvent wrap(final javax.servlet.AsyncEvent event) {
        // Overload choice is made at compile time from the static type of the argument, so a bare
        // null literal will not compile here without a cast to one of the two event types.
        return AsyncEventJavax.wrap(event);
    }

    /**
     * Wrapper for existing implementation
     * @param event simple wrapper for implementing class
     * @return wrapper for event
     */
    public static AsyncEvent wrap(final jakarta.servlet.AsyncEvent event) {
        // Jakarta counterpart of the method above; each namespace has its own adapter class, so
        // callers never name AsyncEventJavax or AsyncEventJakarta directly.
        return AsyncEventJakarta.wrap(event);
    }

    /**
     * Get the AsyncContext
     * @return context
     */
    public abstract AsyncContext getAsyncContext();

    /**
     * Get the ServletRequest supplied to the AsyncContext
     * @return request
     * @see public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse);
     */
    public abstract ServletRequest getSuppliedRequest();

    /**
     * Get the ServletResponse supplied to the AsyncContext
     * @return response
     * @see public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse);
     */
    public abstract ServletResponse getSuppliedResponse();

    /**
     * Get the Throwable associated with the event
     * @return Throwable or null
     */
    public abstract Throwable getThrowable();

}
