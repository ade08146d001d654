package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

/**
 * A KeyUnwrapper which operates using a SecureRandom.
 */
public interface KeyUnwrapperUsingSecureRandom<T extends Parameters>
    extends KeyUnwrapper<T>, OperatorUsingSecureRandom<KeyUnwrapperUsingSecureRandom<T>>
{
    /**
     * Narrows the return type so chained calls keep the unwrapper methods.
     */
    KeyUnwrapperUsingSecureRandom<T> withSecureRandom(SecureRandom secureRandom);
}
