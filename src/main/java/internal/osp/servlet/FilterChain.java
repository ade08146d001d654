package internal.osp.servlet;

import internal.osp.servlet.jakarta.FilterChainJakarta;
import internal.osp.servlet.javax.FilterChainJavax;

import java.io.IOException;

/**
 * OSP wrapper for javax.servlet.FilterChain and jakarta.servlet.FilterChain
 *
 *
 */
public interface FilterChain {

    /**
     * Resolve javax.servlet.FilterChain to OSP FilterChain
     *
     * @param chain equivalent javax.servlet.FilterChain interface
     * @return implementing FilterChainJavax class using javax.servlet.FilterChain interface
     */
    public static FilterChain wrap(final javax.servlet.FilterChain chain) {
        // This goes inward: the container's chain is wrapped so that an OSP Filter's doFilter can
        // pass the request on.
        return FilterChainJavax.wrap(chain);
    }

    /**
     * Resolve jakarta.servlet.FilterChain to OSP FilterChain
     *
     * @param chain equivalent jakarta.servlet.FilterChain interface
     * @return implementing FilterChainJakarta class using jakarta.servlet.FilterChain interface
     */
    public static FilterChain wrap(final jakarta.servlet.FilterChain chain) {
        // Jakarta counterpart; overload choice follows the static type of chain.
        return FilterChainJakarta.wrap(chain);
    }

    /**
     * Continue to filter the request/response and possible pass to downstream chain,
     * or to the terminal servlet
     *
     * @param request request to filter
     * @param response response to filter
     * @throws IOException If an IO error occurs
     * @throws ServletException If an Servlet error occurs
     */
    public void doFilter(final ServletRequest request, final ServletResponse response) throws IOException, ServletException;

}
