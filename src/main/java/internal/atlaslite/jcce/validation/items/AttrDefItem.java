package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.validation.ValidationMessages;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the attribute rules: an attribute without namespace, whether it is required, and its default.
 * An invalid value is an error, or a warning that the default will be used when errors are mitigated.
 */
public abstract class AttrDefItem implements ValidationItem
{
    private final String m_name;
    private final Required m_required;
    private String m_defaultText;

    protected AttrDefItem(final String name, final Required required)
    {
        m_name = name;
        // A null required flag is treated as optional.
        m_required = required != null ? required : Required.OPTIONAL;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isRequired()
    {
        return m_required == Required.REQUIRED;
    }

    protected void setDefaultText(final String defaultText)
    {
        m_defaultText = defaultText;
    }

    /**
     * @param value the attribute value
     * @return null when the value is acceptable, else the reason
     */
    protected abstract String check(String value);

    @Override
    public void validate(final Element element, final ValidationMessages messages)
    {
        // Only the attribute without a namespace is read; a prefixed attribute with the same local
        // name is ignored.
        final Attr attr = element.getAttributeNodeNS(null, m_name);
        if (attr == null)
        {
            if (isRequired())
            {
                messages.addError("Missing required attribute \"" + m_name + "\".");
            }
            // An absent optional attribute is accepted and gets no default warning.
            return;
        }
        final String reason = reason(attr.getValue());
        if (reason == null)
        {
            return;
        }
        final String text = "Invalid value \"" + attr.getValue() + "\" for attribute \"" + m_name + "\": " + reason + '.';
        // Downgrades to a warning only for an optional attribute that has a default; required
        // attributes always stay errors.
        if (isDefaultUsed(messages))
        {
            messages.addWarning(text + " The default value \"" + m_defaultText + "\" will be used.");
        }
        else
        {
            messages.addError(text);
        }
    }

    /**
     * @return true when the element's value of this attribute is refused and, errors being mitigated, the default
     *         takes its place
     */
    public boolean isDefaultUsed(final Element element, final ValidationMessages messages)
    {
        final Attr attr = element.getAttributeNodeNS(null, m_name);
        // Must agree with validate: true exactly when validate would have warned that the default
        // will be used.
        return attr != null && isDefaultUsed(messages) && reason(attr.getValue()) != null;
    }

    private boolean isDefaultUsed(final ValidationMessages messages)
    {
        return messages.isMitigateErrors() && !isRequired() && m_defaultText != null;
    }

    private String reason(final String value)
    {
        // The blank check applies only to required attributes. An optional blank value goes to
        // check, where e.g. an integer rule refuses it.
        final String reason = isRequired() && value.trim().isEmpty() ? "a value is required" : null;
        return reason != null ? reason : check(value);
    }

    @Override
    public boolean describes(final Node node)
    {
        // getLocalName is null for nodes built without namespace support, so the node name is used
        // then.
        return node.getNodeType() == Node.ATTRIBUTE_NODE && (node.getNamespaceURI() == null || node.getNamespaceURI().isEmpty())
            && m_name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '(' + m_name + ')';
    }
}
