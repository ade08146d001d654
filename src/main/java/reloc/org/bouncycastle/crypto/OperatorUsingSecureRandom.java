package reloc.org.bouncycastle.crypto;

import java.security.SecureRandom;

/**
 * Base interface for an operator that can be initialized using a SecureRandom.
 */
public interface OperatorUsingSecureRandom<T>
{
    /**
     * Return a version of the operator initialized with the passed in SecureRandom.
     * <p>
     * Calls to withSecureRandom may either return "this", or return a new object. In either case
     * calling withSecureRandom should not change the state of the current operator.
     *
     * @param secureRandom a secureRandom to initialize the operator with.
     * @return a version of the operator parametrized with the passed in secureRandom.
     */
    T withSecureRandom(SecureRandom secureRandom);
}
