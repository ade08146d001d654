package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Null-safe array helpers.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    /**
     * @param a An array, may be null.
     * @return True if {@code a} is null or empty.
     */
    public static boolean isEmpty(final Object[] a)
    {
        // Null and empty are treated alike.
        return (a == null) || (a.length == 0);
    }

    public static boolean isEmpty(final byte[] a)
    {
        return (a == null) || (a.length == 0);
    }

    public static boolean isEmpty(final char[] a)
    {
        return (a == null) || (a.length == 0);
    }

    /**
     * @param a An array, may be null.
     * @return A new array with every element of {@code a} negated, or null.
     */
    public static boolean[] invert(final boolean[] a)
    {
        if (a == null)
        {
            return null;
        }
        // A new array is built, so the input is left unchanged.
        boolean[] result = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
        {
            result[i] = !a[i];
        }
        return result;
    }

    /**
     * Compares two char arrays lexicographically; null sorts first.
     *
     * @return Negative, zero or positive as {@code a} is less than, equal to or greater than {@code b}.
     */
    public static int compare(final char[] a, final char[] b)
    {
        // Arrays.compare puts null first and a proper prefix before the longer array: "ab" sorts
        // before "abc".
        return Arrays.compare(a, b);
    }

    /**
     * @param a A char array, may be null.
     * @return A printable form, e.g. "[+, /, =]", or "null".
     */
    public static String toDisplayString(final char[] a)
    {
        // A null array gives the text "null".
        return Arrays.toString(a);
    }

    /**
     * @param a An array, may be null.
     * @return An unmodifiable list view of {@code a}; empty for null.
     */
    public static <T> Collection<T> toCollection(final T[] a)
    {
        // The list is backed by the array, so later writes to the array show through. Changes
        // through the list are refused.
        return (a == null) ? Collections.<T>emptyList() : Collections.unmodifiableList(Arrays.asList(a));
    }
}
