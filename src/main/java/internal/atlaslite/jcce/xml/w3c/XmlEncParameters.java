/*
 * Holds the key identification method for XML encryption, fixed at construction and only read
 * back.
 */
package internal.atlaslite.jcce.xml.w3c;

/**
 * XML encryption parameters.
 */
public class XmlEncParameters
{
    private final XmlKeyIdentification m_keyInfoMethod;

    public XmlEncParameters(final XmlKeyIdentification keyInfoMethod)
    {
        m_keyInfoMethod = keyInfoMethod;
    }

    public XmlKeyIdentification getKeyInfoMethod()
    {
        return m_keyInfoMethod;
    }
}
