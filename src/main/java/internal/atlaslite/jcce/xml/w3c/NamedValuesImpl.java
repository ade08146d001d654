/*
 * Holds an owner's named values and creates the ConfigNamedValues holder only when an accessor or
 * mutator first needs it, in the owner's namespace. Validation looks only at a holder that already
 * exists, while equals and hashCode go through the creating getter.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.validation.ValidationMessages;

import java.io.Serializable;

/**
 * Keeps the {@link ConfigNamedValues} of an owner, created on demand in the owner's namespace.
 */
public class NamedValuesImpl implements HasNamedValues, Serializable
{
    private static final long serialVersionUID = 1L;

    private final XMLBase m_owner;
    /**
     * Null until first needed, or again after setNamedValues(null). Every public accessor goes
     * through getNamedValues, so callers never see null.
     */
    private ConfigNamedValues m_values;

    public NamedValuesImpl(final XMLBase owner)
    {
        m_owner = owner;
    }

    @Override
    public ConfigNamedValues getNamedValues()
    {
        if (m_values == null)
        {
            // The owner's namespace is read at first use, so the values element takes the same
            // namespace as its owner.
            m_values = new ConfigNamedValues(m_owner.getNamespace());
        }
        return m_values;
    }

    @Override
    public void setNamedValues(final ConfigNamedValues namedValues)
    {
        m_values = namedValues;
    }

    @Override
    public void addNamedValue(final String name, final String value)
    {
        getNamedValues().add(name, value);
    }

    @Override
    public void addNamedValue(final ConfigNamedValue namedValue)
    {
        getNamedValues().add(namedValue);
    }

    @Override
    public void removeNamedValue(final String name)
    {
        getNamedValues().remove(name);
    }

    /**
     * Validates the values element, if there is one.
     */
    public void validate(final ValidationMessages vm)
    {
        // The field is checked directly rather than through getNamedValues, so validating never
        // creates an empty values holder.
        if (m_values != null)
        {
            m_values.validate(vm);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // Calling getNamedValues on both sides creates empty holders as a side effect, so an
        // object with no values equals one whose values were never created.
        return o instanceof NamedValuesImpl && getNamedValues().getNamedValues().equals(((NamedValuesImpl)o).getNamedValues().getNamedValues());
    }

    @Override
    public int hashCode()
    {
        return getNamedValues().getNamedValues().hashCode();
    }
}
