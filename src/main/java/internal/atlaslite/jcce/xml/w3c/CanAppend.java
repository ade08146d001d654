package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Something that can write itself under a DOM node.
 */
public interface CanAppend
{
    /**
     * @param parent the node to write into (a Document or an Element)
     * @return the element written, or the parent element when the content is several nodes or attributes
     */
    Element append(Node parent);
}
