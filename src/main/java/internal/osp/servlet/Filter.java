package internal.osp.servlet;

import internal.osp.servlet.jakarta.FilterJakarta;
import internal.osp.servlet.javax.FilterJavax;

import java.io.IOException;

/**
 * OSP wrapper for javax.servlet.Filter and jakarta.servlet.Filter
 *
 *
 */
public interface Filter {

    /**
     * Resolve OSP Filter to javax.servlet.Filter
     *
     * @param filter OSP Filter to wrap
     * @return Implementing FilterJavax class using javax.servlet.Filter interface
     */
    public static javax.servlet.Filter wrapForJavax(final Filter filter) {
        // This goes outward: an OSP Filter is exposed as a javax.servlet.Filter. The wrap methods
        // on FilterChain and FilterConfig go the other way, bringing container objects inward.
        return FilterJavax.wrap(filter);
    }

    /**
     * Resolve OSP Filter to jakarta.servlet.Filter
     *
     * @param filter OSP Filter to wrap
     * @return Implementing FilterJakarta class using jakarta.servlet.Filter interface
     */
    public static jakarta.servlet.Filter wrapForJakarta(final Filter filter) {
        // Jakarta form of the outward adapter above; the same OSP Filter can be passed to either
        // method.
        return FilterJakarta.wrap(filter);
    }

    /**
     * Initialize the filter based on the supplied FilterConfig
     *
     * @param config The supplied configuration
     * @throws ServletException If an error occurs
     */
    public void init(final FilterConfig config) throws ServletException;

    /**
     * Perform nothing or something on the ServletRequest/ServletResponse before passing to the FilterChain
     *
     * @param request The request to (perhaps) modify
     * @param response The response to (perhaps) modify
     * @param chain The chain to continue filtering
     * @throws IOException If an IO error occurs
     * @throws ServletException If an error occurs
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException;

    /**
     * Destroy the Filter
     */
    public void destroy();

}
