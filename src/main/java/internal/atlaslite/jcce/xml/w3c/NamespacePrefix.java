/*
 * Interns namespace prefix texts so that each distinct text maps to one shared instance. Namespace
 * and XMLUtil.getQName obtain their prefixes through get.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned namespace prefix value.
 */
public final class NamespacePrefix implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Map<String, NamespacePrefix> s_values = new ConcurrentHashMap<>();

    private final String m_value;

    private NamespacePrefix(final String value)
    {
        m_value = value;
    }

    public static NamespacePrefix get(final String value)
    {
        // ConcurrentHashMap rejects a null key, so value must not be null. Concurrent callers
        // passing the same text receive the same instance.
        return s_values.computeIfAbsent(value, NamespacePrefix::new);
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Compared by text, not identity, because a deserialized copy is a new object that
        // bypasses the cache.
        return o instanceof NamespacePrefix && m_value.equals(((NamespacePrefix)o).m_value);
    }

    @Override
    public int hashCode()
    {
        return m_value.hashCode();
    }

    @Override
    public String toString()
    {
        return m_value;
    }
}
