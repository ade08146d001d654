package internal.osp.common.crypto.fips;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.security.KeyStore;

/**
 * Creates {@link ProtectionSupplier}s for keystore entries.
 *
 */
public final class ProtectionUtil
	{
	private ProtectionUtil() {}

	/**
	 * A supplier that protects every entry with the same password.
	 *
	 * @param password The entry password; copied, so the caller may wipe it afterwards.
	 *
	 * @return The supplier.
	 */
	public static ProtectionSupplier getPasswordProtectionSupplier(final char[] password)
		{
		return new PasswordProtectionSupplier(password);
		}

	/**
	 * A supplier that protects every entry with the same password.
	 *
	 * @param password The entry password; copied, so the caller may close the holder afterwards.
	 *
	 * @return The supplier.
	 */
	public static ProtectionSupplier getPasswordProtectionSupplier(final PasswordHolder password)
		{
		// A null holder gives a supplier with a null password.
		return new PasswordProtectionSupplier((password == null) ? null : password.getPassword());
		}

	private static final class PasswordProtectionSupplier
		implements ProtectionSupplier
		{
		PasswordProtectionSupplier(final char[] password)
			{
			// Cloned, so wiping the caller's array afterwards does not affect this supplier.
			m_password = (password == null) ? null : password.clone();
			}

		@Override
		public KeyStore.ProtectionParameter getProtection(final String alias)
			{
			// The alias is ignored, so every entry gets the same password. Each call builds a new
			// parameter, so destroying one does not affect later calls.
			return new KeyStore.PasswordProtection(m_password);
			}

		private final char[]	m_password;
		}
	}
