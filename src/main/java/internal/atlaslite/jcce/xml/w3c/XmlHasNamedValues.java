/*
 * An XMLBase whose name/value data is held in a NamedValuesImpl bound to this object, and every
 * HasNamedValues method forwards to it. The element constructor loads a ConfigNamedValues child
 * through the factory for this element's namespace. The copy constructor rebuilds the source's
 * values under the new namespace. createElement writes them back as a child only when there are
 * any. Validation, equality, hashing and the string form each extend the superclass result with
 * the named values.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@link XMLBase} whose extra name/value data is a {@link ConfigNamedValues} child.
 */
public abstract class XmlHasNamedValues extends XMLBase implements HasNamedValues
{
    private static final long serialVersionUID = 1L;

    /**
     * Field initializers run before each constructor body, so the setNamedValues calls in those
     * bodies already have a holder to write to.
     */
    private final NamedValuesImpl m_namedValues = new NamedValuesImpl(this);

    protected XmlHasNamedValues(final String localName, final Namespace ns)
    {
        super(localName, ns);
    }

    /**
     * Copies the values of src into an element named localName in ns.
     */
    protected XmlHasNamedValues(final XmlHasNamedValues src, final String localName, final Namespace ns)
    {
        super(localName, ns);
        // An empty source leaves the holder as initialised. Otherwise the values are rebuilt under
        // ns so they match the new element's namespace.
        if (!src.getNamedValues().isEmpty())
        {
            setNamedValues(new ConfigNamedValues(src.getNamedValues(), ns));
        }
    }

    protected XmlHasNamedValues(final Element e)
    {
        super(e);
        // getNamespace is read only after super(e) has run, so the factory matches the parsed
        // element.
        setNamedValues(newInstance(e, ConfigNamedValues.getFactory(getNamespace())));
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        return m_namedValues.getNamedValues();
    }

    @Override
    public void setNamedValues(final ConfigNamedValues namedValues)
    {
        m_namedValues.setNamedValues(namedValues);
    }

    @Override
    public void addNamedValue(final String name, final String value)
    {
        m_namedValues.addNamedValue(name, value);
    }

    @Override
    public void addNamedValue(final ConfigNamedValue namedValue)
    {
        m_namedValues.addNamedValue(namedValue);
    }

    @Override
    public void removeNamedValue(final String name)
    {
        m_namedValues.removeNamedValue(name);
    }

    @Override
    public Element createElement(final Document doc)
    {
        final Element el = super.createElement(doc);
        // Added after the superclass content, and skipped when empty so no empty child element is
        // written.
        appendIfNotEmpty(el, getNamedValues());
        return el;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        final Collection<ValidationItem> ret = super.getValidationItems(items);
        // The definition is added to the collection returned by the superclass, and that same
        // collection is returned.
        ret.add(ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);
        return ret;
    }

    @Override
    public void validate(final ValidationMessages vm)
    {
        // Messages from the superclass and from the named values are both reported under this
        // object's context, which the try block closes on exit, even when an exception is thrown.
        try (ValidationMessages ctx = vm.pushContext(this))
        {
            super.validate(ctx);
            m_namedValues.validate(ctx);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // The instanceof test guards the cast when a superclass equals would accept other types.
        return super.equals(o) && o instanceof XmlHasNamedValues && m_namedValues.equals(((XmlHasNamedValues)o).m_namedValues);
    }

    @Override
    public int hashCode()
    {
        // Combines the two hashes with the usual multiplier of 31.
        return 31 * super.hashCode() + m_namedValues.hashCode();
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = super.buildString(sb, indent);
        // Nothing is printed for empty values. Otherwise they are indented one level below this
        // object.
        if (!getNamedValues().isEmpty())
        {
            getNamedValues().buildString(ret, indent + 1);
        }
        return ret;
    }
}
