package internal.atlaslite.jcce.util;

/**
 * Hexadecimal conversions.
 */
public final class HexUtil
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil()
    {
    }

    /**
     * @param hex Hexadecimal digits of either case.
     * @return The bytes.
     * @throws IllegalArgumentException If the length is odd or a character is not a hexadecimal digit.
     */
    public static byte[] hexToBytes(final String hex)
    {
        // A null string fails here with a NullPointerException.
        if ((hex.length() % 2) != 0)
        {
            throw new IllegalArgumentException("Odd number of hexadecimal digits");
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if ((hi < 0) || (lo < 0))
            {
                throw new IllegalArgumentException("Invalid hexadecimal digit at " + (2 * i));
            }
            // Both digits are 0..15, so "A7" gives (10 << 4) | 7 = 167, stored as the byte -89.
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    /**
     * @return The bytes as upper-case hexadecimal digits; null for null.
     */
    public static String bytesToHex(final byte[] b)
    {
        if (b == null)
        {
            return null;
        }
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++)
        {
            // The & 0xF drops the sign bits that >> copies in for a negative byte: -89 gives
            // indexes 10 and 7, so "A7".
            c[2 * i] = DIGITS[(b[i] >> 4) & 0xF];
            c[2 * i + 1] = DIGITS[b[i] & 0xF];
        }
        return new String(c);
    }
}
