package internal.atlaslite.jcce.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the binary envelope format that {@link BinaryInputStream} reads: single bytes, big-endian longs, and
 * length-prefixed octet strings and UTF-8 strings. A length is one byte when below 128, otherwise 0x80 plus the
 * number of length bytes followed by the big-endian length (as in DER); the single byte 0xFF stands for null.
 */
public class BinaryOutputStream extends FilterOutputStream
{
    static final int NULL_MARKER = 0xFF;

    public BinaryOutputStream(final OutputStream out)
    {
        super(out);
    }

    /**
     * Passes the whole range to the wrapped stream in one call. FilterOutputStream's default would
     * write it one byte at a time.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        out.write(b, off, len);
    }

    /**
     * Writes the low 8 bits of {@code v}.
     */
    public void writeByte(final int v) throws IOException
    {
        out.write(v);
    }

    /**
     * Writes {@code v} as 8 bytes, big-endian.
     */
    public void writeLong(final long v) throws IOException
    {
        for (int shift = 56; shift >= 0; shift -= 8)
        {
            // write(int) keeps only the low 8 bits, so each pass emits one byte, most significant
            // first. For example, 0x0102 gives six zero bytes, then 0x01, 0x02.
            out.write((int) (v >>> shift));
        }
    }

    /**
     * Writes a length-prefixed octet string; null is allowed.
     */
    public void writeOctetString(final byte[] b) throws IOException
    {
        if (b == null)
        {
            out.write(NULL_MARKER);
            return;
        }
        writeLength(b.length);
        out.write(b, 0, b.length);
    }

    /**
     * Writes a length-prefixed UTF-8 string; null is allowed.
     */
    public void writeString(final String s) throws IOException
    {
        writeOctetString((s == null) ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    private void writeLength(final int len) throws IOException
    {
        // Short lengths are one byte below 0x80, so they never clash with the long form or with
        // NULL_MARKER.
        if (len < 0x80)
        {
            out.write(len);
            return;
        }
        // n is the count of length bytes, 1 to 4, so the first byte is at most 0x84 and never
        // equals NULL_MARKER. For example, 300 (0x12C) is written as 0x82 0x01 0x2C.
        int n = (len > 0xFFFFFF) ? 4 : (len > 0xFFFF) ? 3 : (len > 0xFF) ? 2 : 1;
        out.write(0x80 | n);
        for (int shift = (n - 1) * 8; shift >= 0; shift -= 8)
        {
            out.write(len >>> shift);
        }
    }
}
