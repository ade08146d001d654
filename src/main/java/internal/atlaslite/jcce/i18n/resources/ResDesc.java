package internal.atlaslite.jcce.i18n.resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Resource descriptor: the ordered bundles of a resource group that own the keys starting with a key prefix.
 * Bundles are searched in order; texts are looked up through the {@link ResourceManager}.
 */
public abstract class ResDesc
{
    private final String m_groupId;
    private final String m_keyPrefix;
    private final List<ResBundleDesc> m_bundles;
    private final List<ResLocaleType> m_locales;

    /**
     * @param groupId the resource group the descriptor belongs to (its texts are cached under it)
     * @param keyPrefix the prefix of the keys it owns (e.g. "OSPENDUSER"); null owns no key
     * @param bundles the bundles, searched in order
     * @param locales the supported locales
     * @throws IllegalArgumentException if the group id is missing
     */
    protected ResDesc(final String groupId, final String keyPrefix, final Collection<? extends ResBundleDesc> bundles,
                      final Collection<? extends ResLocaleType> locales) throws IllegalArgumentException
    {
        if (null == groupId || groupId.isEmpty())
        {
            throw new IllegalArgumentException("A resource descriptor needs a group id");
        }
        m_groupId = groupId;
        m_keyPrefix = keyPrefix;
        // Null bundles are dropped, and a null collection gives no bundles.
        final List<ResBundleDesc> listBundles = new ArrayList<>();
        if (null != bundles)
        {
            for (ResBundleDesc b : bundles)
            {
                if (null != b)
                {
                    listBundles.add(b);
                }
            }
        }
        m_bundles = Collections.unmodifiableList(listBundles);
        m_locales = (null != locales) ? Collections.unmodifiableList(new ArrayList<>(locales)) : Collections.emptyList();
    }

    public String getGroupId()
    {
        return m_groupId;
    }

    public Collection<? extends ResBundleDesc> getBundles()
    {
        return m_bundles;
    }

    public Collection<? extends ResLocaleType> getLocales()
    {
        return m_locales;
    }

    /**
     * @param tag a resource key or key prefix
     * @return true if the tag is this descriptor's key prefix or a key under it
     */
    public boolean isTagForThisDescriptor(final String tag)
    {
        // A null or empty prefix owns no tag.
        if (null == tag || null == m_keyPrefix || m_keyPrefix.isEmpty())
        {
            return false;
        }
        // Matching needs a dot boundary. Prefix "OSPENDUSER" matches "OSPENDUSER" and
        // "OSPENDUSER.114" but not "OSPENDUSERX.1". A prefix already ending in "." is used as is.
        return tag.equals(m_keyPrefix) || tag.startsWith(m_keyPrefix.endsWith(".") ? m_keyPrefix : m_keyPrefix + '.');
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + m_groupId + ", " + m_keyPrefix + ", " + m_bundles + "]";
    }
}
