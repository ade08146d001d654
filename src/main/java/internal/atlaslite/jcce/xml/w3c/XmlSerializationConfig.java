/*
 * Fluent holder of two serialization flags, both false until set. Each setter returns this, so
 * calls chain, for example new XmlSerializationConfig().omitDeclaration(true).indent(true).
 */
package internal.atlaslite.jcce.xml.w3c;

/**
 * Options for serializing a DOM node.
 */
public class XmlSerializationConfig
{
    private boolean m_omitDeclaration;
    private boolean m_indent;

    public XmlSerializationConfig omitDeclaration(final boolean omit)
    {
        m_omitDeclaration = omit;
        return this;
    }

    public XmlSerializationConfig indent(final boolean indent)
    {
        m_indent = indent;
        return this;
    }

    public boolean isOmitDeclaration()
    {
        return m_omitDeclaration;
    }

    public boolean isIndent()
    {
        return m_indent;
    }
}
