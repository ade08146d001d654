package internal.osp.common.crypto;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * The key pair used for encryption, with the 128/192/256-bit symmetric keys derived from its private key.
 *
 */
public class OSPEncryptionKeyStore
	extends OSPKeyStore
	{
	/**
	 * @param keyStore      The keystore holding the key pair.
	 * @param alias         The alias of the key pair.
	 * @param keyPassword   The password of the private key.
	 * @param storePassword The keystore password, used for the private key when the key password is empty.
	 */
	public OSPEncryptionKeyStore(
			final KeyStore	keyStore,
			final String	alias,
			final char[]	keyPassword,
			final char[]	storePassword)
		throws UnrecoverableKeyException,
		       KeyStoreException,
		       NoSuchAlgorithmException
		{
		// The superclass constructor runs first and may throw the declared exceptions; the
		// descriptor is built only after it succeeds.
		super(keyStore, alias, keyPassword, storePassword);

		// Looks up the certificate under the same alias. A null alias or a non-X.509 entry gives a
		// descriptor without a certificate.
		m_keyDescriptor = new OSPKeyDescriptor(keyStore, alias);
		}

	/**
	 * @param keyStore      The keystore holding the key pair.
	 * @param alias         The alias of the key pair.
	 * @param keyPassword   The password of the private key (not closed here).
	 * @param storePassword The keystore password (not closed here).
	 */
	public OSPEncryptionKeyStore(
			final KeyStore			keyStore,
			final String			alias,
			final PasswordHolder	keyPassword,
			final PasswordHolder	storePassword)
		throws UnrecoverableKeyException,
		       KeyStoreException,
		       NoSuchAlgorithmException
		{
		// A null holder passes a null password. The holders stay open and remain the caller's to
		// close.
		this(keyStore, alias,
			(keyPassword   == null) ? null : keyPassword.getPassword(),
			(storePassword == null) ? null : storePassword.getPassword());
		}

	@Override
	protected String getUse() { return KeyUse.ENCRYPTION.toXml(); }

	@Override
	public OSPKeyDescriptor getKeyDescriptor() { return m_keyDescriptor; }

	private final OSPKeyDescriptor	m_keyDescriptor;
	}
