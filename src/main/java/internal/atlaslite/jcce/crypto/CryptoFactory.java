package internal.atlaslite.jcce.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Makes {@link Encryption} and {@link Decryption} objects around {@link Cipher}. Each operation uses a
 * new Cipher, so the objects can be shared between threads. For modes that need an IV, encryption lets
 * the Cipher choose it and puts it before the ciphertext; decryption reads it back from there.
 */
public class CryptoFactory
{
    private static final int GCM_IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final CryptoFactory s_instance = new CryptoFactory();

    protected CryptoFactory()
    {
    }

    public static CryptoFactory getInstance()
    {
        return s_instance;
    }

    /**
     * @return an encryption with the key's algorithm as transform (for AES: AES/GCM/NoPadding, the IV first)
     */
    public Encryption getEncryption(final Key key)
    {
        return getEncryption(key, "AES".equalsIgnoreCase(key.getAlgorithm()) ? "AES/GCM/NoPadding" : key.getAlgorithm());
    }

    /**
     * @param key the key
     * @param transform a JCA transform, e.g. "AES/CBC/PKCS5Padding"
     */
    public Encryption getEncryption(final Key key, final String transform)
    {
        return plaintext ->
        {
            try
            {
                Cipher cipher = Cipher.getInstance(transform);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                if (!usesIv(transform))
                {
                    return cipher.doFinal(plaintext);
                }
                byte[] iv = cipher.getIV();
                byte[] out = cipher.doFinal(plaintext);
                byte[] result = Arrays.copyOf(iv, iv.length + out.length);
                System.arraycopy(out, 0, result, iv.length, out.length);
                return result;
            }
            catch (GeneralSecurityException | IllegalStateException e)
            {
                throw new CryptoException("Encryption with " + transform + " failed", e);
            }
        };
    }

    /**
     * @param key the key
     * @param transform the JCA transform the data was encrypted with
     */
    public Decryption getDecryption(final Key key, final String transform)
    {
        return ciphertext ->
        {
            try
            {
                Cipher cipher = Cipher.getInstance(transform);
                if (!usesIv(transform))
                {
                    cipher.init(Cipher.DECRYPT_MODE, key);
                    return cipher.doFinal(ciphertext);
                }
                boolean gcm = isMode(transform, "GCM");
                int ivLength = gcm ? GCM_IV_BYTES : cipher.getBlockSize();
                if (ciphertext.length < ivLength)
                {
                    throw new CryptoException("Ciphertext too short for " + transform);
                }
                byte[] iv = Arrays.copyOf(ciphertext, ivLength);
                cipher.init(Cipher.DECRYPT_MODE, key,
                    gcm ? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv));
                return cipher.doFinal(ciphertext, ivLength, ciphertext.length - ivLength);
            }
            catch (GeneralSecurityException | IllegalStateException e)
            {
                throw new CryptoException("Decryption with " + transform + " failed", e);
            }
        };
    }

    private static boolean usesIv(final String transform)
    {
        String[] parts = transform.split("/");
        return parts.length > 1 && !"ECB".equalsIgnoreCase(parts[1]) && !"NONE".equalsIgnoreCase(parts[1]);
    }

    private static boolean isMode(final String transform, final String mode)
    {
        String[] parts = transform.toUpperCase(Locale.ROOT).split("/");
        return parts.length > 1 && parts[1].equals(mode);
    }
}
