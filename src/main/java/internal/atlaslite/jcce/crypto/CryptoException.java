/*
 * Checked exception for failed cryptographic work; the two-argument form keeps the provider
 * exception as its cause.
 */
package internal.atlaslite.jcce.crypto;

/**
 * A cryptographic operation failed.
 */
public class CryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CryptoException(final String message)
    {
        super(message);
    }

    public CryptoException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
