package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.jws.Base64Url;

import java.nio.charset.StandardCharsets;

/**
 * A deterministic, reversible obfuscation of a string, safe in cookies and URLs: each UTF-8 byte is
 * XORed with a salt and a fixed 16-byte pad, and the result is base64url. It hides a value from casual
 * reading only; it is not encryption.
 */
public final class ObfuscatedString
{
    /**
     * Changing the default salt or the pad changes every value made with them, and earlier values
     * no longer match.
     */
    private static final byte DEFAULT_SALT = (byte) 0x5a;
    private static final byte[] PAD = {
        (byte) 0x3c, (byte) 0x91, (byte) 0x6e, (byte) 0x07, (byte) 0xd4, (byte) 0x28, (byte) 0xb5, (byte) 0x4f,
        (byte) 0xe2, (byte) 0x19, (byte) 0x83, (byte) 0x7a, (byte) 0x56, (byte) 0xcd, (byte) 0x0b, (byte) 0xa8
    };

    private final String m_cipherText;

    private ObfuscatedString(final String cipherText)
    {
        m_cipherText = cipherText;
    }

    /**
     * @param clearText the text to obfuscate
     * @param salt a byte that varies the result
     */
    public static ObfuscatedString fromClearText(final String clearText, final byte salt)
    {
        // A null clearText throws NullPointerException here.
        byte[] bytes = clearText.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
        {
            // XOR is its own inverse, so the same operation reverses it. Byte 16 reuses the pad's
            // first byte. A salt of 0 leaves only the pad.
            bytes[i] ^= salt ^ PAD[i % PAD.length];
        }
        // The same text and salt always give the same result, so equal values stay recognizable.
        // Every 3 bytes become 4 characters.
        return new ObfuscatedString(Base64Url.encode(bytes));
    }

    /**
     * @param clearText the text to obfuscate with the default salt
     */
    public static ObfuscatedString fromClearText(final String clearText)
    {
        return fromClearText(clearText, DEFAULT_SALT);
    }

    /**
     * @return the obfuscated text (base64url, no padding); empty for an empty clear text
     */
    public String getCipherText()
    {
        return m_cipherText;
    }

    @Override
    public String toString()
    {
        return m_cipherText;
    }
}
