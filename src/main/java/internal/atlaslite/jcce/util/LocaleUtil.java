package internal.atlaslite.jcce.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helpers for '#'-separated locale lists, where "*" stands for all locales, and for locale codes.
 */
public final class LocaleUtil
{
    /**
     * Either separator splits, so "en_US" and "en-US" give the same parts.
     */
    private static final Pattern LOCALE_SEPARATOR = Pattern.compile("[_-]");

    private static final String ALL_LOCALES = "*";
    private static final String SEPARATOR = "#";
    /**
     * Built once, when the class loads. The JDK lists hold two-letter codes, languages in lower
     * case and countries in upper case, so "eng" is rejected.
     */
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));
    private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    private LocaleUtil()
    {
    }

    /**
     * @return The locales of a '#'-separated list, trimmed, without empty ones; empty for null.
     */
    public static Collection<? extends String> parseLocales(final String s)
    {
        return StringUtil.fromSingleString(s, SEPARATOR);
    }

    /**
     * @return True if the '#'-separated list holds "*".
     */
    public static boolean supportsAllLocales(final String locales)
    {
        return supportsAllLocales(parseLocales(locales));
    }

    /**
     * @return True if the locales hold "*".
     */
    public static boolean supportsAllLocales(final Collection<? extends String> locales)
    {
        return (locales != null) && locales.contains(ALL_LOCALES);
    }

    /**
     * @param locales    The supported locales, e.g. "en_US", "fr", "*".
     * @param locale     The wanted locale, with '_' or '-' separators.
     * @param useDefault False for an exact match (ignoring case and separator) only; true to also accept "*" and a
     *                   supported locale with the same language. ImageSet.getImage asks without, then with defaults.
     * @return True if {@code locale} is supported.
     */
    public static boolean supportsLocale(final Collection<? extends String> locales, final String locale,
                                         final boolean useDefault)
    {
        // "*" counts as a wildcard only with defaults; without them it is compared like any locale
        // and matches only a wanted "*".
        if (useDefault && supportsAllLocales(locales))
        {
            return true;
        }
        if ((locales == null) || (locale == null))
        {
            return false;
        }
        // Parts are compared in lower case, so "EN-us" equals "en_US".
        List<String> wanted = split(locale);
        for (String supported : locales)
        {
            List<String> have = split(supported);
            if (have.equals(wanted))
            {
                return true;
            }
            // Only the first parts are compared, so a wanted "fr_CA" matches a supported "fr" and
            // also "fr_FR".
            if (useDefault && !have.isEmpty() && !wanted.isEmpty() && have.get(0).equals(wanted.get(0)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param lang A language code.
     * @param err  Receives the reason when the code is invalid.
     * @return True if {@code lang} is an ISO 639 language code.
     */
    public static boolean isValidLocaleLanguage(final String lang, final StringBuilder err)
    {
        if (!StringUtil.isDefined(lang))
        {
            // err is appended to, never cleared, so messages from repeated calls run together.
            err.append("No language given");
            return false;
        }
        // Lower case for languages, upper case for countries below, to match the JDK lists.
        if (!LANGUAGES.contains(lang.toLowerCase(Locale.ROOT)))
        {
            err.append("Not an ISO 639 language code: ").append(lang);
            return false;
        }
        return true;
    }

    /**
     * @param country A country code.
     * @param err     Receives the reason when the code is invalid.
     * @return True if {@code country} is an ISO 3166 country code.
     */
    public static boolean isValidLocaleCountry(final String country, final StringBuilder err)
    {
        if (!StringUtil.isDefined(country))
        {
            err.append("No country given");
            return false;
        }
        if (!COUNTRIES.contains(country.toUpperCase(Locale.ROOT)))
        {
            err.append("Not an ISO 3166 country code: ").append(country);
            return false;
        }
        return true;
    }

    private static List<String> split(final String locale)
    {
        List<String> parts = new ArrayList<>();
        // Empty parts are dropped: "en__US" gives [en, us], and a blank locale gives an empty
        // list, which equals only another blank one.
        for (String p : LOCALE_SEPARATOR.split(locale.trim()))
        {
            if (!p.isEmpty())
            {
                parts.add(p.toLowerCase(Locale.ROOT));
            }
        }
        return parts;
    }
}
