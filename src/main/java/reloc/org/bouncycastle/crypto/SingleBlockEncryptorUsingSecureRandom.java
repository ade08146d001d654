/*
 * Combines single-block encryption with SecureRandom injection; withSecureRandom is redeclared
 * with this interface's type, so its result still offers encryptBlock.
 */
package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

public interface SingleBlockEncryptorUsingSecureRandom<T extends Parameters>
    extends SingleBlockEncryptor<T>, OperatorUsingSecureRandom<SingleBlockEncryptorUsingSecureRandom<T>>
{
    SingleBlockEncryptorUsingSecureRandom<T> withSecureRandom(SecureRandom secureRandom);
}
