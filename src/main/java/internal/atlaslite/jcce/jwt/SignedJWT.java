package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.jw.JWBody;

/**
 * A parsed JSON Web Token signed as a JWS: header, claims, signing input and signature.
 *
 * @param <H> the header type
 * @param <C> the claims type
 */
public class SignedJWT<H extends JWBody, C extends JWTClaims>
{
    private final H m_header;
    private final C m_claims;
    private final byte[] m_signingInput;
    private final byte[] m_signature;

    SignedJWT(final H header, final C claims, final byte[] signingInput, final byte[] signature)
    {
        m_header = header;
        m_claims = claims;
        m_signingInput = signingInput;
        m_signature = signature;
    }

    public H getHeader()
    {
        return m_header;
    }

    public C getClaims()
    {
        return m_claims;
    }

    /**
     * @return the ASCII of header.payload as received
     */
    public byte[] getSigningInput()
    {
        return m_signingInput.clone();
    }

    public byte[] getSignature()
    {
        return m_signature.clone();
    }
}
