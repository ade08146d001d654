/*
 * Writes certificate references into XML Signature KeyInfo and reads a W3C-style subject key
 * identifier from a certificate. The two parameter-object setKeyInfo overloads only choose a
 * default digest algorithm and then delegate to the four-argument overload. That overload adds one
 * X509Data child in the form the key identification method selects. fixupDSig11Namespace acts on a
 * signature element when the digest form was used. getX509SKI produces the identifier bytes that
 * LibraryKeyResolver indexes for SKI lookups.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.ldap.asn1.ASN1Decoder;
import internal.atlaslite.jcce.ldap.asn1.ASN1Object;
import internal.atlaslite.jcce.ldap.asn1.ASN1OctetString;
import internal.atlaslite.jcce.ldap.asn1.LBERDecoder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Element;

/**
 * <p>
 * A collection of convenience methods related to XML security.
 * </p>
 */
public abstract class XmlSecUtil
{
    /**
     * Matches X509Digest elements at any depth below the context node.
     */
    private static final String DIGEST_PATH =
        "descendant::" + XmlDSig.X509_DIGEST.toString();

    private static final XPathExpression DIGEST_EXP;

    /**
     * The expression is compiled once with an XPath bound to the DSig 1.1 namespace; a compile
     * failure aborts class initialization.
     */
    static
    {
        XPath xpath = XMLBase.getXPath(Collections.singleton(XmlDSig.DS11_NS));

        try
        {
            DIGEST_EXP = xpath.compile(DIGEST_PATH);
        }
        catch (XPathExpressionException e)
        {
            // Should never happen in practice

            throw new IllegalStateException("Error initializing XPath expression", e);
        }
    }

    private XmlSecUtil()
    {
        // Utility class not to be instantiated
    }

    public static void setKeyInfo(KeyInfo keyInfo, X509Certificate cert, XmlDSigParameters params)
        throws XMLSecurityException
    {
        // Only the X509_DIGEST branch of the shared overload reads this name, so the default
        // matters only there.
        String defaultDigAlg = "SHA-256";

        if (params.getKeyInfoMethod() == XmlKeyIdentification.X509_DIGEST)
        {
            // Find a suitable digest algorithm that matches the signature

            String sigAlg = params.getSigAlg();
            // The digest paired with the signature algorithm is preferred, and the SHA-256
            // identifier is used when none is mapped. The XML identifier is then turned into a
            // Java name, falling back to "SHA-256" if that conversion yields null.
            String digAlg = XmlDSig.signatureToDigest(sigAlg);

            defaultDigAlg = digAlg != null
                ? digAlg
                : "http://www.w3.org/2001/04/xmlenc#sha256";

            defaultDigAlg = XmlDSig.toJava(defaultDigAlg);
            defaultDigAlg = defaultDigAlg != null
                ? defaultDigAlg
                : "SHA-256";
        }

        // Defer to shared utility method

        setKeyInfo(keyInfo, cert, params.getKeyInfoMethod(), defaultDigAlg);
    }

    public static void setKeyInfo(KeyInfo keyInfo, X509Certificate cert, XmlEncParameters params)
        throws XMLSecurityException, IllegalStateException
    {
        // Encryption parameters supply no signature algorithm, so SHA-256 is the fixed default.
        setKeyInfo(keyInfo, cert, params.getKeyInfoMethod(), "SHA-256");
    }

    public static void setKeyInfo(KeyInfo keyInfo, X509Certificate cert,
        XmlKeyIdentification keyIdentMethod, String defaultDigAlg)
        throws XMLSecurityException, IllegalStateException
    {
        // A null certificate adds nothing to the KeyInfo, and a null method falls back to
        // embedding the whole certificate.
        if (cert != null)
        {
            if (keyIdentMethod == null)
            {
                keyIdentMethod = XmlKeyIdentification.X509_CERTIFICATE;
            }

            X509Data x509Data = new X509Data(keyInfo.getDocument());

            switch (keyIdentMethod)
            {
                case X509_ISSUER_SERIAL:
                    x509Data.addIssuerSerial(cert.getIssuerX500Principal().getName(),
                        cert.getSerialNumber());
                    break;
                case X509_DIGEST:
                    // A blank name falls back to SHA-256. The Java name must map back to an XML
                    // identifier for the digest's Algorithm attribute, or this throws
                    // IllegalStateException.
                    if (!StringUtil.isDefined(defaultDigAlg))
                    {
                        defaultDigAlg = "SHA-256";
                    }

                    String xmlDigAlg = XmlDSig.fromJava(defaultDigAlg);

                    if (xmlDigAlg == null)
                    {
                        throw new IllegalStateException("Bad digest algorithm: " + defaultDigAlg);
                    }

                    byte[] x509Digest;

                    // Any failure here, such as an unknown algorithm or an encoding error, is
                    // wrapped in IllegalStateException.
                    try
                    {
                        byte[] x509Cert = cert.getEncoded();
                        MessageDigest md = MessageDigest.getInstance(defaultDigAlg);

                        x509Digest = md.digest(x509Cert);
                    }
                    catch (Throwable t)
                    {
                        throw new IllegalStateException(
                            "Unexpected error creating key representation", t);
                    }

                    x509Data.addDigest(x509Digest, xmlDigAlg);
                    break;
                case X509_SUBJECT_NAME:
                    x509Data.addSubjectName(cert.getSubjectX500Principal().getName());
                    break;
                case X509_SKI:
                    x509Data.addSKI(cert);
                    break;
                // Covers X509_CERTIFICATE and any other method value.
                case X509_CERTIFICATE:
                default:
                    x509Data.addCertificate(cert);
                    break;
            }

            keyInfo.add(x509Data);
        }
    }

    public static void fixupDSig11Namespace(Element signature, XmlKeyIdentification keyIdentMethod)
        throws XPathExpressionException
    {
        if (keyIdentMethod == XmlKeyIdentification.X509_DIGEST)
        {
            // Evaluating as NODE yields only the first X509Digest in document order, and nothing
            // is changed when there is none.
            Element digest = (Element) DIGEST_EXP.evaluate(signature, XPathConstants.NODE);

            if (digest != null)
            {
                XMLUtil.declareStickyNamespace(digest, XmlDSig.DS11_NS);
            }
        }
    }

    /**
     * Returns the key identifier from the Subject Key Identifier extension with its two leading
     * bytes removed, or null when the extension is absent or does not decode to an octet string.
     */
    public static byte[] getX509SKI(X509Certificate cert)
    {
        byte[] x509SKI = null;
        ASN1Decoder decoder = new LBERDecoder();

        // Get the bytes that comprise the Octet String contained in the X509v3 Subject Key
        // Identifier extension

        byte[] extension = cert.getExtensionValue("2.5.29.14");

        // getExtensionValue returns the extension value wrapped in an outer DER OCTET STRING,
        // which the decode below removes.
        if (extension != null)
        {
            // Decode the Octet String to find the key identifier

            ASN1Object decoded = decoder.decode(extension);

            // The inner bytes are the DER of the identifier's own octet string: for a 20-byte
            // identifier they are a tag byte, a length byte of 20 and the 20 identifier bytes, so
            // copying from index 2 leaves just those 20 bytes.
            if (decoded instanceof ASN1OctetString)
            {
                // Extract the key identifier from the Octet String

                byte[] keyId = ((ASN1OctetString) decoded).byteValue();

                // Trim leading bytes to coerce keyIdentifier-style SKI value to match the W3C
                // keyIdentifier style SKI value

                x509SKI = Arrays.copyOfRange(keyId, 2, keyId.length);
            }
        }

        return (x509SKI);
    }
}
