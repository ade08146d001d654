package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWBody;

/**
 * A parsed JSON Web Token signed as a JWS: header and claims.
 *
 * @param <H> the header type
 * @param <C> the claims type
 */
public class SignedJWT<H extends JWBody, C extends JWTClaims>
{
    private final H m_header;
    private final C m_claims;

    /**
     * Package-private, so only SignedJWTFactory builds tokens, after parsing and any checks that
     * are turned on.
     */
    SignedJWT(final H header, final C claims)
    {
        m_header = header;
        m_claims = claims;
    }

    public H getHeader()
    {
        return m_header;
    }

    public C getClaims()
    {
        return m_claims;
    }
}
