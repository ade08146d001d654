/*
 * Combines single-block decryption with SecureRandom injection; withSecureRandom is redeclared
 * with this interface's type, so its result still offers decryptBlock.
 */
package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

public interface SingleBlockDecryptorUsingSecureRandom<T extends Parameters>
    extends SingleBlockDecryptor<T>, OperatorUsingSecureRandom<SingleBlockDecryptorUsingSecureRandom<T>>
{
    SingleBlockDecryptorUsingSecureRandom<T> withSecureRandom(SecureRandom secureRandom);
}
