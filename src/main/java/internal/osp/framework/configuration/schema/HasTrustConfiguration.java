package internal.osp.framework.configuration.schema;

import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.PasswordLoader;

public interface HasTrustConfiguration extends HasFileLocation
{
	/**
	 * @return the TLS trust key store
	 */
	public CFGOKeyStore getKeyStoreTLSTrust();

	/**
	 * @return the TLS key store
	 */
	public CFGOKeyStore getKeyStoreTLS();

	/**
	 * Returns a third key store, separate from the TLS trust store and the TLS key store above.
	 */
	public CFGOKeyStore getKeyStoreOCSPTrust();

	public PasswordLoader getPasswordLoader();

	public void setPasswordLoader(PasswordLoader loader);
}
