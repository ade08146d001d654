package internal.atlaslite.jcce.ldap.asn1;

/**
 * A decoded ASN.1 value.
 */
public class ASN1Object
{
    /**
     * This is the whole identifier octet, with its class and constructed bits.
     */
    private final int m_tag;

    /**
     * @param tag the identifier octet
     */
    protected ASN1Object(final int tag)
    {
        m_tag = tag;
    }

    /**
     * @return the identifier octet
     */
    public int getTag()
    {
        return m_tag;
    }
}
