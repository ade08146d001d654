package internal.atlaslite.jcce.i18n.resources;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide message catalogue: finds a key through a ResDesc in a Locale (falling back to less specific
 * locales, then en_US, then the base file), formats it with its arguments and caches the loaded files per
 * resource group.
 */
public final class ResourceManager
{
    private static final ResourceManager s_instance = new ResourceManager();
    /**
     * A shared empty marker is cached for missing files, so their absence is not looked up again.
     * It is never modified.
     */
    private static final Properties NO_PROPERTIES = new Properties();
    private static final Collection<? extends ResLocaleType> s_standardLocales = Collections.unmodifiableList(
        toLocaleTypes("ar_SA", "cs", "da", "de", "en_US", "es", "fr", "fr_CA", "he_IL", "hu", "it", "ja", "nb", "nl",
                      "pl", "pt", "pt_BR", "ru", "sv", "zh_CN", "zh_TW"));

    // group id -> (bundle id + '|' + locale suffix) -> properties (NO_PROPERTIES when there is no file)
    private final Map<String, Map<String, Properties>> m_cache = new ConcurrentHashMap<>();

    private ResourceManager()
    {
    }

    public static ResourceManager getInstance()
    {
        return s_instance;
    }

    public static String buildResourceGroupId(final String instanceId, final String groupId)
    {
        // For example, ("i1", "core") gives "i1.core". A null or empty instance id leaves the
        // group id unchanged.
        return (null == instanceId || instanceId.isEmpty()) ? groupId : instanceId + '.' + groupId;
    }

    public static Collection<? extends ResLocaleType> getStandardLocaleType()
    {
        return s_standardLocales;
    }

    /**
     * @return the formatted text of key found through resolver.resolve(key), or the key when there is none
     */
    public String getString(final IResourceKeyResolver resolver, final String key, final Locale locale,
                            final Object... args)
    {
        return getString((null != resolver) ? resolver.resolve(key) : null, key, locale, args);
    }

    /**
     * @return the formatted text of key in desc, or the key when there is none
     */
    public String getString(final ResDesc desc, final String key, final Locale locale, final Object... args)
    {
        final String pattern = findPattern(desc, key, locale);
        if (null == pattern)
        {
            // A missing key returns the key itself, so a non-null key always yields non-null text.
            return key;
        }
        if (null == args || 0 == args.length)
        {
            // With no arguments the pattern is returned raw, so MessageFormat quoting in it is not
            // processed.
            return pattern;
        }
        try
        {
            return new MessageFormat(pattern, (null != locale) ? locale : Locale.getDefault()).format(args);
        }
        catch (IllegalArgumentException e)
        {
            // A malformed pattern or an unsuitable argument returns the raw pattern instead of
            // failing.
            return pattern;
        }
    }

    /**
     * @return the raw text of key, or null when no bundle of desc has it
     */
    public String findPattern(final ResDesc desc, final String key, final Locale locale)
    {
        if (null == desc || null == key)
        {
            return null;
        }
        // Locales form the outer loop and bundles the inner one. A more specific locale in a later
        // bundle therefore wins over a less specific one in an earlier bundle.
        for (String suffix : candidateSuffixes(locale))
        {
            for (ResBundleDesc bundle : desc.getBundles())
            {
                final String value = load(desc.getGroupId(), bundle, suffix).getProperty(key);
                if (null != value)
                {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Drops the cached texts of a resource group.
     */
    public void unload(final String groupId)
    {
        if (null != groupId)
        {
            // Later lookups load the files again.
            m_cache.remove(groupId);
        }
    }

    private Properties load(final String groupId, final ResBundleDesc bundle, final String suffix)
    {
        // Each group, bundle and suffix is loaded at most once until unload. A missing file is
        // cached as NO_PROPERTIES.
        return m_cache.computeIfAbsent(groupId, g -> new ConcurrentHashMap<>())
            .computeIfAbsent(bundle.getId() + '|' + suffix, k ->
            {
                final Properties p = bundle.load(suffix);
                return (null != p) ? p : NO_PROPERTIES;
            });
    }

    private static Collection<String> candidateSuffixes(final Locale locale)
    {
        final Set<String> suffixes = new LinkedHashSet<>();
        // For example, fr_CA gives "fr_CA", "fr", "en_US", "en", "". The LinkedHashSet keeps that
        // order and drops repeats, so en_US gives "en_US", "en", "".
        addSuffixes(suffixes, (null != locale) ? locale : Locale.getDefault());
        addSuffixes(suffixes, Locale.US);
        suffixes.add("");
        return suffixes;
    }

    private static void addSuffixes(final Set<String> dest, final Locale locale)
    {
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        final String variant = locale.getVariant();
        if (lang.isEmpty())
        {
            // A locale without a language, such as Locale.ROOT, adds nothing, leaving en_US and
            // then the base file.
            return;
        }
        if (!country.isEmpty() && !variant.isEmpty())
        {
            dest.add(lang + '_' + country + '_' + variant);
        }
        if (!country.isEmpty())
        {
            dest.add(lang + '_' + country);
        }
        dest.add(lang);
    }

    private static List<ResLocaleType> toLocaleTypes(final String... names)
    {
        final List<ResLocaleType> list = new ArrayList<>();
        for (String name : names)
        {
            list.add(new ResLocaleType(name));
        }
        return list;
    }
}
