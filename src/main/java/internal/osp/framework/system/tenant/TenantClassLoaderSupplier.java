package internal.osp.framework.system.tenant;

import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Class loader supplier
 */
public class TenantClassLoaderSupplier implements HasTenantClassLoader
{
	private final OSPConfigurationCache m_configuration;
	/**
	 * Writes to this map happen only while holding the lock on this supplier.
	 */
	private final Map <String, ClassLoader> m_loaders = new HashMap <String, ClassLoader>();
	
	/**
	 * Constructs instance
	 * @param configuration system configuration
	 */
	public TenantClassLoaderSupplier(OSPConfigurationCache configuration)
	{
		m_configuration = configuration;
	}
	
	/**
	 * Returns class loader for the tenant specified as an argument
	 * 
	 * @param tenant name to return class loader for
	 */
	/* (non-Javadoc)
	 * @see internal.osp.framework.configuration.tenant.HasTenantClassLoader#getTenantClassLoader(java.lang.String)
	 */
	@Override
	public ClassLoader getTenantClassLoader(String tenant)
	{
		ClassLoader result = m_loaders.get(tenant);
		
		if (result == null)
		{
			// The loader is built outside the lock; two threads may both build one, and the first
			// one stored is kept while the other is discarded.
			result = TenantClassLoaderFactory.getInstance(m_configuration).getClassLoader(tenant, getClass().getClassLoader());
			synchronized (this)
			{
				// check if someone else has created one for us (only one is necessary)
				ClassLoader availResult = m_loaders.get(tenant);
				if (availResult == null)
				{
					m_loaders.put(tenant, result);
				}
				else
				{
					result = availResult;
				}
			}
		}
		
		return result;
	}

	@Override
	public void clearTenantClassLoader(String tenant)
	{
		synchronized (this)
		{
			// Only the cached entry is dropped; the next lookup builds a fresh loader for the
			// tenant.
			m_loaders.remove(tenant);
		}
	}
}
