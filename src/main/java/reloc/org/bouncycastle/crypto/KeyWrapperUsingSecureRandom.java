package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

/**
 * A KeyWrapper which operates using a SecureRandom.
 */
public interface KeyWrapperUsingSecureRandom<T extends Parameters>
    extends KeyWrapper<T>, OperatorUsingSecureRandom<KeyWrapperUsingSecureRandom<T>>
{
    /**
     * Redeclared with a narrower return type so the result stays a wrapper.
     */
    KeyWrapperUsingSecureRandom<T> withSecureRandom(SecureRandom secureRandom);
}
