package internal.osp.common.crypto.fips;

import internal.atlaslite.jcce.util.random.RandomFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The {@link FipsUtil} implementation used when no FIPS-approved provider is active: the JDK's default
 * keystore type and secure random.
 *
 */
public class NonFipsMode
	extends FipsUtil
	{
	@Override
	public boolean isFipsMode() { return false; }

	/**
	 * @return The JDK default keystore type ("pkcs12" unless the security property keystore.type says otherwise).
	 */
	@Override
	public String getDefaultKeyStoreType() { return KeyStore.getDefaultType(); }

	@Override
	public KeyStore getFipsKeyStore(
			final File		keyStoreFile,
			final char[]	password)
		throws GeneralSecurityException, IOException, FileNotFoundException
		{
		// Uses the type that getDefaultKeyStoreType reports, so the file must be in the JDK
		// default format.
		KeyStore	keyStore = KeyStore.getInstance(getDefaultKeyStoreType());

		try (InputStream input = new BufferedInputStream(new FileInputStream(keyStoreFile)))
			{
			// A wrong password or a malformed file throws here. The stream is closed either way.
			keyStore.load(input, password);
			}

		return keyStore;
		}

	@Override
	public SecureRandom getSecureRandom() { return new SecureRandom(); }

	@Override
	public RandomFactory getSecureRandomFactory() { return s_randomFactory; }

	/**
	 * One factory is shared; each newRandom call returns a new SecureRandom.
	 */
	private static final RandomFactory	s_randomFactory = new RandomFactory()
		{
		@Override
		public Random newRandom() { return new SecureRandom(); }
		};
	}
