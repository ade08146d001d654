package reloc.org.bouncycastle.crypto;

/**
 * A signer that can be used to extract signature data from a source of
 * plaintext data.
 */
public interface OutputSigner<T extends Parameters>
{
    /**
     * Return the parameters this signer was created with. Write all data to getSigningStream()
     * before calling getSignature(). Both forms may throw PlainInputProcessingException.
     */
    T getParameters();

    /**
     * Return a stream for the plain text data to be processed.
     *
     * @return a plain text data stream.
     */
    UpdateOutputStream getSigningStream();

    /**
     * Return the signature calculated for the data posted to the stream.
     *
     * @return a byte array containing the calculated signature.
     */
    byte[] getSignature()
        throws PlainInputProcessingException;

    /**
     * Copy the signature calculated for the data posted to the stream to  the passed in byte array.
     *
     * @param signature a byte array to receive the signature.
     * @param off       offset within the signature byte array.
     * @return the number of bytes copied into signature.
     */
    int getSignature(byte[] signature, int off)
        throws PlainInputProcessingException;
}
