/*
 * Validates an attribute that lists locales or the wildcard, split on a delimiter taken literally.
 * `check` trims each token and rejects at the first one the pattern does not fully match.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

import java.util.regex.Pattern;

/**
 * An attribute holding locales ({@code ll[_CC[_variant]]}) or {@code *}, separated by a delimiter.
 */
public class AttrDefDelimitedLocales extends AttrDefItem
{
    /**
     * Accepts * alone, or a 2–8 letter language, an optional 2-letter or 3-digit region and any
     * number of 1–8 character variants, joined by _ or -. For example, de-CH-1996 passes, while e
     * and en_ do not.
     */
    private static final Pattern LOCALE = Pattern.compile("\\*|[A-Za-z]{2,8}([_-][A-Za-z]{2}|[_-][0-9]{3})?([_-][0-9A-Za-z]{1,8})*");

    private final String m_delimiter;

    public AttrDefDelimitedLocales(final String name, final Required required, final String delimiter)
    {
        super(name, required);
        m_delimiter = delimiter;
    }

    public AttrDefDelimitedLocales defaultValue(final String value)
    {
        setDefaultText(value);
        return this;
    }

    @Override
    protected String check(final String value)
    {
        // The limit -1 keeps trailing empty tokens, so a trailing delimiter fails on an empty
        // token.
        for (final String token : value.split(Pattern.quote(m_delimiter), -1))
        {
            if (!LOCALE.matcher(token.trim()).matches())
            {
                return "\"" + token.trim() + "\" is not a locale";
            }
        }
        return null;
    }
}
