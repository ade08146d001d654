package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;

/**
 * The configuration of one persistent storage provider of a tenant. It is a plug-in element of the tenant
 * configuration, created by a {@link PersistentStorageFactory}; {@link #getJavaClass()} names the
 * {@link PersistentStorage} implementation.
 */
public interface CFGOPersistentStorage
extends ExecutableConfig
{
}
