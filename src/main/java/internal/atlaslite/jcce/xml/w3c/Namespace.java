package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned pair of namespace URI and preferred prefix. Equality is by URI.
 */
public final class Namespace implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by URI and prefix. The same URI with two prefixes gives two instances, and these are
     * still equal.
     */
    private static final Map<String, Namespace> s_values = new ConcurrentHashMap<>();

    /**
     * No namespace (attributes without a prefix).
     */
    public static final Namespace NULL = new Namespace(null, null);

    private final NamespaceURI m_uri;
    private final NamespacePrefix m_prefix;

    private Namespace(final NamespaceURI uri, final NamespacePrefix prefix)
    {
        m_uri = uri;
        m_prefix = prefix;
    }

    public static Namespace get(final NamespaceURI uri, final NamespacePrefix prefix)
    {
        // A null or empty URI always gives NULL, whatever the prefix.
        if (uri == null || uri.getValue().isEmpty())
        {
            return NULL;
        }
        // For example, URI "urn:a" with prefix "x" uses the key "urn:a x". With no prefix, the key
        // is "urn:a " with a trailing space.
        return s_values.computeIfAbsent(uri.getValue() + ' ' + (prefix == null ? "" : prefix.getValue()), k -> new Namespace(uri, prefix));
    }

    /**
     * @return the URI, null for {@link #NULL}
     */
    public NamespaceURI getURI()
    {
        return m_uri;
    }

    /**
     * @return the preferred prefix, null when there is none
     */
    public NamespacePrefix getPrefix()
    {
        return m_prefix;
    }

    /**
     * @return the URI text, null for {@link #NULL} (the form DOM uses)
     */
    String getURIValue()
    {
        return m_uri == null ? null : m_uri.getValue();
    }

    String getPrefixValue()
    {
        return m_prefix == null ? null : m_prefix.getValue();
    }

    @Override
    public boolean equals(final Object o)
    {
        // Only the URI counts, matching QName equality, which ignores prefixes.
        return o instanceof Namespace && Objects.equals(getURIValue(), ((Namespace)o).getURIValue());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getURIValue());
    }

    @Override
    public String toString()
    {
        // For example, "x=urn:a", or just "urn:a" when there is no prefix. NULL gives "".
        return m_uri == null ? "" : (m_prefix == null ? "" : m_prefix.getValue() + '=') + m_uri.getValue();
    }

    private Object readResolve()
    {
        // Keeps instances interned after deserialization: NULL stays the single instance, and
        // other namespaces go back through the cache.
        return m_uri == null ? NULL : get(m_uri, m_prefix);
    }
}
