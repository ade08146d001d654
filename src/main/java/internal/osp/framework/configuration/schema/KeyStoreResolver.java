package internal.osp.framework.configuration.schema;

import java.io.File;

/**
 * An object to resolve key stores that need to be located based on a filename
 * defined in the CFGO.
 *
 */
public interface KeyStoreResolver
{
	/**
	 * Maps a key store file named in the configuration to its located file.
	 */
	public File resolveKeyStore(File keyStoreFile);
}
