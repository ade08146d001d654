package internal.atlaslite.jcce.util;

import java.util.Objects;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    /**
     * @return True if both are null or they are equal.
     */
    public static boolean areReferencesEqual(final Object a, final Object b)
    {
        // a.equals(b) is used when a is not null, so an asymmetric equals is judged from a's side.
        return Objects.equals(a, b);
    }
}
