/*
 * Holds a locale name and the Locale parsed from it. Equality and hashing use only the name, so
 * "fr_CA" and "fr-CA" are different entries.
 */
package internal.atlaslite.jcce.i18n.resources;

import java.util.Locale;

/**
 * One locale supported by a resource catalogue.
 */
public class ResLocaleType
{
    private final String m_name;
    private final Locale m_locale;

    /**
     * @param name the locale name, e.g. "fr_CA" or "de"
     */
    public ResLocaleType(final String name)
    {
        m_name = name;
        // Underscores become hyphens so the name parses as a language tag, e.g. "fr_CA" becomes
        // fr-CA. name must not be null.
        m_locale = Locale.forLanguageTag(name.replace('_', '-'));
    }

    public String getName()
    {
        return m_name;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ResLocaleType && m_name.equals(((ResLocaleType) o).m_name);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
