package reloc.org.bouncycastle.crypto;

/**
 * A verifier which can be used to check a signature against the data passed to it.
 */
public interface OutputVerifier<T extends Parameters>
{
    /**
     * Return the parameters this verifier was created with. Pass all data through
     * getVerifyingStream() before calling isVerified.
     */
    T getParameters();

    /**
     * Return a result stream which can be used to pass in plain text to be used in the verification operation.
     *
     * @return a result stream receiving the plain text message.
     */
    UpdateOutputStream getVerifyingStream();

    /**
     * Return true if signature is verified for the contents passed into the output stream.
     *
     * @param signature the signature to be verified.
     * @return true if verified, false otherwise.
     */
    boolean isVerified(byte[] signature) throws InvalidSignatureException;
}
