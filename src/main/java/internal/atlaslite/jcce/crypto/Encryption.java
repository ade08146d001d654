package internal.atlaslite.jcce.crypto;

/**
 * Encrypts data with a key and transform fixed when it was made.
 */
public interface Encryption
{
    /**
     * @return the ciphertext (preceded by the IV for transforms that use one)
     * @throws CryptoException if encryption fails
     */
    byte[] encrypt(byte[] plaintext) throws CryptoException;
}
