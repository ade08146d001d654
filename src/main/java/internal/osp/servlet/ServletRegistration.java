package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletRegistrationJakarta;
import internal.osp.servlet.javax.ServletRegistrationJavax;

import java.util.Collection;
import java.util.Set;

/**
 * Registration for a javax.servlet.Servlet and jakarta.servlet.Servlet
 *
 *
 */
public interface ServletRegistration extends Registration {

    /**
     * Resolve javax.servlet.ServletRegistration to OSP ServletRegistration
     *
     * @param registration equivalent javax.servlet.ServletRegistration interface
     * @return implementing ServletRegistrationJavax class using javax.servlet.ServletRegistration interface
     */
    public static ServletRegistration wrap(final javax.servlet.ServletRegistration registration) {
        // A javax.servlet.ServletRegistration.Dynamic also matches this overload, but the result
        // is typed as the plain ServletRegistration and lacks setLoadOnStartup and setRunAsRole;
        // use ServletRegistration.Dynamic.wrap for those.
        return ServletRegistrationJavax.wrap(registration);
    }

    /**
     * Resolve jakarta.servlet.ServletRegistration to OSP ServletRegistration
     *
     * @param registration equivalent jakarta.servlet.ServletRegistration interface
     * @return implementing ServletRegistrationJakarta class using jakarta.servlet.ServletRegistration interface
     */
    public static ServletRegistration wrap(final jakarta.servlet.ServletRegistration registration) {
        // Jakarta counterpart; the same caution about Dynamic registrations applies.
        return ServletRegistrationJakarta.wrap(registration);
    }

    /**
     * Add full URL matching for representations
     *
     * @param urlPatterns Array of URL to apply to
     * @return Arrays of URL that were successfully added
     */
    public Set<String> addMapping(final String... urlPatterns);

    /**
     * Get current configured mappings for representations
     *
     * @return Collection of configured mappings
     */
    public Collection<String> getMappings();

    /**
     * Get the RunAs role name
     *
     * @return Role name configured
     */
    public String getRunAsRole();

    /**
     * Registration covers javax.servlet.ServletRegistration.Dynamic and jakarta.servlet.ServletRegistration.Dynamic
     *
     */
    public interface Dynamic extends ServletRegistration, Registration.Dynamic {

        /**
         * Resolve javax.servlet.ServletRegistration.Dynamic to OSP ServletRegistration.Dynamic
         *
         * @param dynamic equivalent javax.servlet.ServletRegistration.Dynamic interface
         * @return implementing ServletRegistrationJavax.DynamicJavax class using javax.servlet.ServletRegistration.Dynamic interface
         */
        public static ServletRegistration.Dynamic wrap(final javax.servlet.ServletRegistration.Dynamic dynamic) {
            // Static interface methods are not inherited, so this must be called as
            // ServletRegistration.Dynamic.wrap. Calling it through ServletRegistration reaches the
            // non-Dynamic overload.
            return ServletRegistrationJavax.DynamicJavax.wrap(dynamic);
        }

        /**
         * Resolve jakarta.servlet.ServletRegistration.Dynamic to OSP ServletRegistration.Dynamic
         *
         * @param dynamic equivalent jakarta.servlet.ServletRegistration.Dynamic interface
         * @return implementing ServletRegistrationJakarta.DynamicJakarta class using jakarta.servlet.ServletRegistration.Dynamic interface
         */
        public static ServletRegistration.Dynamic wrap(final jakarta.servlet.ServletRegistration.Dynamic dynamic) {
            // Jakarta counterpart of the Dynamic wrapper above.
            return ServletRegistrationJakarta.DynamicJakarta.wrap(dynamic);
        }

        /**
         * Set the load on startup order
         *
         * @param startup Load order
         */
        public void setLoadOnStartup(final int startup);

        /**
         * Set RunAs role.
         *
         * @param roleName Role name
         */
        public void setRunAsRole(final String roleName);

    }

}
