/*
 * An OutputSigner that also exposes the RecoveredMessage produced alongside its signature.
 */
package reloc.org.bouncycastle.crypto;

public interface OutputSignerWithMessageRecovery<T extends Parameters>
    extends OutputSigner<T>
{
    RecoveredMessage getRecoveredMessage();
}
