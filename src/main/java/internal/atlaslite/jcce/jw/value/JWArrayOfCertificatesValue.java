/*
 * Converts a certificate chain to and from JSON array elements: each certificate is written as the
 * standard base64 of its DER encoding and read back through an X.509 CertificateFactory.
 */
package internal.atlaslite.jcce.jw.value;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;

/**
 * A certificate chain (JOSE "x5c"): an array of standard base64 (not base64url) DER certificates.
 */
public class JWArrayOfCertificatesValue extends JWArrayValue<X509Certificate>
{
    JWArrayOfCertificatesValue()
    {
    }

    public JWArrayOfCertificatesValue(final Collection<? extends X509Certificate> elements)
    {
        super(elements);
    }

    @Override
    public Class<? extends X509Certificate> getElementClass()
    {
        return X509Certificate.class;
    }

    @Override
    protected void writeElement(final JSONHandler handler, final X509Certificate element) throws IOException
    {
        try
        {
            handler.stringValue(Base64.getEncoder().encodeToString(element.getEncoded()));
        }
        catch (CertificateEncodingException e)
        {
            // Rethrowing as an IOException lets the encoding failure leave through the same
            // exception as the handler's write errors, with the certificate's subject in the
            // message.
            throw new IOException("Cannot encode certificate " + element.getSubjectX500Principal(), e);
        }
    }

    @Override
    protected X509Certificate toElement(final String s) throws ParsingValidationException
    {
        try
        {
            // The MIME decoder ignores line breaks and other chars outside the base64 alphabet, so
            // wrapped text is accepted; it throws IllegalArgumentException on bad padding.
            byte[] der = Base64.getMimeDecoder().decode(s);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        }
        catch (IllegalArgumentException | CertificateException | ClassCastException e)
        {
            // Bad base64, bad DER and a non-X509 result all give the same message.
            throw invalid("invalid certificate");
        }
    }

    @Override
    public JSONHandler getHandler()
    {
        // A new handler is made on each call.
        return new ArrayHandler("an array of base64 certificates", false);
    }
}
