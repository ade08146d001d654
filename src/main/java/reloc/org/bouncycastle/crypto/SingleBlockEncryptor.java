package reloc.org.bouncycastle.crypto;

/**
 * An encryptor for a single block of data (i.e. no stream mode or padding involved).
 */
public interface SingleBlockEncryptor<T extends Parameters>
    extends SingleBlockCipher<T>
{
    /**
     * Encrypt one block. Input problems surface as PlainInputProcessingException.
     */
    byte[] encryptBlock(byte[] input, int inOff, int inLen)
        throws PlainInputProcessingException;
}
