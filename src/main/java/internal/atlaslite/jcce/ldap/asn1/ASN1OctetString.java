package internal.atlaslite.jcce.ldap.asn1;

/**
 * An ASN.1 OCTET STRING.
 */
public class ASN1OctetString extends ASN1Object
{
    /** The universal tag of OCTET STRING. */
    public static final int TAG = 0x04;

    private final byte[] m_content;

    public ASN1OctetString(final byte[] content)
    {
        super(TAG);
        // The content is copied in and out, so no caller can change it. A null array throws
        // NullPointerException.
        m_content = content.clone();
    }

    /**
     * @return a copy of the content octets
     */
    public byte[] byteValue()
    {
        return m_content.clone();
    }
}
