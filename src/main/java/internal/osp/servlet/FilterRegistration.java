package internal.osp.servlet;

import internal.osp.servlet.jakarta.FilterRegistrationJakarta;
import internal.osp.servlet.javax.FilterRegistrationJavax;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Registration for a javax.servlet.Filter and jakarta.servlet.Filter
 *
 *
 */
public interface FilterRegistration extends Registration {

    /**
     * Resolve javax.servlet.FilterRegistration to OSP FilterRegistration
     *
     * @param registration equivalent javax.servlet.FilterRegistration interface
     * @return implementing FilterRegistrationJavax class using javax.servlet.FilterRegistration interface
     */
    public static FilterRegistration wrap(final javax.servlet.FilterRegistration registration) {
        // A javax.servlet.FilterRegistration.Dynamic also matches this overload, but the result is
        // typed as the plain FilterRegistration and loses the Dynamic methods; use
        // FilterRegistration.Dynamic.wrap to keep them.
        return FilterRegistrationJavax.wrap(registration);
    }

    /**
     * Resolve jakarta.servlet.FilterRegistration to OSP FilterRegistration
     *
     * @param registration equivalent jakarta.servlet.FilterRegistration interface
     * @return implementing FilterRegistrationJakarta class using jakarta.servlet.FilterRegistration interface
     */
    public static FilterRegistration wrap(final jakarta.servlet.FilterRegistration registration) {
        // Jakarta counterpart; the same caution about Dynamic registrations applies.
        return FilterRegistrationJakarta.wrap(registration);
    }

    /**
     * Add filters that will be applied by its servlet name
     *
     * @param types Dispatcher types
     * @param isMatchAfter True/false
     * @param servletNames Mapping list
     */
    public void addMappingForServletNames(final EnumSet<DispatcherType> types, final boolean isMatchAfter, final String... servletNames);

    /**
     * Get the configured mappings for ServletNames
     *
     * @return Mappings for ServletNames
     */
    public Collection<String> getServletNameMappings();

    /**
     * Add filters that will be applied by its url pattern
     *
     * @param types Dispatcher types
     * @param isMatchAfter True/false
     * @param urlPatterns Mapping list
     */
    public void addMappingForUrlPatterns(final EnumSet<DispatcherType> types, final boolean isMatchAfter, final String... urlPatterns);

    /**
     * Get the configured mappings for URLs
     *
     * @return Mappings for URLs
     */
    public Collection<String> getUrlPatternMappings();

    /**
     * Registration covers javax.servlet.FilterRegistration.Dynamic and jakarta.servlet.FilterRegistration.Dynamic
     *
     */
    public interface Dynamic extends Registration.Dynamic, FilterRegistration {

        /**
         * Resolve javax.servlet.FilterRegistration.Dynamic to OSP FilterRegistration.Dynamic
         *
         * @param dynamic equivalent javax.servlet.FilterRegistration.Dynamic interface
         * @return implementing FilterRegistrationJavax.DynamicJavax class using javax.servlet.FilterRegistration.Dynamic interface
         */
        public static FilterRegistration.Dynamic wrap(final javax.servlet.FilterRegistration.Dynamic dynamic) {
            // Static interface methods are not inherited, so this has to be called as
            // FilterRegistration.Dynamic.wrap. Calling it through FilterRegistration reaches the
            // non-Dynamic overload instead.
            return FilterRegistrationJavax.DynamicJavax.wrap(dynamic);
        }

        /**
         * Resolve jakarta.servlet.FilterRegistration.Dynamic to OSP FilterRegistration.Dynamic
         *
         * @param dynamic equivalent jakarta.servlet.FilterRegistration.Dynamic interface
         * @return implementing FilterRegistrationJakarta.DynamicJakarta class using jakarta.servlet.FilterRegistration.Dynamic interface
         */
        public static FilterRegistration.Dynamic wrap(final jakarta.servlet.FilterRegistration.Dynamic dynamic) {
            // Jakarta counterpart of the Dynamic wrapper above.
            return FilterRegistrationJakarta.DynamicJakarta.wrap(dynamic);
        }

    }

}
