package internal.osp.common.crypto.fips;

/**
 * Supplies the password of the keystores used in FIPS mode. Implementations are found with
 * {@link java.util.ServiceLoader}; the first one that returns a password wins.
 *
 */
public interface FipsPasswordSupplier
	{
	/**
	 * @return The password (the caller wipes it), or null if this supplier has none.
	 */
	char[] getPassword();
	}
