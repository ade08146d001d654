/*
 * Creates empty JWEs and turns a five-part compact JWE string back into a GenericJWE holding its
 * plaintext. The parsing method checks, in order, the part count, the header, "alg", "enc", the
 * "zip" and "crit" headers, the empty key part, and the IV and tag sizes. Only then does it ask
 * the key selector for a key, check that key against "enc", and run AES-GCM with the header part
 * as additional authenticated data. Format problems raise JWValidationException; key and cipher
 * failures raise JWDecryptionException. getValueFactory tells header parsing which value type each
 * header name takes.
 */
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEUtil;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWBodyFactory;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jw.value.JWArrayOfCertificatesValueFactory;
import internal.atlaslite.jcce.jw.value.JWArrayOfStringsValueFactory;
import internal.atlaslite.jcce.jw.value.JWRawMediaTypeValueFactory;
import internal.atlaslite.jcce.jw.value.JWStringValueFactory;
import internal.atlaslite.jcce.jw.value.JWValueFactory;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwa.JWDecryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Creates JWEs, and parses and decrypts compact JWEs.
 */
public class GenericJWEFactory implements JWBodyFactory<GenericJWE>
{
    /**
     * The one shared instance returned by getInstance; the factory has no fields, so sharing it
     * carries no state.
     */
    private static final GenericJWEFactory s_instance = new GenericJWEFactory();

    protected GenericJWEFactory()
    {
    }

    public static GenericJWEFactory getInstance()
    {
        return s_instance;
    }

    @Override
    public GenericJWE newInstance()
    {
        return new GenericJWE(this);
    }

    /**
     * Parses and decrypts a compact JWE.
     *
     * @param compact the compact serialization
     * @param algValidator checks "alg" (null accepts any supported algorithm)
     * @param keySelector gives the content-encryption key
     * @return the JWE, with the decrypted payload
     * @throws JWDecryptionException if decryption fails: wrong key, tag mismatch or unsuitable key
     * @throws JWValidationException if the JWE is malformed or not acceptable
     * @throws JSONParseException if the header is not JSON
     */
    public GenericJWE newInstance(final String compact, final JOSEAlgValidator algValidator,
        final JOSEKeySelector keySelector) throws JWDecryptionException, JWValidationException, JSONParseException
    {
        // The limit of -1 keeps trailing empty strings, so "h.k.i.c." gives 5 parts rather than 4.
        // A null input becomes zero parts and fails the count check with "found 0".
        String[] parts = compact != null ? compact.split("\\.", -1) : new String[0];
        if (parts.length != 5)
        {
            throw new JWValidationException("A compact JWE has 5 parts, found " + parts.length);
        }
        GenericJWE jwe = newInstance();
        JOSEUtil.parseBody(parts[0], "JWE header", jwe);
        String alg = jwe.getStringValue(GenericJWE.ALG);
        if (algValidator != null)
        {
            algValidator.validate(alg);
        }
        // This check applies even when algValidator is null or accepts other names, so "dir" stays
        // the only key management this method decrypts.
        if (!GenericJWE.DIR.equals(alg))
        {
            throw new JWValidationException("Unsupported key management algorithm \"" + alg + "\"");
        }
        String enc = jwe.getStringValue(GenericJWE.ENC);
        if (!JWA.isContentEncryptionAlgorithm(enc))
        {
            throw new JWValidationException("Unsupported content encryption algorithm \"" + enc + "\"");
        }
        // Neither parameter is supported, so a JWE that names either one is refused rather than
        // decrypted with that parameter ignored.
        if (jwe.getValueNames().contains("zip") || jwe.getValueNames().contains("crit"))
        {
            throw new JWValidationException("Unsupported JWE header parameter \"zip\" or \"crit\"");
        }
        // With "dir" the second part must be empty, as in "header..iv.ciphertext.tag".
        if (!parts[1].isEmpty())
        {
            throw new JWValidationException("Key management \"dir\" has no encrypted key");
        }
        byte[] iv = JOSEUtil.decodePart(parts[2], "JWE initialization vector");
        byte[] ct = JOSEUtil.decodePart(parts[3], "JWE ciphertext");
        byte[] tag = JOSEUtil.decodePart(parts[4], "JWE authentication tag");
        // The tag must be exactly 16 bytes to match the 128-bit tag length given to
        // GCMParameterSpec. The IV is only checked for being non-empty, and any other length is
        // left to the cipher.
        if (iv.length == 0 || tag.length != GenericJWE.TAG_BYTES)
        {
            throw new JWValidationException("Invalid JWE initialization vector or authentication tag");
        }
        if (keySelector == null)
        {
            throw new JWValidationException("No key selector to decrypt the JWE");
        }
        // The selector receives the parsed header, so it can choose the key from values such as
        // "kid".
        Key key = keySelector.selectKey(jwe);
        try
        {
            JWA.checkKey(enc, key);
        }
        catch (JWAInvalidKeyException e)
        {
            throw new JWDecryptionException(e.getMessage(), e);
        }
        // The Java GCM cipher expects the ciphertext followed by the tag in one buffer. This
        // reverses the split done by getCompactSerialization: for example, 10 ciphertext bytes
        // plus the 16-byte tag form a 26-byte input.
        byte[] input = new byte[ct.length + tag.length];
        System.arraycopy(ct, 0, input, 0, ct.length);
        System.arraycopy(tag, 0, input, ct.length, tag.length);
        try
        {
            Cipher cipher = Cipher.getInstance(GenericJWE.TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GenericJWE.TAG_BYTES * 8, iv));
            // The AAD is the header part exactly as it appeared in the input string.
            // Re-serializing the parsed header could produce different bytes and fail the tag
            // check.
            cipher.updateAAD(parts[0].getBytes(StandardCharsets.US_ASCII));
            // doFinal throws on a tag mismatch, so the payload is stored only after it has been
            // authenticated.
            jwe.setDecrypted(key, cipher.doFinal(input));
        }
        catch (GeneralSecurityException e)
        {
            throw new JWDecryptionException("JWE decryption failed", e);
        }
        return jwe;
    }

    @Override
    public JWValueFactory<?> getValueFactory(final String name)
    {
        // "zip" and "crit" have value types so that they parse and can then be refused by the
        // parsing method; unknown names get null.
        switch (name)
        {
            case "alg":
            case "enc":
            case "kid":
            case "zip":
                return JWStringValueFactory.INSTANCE;
            case "typ":
            case "cty":
                return JWRawMediaTypeValueFactory.INSTANCE;
            case "x5c":
                return JWArrayOfCertificatesValueFactory.INSTANCE;
            case "crit":
                return JWArrayOfStringsValueFactory.INSTANCE;
            default:
                return null;
        }
    }
}
