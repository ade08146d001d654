package internal.atlaslite.jcce.jws;

import java.util.Base64;

/**
 * The base64url encoding without padding of RFC 7515.
 */
public final class Base64Url
{
    private Base64Url()
    {
    }

    /**
     * @return the base64url text of data without padding, or null for null
     */
    public static String encode(final byte[] data)
    {
        // Padding is left out, as the compact JWS and JWE forms require.
        return data != null ? Base64.getUrlEncoder().withoutPadding().encodeToString(data) : null;
    }

    /**
     * @param s base64url text, with or without padding
     * @return the bytes, or null for null
     * @throws IllegalArgumentException if s is not base64url
     */
    public static byte[] decode(final String s)
    {
        // Whitespace at both ends is trimmed before decoding. Other stray characters cause
        // IllegalArgumentException.
        return s != null ? Base64.getUrlDecoder().decode(s.trim()) : null;
    }
}
