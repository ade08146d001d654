package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a factory supporting the creation of objects for signature generation and verification.
 */
public interface SignatureOperatorFactory<T extends Parameters>
{
    /**
     * The signer takes the private key and the verifier the public key.
     */
    OutputSigner<T> createSigner(AsymmetricPrivateKey key, T params);

    OutputVerifier<T> createVerifier(AsymmetricPublicKey key, T params);
}
