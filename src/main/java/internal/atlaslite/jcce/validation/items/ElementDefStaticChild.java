/*
 * Enforces how often one named child element may appear under the validated element. `validate`
 * counts matching children and adds an error when the cardinality rejects the count. `describes`
 * tells whether a node is such a child. Both go through `matches`, so they share one notion of a
 * matching child.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;

import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A known child element and how often it may occur. A null namespace means "the namespace of the parent".
 */
public class ElementDefStaticChild implements ValidationItem
{
    private final String m_localName;
    private final QName m_qname;
    private final Cardinality m_cardinality;

    public ElementDefStaticChild(final String localName, final Namespace ns, final Cardinality cardinality)
    {
        m_localName = localName;
        // With no namespace the qualified name stays null and matching falls back to the parent's
        // namespace. The `QName` constructor reaches the same path when the name has no namespace.
        m_qname = (ns != null) ? new QName(localName, ns) : null;
        m_cardinality = cardinality;
    }

    public ElementDefStaticChild(final QName name, final Cardinality cardinality)
    {
        this(name.getLocalName(), name.getNamespace(), cardinality);
    }

    private boolean matches(final Node node, final Node parent)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            return false;
        }
        if (m_qname != null)
        {
            return m_qname.matches(node);
        }
        // `Objects.equals` lets a child with no namespace match under a parent with none. A node
        // without a parent never matches here.
        return m_localName.equals(node.getLocalName()) && parent != null && Objects.equals(parent.getNamespaceURI(), node.getNamespaceURI());
    }

    @Override
    public void validate(final Element element, final ValidationMessages messages)
    {
        int count = 0;
        // Only direct children are walked; text, comment and deeper nodes are not counted.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (matches(n, element))
            {
                ++count;
            }
        }
        if (!m_cardinality.allows(count))
        {
            messages.addError("Element \"" + m_localName + "\" occurs " + count + " time(s); expected " + m_cardinality + '.');
        }
    }

    @Override
    public boolean describes(final Node node)
    {
        return matches(node, node.getParentNode());
    }

    @Override
    public String toString()
    {
        return "ElementDefStaticChild(" + m_localName + ", " + m_cardinality + ')';
    }
}
