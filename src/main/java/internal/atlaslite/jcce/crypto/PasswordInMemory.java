package internal.atlaslite.jcce.crypto;

import internal.atlaslite.jcce.util.StringUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps a copy of a password AES-GCM encrypted in memory under a random key made once per JVM.
 * The password is decrypted into a new {@link PasswordHolder} on demand.
 */
public class PasswordInMemory
{
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    /**
     * Made lazily by getKey and shared by all instances in this class loader, so the ciphertexts
     * are only readable here.
     */
    private static SecretKey s_key;

    private final byte[] m_iv;
    private final byte[] m_cipherText;
    private final boolean m_empty;

    /**
     * Encrypts a copy of the password of source; source is not closed.
     *
     * @param source the password (may be null or hold no password)
     */
    public PasswordInMemory(final PasswordHolder source)
    {
        char[] pw = source != null ? source.getPassword() : null;
        // An empty array counts as empty but is still encrypted; only null skips encryption.
        m_empty = pw == null || pw.length == 0;
        if (pw == null)
        {
            m_iv = null;
            m_cipherText = null;
            return;
        }
        // The UTF-8 copy is wiped in finally, even when encryption fails.
        byte[] plain = StringUtil.toUTF8Bytes(pw);
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // A fresh IV per instance, since GCM must not reuse an IV under one key.
            m_iv = cipher.getIV();
            m_cipherText = cipher.doFinal(plain);
        }
        catch (GeneralSecurityException e)
        {
            // Failure surfaces as an unchecked exception and no instance is made.
            throw new IllegalStateException("Cannot encrypt password in memory", e);
        }
        finally
        {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * @return true when no password or an empty one was given
     */
    public boolean isEmpty()
    {
        return m_empty;
    }

    /**
     * @return a new holder with the decrypted password, which the caller must close; a holder of null
     *         when no password was given
     * @throws CryptoException if decryption fails
     */
    public PasswordHolder getPassword() throws CryptoException
    {
        // A null password gives a holder of null; an empty one decrypts to an empty array.
        if (m_cipherText == null)
        {
            return new PasswordHolder(null);
        }
        byte[] plain = null;
        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            // Uses the IV stored at construction. A tag mismatch throws a GeneralSecurityException
            // and becomes CryptoException.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, m_iv));
            plain = cipher.doFinal(m_cipherText);
            CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            // Sized by remaining(), not by the array length, because the decoder's buffer may be
            // larger than its content.
            char[] pw = new char[cb.remaining()];
            cb.get(pw);
            // Wipes the decoded chars left in the buffer's backing array.
            if (cb.hasArray())
            {
                Arrays.fill(cb.array(), '\0');
            }
            return new PasswordHolder(pw);
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("Cannot decrypt password in memory", e);
        }
        finally
        {
            // plain is still null when doFinal failed, so there is nothing to wipe.
            if (plain != null)
            {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    /**
     * Synchronized so concurrent first calls generate only one 128-bit key.
     */
    private static synchronized SecretKey getKey() throws GeneralSecurityException
    {
        if (s_key == null)
        {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(128);
            s_key = gen.generateKey();
        }
        return s_key;
    }
}
