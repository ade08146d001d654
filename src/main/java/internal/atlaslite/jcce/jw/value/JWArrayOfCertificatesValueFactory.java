/*
 * Singleton factory for certificate-array values. newValue() gives an empty value for parsing to
 * fill, and newValue(collection) wraps a given collection of X.509 certificates. The private
 * constructor keeps INSTANCE the only instance.
 */
package internal.atlaslite.jcce.jw.value;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Creates {@link JWArrayOfCertificatesValue}s.
 */
public final class JWArrayOfCertificatesValueFactory implements JWValueFactory<Collection<? extends X509Certificate>>
{
    public static final JWArrayOfCertificatesValueFactory INSTANCE = new JWArrayOfCertificatesValueFactory();

    private JWArrayOfCertificatesValueFactory()
    {
    }

    @Override
    public JWArrayOfCertificatesValue newValue()
    {
        // This is the empty value; it gets its contents only through its parsing handler.
        return new JWArrayOfCertificatesValue();
    }

    @Override
    public JWArrayOfCertificatesValue newValue(final Collection<? extends X509Certificate> value)
    {
        return new JWArrayOfCertificatesValue(value);
    }
}
