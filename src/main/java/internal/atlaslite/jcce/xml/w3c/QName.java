package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An immutable element or attribute name: local name and {@link Namespace}. Equality ignores the prefix;
 * {@link #toString()} gives {@code prefix:localName}.
 */
public final class QName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_localName;
    private final Namespace m_namespace;

    public QName(final String localName, final Namespace ns)
    {
        m_localName = localName;
        // A null namespace is stored as Namespace.NULL, so no other code here needs a null check.
        m_namespace = ns == null ? Namespace.NULL : ns;
    }

    public String getLocalName()
    {
        return m_localName;
    }

    public Namespace getNamespace()
    {
        return m_namespace;
    }

    /**
     * @param e an element or attribute (may be null)
     * @return true when the node has this namespace URI and local name
     */
    public boolean matches(final Node e)
    {
        // Nodes created without a namespace have no local name, so the node name is used instead.
        // An empty node URI counts as no namespace, as in Namespace.get.
        return e != null && m_localName.equals(e.getLocalName() != null ? e.getLocalName() : e.getNodeName())
            && Objects.equals(m_namespace.getURIValue(), emptyToNull(e.getNamespaceURI()));
    }

    public boolean matches(final Element e)
    {
        return matches((Node)e);
    }

    static String emptyToNull(final String s)
    {
        return s == null || s.isEmpty() ? null : s;
    }

    @Override
    public boolean equals(final Object o)
    {
        // The prefix is ignored, because Namespace equality compares the URI only.
        return o instanceof QName && m_localName.equals(((QName)o).m_localName) && m_namespace.equals(((QName)o).m_namespace);
    }

    @Override
    public int hashCode()
    {
        return 31 * m_localName.hashCode() + m_namespace.hashCode();
    }

    @Override
    public String toString()
    {
        final String prefix = m_namespace.getPrefixValue();
        // A missing or empty prefix gives the bare local name, for example "service" rather than
        // ":service".
        return prefix == null || prefix.isEmpty() ? m_localName : prefix + ':' + m_localName;
    }
}
