package reloc.org.bouncycastle.crypto;

/**
 * Factory for both sides of an encapsulated secret: the generator is built from the recipient's
 * key, the extractor from the matching private key, sharing parameter type T.
 */
public interface KTSOperatorFactory<T extends Parameters>
{
    /**
     * Create a generator for a secret and corresponding encapsulation.
     *
     * @param recipientKey the recipient's public key.
     * @param parameters the parameters for the generator.
     * @return a generator of encapsulated secrets which can be sent to the recipient.
     */
    EncapsulatingSecretGenerator createGenerator(Key recipientKey, T parameters);

    /**
     * Create an extractor for recovering the secret from a provided encapsulation.
     *
     * @param privateKey the private key used to recover the secret.
     * @param parameters the parameters for the extractor.
     * @return an extractor of secrets from encapsulations.
     */
    EncapsulatedSecretExtractor createExtractor(Key privateKey, T parameters);
}
