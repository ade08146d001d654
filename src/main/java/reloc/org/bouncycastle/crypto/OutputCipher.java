package reloc.org.bouncycastle.crypto;

/**
 * Base interface for symmetric output stream mode ciphers. A cipher that can be used to either
 * extract ciphertext data or pull ciphertext bytes from a source and recover the
 * plaintext.
 */
public interface OutputCipher<T extends Parameters>
{
    /**
     * Return the parameters being used for this cipher.
     * @return the parameters for this cipher.
     */
    T getParameters();

    /**
     * Get the maximum size of ciphertext required to process len bytes.
     *
     * @param len number of bytes to be processed.
     * @return maximum number of bytes required for processing len bytes.
     */
    int getMaxOutputSize(int len);

    /**
     * Get the size required to process a block of len bytes, len bytes will be processed.
     *
     * @param len number of bytes of input to be processed.
     * @return maximum number of bytes required to process len bytes without a do final.
     */
    int getUpdateOutputSize(int len);
}
