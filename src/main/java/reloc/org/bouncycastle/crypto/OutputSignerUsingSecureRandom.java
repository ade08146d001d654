package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

/**
 * A signer which operates using a SecureRandom.
 */
public interface OutputSignerUsingSecureRandom<T extends Parameters>
    extends OutputSigner<T>, OperatorUsingSecureRandom<OutputSignerUsingSecureRandom<T>>
{
    /**
     * The narrower return type keeps the signer methods available on the result.
     */
    OutputSignerUsingSecureRandom<T> withSecureRandom(SecureRandom secureRandom);
}
