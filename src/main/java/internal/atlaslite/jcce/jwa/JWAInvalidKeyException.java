package internal.atlaslite.jcce.jwa;

import java.security.InvalidKeyException;

/**
 * A key does not suit a JWA algorithm, or its size is not supported by the JVM.
 */
public class JWAInvalidKeyException extends InvalidKeyException
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends InvalidKeyException, so a catch of the JCA exception also catches these key
     * mismatches.
     */
    public JWAInvalidKeyException(final String message)
    {
        super(message);
    }

    public JWAInvalidKeyException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
