package internal.osp.framework;

import internal.osp.common.crypto.fips.FipsPasswordSupplier;

/**
 * The default {@link FipsPasswordSupplier}: the password of the FIPS-mode keystores from a system property.
 *
 */
public class SysPropFipsPasswordSupplier
    implements FipsPasswordSupplier
{
    /** The system property that holds the password. */
    public static final String SYSTEM_PROPERTY = "internal.osp.framework.fips-password";

    /**
     * @return The value of {@link #SYSTEM_PROPERTY}, or null if it is not set or empty.
     */
    @Override
    public char[] getPassword()
    {
        final String value = System.getProperty(SYSTEM_PROPERTY);

        // An empty property counts as unset, so callers get either null or a non-empty array;
        // toCharArray makes a new array on each call.
        return ((value == null) || value.isEmpty()) ? null : value.toCharArray();
    }
}
