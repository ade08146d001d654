package reloc.org.bouncycastle.crypto;

/**
 * A decryptor for the decryption of a single block (i.e. no stream mode or padding involved).
 */
public interface SingleBlockDecryptor<T extends Parameters>
    extends SingleBlockCipher<T>
{
    /**
     * Throws InvalidCipherTextException when the input does not decrypt to a valid block.
     */
    byte[] decryptBlock(byte[] input, int inOff, int inLen)
        throws InvalidCipherTextException;
}
