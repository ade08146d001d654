package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.AbstractJWBody;
import internal.atlaslite.jcce.jw.JWBodyFactory;
import internal.atlaslite.jcce.jw.value.JWLongValueFactory;
import internal.atlaslite.jcce.jw.value.JWStringValueFactory;
import internal.atlaslite.jcce.jw.value.JWValueFactory;

/**
 * The claims set of a JSON Web Token (RFC 7519 section 4.1).
 */
public class JWTClaims extends AbstractJWBody<JWTClaims, JWTClaims.Factory>
{
    /** The factory of claims, used when parsing. */
    public static final Factory FACTORY = new Factory();

    /**
     * Only subclasses and the factory create claims. Every instance is bound to the shared
     * FACTORY, which gives the value types of the registered claims when parsing.
     */
    protected JWTClaims()
    {
        super(FACTORY);
    }

    /**
     * @return the "iss" claim
     */
    public String getIssuer()
    {
        return getStringValue("iss");
    }

    /**
     * @return the "exp" claim in seconds since the epoch, or -1
     */
    public long getExpiration()
    {
        // -1 stands for an absent claim. Callers test with >= 0, so a negative "exp" also counts
        // as absent.
        return getLongValue("exp", -1);
    }

    /**
     * @return the "nbf" claim in seconds since the epoch, or -1
     */
    public long getNotBefore()
    {
        return getLongValue("nbf", -1);
    }

    /**
     * Creates claims and gives the value types of the registered claims.
     */
    public static final class Factory implements JWBodyFactory<JWTClaims>
    {
        /**
         * Private so that FACTORY stays the only instance.
         */
        private Factory()
        {
        }

        @Override
        public JWValueFactory<?> getValueFactory(final String name)
        {
            // String claims get the string factory and the time claims the long factory. Any other
            // name yields null.
            switch (name)
            {
                case "iss":
                case "sub":
                case "jti":
                    return JWStringValueFactory.INSTANCE;
                case "exp":
                case "nbf":
                case "iat":
                    return JWLongValueFactory.INSTANCE;
                default:
                    return null;
            }
        }

        @Override
        public JWTClaims newInstance()
        {
            return new JWTClaims();
        }
    }
}
