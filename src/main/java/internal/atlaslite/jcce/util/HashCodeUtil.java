package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Chains hash codes for hashCode() implementations: {@code 31 * seed + hash(value)}.
 */
public final class HashCodeUtil
{
    private static final int PRIME = 31;

    private HashCodeUtil()
    {
    }

    /**
     * @return The seed chained with the hash of {@code o} (0 for null; the content hash for arrays).
     */
    public static int hash(final int seed, final Object o)
    {
        int h;
        if (o == null)
        {
            h = 0;
        }
        else if (o.getClass().isArray())
        {
            // Wrapping in an Object[] lets deepHashCode pick the right overload for any primitive
            // or nested array, so two arrays with equal content hash alike.
            h = Arrays.deepHashCode(new Object[] { o });
        }
        else
        {
            h = o.hashCode();
        }
        return PRIME * seed + h;
    }

    public static int hash(final int seed, final boolean b)
    {
        return PRIME * seed + Boolean.hashCode(b);
    }

    public static int hash(final int seed, final int i)
    {
        return PRIME * seed + i;
    }

    public static int hash(final int seed, final long l)
    {
        return PRIME * seed + Long.hashCode(l);
    }

    public static int hash(final int seed, final char[] c)
    {
        return PRIME * seed + Arrays.hashCode(c);
    }

    /**
     * @return The seed chained with a hash of the elements that does not depend on their order.
     */
    public static int hashIgnoreOrder(final int seed, final Collection<?> c)
    {
        int h = 0;
        if (c != null)
        {
            for (Object o : c)
            {
                // Adding the element hashes makes the result independent of order; int overflow
                // wraps, which does not change that.
                h += hash(0, o);
            }
        }
        return PRIME * seed + h;
    }

    /**
     * @return The seed chained with the hash of {@code s} in lower case.
     */
    public static int hashIgnoreCase(final int seed, final String s)
    {
        // Locale.ROOT makes the lowering independent of the default locale, so the same string
        // hashes alike on every machine.
        return hash(seed, (s == null) ? null : s.toLowerCase(Locale.ROOT));
    }
}
