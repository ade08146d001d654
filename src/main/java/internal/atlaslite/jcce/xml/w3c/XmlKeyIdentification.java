package internal.atlaslite.jcce.xml.w3c;

/**
 * How a KeyInfo identifies a certificate.
 */
public enum XmlKeyIdentification
{
    /**
     * Reordering these constants changes ordinal() and their natural order.
     */
    X509_CERTIFICATE,
    X509_ISSUER_SERIAL,
    X509_DIGEST,
    X509_SUBJECT_NAME,
    X509_SKI
}
