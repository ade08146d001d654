/*
 * Keeps fixed tables that map XML-DSig digest algorithm URIs to JCA digest names and back, and map
 * signature algorithm URIs to the URI of the digest they use. The tables are filled once by the
 * static initializer and only read afterwards. The public lookups return false or null for a null
 * or unknown input. The class also defines the qualified names of the X509 key info elements.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * XML-DSig names and the mapping between digest algorithm URIs and JCA names.
 */
public final class XmlDSig
{
    /**
     * All the X509 element names below use this "ds" namespace except X509_DIGEST, which uses the
     * "dsig11" namespace on the next line.
     */
    public static final Namespace DS_NS = Namespace.get(NamespaceURI.get("http://www.w3.org/2000/09/xmldsig#"), NamespacePrefix.get("ds"));
    public static final Namespace DS11_NS = Namespace.get(NamespaceURI.get("http://www.w3.org/2009/xmldsig11#"), NamespacePrefix.get("dsig11"));

    public static final QName X509_DATA = new QName("X509Data", DS_NS);
    public static final QName X509_CERTIFICATE = new QName("X509Certificate", DS_NS);
    public static final QName X509_ISSUER_SERIAL = new QName("X509IssuerSerial", DS_NS);
    public static final QName X509_ISSUER_NAME = new QName("X509IssuerName", DS_NS);
    public static final QName X509_SERIAL_NUMBER = new QName("X509SerialNumber", DS_NS);
    public static final QName X509_SKI = new QName("X509SKI", DS_NS);
    public static final QName X509_DIGEST = new QName("X509Digest", DS11_NS);

    /**
     * These three maps are written only while the class initializes; every public method only
     * reads them.
     */
    private static final Map<String, String> s_digestToJava = new HashMap<>();
    private static final Map<String, String> s_javaToDigest = new HashMap<>();
    private static final Map<String, String> s_signatureToDigest = new HashMap<>();

    /**
     * Each digest must be registered before any signature that names it, because signature()
     * resolves the JCA name through s_javaToDigest at call time.
     */
    static
    {
        digest("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1");
        digest("http://www.w3.org/2001/04/xmldsig-more#sha224", "SHA-224");
        digest("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256");
        digest("http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384");
        digest("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");
        signature("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA-1");
        signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "SHA-224");
        signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "SHA-256");
        signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "SHA-384");
        signature("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "SHA-512");
        signature("http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", "SHA-256");
        signature("http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1", "SHA-384");
        signature("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", "SHA-512");
        signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "SHA-1");
        signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "SHA-224");
        signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "SHA-256");
        signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "SHA-384");
        signature("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "SHA-512");
        signature("http://www.w3.org/2000/09/xmldsig#dsa-sha1", "SHA-1");
        signature("http://www.w3.org/2009/xmldsig11#dsa-sha256", "SHA-256");
        signature("http://www.w3.org/2000/09/xmldsig#hmac-sha1", "SHA-1");
        signature("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "SHA-256");
        signature("http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "SHA-384");
        signature("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "SHA-512");
    }

    private XmlDSig()
    {
    }

    /**
     * Fills both directions. If a JCA name were registered twice, the reverse map would keep only
     * the later URI.
     */
    private static void digest(final String uri, final String java)
    {
        s_digestToJava.put(uri, java);
        s_javaToDigest.put(java, uri);
    }

    private static void signature(final String uri, final String javaDigest)
    {
        // Stores the digest URI rather than the JCA name. A JCA name not yet registered stores
        // null, so signatureToDigest then answers as if the signature URI were unknown.
        s_signatureToDigest.put(uri, s_javaToDigest.get(javaDigest));
    }

    /**
     * @return true when uri names a digest algorithm
     */
    public static boolean isDigest(final String uri)
    {
        // A null uri gives false instead of reaching the map.
        return uri != null && s_digestToJava.containsKey(uri);
    }

    /**
     * @return the JCA name of a digest URI, null when unknown
     */
    public static String toJava(final String digestUri)
    {
        return digestUri == null ? null : s_digestToJava.get(digestUri);
    }

    /**
     * @return the digest URI of a JCA digest name (e.g. SHA-256 or SHA256), null when unknown
     */
    public static String fromJava(final String jcaName)
    {
        if (jcaName == null)
        {
            return null;
        }
        // Locale.ROOT keeps the upper-casing the same under any default locale, so "sha-256"
        // always becomes "SHA-256".
        final String n = jcaName.toUpperCase(Locale.ROOT);
        final String ret = s_javaToDigest.get(n);
        // The retry only runs when the direct lookup misses and the name starts with "SHA" but not
        // "SHA-". For example, "sha256" becomes "SHA256", misses, then "SHA-" plus "256" finds
        // "SHA-256". Names like "MD5" or "SHA-999" return the null from the first lookup.
        return ret != null || !n.startsWith("SHA") || n.startsWith("SHA-") ? ret : s_javaToDigest.get("SHA-" + n.substring(3));
    }

    /**
     * @return the digest URI used by a signature algorithm URI, null when unknown
     */
    public static String signatureToDigest(final String sigUri)
    {
        return sigUri == null ? null : s_signatureToDigest.get(sigUri);
    }
}
