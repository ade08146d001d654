package internal.osp.servlet;

import internal.osp.servlet.jakarta.FilterConfigJakarta;
import internal.osp.servlet.javax.FilterConfigJavax;

import java.util.Enumeration;

/**
 * OSP wrapper for javax.servlet.FilterConfig and jakarta.servlet.FilterConfig
 *
 *
 */
public interface FilterConfig {

    /**
     * Resolve javax.servlet.FilterConfig to OSP FilterConfig
     *
     * @param config equivalent javax.servlet.FilterConfig interface
     * @return implementing FilterConfigJavax class using javax.servlet.FilterConfig interface
     */
    public static FilterConfig wrap(final javax.servlet.FilterConfig config) {
        // This goes inward: the container's config is wrapped so that Filter.init receives the OSP
        // type.
        return FilterConfigJavax.wrap(config);
    }

    /**
     * Resolve jakarta.servlet.FilterConfig to OSP FilterConfig
     *
     * @param config equivalent jakarta.servlet.FilterConfig interface
     * @return implementing FilterConfigJakarta class using jakarta.servlet.FilterConfig interface
     */
    public static FilterConfig wrap(final jakarta.servlet.FilterConfig config) {
        // Jakarta counterpart; the overload is picked at compile time from the static type of
        // config.
        return FilterConfigJakarta.wrap(config);
    }

    /**
     * Get the name of the filter
     *
     * @return Name of the filter
     */
    public String getFilterName();

    /**
     * Get the ServletContext
     *
     * @return context
     */
    public ServletContext getServletContext();

    /**
     * Get the init parameter that corresponds to name
     *
     * @param name Name of init parameter to retrieve
     * @return Value of init parameter
     */
    public String getInitParameter(final String name);

    /**
     * Get the init parameter names as an Enumeration
     *
     * @return Enumeration of init parameter names
     */
    public Enumeration<String> getInitParameterNames();

}
