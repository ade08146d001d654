package internal.osp.common.crypto.fips;

import java.security.KeyStore;

/**
 * Supplies the protection parameter for reading or writing a keystore entry.
 *
 */
public interface ProtectionSupplier
	{
	/**
	 * @param alias The alias of the entry.
	 *
	 * @return The protection parameter to pass to {@link KeyStore#getEntry} or {@link KeyStore#setEntry}.
	 */
	KeyStore.ProtectionParameter getProtection(String alias);
	}
