package reloc.org.bouncycastle.crypto;

import java.io.OutputStream;

/**
 * A symmetric decryptor that can be used to pull ciphertext bytes and recover the
 * plaintext.
 */
public interface OutputDecryptor<T extends Parameters>
    extends OutputCipher<T>
{
    /**
     * Ciphertext written to the returned stream comes out as plaintext into outputStream.
     */
    CipherOutputStream getDecryptingStream(OutputStream outputStream);
}
