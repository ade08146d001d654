package reloc.org.bouncycastle.crypto;

/**
 * Base interface for symmetric keys.
 */
public interface SymmetricKey
    extends Key
{
    /**
     * Return the raw bytes for this key.
     *
     * @return an encoding of this key.
     */
    byte[] getKeyBytes();
}
