package internal.osp.common.crypto;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Describes the key pair behind an {@link OSPKeyStore}: the X.509 certificate stored under its alias.
 *
 */
public class OSPKeyDescriptor
	{
	/**
	 * Reads the certificate of the entry.
	 *
	 * @param keyStore The keystore holding the key pair.
	 * @param alias    The alias of the key pair.
	 *
	 * @throws KeyStoreException If the keystore has not been loaded.
	 */
	public OSPKeyDescriptor(
			final KeyStore	keyStore,
			final String	alias)
		throws KeyStoreException
		{
		// A null alias skips the lookup; an unknown alias makes getCertificate return null.
		Certificate	cert = (alias == null) ? null : keyStore.getCertificate(alias);

		// Other certificate types are dropped, so callers see an X.509 certificate or null.
		m_certificate = (cert instanceof X509Certificate) ? (X509Certificate)cert : null;
		}

	/**
	 * The certificate of the key pair.
	 *
	 * @return The X.509 certificate, or null if the alias has none.
	 */
	public X509Certificate getCertificate() { return m_certificate; }

	private final X509Certificate	m_certificate;
	}
