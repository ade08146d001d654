/*
 * Stores a factory's element name as a single QName and answers name queries and element matching
 * from it. Subclasses add only the construction of the object.
 */
package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;

/**
 * Holds the element name of an {@link XMLBaseFactory}; subclasses supply {@link #newInstance(Element)}.
 *
 * @param <T> the object type
 */
public abstract class XMLBaseFactoryImpl<T extends XMLBase> implements XMLBaseFactory<T>
{
    private final QName m_qname;

    public XMLBaseFactoryImpl(final Namespace ns, final String localName)
    {
        m_qname = new QName(localName, ns);
    }

    @Override
    public abstract T newInstance(Element element);

    @Override
    public QName getQName()
    {
        return m_qname;
    }

    @Override
    public Namespace getNamespace()
    {
        return m_qname.getNamespace();
    }

    @Override
    public String getLocalName()
    {
        return m_qname.getLocalName();
    }

    @Override
    public boolean matches(final Element e)
    {
        // Compares the namespace URI and local name but ignores the prefix, so an element using
        // another prefix for the same URI still matches. A null element never matches.
        return m_qname.matches(e);
    }

    @Override
    public String toString()
    {
        return m_qname.toString();
    }
}
