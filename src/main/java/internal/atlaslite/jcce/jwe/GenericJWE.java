package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jw.AbstractJWBody;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * A JSON Web Encryption object (RFC 7516) in compact serialization; the body is its protected header.
 * Key management "dir" with content encryption A128GCM, A192GCM or A256GCM is supported.
 */
public class GenericJWE extends AbstractJWBody<GenericJWE, GenericJWEFactory>
{
    static final String ALG = "alg";
    static final String ENC = "enc";
    static final String DIR = "dir";
    /**
     * One transformation serves A128GCM, A192GCM and A256GCM; the AES key's size decides which
     * variant runs.
     */
    static final String TRANSFORM = "AES/GCM/NoPadding";
    /**
     * The tag is the last 16 bytes of the encrypted output, and parsing requires exactly this
     * many.
     */
    static final int TAG_BYTES = 16;

    private Key m_cek;
    private byte[] m_payload;

    GenericJWE(final GenericJWEFactory factory)
    {
        super(factory);
    }

    /**
     * Sets the key management algorithm ("alg").
     *
     * @param alg the algorithm; only "dir" is supported
     * @param keyEncryptionKey the key-encryption key; null for "dir"
     * @throws JWValidationException if the algorithm is not supported or the key does not suit it
     */
    public void setKeyManagement(final String alg, final Key keyEncryptionKey) throws JWValidationException
    {
        if (!DIR.equals(alg))
        {
            throw new JWValidationException("Unsupported key management algorithm \"" + alg + "\"");
        }
        // With "dir" the content-encryption key is used directly, so a key-encryption key is
        // refused rather than ignored.
        if (keyEncryptionKey != null)
        {
            throw new JWValidationException("Key management \"dir\" takes no key-encryption key");
        }
        setStringValue(ALG, alg);
    }

    /**
     * Sets the content-encryption algorithm ("enc") and key.
     *
     * @param enc A128GCM, A192GCM or A256GCM
     * @param cek an AES key of the size enc needs
     * @throws JWValidationException if enc is not supported or the key does not suit it
     */
    public void setCEK(final String enc, final Key cek) throws JWValidationException
    {
        if (!JWA.isContentEncryptionAlgorithm(enc))
        {
            throw new JWValidationException("Unsupported content encryption algorithm \"" + enc + "\"");
        }
        // The key is checked before anything is stored, so a failed call leaves enc and the key as
        // they were.
        try
        {
            JWA.checkKey(enc, cek);
        }
        catch (JWAInvalidKeyException e)
        {
            throw new JWValidationException(e.getMessage(), e);
        }
        setStringValue(ENC, enc);
        m_cek = cek;
    }

    /**
     * @param payload the plaintext
     */
    public void setRawPayload(final byte[] payload)
    {
        // The array is kept, not copied, so changes to it before serializing change the output.
        m_payload = payload;
    }

    /**
     * @return the plaintext (after parsing, the decrypted content)
     */
    public byte[] getRawPayload()
    {
        return m_payload;
    }

    /**
     * Encrypts the payload: header.(empty key).iv.ciphertext.tag, each part base64url.
     *
     * @return the compact serialization
     * @throws IllegalStateException if alg, enc, key or payload is missing, or encryption fails
     * @throws IOException if the header cannot be written
     */
    public String getCompactSerialization() throws IOException
    {
        // Checked first so that a half-set JWE fails with a clear message rather than inside the
        // cipher.
        if (getStringValue(ALG) == null || getStringValue(ENC) == null || m_cek == null || m_payload == null)
        {
            throw new IllegalStateException("JWE needs alg, enc, a content-encryption key and a payload");
        }
        // The header is encoded once; the same base64url text goes into the output and is the AAD,
        // so both match byte for byte.
        StringWriter header = new StringWriter();
        toJson(new JSONSerializer(header));
        String protectedHeader = Base64Url.encode(header.toString().getBytes(StandardCharsets.UTF_8));
        byte[] iv;
        byte[] out;
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // No IV is passed, so the provider makes a fresh one; it is read back for the output.
            // The split below assumes a 128-bit default tag.
            cipher.init(Cipher.ENCRYPT_MODE, m_cek);
            iv = cipher.getIV();
            // The AAD must be given after init and before doFinal; it is the ASCII of the encoded
            // header.
            cipher.updateAAD(protectedHeader.getBytes(StandardCharsets.US_ASCII));
            out = cipher.doFinal(m_payload);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("JWE encryption failed", e);
        }
        // The output is ciphertext followed by the tag, e.g. a 5-byte payload gives 21 bytes,
        // split into 5 and 16.
        int ctLength = out.length - TAG_BYTES;
        // The empty second part is the encrypted key, which "dir" does not have.
        return protectedHeader + ".." + Base64Url.encode(iv) + '.'
            + Base64Url.encode(Arrays.copyOfRange(out, 0, ctLength)) + '.'
            + Base64Url.encode(Arrays.copyOfRange(out, ctLength, out.length));
    }

    /**
     * Stores the result of decryption.
     */
    void setDecrypted(final Key cek, final byte[] payload)
    {
        // The factory calls this only after doFinal succeeds, so a payload stored here has passed
        // the tag check.
        m_cek = cek;
        m_payload = payload;
    }
}
