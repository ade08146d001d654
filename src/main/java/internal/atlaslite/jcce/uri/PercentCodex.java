package internal.atlaslite.jcce.uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * RFC 3986 percent-encoding and decoding (of UTF-8). An encoder is driven by a table of the ASCII characters that
 * must be encoded; characters beyond the table are always encoded.
 */
public class PercentCodex
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final boolean[] m_encode;

    /**
     * @param encodeTable {@code encodeTable[c]} is true if the character {@code c} must be encoded.
     */
    public PercentCodex(final boolean[] encodeTable)
    {
        // The table is cloned so later changes by the caller do not alter this codec.
        m_encode = encodeTable.clone();
    }

    /**
     * @param unreserved The characters that need no encoding.
     * @return A table of the 128 ASCII characters where true means "must be encoded": every character that is not
     *         in {@code unreserved}.
     */
    public static boolean[] fromUnreservedChars(final String unreserved)
    {
        // The table covers ASCII only. Non-ASCII characters in unreserved are ignored, and such
        // characters are always encoded.
        boolean[] table = new boolean[128];
        for (int i = 0; i < table.length; i++)
        {
            table[i] = true;
        }
        for (int i = 0; i < unreserved.length(); i++)
        {
            char c = unreserved.charAt(i);
            if (c < table.length)
            {
                table[c] = false;
            }
        }
        return table;
    }

    /**
     * Appends {@code s}, percent-encoding the UTF-8 bytes of the characters that must be encoded.
     *
     * @return {@code out}.
     */
    public StringBuilder encode(final StringBuilder out, final CharSequence s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c < m_encode.length) && !m_encode[c])
            {
                out.append(c);
                continue;
            }
            // A surrogate pair is encoded as one code point: U+1F600 gives %F0%9F%98%80. A lone
            // surrogate becomes '?' under getBytes, so it is written "%3F".
            int end = (Character.isHighSurrogate(c) && (i + 1 < s.length())
                       && Character.isLowSurrogate(s.charAt(i + 1))) ? i + 2 : i + 1;
            for (byte b : s.subSequence(i, end).toString().getBytes(StandardCharsets.UTF_8))
            {
                // Masking with 0xF undoes the sign extension of the byte: é (0xC3 0xA9) gives
                // "%C3%A9".
                out.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            i = end - 1;
        }
        return out;
    }

    /**
     * @return {@code s} percent-encoded.
     */
    public String encode(final CharSequence s)
    {
        return encode(new StringBuilder(s.length() + 16), s).toString();
    }

    /**
     * Decodes the %XX escapes of {@code s} as UTF-8.
     *
     * @return The decoded text; null for null.
     * @throws IllegalArgumentException If an escape is malformed or the bytes are not UTF-8.
     */
    public static String decode(final String s)
    {
        // Text without '%' is returned unchanged, with no UTF-8 check and '+' left as is.
        if ((s == null) || (s.indexOf('%') < 0))
        {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%')
            {
                // Two hex digits must follow '%': "%4" at the end or "%G1" throws.
                int hi = (i + 2 < s.length()) ? Character.digit(s.charAt(i + 1), 16) : -1;
                int lo = (hi >= 0) ? Character.digit(s.charAt(i + 2), 16) : -1;
                if (lo < 0)
                {
                    throw new IllegalArgumentException("Malformed percent-encoding at index " + i + " of \"" + s + '"');
                }
                // Bytes are collected and decoded together, so a character spread over several
                // escapes, such as "%C3%A9", decodes to "é".
                bytes.write((hi << 4) | lo);
                i += 2;
            }
            else
            {
                // Literal characters are turned back into UTF-8 bytes so they can mix with escaped
                // bytes.
                int end = (Character.isHighSurrogate(c) && (i + 1 < s.length())) ? i + 2 : i + 1;
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i = end - 1;
            }
        }
        try
        {
            // REPORT makes invalid bytes such as "%FF" throw instead of becoming U+FFFD.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                         .onUnmappableCharacter(CodingErrorAction.REPORT)
                                         .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        }
        catch (CharacterCodingException e)
        {
            throw new IllegalArgumentException("Percent-encoded bytes are not UTF-8: \"" + s + '"', e);
        }
    }
}
