/*
 * Declares one setter through which an object is handed a KeyStoreResolver.
 */
package internal.osp.framework.configuration.schema;

public interface HasKeyStoreResolution
{
	public void setKeyStoreResolver(KeyStoreResolver keyStoreResolver);
}
