package internal.atlaslite.jcce.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the binary envelope format written by {@link BinaryOutputStream}.
 */
public class BinaryInputStream extends FilterInputStream
{
    public BinaryInputStream(final InputStream in)
    {
        super(in);
    }

    /**
     * @throws EOFException At the end of the stream.
     */
    public byte readByte() throws IOException
    {
        // -1 from the underlying stream means the end, reported as EOFException instead of a byte.
        int b = in.read();
        if (b < 0)
        {
            throw new EOFException();
        }
        return (byte) b;
    }

    /**
     * Reads 8 bytes as a big-endian long.
     */
    public long readLong() throws IOException
    {
        long v = 0;
        for (int i = 0; i < 8; i++)
        {
            // The mask stops a negative byte from sign-extending over the higher bytes; bytes 00
            // 00 00 00 00 00 01 00 give 256.
            v = (v << 8) | (readByte() & 0xFF);
        }
        return v;
    }

    /**
     * Reads a length-prefixed octet string.
     *
     * @return The octets, or null if null was written.
     * @throws EOFException If the stream ends before the octets do.
     */
    public byte[] readOctetString() throws IOException
    {
        int first = readByte() & 0xFF;
        // The null marker is checked before the byte is read as a length.
        if (first == BinaryOutputStream.NULL_MARKER)
        {
            return null;
        }
        int len = first;
        // A first byte below 0x80 is the length itself (0-127). Otherwise its low 7 bits tell how
        // many big-endian length bytes follow, 1 to 4, so 0x82 0x01 0x00 means 256 octets.
        if (first >= 0x80)
        {
            int n = first & 0x7F;
            if ((n < 1) || (n > 4))
            {
                throw new IOException("Invalid length prefix 0x" + Integer.toHexString(first));
            }
            len = 0;
            for (int i = 0; i < n; i++)
            {
                len = (len << 8) | (readByte() & 0xFF);
            }
            // Four length bytes can set the sign bit; FF FF FF FF would give -1.
            if (len < 0)
            {
                throw new IOException("Invalid length " + Integer.toUnsignedString(len));
            }
        }
        // At the end of the stream readNBytes returns fewer bytes rather than failing, so the
        // length is checked next.
        byte[] b = in.readNBytes(len);
        if (b.length != len)
        {
            throw new EOFException("Octet string of " + len + " bytes ends after " + b.length);
        }
        return b;
    }

    /**
     * Reads a length-prefixed UTF-8 string.
     *
     * @return The string, or null if null was written.
     */
    public String readString() throws IOException
    {
        byte[] b = readOctetString();
        // Malformed UTF-8 becomes replacement characters; no exception is thrown.
        return (b == null) ? null : new String(b, StandardCharsets.UTF_8);
    }
}
