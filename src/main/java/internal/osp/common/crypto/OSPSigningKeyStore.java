package internal.osp.common.crypto;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * The key pair used for signing, with the 128/192/256/384/512-bit symmetric keys derived from its private key.
 *
 */
public class OSPSigningKeyStore
	extends OSPKeyStore
	{
	/**
	 * @param keyStore      The keystore holding the key pair.
	 * @param alias         The alias of the key pair.
	 * @param keyPassword   The password of the private key.
	 * @param storePassword The keystore password, used for the private key when the key password is empty.
	 */
	public OSPSigningKeyStore(
			final KeyStore	keyStore,
			final String	alias,
			final char[]	keyPassword,
			final char[]	storePassword)
		throws UnrecoverableKeyException,
		       KeyStoreException,
		       NoSuchAlgorithmException
		{
		// The superclass constructor completes before generateSymmetricKey is called below.
		super(keyStore, alias, keyPassword, storePassword);

		// Both keys are derived once here and kept. The getters only pass the stored values to
		// getSymKey.
		m_symmetricKey384 = generateSymmetricKey(384);
		m_symmetricKey512 = generateSymmetricKey(512);
		// Built last, so it exists only if both keys were derived.
		m_keyDescriptor   = new OSPKeyDescriptor(keyStore, alias);
		}

	/**
	 * @param keyStore      The keystore holding the key pair.
	 * @param alias         The alias of the key pair.
	 * @param keyPassword   The password of the private key (not closed here).
	 * @param storePassword The keystore password (not closed here).
	 */
	public OSPSigningKeyStore(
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

	/**
	 * Returns a 384-bit symmetric key for the specified password.
	 *
	 * @param userAlias The alias of the private key.
	 * @param password  The password of the private key.
	 *
	 * @return A 384-bit symmetric key, or null if the alias or password does not match.
	 */
	public byte[] get384BitSymmetricKey(
			final String	userAlias,
			final char[]	password)
		{
		// Same path as get512BitSymmetricKey; only the stored key differs.
		return getSymKey(userAlias, password, m_symmetricKey384);
		}

	/**
	 * Returns a 512-bit symmetric key for the specified password.
	 *
	 * @param userAlias The alias of the private key.
	 * @param password  The password of the private key.
	 *
	 * @return A 512-bit symmetric key, or null if the alias or password does not match.
	 */
	public byte[] get512BitSymmetricKey(
			final String	userAlias,
			final char[]	password)
		{
		return getSymKey(userAlias, password, m_symmetricKey512);
		}

	@Override
	protected String getUse() { return KeyUse.SIGNING.toXml(); }

	@Override
	public OSPKeyDescriptor getKeyDescriptor() { return m_keyDescriptor; }

	private final byte[]			m_symmetricKey384;
	private final byte[]			m_symmetricKey512;
	private final OSPKeyDescriptor	m_keyDescriptor;
	}
