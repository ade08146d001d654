package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jose.JOSEHeader;

/**
 * Parses signed JWTs into generic headers and claims.
 */
public class GenericSignedJWTFactory extends SignedJWTFactory<JOSEHeader, JWTClaims>
{
    protected GenericSignedJWTFactory()
    {
    }

    /**
     * @return a new factory (its settings are its own)
     */
    public static GenericSignedJWTFactory getNewInstance()
    {
        // Unlike the shared factories, each call returns a separate factory, so settings on one do
        // not affect another.
        return new GenericSignedJWTFactory();
    }

    /**
     * Each parse gets a fresh generic header to fill.
     */
    @Override
    protected JOSEHeader newHeader()
    {
        return JOSEHeader.FACTORY.newInstance();
    }

    @Override
    protected JWTClaims newClaims()
    {
        return JWTClaims.FACTORY.newInstance();
    }
}
