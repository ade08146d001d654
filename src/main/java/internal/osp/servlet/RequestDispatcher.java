package internal.osp.servlet;

import internal.osp.servlet.jakarta.RequestDispatcherJakarta;
import internal.osp.servlet.javax.RequestDispatcherJavax;

import java.io.IOException;

/**
 * Wrapper for javax.servlet.RequestDispatcher and jakarta.servlet.RequestDispatcher
 *
 * @see javax.servlet.RequestDispatcher
 */
public interface RequestDispatcher
{
    /**
     * Resolve javax.servlet.RequestDispatcher to OSP RequestDispatcher
     *
     * @param dispatcher equivalent javax.servlet.RequestDispatcher interface
     * @return implementing RequestDispatcherJavax class using javax.servlet.RequestDispatcher interface
     */
    public static RequestDispatcher wrap(final javax.servlet.RequestDispatcher dispatcher)
    {
        // A javax dispatcher becomes the OSP type that ServletContext.getRequestDispatcher and
        // getNamedDispatcher declare. A null literal argument is ambiguous between the two
        // overloads and needs a cast.
        return RequestDispatcherJavax.wrap(dispatcher);
    }

    /**
     * Resolve jakarta.servlet.RequestDispatcher to OSP RequestDispatcher
     *
     * @param dispatcher equivalent jakarta.servlet.RequestDispatcher interface
     * @return implementing RequestDispatcherJakarta class using jakarta.servlet.RequestDispatcher interface
     */
    public static RequestDispatcher wrap(final jakarta.servlet.RequestDispatcher dispatcher)
    {
        // forward and include on the result take OSP request and response types, so callers never
        // handle the jakarta types directly.
        return RequestDispatcherJakarta.wrap(dispatcher);
    }

    /**
     * Forward the request to the resource of this dispatcher
     *
     * @param request Request to forward
     * @param response Response to forward
     * @throws ServletException If the target resource throws it
     * @throws IOException If an IO error occurs
     */
    public void forward(final ServletRequest request, final ServletResponse response) throws ServletException, IOException;

    /**
     * Include the content of the resource of this dispatcher in the response
     *
     * @param request Request to pass
     * @param response Response to include into
     * @throws ServletException If the target resource throws it
     * @throws IOException If an IO error occurs
     */
    public void include(final ServletRequest request, final ServletResponse response) throws ServletException, IOException;

}
