/*
 * Adapts a container's javax.servlet.FilterRegistration, and its Dynamic variant, to the internal
 * FilterRegistration API, so internal code can configure filters on a javax container. Each call
 * is forwarded to the held delegate. Names, strings, maps and mapping collections pass through
 * unchanged. The internal DispatcherType set is the exception: it is rebuilt element by element
 * with toJavax before a mapping is added. The outer class and the nested DynamicJavax each hold
 * their own delegate and share no state. Instances come only from the static wrap factories,
 * because the constructors are private.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.DispatcherType;
import internal.osp.servlet.FilterRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class FilterRegistrationJavax implements FilterRegistration
{
    /**
     * The container registration that every method forwards to; it is fixed at construction and
     * never replaced.
     */
    private final javax.servlet.FilterRegistration m_delegate;

    /**
     * A null delegate returns null rather than a wrapper, so a lookup that finds no registration
     * stays null for the caller instead of becoming a wrapper whose calls would fail later.
     */
    public static FilterRegistration wrap(javax.servlet.FilterRegistration delegate)
    {
        if (delegate != null)
        {
            return new FilterRegistrationJavax(delegate);
        }
        return null;
    }

    private FilterRegistrationJavax(javax.servlet.FilterRegistration delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.FilterRegistration getDelegate()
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
    public boolean setInitParameter(String initParameterName, String value)
    {
        return getDelegate().setInitParameter(initParameterName, value);
    }

    @Override
    public String getInitParameter(String initParameterName)
    {
        return getDelegate().getInitParameter(initParameterName);
    }

    @Override
    public Set<String> setInitParameters(Map<String, String> initParameters)
    {
        // The returned set comes straight from the container and names the parameters it could not
        // set; an empty set means every entry was accepted.
        return getDelegate().setInitParameters(initParameters);
    }

    @Override
    public Map<String, String> getInitParameters()
    {
        return getDelegate().getInitParameters();
    }

    @Override
    public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
            String... servletNames)
    {
        // Null stays null and is passed on as is, which leaves the choice of dispatcher types to
        // the container's default.
        EnumSet<javax.servlet.DispatcherType> dispatcherTypeSet = null;
        if (dispatcherTypes != null)
        {
            // Each internal constant is replaced by whatever its toJavax returns, collected in a
            // list, and only then turned into an EnumSet of the javax type.
            Collection<javax.servlet.DispatcherType> types = new ArrayList<javax.servlet.DispatcherType>();
            for (DispatcherType type : dispatcherTypes)
            {
                types.add(type.toJavax());
            }
            // EnumSet.copyOf on a collection that is not an EnumSet needs at least one element to
            // learn the enum type. An empty but non-null set therefore throws
            // IllegalArgumentException here, so callers wanting the default must pass null.
            dispatcherTypeSet = EnumSet.copyOf(types);
        }
        // With isMatchAfter false the container places this mapping before those declared in the
        // deployment descriptor; with true it places it after them.
        getDelegate().addMappingForServletNames(dispatcherTypeSet, isMatchAfter, servletNames);
    }

    @Override
    public Collection<String> getServletNameMappings()
    {
        return getDelegate().getServletNameMappings();
    }

    @Override
    public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
            String... urlPatterns)
    {
        // Same conversion as for servlet-name mappings: null passes through, a non-empty set is
        // translated with toJavax, and an empty set makes EnumSet.copyOf throw.
        EnumSet<javax.servlet.DispatcherType> dispatcherTypeSet = null;
        if (dispatcherTypes != null)
        {
            Collection<javax.servlet.DispatcherType> types = new ArrayList<javax.servlet.DispatcherType>();
            for (DispatcherType type : dispatcherTypes)
            {
                types.add(type.toJavax());
            }
            dispatcherTypeSet = EnumSet.copyOf(types);
        }
        getDelegate().addMappingForUrlPatterns(dispatcherTypeSet, isMatchAfter, urlPatterns);
    }

    @Override
    public Collection<String> getUrlPatternMappings()
    {
        return getDelegate().getUrlPatternMappings();
    }

    /**
     * Wraps the Dynamic registration the container returns when a filter is added at runtime. It
     * repeats the outer class's forwarding rather than extending it, so a change to the
     * dispatcher-type conversion has to be made in both classes.
     */
    public static class DynamicJavax implements Dynamic
    {
        private final javax.servlet.FilterRegistration.Dynamic m_delegate;

        /**
         * A null delegate yields null, so when the container's addFilter returns null because the
         * name is already registered, the caller sees null too.
         */
        public static Dynamic wrap(javax.servlet.FilterRegistration.Dynamic delegate)
        {
            if (delegate != null)
            {
                return new DynamicJavax(delegate);
            }
            return null;
        }

        private DynamicJavax(javax.servlet.FilterRegistration.Dynamic delegate)
        {
            m_delegate = delegate;
        }

        protected javax.servlet.FilterRegistration.Dynamic getDelegate()
        {
            return m_delegate;
        }

        @Override
        public void setAsyncSupported(boolean isAsyncSupported)
        {
            // Forwarded as is; the container may reject the call once the context has been
            // initialized.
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
        public boolean setInitParameter(String initParameterName, String value)
        {
            return getDelegate().setInitParameter(initParameterName, value);
        }

        @Override
        public String getInitParameter(String initParameterName)
        {
            return getDelegate().getInitParameter(initParameterName);
        }

        @Override
        public Set<String> setInitParameters(Map<String, String> initParameters)
        {
            return getDelegate().setInitParameters(initParameters);
        }

        @Override
        public Map<String, String> getInitParameters()
        {
            return getDelegate().getInitParameters();
        }

        @Override
        public void addMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
                String... servletNames)
        {
            // Null stays null so the container default applies; a non-empty set is converted
            // element by element, and an empty one makes EnumSet.copyOf throw
            // IllegalArgumentException.
            EnumSet<javax.servlet.DispatcherType> dispatcherTypeSet = null;
            if (dispatcherTypes != null)
            {
                Collection<javax.servlet.DispatcherType> types = new ArrayList<javax.servlet.DispatcherType>();
                for (DispatcherType type : dispatcherTypes)
                {
                    types.add(type.toJavax());
                }
                dispatcherTypeSet = EnumSet.copyOf(types);
            }
            getDelegate().addMappingForServletNames(dispatcherTypeSet, isMatchAfter, servletNames);
        }

        @Override
        public Collection<String> getServletNameMappings()
        {
            return getDelegate().getServletNameMappings();
        }

        @Override
        public void addMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter,
                String... urlPatterns)
        {
            // Same conversion for URL patterns; the patterns themselves reach the container
            // unchanged.
            EnumSet<javax.servlet.DispatcherType> dispatcherTypeSet = null;
            if (dispatcherTypes != null)
            {
                Collection<javax.servlet.DispatcherType> types = new ArrayList<javax.servlet.DispatcherType>();
                for (DispatcherType type : dispatcherTypes)
                {
                    types.add(type.toJavax());
                }
                dispatcherTypeSet = EnumSet.copyOf(types);
            }
            getDelegate().addMappingForUrlPatterns(dispatcherTypeSet, isMatchAfter, urlPatterns);
        }

        @Override
        public Collection<String> getUrlPatternMappings()
        {
            return getDelegate().getUrlPatternMappings();
        }

    }

}
