package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.validation.ValidationMessages;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One schema rule about an attribute or a child element of the element being validated.
 */
public interface ValidationItem
{
    /**
     * Checks the rule against element and adds the problems to messages.
     */
    void validate(Element element, ValidationMessages messages);

    /**
     * @param node an attribute or a child element of the validated element
     * @return true when this rule describes node (it is a known attribute or child)
     */
    boolean describes(Node node);
}
