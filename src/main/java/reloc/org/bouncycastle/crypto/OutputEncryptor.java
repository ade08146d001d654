package reloc.org.bouncycastle.crypto;

import java.io.OutputStream;

/**
 * A symmetric encryptor that can be used to extract ciphertext data from a source of
 * plaintext data.
 */
public interface OutputEncryptor<T extends Parameters>
    extends OutputCipher<T>
{
    /**
     * Return an OutputStream that will take the passed in plaintext and write corresponding
     * ciphertext. The output stream will also need to be closed once all of the plaintext has been
     * written into the stream.
     *
     * @param cipherText destination for the output ciphertext.
     * @return an OutputStream for writing the plaintext to.
     */
    CipherOutputStream getEncryptingStream(OutputStream cipherText);
}
