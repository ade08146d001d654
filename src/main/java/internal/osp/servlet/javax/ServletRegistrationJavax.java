/*
 * Lets OSP code register and configure a servlet through the javax.servlet container by exposing
 * the container's registration objects as OSP types. The outer adapter covers a plain registration
 * and the nested one covers the dynamic registration. Each forwards every call to its delegate, so
 * results such as the conflicting patterns from addMapping or the rejected names from
 * setInitParameters come straight from the container. Only the dynamic adapter offers a way back
 * to the javax object.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.ServletRegistration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Adapter of a javax.servlet.ServletRegistration to the OSP ServletRegistration
 */
public class ServletRegistrationJavax implements ServletRegistration
{
    /**
     * The container's registration; the adapter holds no copy of names, parameters or mappings and
     * reads and writes them through this.
     */
    private final javax.servlet.ServletRegistration m_delegate;

    /**
     * A null from the container, such as addServlet gives for a name already in use, stays null
     * for the caller instead of becoming an adapter.
     */
    public static ServletRegistration wrap(final javax.servlet.ServletRegistration delegate)
    {
        if (delegate != null)
        {
            return new ServletRegistrationJavax(delegate);
        }
        return null;
    }

    private ServletRegistrationJavax(final javax.servlet.ServletRegistration delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.ServletRegistration getDelegate()
    {
        return m_delegate;
    }

    @Override
    public String getName()
    {
        return getDelegate().getName();
    }

    @Override
    public String getClassName()
    {
        return getDelegate().getClassName();
    }

    @Override
    public boolean setInitParameter(final String name, final String value)
    {
        return getDelegate().setInitParameter(name, value);
    }

    @Override
    public String getInitParameter(final String name)
    {
        return getDelegate().getInitParameter(name);
    }

    @Override
    public Set<String> setInitParameters(final Map<String, String> initParameters)
    {
        return getDelegate().setInitParameters(initParameters);
    }

    @Override
    public Map<String, String> getInitParameters()
    {
        return getDelegate().getInitParameters();
    }

    @Override
    public Set<String> addMapping(final String... urlPatterns)
    {
        // Returns the patterns the container refused because they are already mapped elsewhere; an
        // empty set means all of them were added.
        return getDelegate().addMapping(urlPatterns);
    }

    @Override
    public Collection<String> getMappings()
    {
        return getDelegate().getMappings();
    }

    @Override
    public String getRunAsRole()
    {
        return getDelegate().getRunAsRole();
    }

    /**
     * Adapter of a javax.servlet.ServletRegistration.Dynamic to the OSP ServletRegistration.Dynamic
     */
    public static class DynamicJavax implements ServletRegistration.Dynamic
    {
        private final javax.servlet.ServletRegistration.Dynamic m_delegate;

        public static Dynamic wrap(final javax.servlet.ServletRegistration.Dynamic delegate)
        {
            if (delegate != null)
            {
                return new DynamicJavax(delegate);
            }
            return null;
        }

        /**
         * Recovers the javax object from an OSP Dynamic. Only an instance made by this class
         * qualifies, so a null argument or any other implementation fails with
         * IllegalStateException rather than a ClassCastException.
         */
        public static javax.servlet.ServletRegistration.Dynamic unwrap(final Dynamic dynamic)
        {
            if (dynamic instanceof DynamicJavax)
            {
                return ((DynamicJavax) dynamic).getDelegate();
            }
            throw new IllegalStateException(
                    "Passed Dynamic does not wrap an instance of javax.servlet.ServletRegistration.Dynamic");
        }

        /**
         * Private, so every instance comes from wrap and therefore holds a non-null delegate.
         */
        private DynamicJavax(final javax.servlet.ServletRegistration.Dynamic delegate)
        {
            m_delegate = delegate;
        }

        protected javax.servlet.ServletRegistration.Dynamic getDelegate()
        {
            return m_delegate;
        }

        /**
         * Async support, load-on-startup and run-as role exist only on the dynamic registration;
         * the container may throw IllegalStateException once the context is initialized.
         */
        @Override
        public void setAsyncSupported(final boolean isAsyncSupported)
        {
            getDelegate().setAsyncSupported(isAsyncSupported);
        }

        @Override
        public String getName()
        {
            return getDelegate().getName();
        }

        @Override
        public String getClassName()
        {
            return getDelegate().getClassName();
        }

        @Override
        public boolean setInitParameter(final String name, final String value)
        {
            return getDelegate().setInitParameter(name, value);
        }

        @Override
        public String getInitParameter(final String name)
        {
            return getDelegate().getInitParameter(name);
        }

        @Override
        public Set<String> setInitParameters(final Map<String, String> initParameters)
        {
            return getDelegate().setInitParameters(initParameters);
        }

        @Override
        public Map<String, String> getInitParameters()
        {
            return getDelegate().getInitParameters();
        }

        @Override
        public Set<String> addMapping(final String... urlPatterns)
        {
            return getDelegate().addMapping(urlPatterns);
        }

        @Override
        public Collection<String> getMappings()
        {
            return getDelegate().getMappings();
        }

        @Override
        public String getRunAsRole()
        {
            return getDelegate().getRunAsRole();
        }

        /**
         * A negative value leaves loading to the container, typically on first request; zero or
         * more asks for loading at startup, with lower numbers loaded first.
         */
        @Override
        public void setLoadOnStartup(final int loadOnStartup)
        {
            getDelegate().setLoadOnStartup(loadOnStartup);
        }

        @Override
        public void setRunAsRole(final String roleName)
        {
            getDelegate().setRunAsRole(roleName);
        }

    }

}
