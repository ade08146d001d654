/*
 * Validates an attribute that lists integers split on a delimiter, which is taken literally.
 * `check` rejects at the first token that `Integer.parseInt` cannot read after trimming.
 * `defaultValue` joins the given ints with the same delimiter.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * An attribute holding integers separated by a delimiter.
 */
public class AttrDefDelimitedIntegers extends AttrDefItem
{
    private final String m_delimiter;

    public AttrDefDelimitedIntegers(final String name, final String delimiter)
    {
        super(name, Required.OPTIONAL);
        m_delimiter = delimiter;
    }

    public AttrDefDelimitedIntegers defaultValue(final int... values)
    {
        // For delimiter "," and values 1, 2, 3, the default text becomes "1,2,3".
        final StringJoiner j = new StringJoiner(m_delimiter);
        for (final int v : values)
        {
            j.add(Integer.toString(v));
        }
        setDefaultText(j.toString());
        return this;
    }

    @Override
    protected String check(final String value)
    {
        // The limit -1 keeps trailing empty tokens, so "1,2," fails on its empty last token. A
        // number past the int range also fails.
        for (final String token : value.split(Pattern.quote(m_delimiter), -1))
        {
            try
            {
                Integer.parseInt(token.trim());
            }
            catch (final NumberFormatException e)
            {
                return "\"" + token.trim() + "\" is not an integer";
            }
        }
        return null;
    }
}
