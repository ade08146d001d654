package reloc.org.bouncycastle.crypto;

/**
 * Base interface for a symmetric key generator.
 */
public interface SymmetricKeyGenerator<T extends SymmetricKey>
{
    /**
     * Generate a SecretKey.
     *
     * @return a new SecretKey.
     */
    T generateKey();
}
