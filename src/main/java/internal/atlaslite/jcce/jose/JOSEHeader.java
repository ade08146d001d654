/*
 * Models a JWS protected header whose parameters are filled through the inherited body machinery.
 * The nested Factory does two jobs: it creates empty headers and tells the parser which value type
 * each registered header name holds. The accessors read the string-valued "alg" and "kid"
 * parameters through getStringValue.
 */
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.AbstractJWBody;
import internal.atlaslite.jcce.jw.JWBodyFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfCertificatesValueFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfStringsValueFactory;
import internal.atlaslite.jcce.jw.value.JWKeyValueFactory;
import internal.atlaslite.jcce.jw.value.JWRawMediaTypeValueFactory;
import internal.atlaslite.jcce.jw.value.JWStringValueFactory;
import internal.atlaslite.jcce.jw.value.JWValueFactory;

/**
 * A JWS protected header (RFC 7515 section 4.1).
 */
public class JOSEHeader extends AbstractJWBody<JOSEHeader, JOSEHeader.Factory>
{
    /** The factory of headers, used when parsing. */
    public static final Factory FACTORY = new Factory();

    /**
     * Protected, so headers are normally obtained from FACTORY; the shared factory instance is
     * passed to the superclass.
     */
    protected JOSEHeader()
    {
        super(FACTORY);
    }

    /**
     * @return the "alg" header
     */
    public String getAlgorithm()
    {
        return getStringValue("alg");
    }

    /**
     * @return the "kid" header
     */
    public String getKeyId()
    {
        return getStringValue("kid");
    }

    /**
     * Creates headers and gives the value types of the registered header parameters.
     */
    public static final class Factory implements JWBodyFactory<JOSEHeader>
    {
        /**
         * Private, so FACTORY is the only instance.
         */
        private Factory()
        {
        }

        @Override
        public JWValueFactory<?> getValueFactory(final String name)
        {
            // Maps each registered header name to the parser of its value: "x5c" gets the
            // certificate-array factory, "crit" the string-array factory, and "typ"/"cty" the
            // media-type factory.
            switch (name)
            {
                case "alg":
                case "kid":
                case "jku":
                case "x5u":
                case "x5t":
                case "x5t#S256":
                    return JWStringValueFactory.INSTANCE;
                case "typ":
                case "cty":
                    return JWRawMediaTypeValueFactory.INSTANCE;
                case "jwk":
                    return JWKeyValueFactory.INSTANCE;
                case "x5c":
                    return JWArrayOfCertificatesValueFactory.INSTANCE;
                case "crit":
                    return JWArrayOfStringsValueFactory.INSTANCE;
                // Names not listed here, including private header names, get null rather than an
                // exception.
                default:
                    return null;
            }
        }

        @Override
        public JOSEHeader newInstance()
        {
            // Each call returns a new, empty header for one parse.
            return new JOSEHeader();
        }
    }
}
