package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Byte array constants and helpers.
 */
public final class ByteUtil
{
    /** An empty byte array. */
    public static final byte[] EMPTY_ARRAY = new byte[0];

    /** Orders byte arrays by unsigned lexicographic comparison, a shorter prefix first. */
    public static final Comparator<byte[]> COMPARATOR = new Comparator<byte[]>()
    {
        @Override
        public int compare(final byte[] a, final byte[] b)
        {
            // Bytes compare as 0 to 255, so (byte) 0x80 sorts after 0x7F. A null array sorts
            // before any other.
            return Arrays.compareUnsigned(a, b);
        }
    };

    private ByteUtil()
    {
    }
}
