/*
 * Validates an attribute against a fixed list of allowed strings. `check` compares the trimmed
 * value with each entry, ignoring case, and the failure reason names every entry in list order.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An attribute whose value must be one of a fixed set of strings (ignoring case).
 */
public class AttrDefConstant extends AttrDefItem
{
    private final Collection<String> m_allowed;

    public AttrDefConstant(final String name, final Required required, final Collection<? extends String> allowed)
    {
        super(name, required);
        // The entries are copied into a new list, so later changes to the caller's collection do
        // not change what is accepted.
        m_allowed = new ArrayList<>(allowed);
    }

    public AttrDefConstant defaultValue(final String value)
    {
        setDefaultText(value);
        return this;
    }

    @Override
    protected String check(final String value)
    {
        for (final String a : m_allowed)
        {
            if (a.equalsIgnoreCase(value.trim()))
            {
                return null;
            }
        }
        return "expected one of " + String.join(", ", m_allowed);
    }
}
