/*
 * Derives key bytes, or a key and IV pair as byte[][], from its parameters; all sizes are given in
 * bits.
 */
package reloc.org.bouncycastle.crypto;

public interface PasswordBasedDeriver<T>
{
    T getParameters();

    byte[] deriveKey(KeyType type, int keySizeInBits);

    byte[][] deriveKeyAndIV(KeyType type, int keySizeInBits, int IVSizeInBits);

    enum KeyType
    {
        CIPHER,
        MAC
    }
}
