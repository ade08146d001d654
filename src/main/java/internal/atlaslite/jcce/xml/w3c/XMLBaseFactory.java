package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.ConfigItemFactory;

import org.w3c.dom.Element;

/**
 * Knows one element name and builds the typed configuration object from a matching element.
 *
 * @param <T> the object type
 */
public interface XMLBaseFactory<T extends XMLBase> extends ConfigItemFactory
{
    /**
     * @param element an element that {@link #matches(Element)}
     */
    T newInstance(Element element);

    /**
     * The element name this factory handles; getNamespace and getLocalName return its two parts.
     */
    QName getQName();

    Namespace getNamespace();

    String getLocalName();

    /**
     * @return true when e has the namespace URI and the local name of this factory
     */
    boolean matches(Element e);
}
