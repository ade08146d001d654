/*
 * An OutputVerifier that adds a RecoveredMessage getter and an update step taking a signature,
 * which may throw InvalidSignatureException.
 */
package reloc.org.bouncycastle.crypto;

public interface OutputVerifierWithMessageRecovery<T extends Parameters>
    extends OutputVerifier<T>
{
    RecoveredMessage getRecoveredMessage();

    void updateWithRecoveredMessage(byte[] signature)
        throws InvalidSignatureException;
}
