/*
 * Validates a true/false attribute. `check` trims the value and accepts only true or false, in any
 * case. `defaultValue` stores the default as the text `Boolean.toString` gives, and that text
 * appears in the warning.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

/**
 * An attribute holding true or false (any case).
 */
public class AttrDefBoolean extends AttrDefItem
{
    public AttrDefBoolean(final String name)
    {
        super(name, Required.OPTIONAL);
    }

    public AttrDefBoolean defaultValue(final boolean value)
    {
        setDefaultText(Boolean.toString(value));
        return this;
    }

    @Override
    protected String check(final String value)
    {
        // Trimming lets " TRUE " pass, while yes, 1 or an empty value get the reason below.
        final String v = value.trim();
        return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) ? null : "expected true or false";
    }
}
