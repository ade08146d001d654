/*
 * Narrows the base factory's return types through covariant overrides, so the signers and
 * verifiers it creates also offer message recovery.
 */
package reloc.org.bouncycastle.crypto;

public interface SignatureWithMessageRecoveryOperatorFactory<T extends Parameters>
    extends SignatureOperatorFactory<T>
{
    OutputSignerWithMessageRecovery<T> createSigner(AsymmetricPrivateKey key, T params);

    OutputVerifierWithMessageRecovery<T> createVerifier(AsymmetricPublicKey key, T params);
}
