package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Plug-in child elements: the elements that a factory of the named {@link ExecutableFactory} interface, found
 * through {@link java.util.ServiceLoader} with the thread context class loader, can build; with their cardinality.
 */
public class ElementDefDynamicChild implements ValidationItem
{
    private final String m_factoryInterfaceName;
    private final Cardinality m_cardinality;

    public ElementDefDynamicChild(final String factoryInterfaceName, final Cardinality cardinality)
    {
        m_factoryInterfaceName = factoryInterfaceName;
        m_cardinality = cardinality;
    }

    private Collection<? extends ExecutableFactory<?>> getFactories()
    {
        // Tries the context loader first; when the thread has none, falls back to this class's
        // loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
            loader = ElementDefDynamicChild.class.getClassLoader();
        }
        return ExecutableFactoryImpl.loadFactories(m_factoryInterfaceName, loader);
    }

    private static boolean matches(final Collection<? extends ExecutableFactory<?>> factories, final Node node)
    {
        // Text, comments and other non-element children never match.
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
            for (final ExecutableFactory<?> f : factories)
            {
                // The first accepting factory ends the search, so a child two factories accept
                // counts once.
                if (f.canCreate((Element)node))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void validate(final Element element, final ValidationMessages messages)
    {
        // Loaded once per validation and reused for every child.
        final Collection<? extends ExecutableFactory<?>> factories = getFactories();
        int count = 0;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (matches(factories, n))
            {
                ++count;
            }
        }
        // Counts only direct children, not deeper descendants.
        if (!m_cardinality.allows(count))
        {
            messages.addError("Elements built by " + m_factoryInterfaceName + " occur " + count + " time(s); expected " + m_cardinality + '.');
        }
    }

    @Override
    public boolean describes(final Node node)
    {
        // Loads the factories anew on every call.
        return node.getNodeType() == Node.ELEMENT_NODE && matches(getFactories(), node);
    }

    @Override
    public String toString()
    {
        return "ElementDefDynamicChild(" + m_factoryInterfaceName + ", " + m_cardinality + ')';
    }
}
