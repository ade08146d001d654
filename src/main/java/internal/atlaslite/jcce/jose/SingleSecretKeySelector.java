package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWBody;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Always selects the one secret key it was given.
 */
public class SingleSecretKeySelector implements JOSEKeySelector
{
    private final SecretKey m_key;

    public SingleSecretKeySelector(final SecretKey key)
    {
        m_key = key;
    }

    @Override
    public Key selectKey(final JWBody header)
    {
        // The header, including any "kid", is ignored; every object gets the same key.
        return m_key;
    }
}
