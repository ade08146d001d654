package reloc.org.bouncycastle.crypto;

/**
 * An AEAD mode symmetric encryptor that can be used to extract ciphertext data.
 */
public interface OutputAEADEncryptor<T extends Parameters>
    extends OutputEncryptor<T>, AADProcessor
{

}
