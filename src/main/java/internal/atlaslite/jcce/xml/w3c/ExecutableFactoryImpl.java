package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.ConfigItemFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.w3c.dom.Element;

/**
 * The base of plug-in factories: a list of element factories, each building one plug-in configuration element.
 * {@link #newExecutables(QName, Element, Class, ClassLoader)} builds the plug-in children of an element.
 *
 * @param <T> the configuration type
 */
public abstract class ExecutableFactoryImpl<T extends ExecutableConfig> implements ExecutableFactory<T>
{
    /**
     * Caps how many ServiceConfigurationErrors are tolerated, so an iterator that keeps failing
     * cannot keep the loop running forever.
     */
    private static final int MAX_PROVIDER_FAILURES = 100;

    private final List<XMLBaseFactory<?>> m_factories;

    /**
     * @param factories element factories whose objects implement the configuration type
     */
    protected ExecutableFactoryImpl(final XMLBaseFactory<?>... factories)
    {
        // The array is copied, so later changes to the caller's array do not reach this list. It
        // is unmodifiable, so callers of getFactories cannot change it.
        m_factories = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(factories)));
    }

    public Collection<? extends ConfigItemFactory> getFactories()
    {
        return m_factories;
    }

    @Override
    public boolean canCreate(final Element e)
    {
        for (final XMLBaseFactory<?> f : m_factories)
        {
            if (f.matches(e))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T newExecutable(final Element e)
    {
        for (final XMLBaseFactory<?> f : m_factories)
        {
            if (f.matches(e))
            {
                // This unchecked cast holds only if every element factory builds objects of T, as
                // the constructor asks.
                return (T)f.newInstance(e);
            }
        }
        return null;
    }

    /**
     * Builds the plug-in children of element: each direct child is built by the first factory of factoryType
     * (found through ServiceLoader with loader) that can create it; other children are skipped.
     *
     * @param parent the name of the element (for messages)
     */
    public static <T extends ExecutableConfig> Collection<? extends T> newExecutables(final QName parent, final Element element,
        final Class<? extends ExecutableFactory<T>> factoryType, final ClassLoader loader)
    {
        final List<T> ret = new ArrayList<>();
        if (element == null)
        {
            return ret;
        }
        // Loaded once per call and shared by all children.
        final Collection<? extends ExecutableFactory<?>> factories = loadFactories(factoryType, loader);
        for (final Element child : XMLUtil.getChildElements(element))
        {
            for (final ExecutableFactory<?> f : factories)
            {
                if (f.canCreate(child))
                {
                    final Object cfg = f.newExecutable(child);
                    if (cfg != null)
                    {
                        ret.add(factoryTypeCast(cfg));
                    }
                    // Only the first factory that claims a child builds it, even when it returns
                    // null. Provider order therefore decides ties.
                    break;
                }
            }
        }
        return ret;
    }

    @SuppressWarnings("unchecked")
    private static <T> T factoryTypeCast(final Object o)
    {
        return (T)o;
    }

    /**
     * @return the factories of the named interface found through ServiceLoader (empty when the interface is unknown)
     */
    public static Collection<? extends ExecutableFactory<?>> loadFactories(final String factoryInterfaceName, final ClassLoader loader)
    {
        try
        {
            // The interface is looked up without being initialized. A null loader falls back to
            // the loader of this class for the lookup.
            return loadFactories(Class.forName(factoryInterfaceName, false, loader != null ? loader : ExecutableFactoryImpl.class.getClassLoader()), loader);
        }
        catch (final ClassNotFoundException e)
        {
            return Collections.emptyList();
        }
    }

    private static Collection<? extends ExecutableFactory<?>> loadFactories(final Class<?> factoryType, final ClassLoader loader)
    {
        final List<ExecutableFactory<?>> ret = new ArrayList<>();
        final Iterator<?> it = ServiceLoader.load(factoryType, loader).iterator();
        // The counter advances only on failures. The normal exit is hasNext returning false.
        for (int failures = 0; failures < MAX_PROVIDER_FAILURES;)
        {
            try
            {
                // hasNext is inside the try because it can also throw ServiceConfigurationError.
                if (!it.hasNext())
                {
                    break;
                }
                final Object f = it.next();
                // A provider that does not implement ExecutableFactory is dropped without notice.
                if (f instanceof ExecutableFactory)
                {
                    ret.add((ExecutableFactory<?>)f);
                }
            }
            catch (final ServiceConfigurationError e)
            {
                ++failures; // a broken provider is skipped
            }
        }
        return ret;
    }
}
