package internal.atlaslite.jcce.ldap.asn1;

/**
 * Decodes encoded ASN.1 values.
 */
public interface ASN1Decoder
{
    /**
     * @param encoded the encoding of one value
     * @return the value, or null when the encoding is malformed
     */
    ASN1Object decode(byte[] encoded);
}
