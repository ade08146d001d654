package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletJakarta;
import internal.osp.servlet.javax.ServletJavax;

import java.io.IOException;

/**
 * OSP servlet contract, adapted to javax.servlet.Servlet and jakarta.servlet.Servlet
 *
 * @see javax.servlet.Servlet
 */
public interface Servlet
{
    /**
     * Resolve OSP Servlet to javax.servlet.Servlet
     *
     * @param servlet OSP Servlet to wrap
     * @return Implementing ServletJavax class using javax.servlet.Servlet interface
     */
    public static javax.servlet.Servlet wrapForJavax(final Servlet servlet)
    {
        // The servlet is written against the OSP contract, and this gives the javax-typed object a
        // javax container can run. Each servlet API needs its own adapter, hence one method per
        // API.
        return ServletJavax.wrap(servlet);
    }

    /**
     * Resolve OSP Servlet to jakarta.servlet.Servlet
     *
     * @param servlet OSP Servlet to wrap
     * @return Implementing ServletJakarta class using jakarta.servlet.Servlet interface
     */
    public static jakarta.servlet.Servlet wrapForJakarta(final Servlet servlet)
    {
        // Passing null here needs a cast only where another overload could match. This method has
        // its own name, so wrapForJakarta(null) compiles.
        return ServletJakarta.wrap(servlet);
    }

    /**
     * Initialize the servlet
     *
     * @param config Configuration given by the container
     * @throws ServletException If an error occurs
     */
    public void init(final ServletConfig config) throws ServletException;

    /**
     * Get the configuration passed to {@link #init(ServletConfig)}
     *
     * @return config
     */
    public ServletConfig getServletConfig();

    /**
     * Handle a request
     *
     * @param request The request
     * @param response The response
     * @throws ServletException If an error occurs
     * @throws IOException If an IO error occurs
     */
    public void service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException;

    /**
     * Get information about the servlet (author, version...)
     *
     * @return info
     */
    public String getServletInfo();

    /**
     * Take the servlet out of service
     */
    public void destroy();

}
