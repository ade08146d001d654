/*
 * Keeps a name-to-value map that is written as one NamedValues element with a NamedValue child per
 * entry, all in the namespace of the element. Names are unique and case-sensitive, and insertion
 * order is kept for writing and printing. Reading from a parsed element rejects empty and repeated
 * names with construction errors. add, by contrast, replaces the value of an existing name.
 * Element factories are cached per namespace so each namespace shares one.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A free list of name/value pairs, in the namespace of its owner:
 * {@code <ns:NamedValues><ns:NamedValue name="…" value="…"/>…</ns:NamedValues>}.
 */
public class ConfigNamedValues extends XMLBase
{
    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_NAMED_VALUES = "NamedValues";
    public static final String ELEMENT_NAMED_VALUE = "NamedValue";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";

    /**
     * At most one NamedValues child, in the namespace of the parent element.
     */
    public static final ValidationItem ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(ELEMENT_NAMED_VALUES, null, Cardinality.ZEROORONE);

    private static final ValidationItem ELEMENT_DEF_VALUES = new ElementDefStaticChild(ELEMENT_NAMED_VALUE, null, Cardinality.ZEROORMORE);

    /**
     * Shared by all threads. computeIfAbsent creates each namespace's factory once and returns the
     * same instance afterwards.
     */
    private static final Map<Namespace, XMLBaseFactory<ConfigNamedValues>> s_factories = new ConcurrentHashMap<>();

    public static XMLBaseFactory<ConfigNamedValues> getFactory(final Namespace ns)
    {
        return s_factories.computeIfAbsent(ns, n -> new XMLBaseFactoryImpl<ConfigNamedValues>(n, ELEMENT_NAMED_VALUES)
        {
            @Override
            public ConfigNamedValues newInstance(final Element element)
            {
                return new ConfigNamedValues(element);
            }
        });
    }

    /**
     * A LinkedHashMap keeps the first insertion position of a name even when its value is later
     * replaced.
     */
    private final Map<String, ConfigNamedValue> m_values = new LinkedHashMap<>();

    public ConfigNamedValues(final Namespace ns)
    {
        super(ELEMENT_NAMED_VALUES, ns);
    }

    public ConfigNamedValues(final ConfigNamedValues other)
    {
        super(other);
        // Entries are immutable, so sharing them between the two maps is harmless.
        m_values.putAll(other.m_values);
    }

    /**
     * Copies the values of other into an element of namespace ns.
     */
    public ConfigNamedValues(final ConfigNamedValues other, final Namespace ns)
    {
        super(ELEMENT_NAMED_VALUES, ns);
        if (other != null)
        {
            m_values.putAll(other.m_values);
        }
    }

    protected ConfigNamedValues(final Element element)
    {
        super(element);
        // Only children in this element's own namespace are read. NamedValue children in other
        // namespaces are ignored.
        for (final Element child : XMLUtil.getChildElementsNS(element, getNamespace(), ELEMENT_NAMED_VALUE))
        {
            final String name = XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_NAME);
            if (name == null || name.isEmpty())
            {
                getConstructionMessages().addConstructionError("Named value without a name.");
            }
            else if (m_values.containsKey(name))
            {
                // On a repeated name the first definition is kept and each later one is reported.
                getConstructionMessages().addConstructionError("Duplicate named value \"" + name + "\".");
            }
            else
            {
                add(new ConfigNamedValue(name, XMLUtil.getAttributeNS(child, Namespace.NULL, ATTR_VALUE)));
            }
        }
    }

    public Collection<? extends ConfigNamedValue> getNamedValues()
    {
        // A new list each call, so changing it does not affect this object.
        return new ArrayList<>(m_values.values());
    }

    /**
     * @return the value of name, or null
     */
    public String get(final String name)
    {
        final ConfigNamedValue v = m_values.get(name);
        // Gives null both for an unknown name and for a name stored with a null value.
        return v == null ? null : v.getValue();
    }

    /**
     * @return true when name has the value true (any case)
     */
    public boolean getBoolean(final String name)
    {
        // An unknown name parses as false, as do values such as "yes" or "1".
        return Boolean.parseBoolean(get(name));
    }

    public void add(final ConfigNamedValue value)
    {
        // Entries with a null name are dropped silently. An empty name is accepted here, although
        // parsing rejects it.
        if (value != null && value.getName() != null)
        {
            m_values.put(value.getName(), value);
        }
    }

    public void add(final String name, final String value)
    {
        add(new ConfigNamedValue(name, value));
    }

    public void remove(final String name)
    {
        m_values.remove(name);
    }

    public Properties getAsProperties()
    {
        final Properties ret = new Properties();
        for (final ConfigNamedValue v : m_values.values())
        {
            // Skips null values, which Properties cannot store. Such names are missing from the
            // result.
            if (v.getValue() != null)
            {
                ret.setProperty(v.getName(), v.getValue());
            }
        }
        return ret;
    }

    @Override
    public boolean isEmpty()
    {
        return m_values.isEmpty();
    }

    @Override
    public Element createElement(final Document doc)
    {
        final Element el = super.createElement(doc);
        for (final ConfigNamedValue v : m_values.values())
        {
            final Element child = XMLUtil.createElementNS(doc, getNamespace(), ELEMENT_NAMED_VALUE);
            XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_NAME, v.getName());
            // Children are written in map order, so a parse-then-write round trip keeps the
            // document order.
            XMLUtil.setAttributeNS(child, Namespace.NULL, ATTR_VALUE, v.getValue());
            el.appendChild(child);
        }
        return el;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        final Collection<ValidationItem> ret = super.getValidationItems(items);
        // Declares NamedValue children, any number, on top of the base items.
        ret.add(ELEMENT_DEF_VALUES);
        return ret;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Map equality ignores entry order, so the same pairs in a different order still compare
        // equal.
        return super.equals(o) && o instanceof ConfigNamedValues && m_values.equals(((ConfigNamedValues)o).m_values);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + m_values.hashCode();
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = super.buildString(sb, indent);
        for (final ConfigNamedValue v : m_values.values())
        {
            // One line per entry, one level deeper than the element header. For example, an entry
            // name "a" with value "1" prints as "a: 1".
            ret.append(StringUtil.getSpaces(indent + 1)).append(v.getName()).append(": ").append(v.getValue()).append('\n');
        }
        return ret;
    }
}
