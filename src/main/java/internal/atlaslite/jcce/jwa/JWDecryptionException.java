package internal.atlaslite.jcce.jwa;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * A JWE could not be decrypted: wrong key, authentication tag mismatch, or a key that does not suit
 * the content-encryption algorithm.
 */
public class JWDecryptionException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends JWValidationException, so callers that catch validation failures also catch
     * decryption failures.
     */
    public JWDecryptionException(final String message)
    {
        super(message);
    }

    public JWDecryptionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
