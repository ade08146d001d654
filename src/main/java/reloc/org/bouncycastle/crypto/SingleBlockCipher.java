package reloc.org.bouncycastle.crypto;

/**
 * Input and output block sizes can differ, so size buffers from both methods.
 */
public interface SingleBlockCipher<T extends Parameters>
{
    T getParameters();

    /**
     * Return the size in bytes of input blocks for this cipher.
     *
     * @return block size for input to this cipher.
     */
    int getInputSize();

    /**
     * Return the size in bytes of output blocks from this cipher.
     *
     * @return block size for output from this cipher.
     */
    int getOutputSize();
}
