package internal.atlaslite.jcce.i18n.resources.localization;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * A translatable end-user message: a resource key and its arguments, resolved for a Locale when shown.
 */
public class LocalizableMessage
{
    private final ResDesc m_desc;
    private final IResourceKeyResolver m_resolver;
    private final String m_key;
    private final Object[] m_args;

    /**
     * Exactly one of m_desc and m_resolver is set, depending on which constructor is used.
     */
    public LocalizableMessage(final ResDesc desc, final String key, final Object... args)
    {
        m_desc = desc;
        m_resolver = null;
        m_key = key;
        // The array is copied so later changes to the caller's array do not alter the message; an
        // explicit null array becomes empty.
        m_args = (null != args) ? args.clone() : new Object[0];
    }

    public LocalizableMessage(final IResourceKeyResolver resolver, final String key, final Object... args)
    {
        m_desc = null;
        m_resolver = resolver;
        m_key = key;
        m_args = (null != args) ? args.clone() : new Object[0];
    }

    public String getKey()
    {
        return m_key;
    }

    /**
     * @return the text in locale (the key when it cannot be found)
     */
    public String resolve(final Locale locale)
    {
        return resolve(null, locale);
    }

    /**
     * @param resolver used when the message was built without a descriptor or resolver; may be null
     * @return the text in locale (the key when it cannot be found)
     */
    public String resolve(final IResourceKeyResolver resolver, final Locale locale)
    {
        // Lookup order is the descriptor, then the resolver given at construction, and only then
        // the resolver passed in.
        if (null != m_desc)
        {
            return ResourceManager.getInstance().getString(m_desc, m_key, locale, m_args);
        }
        return ResourceManager.getInstance().getString((null != m_resolver) ? m_resolver : resolver, m_key, locale,
                                                       m_args);
    }

    @Override
    public String toString()
    {
        // For logs: the key, plus the arguments when there are any, e.g. "err.x[1, a]".
        return m_key + ((0 != m_args.length) ? Arrays.toString(m_args) : "");
    }
}
