package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one tenant's storage providers, all created in configuration order when this object is
 * constructed. A crypto manager is created for each provider the first time one is requested.
 */
class OSPStorageProviders
{
	// Fields

	/**
	 * The tenant associated with this instance.
	 */
	private final OSPTenant m_tenant;

	/**
	 * The providers for this application.
	 */
	private final Map<? extends String, ? extends PersistentStorage>  m_providers;

	/**
	 * The ReadWriteLock for m_cryptoManagers
	 */
	private final ReadWriteLock m_cryptoManagersLock = new ReadWriteLock();

	/**
	 * The cryptoManagers for this application.
	 */
	private Map<String, PersistentStorageCryptoManager> m_cryptoManagers;


	/**
	 * Internal Constructor
	 *
	 * @param tenant the tenant
	 * @throws CoreException when unable to create the provider.
	 */
	OSPStorageProviders(OSPTenant tenant) throws CoreException
	{
		m_tenant = tenant;

		Map<String, PersistentStorage> providers;
		// Empty and single-provider cases use immutable maps. Several providers use a
		// LinkedHashMap, so iteration, and with it getDefaultProvider, follows configuration
		// order.
		if (CollectionUtil.isEmpty(tenant.getTenantConfiguration().getStorageProviders()))
		{
			// Do nothing, there are no providers.
			providers = Collections.emptyMap();
		}
		else if (tenant.getTenantConfiguration().getStorageProviders().size() == 1)
		{
			// Only one provider, so just create a singleton map.
			CFGOPersistentStorage config = CollectionUtil.getFirst(tenant.getTenantConfiguration().getStorageProviders());
			// A failure loading any provider aborts construction, and no partial map is kept.
			PersistentStorage provider = loadProvider(config, tenant);
			providers = Collections.singletonMap(config.getId(), provider);
		}
		else
		{
			// More than one provider, create a linked hash map with sufficient size.
			providers = new LinkedHashMap<>(CollectionUtil.getHashInitialCapacity(tenant.getTenantConfiguration().getStorageProviders().size()));

			for (CFGOPersistentStorage config : tenant.getTenantConfiguration().getStorageProviders())
			{
				PersistentStorage provider = loadProvider(config, tenant);
				// With a repeated id, the later provider replaces the earlier one in the map. The
				// earlier instance has already been created but is no longer reachable through
				// getProvider or shutdown.
				providers.put(config.getId(), provider);
			}
		}

		// Save the collection.
		m_providers = providers;
	}


	/**
	 * Creates the storage provider described by the specified configuration.
	 *
	 * @param config The configuration to load the provider from.
	 *
	 * @param tenant The tenant to use for loading the provider.
	 *
	 * @return The created persistent storage provider instance.
	 *
	 * @throws CoreException When unable to load the specified provider for any reason.
	 *
	 */
	private PersistentStorage loadProvider(CFGOPersistentStorage config, OSPTenant tenant) throws CoreException
	{
		Class<?> classObj = ClassUtil.getClassFromName(tenant.getTenantConfiguration().getClassLoader(), this, config.getJavaClass(), PersistentStorage.class);

		// Look for a public (configuration, tenant) constructor.
		Constructor<?> constructor = null;
		for (Constructor<?> candidate : classObj.getConstructors())
		{
			Class<?>[] parameterTypes = candidate.getParameterTypes();

			// The first public constructor taking (configuration, tenant) is used. Its parameters
			// may be supertypes of the actual configuration class and of OSPTenant.
			// getConstructors returns them in no particular order, so with several matches the
			// choice is not fixed.
			if (parameterTypes.length == 2 &&
				parameterTypes[0].isAssignableFrom(config.getClass()) &&
				parameterTypes[1].isAssignableFrom(OSPTenant.class))
			{
				constructor = candidate;
				break;
			}
		}

		if (constructor != null)
		{
			try
			{
				PersistentStorage instance = (PersistentStorage)constructor.newInstance(config, tenant);
				return instance;
			}
			catch (InvocationTargetException e)
			{
				// The constructor's own exception is unwrapped. A CoreException passes through
				// unchanged; anything else becomes the cause of a CoreInitializationException.
				if (e.getCause() instanceof CoreException)
				{
					throw (CoreException)e.getCause();
				}
				else
				{
					throw new CoreInitializationException("Error creating PersitentStorage implementation", e.getCause());
				}
			}
			catch (Throwable e)
			{
				// Catches every other reflective failure, such as an abstract class or access
				// failure, including Errors.
				throw new CoreInitializationException("Error creating PersitentStorage implementation", e);
			}
		}
		else
		{
			throw new CoreInitializationException("Unable to find required constructor for PersistentStorage implementation");
		}
	}


	/**
	 * Get the tenant associated with this instance.
	 *
	 * @return The tenant associated with this instance.
	 */
	protected OSPTenant getTenant()
	{
		return m_tenant;
	}


	/**
	 * Get the ReadWriteLock for access to the cryptoManagers
	 *
	 * @return The lock.
	 */
	protected ReadWriteLock getCryptoManagersLock()
	{
		return m_cryptoManagersLock;
	}


	/**
	 * Gets the storage provider with the specified id.
	 *
	 * @param id The identifier of the storage provider to get.
	 *
	 * @return The storage provider associated with the specified identifier.
	 */
	public PersistentStorage getProvider(String id)
	{
		return m_providers.get(id);
	}


	/**
	 * Gets the first (default) provider.
	 *
	 * @return The default provider, if any.
	 */
	public PersistentStorage getDefaultProvider()
	{
		// The first value in configuration order, because of how the map was built in the
		// constructor.
		return CollectionUtil.getFirst(m_providers.values());
	}


	/**
	 * Get the crypto manager to be used for a particular persistent storage instance.
	 *
	 * @param storage The storage instance to be associated with the crypto manager.
	 *
	 * @return The crypto manager for the storage provider.
	 *
	 * @throws IllegalArgumentException When storage is null or is not contained by this instance.
	 * @throws CoreInitializationException On failure to initialize the PersistenceCryptoManager.
	 */
	public PersistentStorageCryptoManager getCryptoManager(PersistentStorage storage) throws IllegalArgumentException, CoreInitializationException
	{
		// Membership is checked by id only. A different instance that shares an id with a held
		// provider is accepted and gets that provider's crypto manager.
		if ((storage != null) && m_providers.containsKey(storage.getId()))
		{
			PersistentStorageCryptoManager cryptoManager = null;

			// The read lock covers the common case where the manager already exists. On a miss,
			// the write lock is taken and the lookup is repeated, so two threads that miss at the
			// same time still create only one manager per id.
			try (ReadWriteLock.LockState lockState = getCryptoManagersLock().lockForRead())
			{
				if (m_cryptoManagers != null)
				{
					cryptoManager = m_cryptoManagers.get(storage.getId());
				}
			}


			if (cryptoManager == null)
			{
				// Get the write lock.
				try (ReadWriteLock.LockState lockState = getCryptoManagersLock().lockForWrite())
				{
					if (m_cryptoManagers == null)
					{
						// Initialize the map.
						m_cryptoManagers = new HashMap<>(CollectionUtil.getHashInitialCapacity(m_providers.size()));
					}

					cryptoManager = m_cryptoManagers.get(storage.getId());
					if (cryptoManager == null)
					{
						// Create a new crypto manager for this provider.
						cryptoManager = PersistentStorageCryptoManager.newInstance(getTenant().getId(),
							getTenant().getKeyLibrary(),
							getTenant().getSecurityProperties(),
							storage);

						m_cryptoManagers.put(storage.getId(), cryptoManager);
					}
				}
			}

			return cryptoManager;
		}
		else
		{
			throw new IllegalArgumentException("PersistentStorage instance may not be null and must be contained by this instance.");
		}
	}


	/**
	 * Shutdown any providers associated with the Tenant.
	 */
	public void shutdown()
	{
		// Each provider is shut down in its own try, so a failure is logged and the remaining
		// providers are still shut down.
		for (Map.Entry<? extends String, ? extends PersistentStorage> provider : m_providers.entrySet())
		{
			try
			{
				provider.getValue().shutdown();
			}
			catch (Throwable e)
			{
				StackUtil.logThrowable("Error shutting down storage provider '" + provider.getKey() + '\'', e, getTenant().getLogging());
			}
		}
	}



}
