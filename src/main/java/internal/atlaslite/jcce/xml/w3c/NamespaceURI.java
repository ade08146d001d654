/*
 * Interns namespace URI texts so that each distinct text has one shared instance. Namespace and
 * XMLUtil.getQName build their URIs through get.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned namespace uri value.
 */
public final class NamespaceURI implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Map<String, NamespaceURI> s_values = new ConcurrentHashMap<>();

    private final String m_value;

    private NamespaceURI(final String value)
    {
        m_value = value;
    }

    public static NamespaceURI get(final String value)
    {
        // A null value is rejected by ConcurrentHashMap. Concurrent callers passing equal text get
        // the same instance.
        return s_values.computeIfAbsent(value, NamespaceURI::new);
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Compared by text, since deserialization makes new instances outside the cache.
        return o instanceof NamespaceURI && m_value.equals(((NamespaceURI)o).m_value);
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
