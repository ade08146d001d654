package internal.atlaslite.jcce.xml.w3c;

/**
 * XML signature parameters: how the key is identified and the signature algorithm URI.
 */
public class XmlDSigParameters
{
    private final XmlKeyIdentification m_keyInfoMethod;
    private final String m_sigAlg;

    /**
     * Both values are stored as given, null included; nothing here checks the key method or the
     * algorithm URI.
     */
    public XmlDSigParameters(final XmlKeyIdentification keyInfoMethod, final String sigAlg)
    {
        m_keyInfoMethod = keyInfoMethod;
        m_sigAlg = sigAlg;
    }

    public XmlKeyIdentification getKeyInfoMethod()
    {
        return m_keyInfoMethod;
    }

    public String getSigAlg()
    {
        return m_sigAlg;
    }
}
