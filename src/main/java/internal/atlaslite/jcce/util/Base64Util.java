package internal.atlaslite.jcce.util;

import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Base64 encoding and decoding (RFC 4648) over java.util.Base64, with an optional swap of characters (e.g. to make
 * the output safe in a cookie).
 */
public final class Base64Util
{
    /**
     * Whole-string patterns for padded text. isBase64 checks the length first, so these only
     * decide the alphabet and where padding may go.
     */
    private static final Pattern BASE64 = Pattern.compile("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
    private static final Pattern URL_BASE64 = Pattern.compile("(?:[A-Za-z0-9\\-_]{4})*(?:[A-Za-z0-9\\-_]{2}==|[A-Za-z0-9\\-_]{3}=)?");

    /**
     * The Base64 alphabets and line formats.
     */
    public enum EncoderType
    {
        /** The basic alphabet, padded, no line breaks. */
        Basic,
        /** The URL- and file-name-safe alphabet, padded. */
        URL,
        /** The basic alphabet in lines of 76 characters. */
        MIME;

        Base64.Encoder getEncoder()
        {
            // Basic falls to the default branch, as would any constant added later.
            switch (this)
            {
                case URL:
                    return Base64.getUrlEncoder();
                case MIME:
                    return Base64.getMimeEncoder();
                default:
                    return Base64.getEncoder();
            }
        }

        Base64.Decoder getDecoder()
        {
            switch (this)
            {
                case URL:
                    return Base64.getUrlDecoder();
                case MIME:
                    return Base64.getMimeDecoder();
                default:
                    return Base64.getDecoder();
            }
        }
    }

    private Base64Util()
    {
    }

    /**
     * @return The padded Base64 encoding of {@code b} (basic alphabet); null for null.
     */
    public static String encode(final byte[] b)
    {
        return (b == null) ? null : Base64.getEncoder().encodeToString(b);
    }

    /**
     * Encodes, then replaces each {@code from[i]} in the result by {@code to[i]}.
     */
    public static String encode(final byte[] b, final EncoderType type, final char[] from, final char[] to)
    {
        // The swap runs after encoding, so from holds alphabet characters and to holds their
        // replacements.
        return (b == null) ? null : swap(type.getEncoder().encodeToString(b), from, to);
    }

    /**
     * @return The bytes of a basic Base64 text.
     * @throws IllegalArgumentException If {@code s} is not valid Base64.
     */
    public static byte[] decode(final String s)
    {
        return (s == null) ? null : Base64.getDecoder().decode(s);
    }

    /**
     * Replaces each {@code from[i]} in {@code s} by {@code to[i]}, then decodes.
     *
     * @throws IllegalArgumentException If the result is not valid Base64.
     */
    public static byte[] decode(final String s, final EncoderType type, final char[] from, final char[] to)
    {
        // The swap runs before decoding, so from holds the replacement characters and to the
        // alphabet characters they stand for.
        return (s == null) ? null : type.getDecoder().decode(swap(s, from, to));
    }

    /**
     * Decodes Base64 text that may hold line breaks or other characters outside the alphabet, which are ignored.
     */
    public static byte[] decodeMIME(final String s)
    {
        return (s == null) ? null : Base64.getMimeDecoder().decode(s);
    }

    /**
     * Decodes basic, URL-safe or MIME Base64, padded or not.
     *
     * @throws IllegalArgumentException If {@code s} is none of these.
     */
    public static byte[] decodeAutoDetect(final String s)
    {
        // s must not be null. Whitespace, including MIME line breaks, is dropped before the
        // alphabet is chosen.
        String t = s.replaceAll("\\s+", "");
        // '-' and '_' occur only in the URL alphabet, so either one selects the URL decoder.
        boolean url = (t.indexOf('-') >= 0) || (t.indexOf('_') >= 0);
        if (url && ((t.indexOf('+') >= 0) || (t.indexOf('/') >= 0)))
        {
            throw new IllegalArgumentException("Mixed Base64 alphabets");
        }
        // Missing padding is restored first, e.g. "QUI" becomes "QUI=".
        return (url ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(pad(t));
    }

    /**
     * @return True if {@code s} is padded basic Base64.
     */
    public static boolean isBase64(final String s)
    {
        return isBase64(s, EncoderType.Basic);
    }

    /**
     * @return True if {@code s} is valid Base64 of the type: its alphabet, a length that is a multiple of four and
     *         correct padding (MIME allows line breaks).
     */
    public static boolean isBase64(final String s, final EncoderType type)
    {
        if (s == null)
        {
            return false;
        }
        // Line breaks are removed before the length check. MIME text is then checked against the
        // basic alphabet.
        String t = (type == EncoderType.MIME) ? s.replaceAll("\r?\n", "") : s;
        if ((t.length() % 4) != 0)
        {
            return false;
        }
        return ((type == EncoderType.URL) ? URL_BASE64 : BASE64).matcher(t).matches();
    }

    private static String pad(final String s)
    {
        // A length of 6 gives rem 2, so "==" is appended. Rem 1 can never be valid and is left for
        // the decoder to reject.
        int rem = s.length() % 4;
        return (rem == 2) ? s + "==" : (rem == 3) ? s + "=" : s;
    }

    private static String swap(final String s, final char[] from, final char[] to)
    {
        // Null or empty lists leave s unchanged.
        if ((from == null) || (to == null) || (from.length == 0))
        {
            return s;
        }
        if (from.length != to.length)
        {
            throw new IllegalArgumentException("Character swap lists differ in length");
        }
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            // Each character is replaced at most once, by the first matching entry. That makes a
            // two-way swap work: from {'+','-'}, to {'-','+'} turns "+-" into "-+".
            for (int j = 0; j < from.length; j++)
            {
                if (c[i] == from[j])
                {
                    c[i] = to[j];
                    break;
                }
            }
        }
        return new String(c);
    }
}
