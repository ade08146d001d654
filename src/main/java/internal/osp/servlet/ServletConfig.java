package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletConfigJakarta;
import internal.osp.servlet.javax.ServletConfigJavax;

import java.util.Enumeration;

/**
 * OSP wrapper for javax.servlet.ServletConfig and jakarta.servlet.ServletConfig
 *
 *
 */
public interface ServletConfig {

    /**
     * Resolve javax.servlet.ServletConfig to OSP ServletConfig
     *
     * @param config equivalent javax.servlet.ServletConfig interface
     * @return implementing ServletConfigJavax class using javax.servlet.ServletConfig interface
     */
    public static ServletConfig wrap(final javax.servlet.ServletConfig config) {
        // This goes inward: a container config is wrapped as the OSP type. unwrapForJavax is its
        // inverse.
        return ServletConfigJavax.wrap(config);
    }

    /**
     * Resolve OSP ServletConfig to javax.servlet.ServletConfig
     *
     * @param config implementing ServletConfigJavax class using javax.servlet.ServletConfig interface
     * @return equivalent javax.servlet.ServletConfig interface
     */
    public static javax.servlet.ServletConfig unwrapForJavax(final ServletConfig config) {
        // The parameter is documented as a ServletConfigJavax instance, so hand in configs that
        // came from wrap(javax.servlet.ServletConfig). A jakarta-backed config belongs with
        // unwrapForJakarta.
        return ServletConfigJavax.unwrap(config);
    }

    /**
     * Resolve jakarta.servlet.ServletConfig to OSP ServletConfig
     *
     * @param config equivalent jakarta.servlet.ServletConfig interface
     * @return ServletConfig implementing ServletConfigJakarta class using jakarta.servlet.ServletConfig interface
     */
    public static ServletConfig wrap(final jakarta.servlet.ServletConfig config) {
        // Jakarta counterpart of the inward wrap; unwrapForJakarta is its inverse.
        return ServletConfigJakarta.wrap(config);
    }

    /**
     * Resolve OSP ServletConfig to jakarta.servlet.ServletConfig
     *
     * @param config implementing ServletConfigJakarta class using jakarta.servlet.ServletConfig interface
     * @return equivalent jakarta.servlet.ServletConfig interface
     */
    public static jakarta.servlet.ServletConfig unwrapForJakarta(final ServletConfig config) {
        // The parameter is documented as a ServletConfigJakarta instance, so pair this method with
        // wrap(jakarta.servlet.ServletConfig).
        return ServletConfigJakarta.unwrap(config);
    }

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

    /**
     * Get the ServletContext
     *
     * @return context
     */
    public ServletContext getServletContext();

    /**
     * Get the name of this servlet
     *
     * @return servlet name
     */
    public String getServletName();

}
