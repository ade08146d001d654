/*
 * Adapts a container's jakarta.servlet.FilterRegistration, and through the nested DynamicJakarta
 * its Dynamic form, to the internal registration interfaces. Names, class names and init
 * parameters are forwarded, and values and collections come back as the container gives them. The
 * mapping methods are the only ones that convert input: each turns the internal DispatcherType set
 * into a Jakarta EnumSet before delegating. The servlet names or URL patterns are passed through
 * untouched.
 */
package internal.osp.servlet.jakarta;

import internal.osp.servlet.DispatcherType;
import internal.osp.servlet.FilterRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class FilterRegistrationJakarta implements FilterRegistration {

    /**
     * Returns null for a null delegate, so getDelegate never yields null on an instance.
     */
    public static FilterRegistration wrap(
            jakarta.servlet.FilterRegistration delegate ) {
        FilterRegistration result = null;
        if (delegate != null) {
            result = new FilterRegistrationJakarta( delegate );
        }
        return result;
    }

    private final jakarta.servlet.FilterRegistration m_delegate;

    private FilterRegistrationJakarta( jakarta.servlet.FilterRegistration delegate ) {
        m_delegate = delegate;
    }

    protected jakarta.servlet.FilterRegistration getDelegate() {
        return m_delegate;
    }

    @Override
    public String getName() {
        return getDelegate().getName();
    }

    @Override
    public String getClassName() {
        return getDelegate().getClassName();
    }

    @Override
    public boolean setInitParameter(
            String name,
            String value ) {
        // The boolean result is the container's own answer for this name and value; this wrapper
        // stores nothing besides the delegate.
        return getDelegate().setInitParameter( name, value );
    }

    @Override
    public String getInitParameter( String name ) {
        return getDelegate().getInitParameter( name );
    }

    @Override
    public Set<String> setInitParameters( Map<String, String> initParameters ) {
        return getDelegate().setInitParameters( initParameters );
    }

    @Override
    public Map<String, String> getInitParameters() {
        return getDelegate().getInitParameters();
    }

    @Override
    public void addMappingForServletNames(
            EnumSet<DispatcherType> dispatcherTypes,
            boolean ismatchAfter,
            String... servletNames ) {
        // Null dispatcher types stay null and are passed to the container unchanged.
        EnumSet<jakarta.servlet.DispatcherType> jakartaTypes = null;
        if (dispatcherTypes != null) {
            Collection<jakarta.servlet.DispatcherType> c = new ArrayList<>();
            // Each internal constant is mapped through toJakarta into a list. For example, a set
            // of two internal types yields a two-element list, which is then copied into a Jakarta
            // EnumSet holding those two mapped constants.
            for (DispatcherType type : dispatcherTypes) {
                c.add( type.toJakarta() );
            }
            // EnumSet.copyOf on a plain collection throws IllegalArgumentException when the
            // collection is empty, because it cannot infer the enum type. For that reason an empty
            // input set is turned into noneOf explicitly.
            jakartaTypes = c.isEmpty() ? EnumSet.noneOf( jakarta.servlet.DispatcherType.class ) : EnumSet.copyOf( c );
        }
        getDelegate().addMappingForServletNames( jakartaTypes, ismatchAfter, servletNames );
    }

    @Override
    public Collection<String> getServletNameMappings() {
        return getDelegate().getServletNameMappings();
    }

    @Override
    public void addMappingForUrlPatterns(
            EnumSet<DispatcherType> dispatcherTypes,
            boolean ismatchAfter,
            String... urlPatterns ) {
        // Uses the same conversion as for servlet names: null stays null, an empty set becomes
        // EnumSet.noneOf, and otherwise each type is mapped and copied.
        EnumSet<jakarta.servlet.DispatcherType> jakartaTypes = null;
        if (dispatcherTypes != null) {
            Collection<jakarta.servlet.DispatcherType> c = new ArrayList<>();
            for (DispatcherType type : dispatcherTypes) {
                c.add( type.toJakarta() );
            }
            jakartaTypes = c.isEmpty() ? EnumSet.noneOf( jakarta.servlet.DispatcherType.class ) : EnumSet.copyOf( c );
        }
        getDelegate().addMappingForUrlPatterns( jakartaTypes, ismatchAfter, urlPatterns );
    }

    @Override
    public Collection<String> getUrlPatternMappings() {
        return getDelegate().getUrlPatternMappings();
    }

    /**
     * Wraps the container's Dynamic registration, which additionally accepts setAsyncSupported. It
     * holds its own delegate and does not extend the outer wrapper, so every method forwards
     * separately.
     */
    public static class DynamicJakarta implements FilterRegistration.Dynamic {

        /**
         * Null in gives null out, as with the outer wrap.
         */
        public static FilterRegistration.Dynamic wrap(
                jakarta.servlet.FilterRegistration.Dynamic delegate ) {
            FilterRegistration.Dynamic result = null;
            if (delegate != null) {
                result = new DynamicJakarta( delegate );
            }
            return result;
        }

        private final jakarta.servlet.FilterRegistration.Dynamic m_delegate;

        private DynamicJakarta( jakarta.servlet.FilterRegistration.Dynamic delegate ) {
            m_delegate = delegate;
        }

        protected jakarta.servlet.FilterRegistration.Dynamic getDelegate() {
            return m_delegate;
        }

        @Override
        public void setAsyncSupported( boolean isAsyncSupported ) {
            // Forwarded directly; no state is kept in this wrapper.
            getDelegate().setAsyncSupported( isAsyncSupported );
        }

        @Override
        public String getName() {
            return getDelegate().getName();
        }

        @Override
        public String getClassName() {
            return getDelegate().getClassName();
        }

        @Override
        public boolean setInitParameter(
                String name,
                String value ) {
            return getDelegate().setInitParameter( name, value );
        }

        @Override
        public String getInitParameter( String name ) {
            return getDelegate().getInitParameter( name );
        }

        @Override
        public Set<String> setInitParameters( Map<String, String> initParameters ) {
            return getDelegate().setInitParameters( initParameters );
        }

        @Override
        public Map<String, String> getInitParameters() {
            return getDelegate().getInitParameters();
        }

        @Override
        public void addMappingForServletNames(
                EnumSet<DispatcherType> dispatcherTypes,
                boolean ismatchAfter,
                String... servletNames ) {
            // Uses the same null, empty and non-empty handling as the outer
            // addMappingForServletNames; for two internal types the container receives an EnumSet
            // of their two mapped constants.
            EnumSet<jakarta.servlet.DispatcherType> jakartaTypes = null;
            if (dispatcherTypes != null) {
                Collection<jakarta.servlet.DispatcherType> c = new ArrayList<>();
                for (DispatcherType type : dispatcherTypes) {
                    c.add( type.toJakarta() );
                }
                // Using noneOf here avoids EnumSet.copyOf rejecting an empty collection.
                jakartaTypes = c.isEmpty() ? EnumSet.noneOf( jakarta.servlet.DispatcherType.class ) : EnumSet.copyOf( c );
            }
            getDelegate().addMappingForServletNames( jakartaTypes, ismatchAfter, servletNames );
        }

        @Override
        public Collection<String> getServletNameMappings() {
            return getDelegate().getServletNameMappings();
        }

        @Override
        public void addMappingForUrlPatterns(
                EnumSet<DispatcherType> dispatcherTypes,
                boolean ismatchAfter,
                String... urlPatterns ) {
            // The types are converted the same way as in the other three mapping methods before
            // the URL patterns are forwarded.
            EnumSet<jakarta.servlet.DispatcherType> jakartaTypes = null;
            if (dispatcherTypes != null) {
                Collection<jakarta.servlet.DispatcherType> c = new ArrayList<>();
                for (DispatcherType type : dispatcherTypes) {
                    c.add( type.toJakarta() );
                }
                jakartaTypes = c.isEmpty() ? EnumSet.noneOf( jakarta.servlet.DispatcherType.class ) : EnumSet.copyOf( c );
            }
            getDelegate().addMappingForUrlPatterns( jakartaTypes, ismatchAfter, urlPatterns );
        }

        @Override
        public Collection<String> getUrlPatternMappings() {
            return getDelegate().getUrlPatternMappings();
        }
    }
}
