package reloc.org.bouncycastle.crypto;

/**
 * An AEAD mode symmetric decryptor that can be used to pull ciphertext bytes and
 * recover the plaintext.
 */
public interface OutputAEADDecryptor<T extends Parameters>
    extends OutputDecryptor<T>, AADProcessor
{

}
