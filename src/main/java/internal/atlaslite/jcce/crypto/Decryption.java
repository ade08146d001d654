package internal.atlaslite.jcce.crypto;

/**
 * Decrypts data with a key and transform fixed when it was made.
 */
public interface Decryption
{
    /**
     * @param ciphertext what {@link Encryption#encrypt(byte[])} gave for the same key and transform
     * @return the plaintext
     * @throws CryptoException if decryption fails, for example with a wrong key
     */
    byte[] decrypt(byte[] ciphertext) throws CryptoException;
}
