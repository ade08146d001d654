/*
 * Runs one tenant: it holds the tenant's configuration snapshot under a lock, loads and starts the
 * configured services into a case-insensitive map, and sends the tenant's log and audit events to
 * a per-tenant driver set. startTenant drives the main path: it reads the tenant configuration,
 * resolves HTTP interfaces, starts logging drivers, builds keys, crypto, storage and UUID support,
 * loads health policies, joins a cluster channel, starts each service marked dirty, picks the
 * authentication service and registers per-tenant resource servlets. stop undoes this, emptying
 * the service map first so no request reaches a service being torn down. Incoming requests are
 * matched to a configured HTTP interface by domain, then by address, then by a wildcard interface.
 * Servlet registrations live in a static map shared by all tenants.
 */
package internal.osp.framework;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.exception.CoreObjectInstantiationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jwk.JWK;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.logging.DriverSet;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.net.DnsName;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.net.TlsProbe;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilter;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterAttribute;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayPath;
import internal.osp.common.logging.HttpRequestLoggerFactory;
import internal.osp.common.ncac.NcacFault;
import internal.osp.framework.authentication.AuthProvider;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.cluster.ClusterMessage;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.cluster.ClusterUpdateAcknowledgeMessage;
import internal.osp.framework.cluster.ClusterUpdateRequestMessage;
import internal.osp.framework.cluster.HasClusterMessageConsumer;
import internal.osp.framework.configuration.HierarchicalPasswordLoader;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.HasTrustConfiguration;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.HasCryptoParams;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPServiceLoadException;
import internal.osp.framework.exception.OSPUnresolvableInterfaceException;
import internal.osp.framework.handler.TenantRequestHandler;
import internal.osp.framework.health.OSPHealthCheckPing;
import internal.osp.framework.health.OSPHealthCheckPolicies;
import internal.osp.framework.health.OSPHealthCheckPolicy;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.health.check.OSPHealthChecker;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.HasOSPCommonLogging;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.net.HasReferrerPolicy;
import internal.osp.framework.net.HasRevertFragmentBehavior;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;
import internal.osp.framework.resources.PluginResourceManager;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.framework.util.StackTraceSignature;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class OSPTenant implements LoggingSink, AuditSink, HasId, HasLoggableName, HasBuildString, AuthProvider, HasOSPCommonLogging, ReferenceResolver, HasReferrerPolicy, HealthCheckDefinitions, OSPHealthChecker.HasComponentIdNormalization, HasTrustConfiguration, HasRevertFragmentBehavior
{
	/**
	 * Name of the role set that ROLE_TENANT_ADMINISTRATOR belongs to.
	 */
	public static final String ROLE_SET_NAME_TENANT = "tenant";
	public static final OSPRole ROLE_TENANT_ADMINISTRATOR = new OSPRole(ROLE_SET_NAME_TENANT, "IDPAdministrator");

	private static final String WORD_START = "Start";
	private static final String WORD_STOP = "Stop";
	/**
	 * Filled by MessageFormat with WORD_START or WORD_STOP, the tenant id and the service id;
	 * tenant "t1" starting service "auth" gives "Start OSP service t1:auth" as the audit event
	 * description.
	 */
	private static final String MSG_TEMPLATE = "{0} OSP service {1}:{2}";

	private static final String TAG_TENANT = "Tenant";
	private static final String NAME_SERVICES = "services";
	private static final String ATTR_STATUS = "status";

	/**
	 * Formatted with the tenant id in the constructor and handed to the tenant logger; tenant "t1"
	 * gives "[Tenant t1]".
	 */
	private static final String LOGGING_PREAMBLE = "[Tenant {0}]";
	private static final String LOGGING_OBSERVER_NAME = "Tenant";

	/**
	 * Plugin resources are extracted under <container temp dir>/tenants/<tenant id>; see
	 * getPluginContextDir.
	 */
	private static final String PLUGIN_RESOURCE_BASE_DIR = "tenants";

	/**
	 * Static, so one lock guards SERVLET_REGISTRATIONS for every tenant in the JVM.
	 */
	private static final ReadWriteLock SERVLET_REGISTRATION_LOCK = new ReadWriteLock();
	/**
	 * Keyed by servlet name ("OSPDefault.<id>" and "jsp.<id>"); each value records the resource
	 * descriptors the servlet was registered with, so a later call can tell whether they changed.
	 */
	private static final Map<String, ServletData> SERVLET_REGISTRATIONS = new HashMap<>();

	private final OSPTenantLogger m_logging;

	/**
	 * allocate() lists the enabled interfaces from the tenant configuration, each wrapped in a new
	 * CFGOHTTPInterface built from the configured one, so the IP and domain setters called during
	 * startTenant act on these new instances. If there is no configuration or no enabled
	 * interface, the container's own interfaces are used instead, wrapped the same way.
	 */
	private final LazyAllocator<Collection<CFGOHTTPInterface>> m_httpInterfaces =
		new LazyAllocator<>(new LazyAllocator.HasAllocate<Collection<CFGOHTTPInterface>>()
		{
			@Override
			public Collection<CFGOHTTPInterface> allocate()
			{
				if(getTenantConfiguration() != null &&
				   !CollectionUtil.isEmpty(getTenantConfiguration().getHTTPInterfaces()))
				{
					Collection<CFGOHTTPInterface> httpInterfaces = new ArrayList<>(getTenantConfiguration().getHTTPInterfaces().size());

					for(CFGOHTTPInterface httpInterface : getTenantConfiguration().getHTTPInterfaces())
					{
						if(httpInterface.isEnabled())
						{
							httpInterfaces.add(new CFGOHTTPInterface(httpInterface));
						}
					}

					if(!CollectionUtil.isEmpty(httpInterfaces))
					{
						return httpInterfaces;
					}
				}

				// Fallback: asks the external resources support for the interfaces the servlet
				// container exposes; this cast needs the OSP context to be an OSPServletContext.
				Collection<? extends CFGOHTTPInterface> httpInterfaces =
					ExternalResourcesSupportFactory.getInstance().getContainerInterfaces(((OSPServletContext) OSPContext.getOSPContext()).getServletContext());

				Collection<CFGOHTTPInterface> clones = new ArrayList<>(httpInterfaces.size());

				for(CFGOHTTPInterface httpInterface : httpInterfaces)
				{
					clones.add(new CFGOHTTPInterface(httpInterface));
				}

				return clones;
			}
		});

	/**
	 * Issuer URI is the request base URL of the first HTTP interface, the web-app context path and
	 * the tenant id; with no interface at all it throws IllegalStateException rather than
	 * returning null.
	 */
	private final LazyAllocator<String> m_issuerUri =
		new LazyAllocator<>(new LazyAllocator.HasAllocate<String>()
		{
			@Override
			public String allocate()
			{
				CFGOHTTPInterface httpInterface = CollectionUtil.getFirst(getHttpInterfaces());

				if(httpInterface == null)
				{
					// Reached only when both the tenant's enabled interfaces and the container's
					// interfaces are empty.
					throw new IllegalStateException("No HTTP interface for tenant");
				}

				return OSPRequestContext.getRequestInterfaceBaseUrl(httpInterface,
																	571,
																	OSPContext.getOSPContext().getWebAppContextPath(),
																	getId(),
																	null).toString();
			}
		});

	private final String m_id;
	/**
	 * Recomputed in setTenantConfiguration from the tenant and system configuration together.
	 */
	private boolean m_debug;
	/**
	 * Set only by updateAuthService and cleared by stop; null means no usable authentication
	 * service.
	 */
	private String m_authServiceId;

	/**
	 * Guards m_tenantConfig and m_debug; readers take the read lock in getConfig, writers the
	 * write lock in updateConfig and setTenantConfiguration.
	 */
	private final ReadWriteLock m_configLock = new ReadWriteLock();
	private CFGOOSP.TenantConfig m_tenantConfig;
	private File m_directory;
	/**
	 * Created in startTenant and shut down and nulled in stop, so storage lookups return null or
	 * throw outside that window.
	 */
	private OSPStorageProviders m_storageProviders;
	private OSPKeys m_Keys;

	/**
	 * Guards the pair m_jwks and m_jwksKeyLibrary, which always change together inside getJwks.
	 */
	private final ReadWriteLock m_jwksLock = new ReadWriteLock();
	private JWKeySet m_jwks;
	/**
	 * The key library instance m_jwks was built from; getJwks rebuilds when getKeyLibrary returns
	 * a different instance.
	 */
	private KeyLibrary m_jwksKeyLibrary;

	private CryptoProvider m_cryptoHandler;
	private Properties m_SecurityProperties;
	private PasswordLoader m_passwordLoader;
	private final ReadWriteLock m_servicesLock = new ReadWriteLock();
	/**
	 * Case-insensitive keys: "Auth" and "auth" name the same service, and getServices returns
	 * values in this comparator's order.
	 */
	private final Map<String, OSPService<?>> m_services = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
	private final MonitorIncomingHTTP m_incomingHTTPMonitor;

	private static final String TENANT_STRING = "Tenant";
	/**
	 * Null until startTenant loads policies and again after stop; healthCheck and heartbeat use
	 * null to mean the tenant is not started.
	 */
	private OSPHealthCheckPolicies m_healthCheckPolicies;
	private Collection<? extends OSPHealthCheckPing> m_alHealthCheckPings;
	private DriverSet m_driverSet;
	/**
	 * Handles this tenant registered in m_driverSet, released together in stopDrivers.
	 */
	private final Collection<DriverHandle> m_driverHandles = new ArrayList<>();
	/**
	 * Set from the FILE-type pass of startDrivers; read by m_requestLoggerFactory.
	 */
	private boolean m_logHttpRequests;
	private DriverContext m_auditDriverContext;
	/**
	 * Null before the first successful start; STATE_STARTED is set only at the end of startTenant,
	 * and STATE_STOPPED at the start of stop.
	 */
	private OSPContext.OSPComponentState m_state;

	/**
	 * Tenant-specific UUID factory; while null, getUUIDFactory and newUUID fall back to a random
	 * (version 4) factory.
	 */
	private OSPUUIDFactory m_uuidFactory;

	/**
	 * Registration of the cluster multicast channel; non-null only while clustering is enabled and
	 * the tenant is started, and every cluster send tests or uses it.
	 */
	private ClusterMessagingManager.RegistrationHandle m_clusterChannelHandle;
	private final Collection<ClusterMessagingManager.RegistrationHandle> m_producerHandles = new ArrayList<>(2);
	private final Collection<ClusterMessagingManager.RegistrationHandle> m_consumerHandles = new ArrayList<>(2);
	private final ReadWriteLock m_clusterUpdateCheckTaskLock = new ReadWriteLock();
	/**
	 * Pending ClusterUpdateCheckTask futures, kept so stop can cancel them; add and remove happen
	 * under m_clusterUpdateCheckTaskLock.
	 */
	private final Collection<ScheduledFuture<?>> m_clusterUpdateCheckTaskHandles = new ArrayList<>(2);

	/**
	 * Cluster message protection parameters: the HMAC algorithm comes from the effective cluster
	 * settings at allocation time, while the key indexes are the reserved strongest signing and
	 * encryption key identifiers.
	 */
	private final LazyAllocator<HasCryptoParams> m_clusterCryptoParams =
		new LazyAllocator<>(new LazyAllocator.HasAllocate<HasCryptoParams>()
		{
			@Override
			public HasCryptoParams allocate()
			{
				return new HasCryptoParams()
					{
						// Evaluated once when this anonymous object is created, so it needs a
						// tenant configuration and system configuration at that moment.
						private final HmacAlgorithm m_hmacAlgorithm =
							getTenantConfiguration().getEffectiveClusterSettings(getSystemConfig()).getHmacAlgorithm();

						@Override
						public int getHmacKeyIndex()
						{
							return SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST;
						}

						@Override
						public HmacAlgorithm getHmacAlgorithm()
						{
							return m_hmacAlgorithm;
						}

						@Override
						public int getEncKeyIndex()
						{
							return SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST;
						}
					};
			}
		});

	/**
	 * Yields null when HTTP request logging is off, so callers of getRequestLoggerFactory must
	 * handle null.
	 */
	private final LazyAllocator<HttpRequestLoggerFactory> m_requestLoggerFactory =
		new LazyAllocator<>(new LazyAllocator.HasAllocate<HttpRequestLoggerFactory>()
		{
			@Override
			public HttpRequestLoggerFactory allocate()
			{
				HttpRequestLoggerFactory requestLoggerFactory = null;

				if(isLogHttpRequests())
				{
					requestLoggerFactory = HttpRequestLoggerFactory.newFactory(getLogging());
				}

				return requestLoggerFactory;
			}
		});

	/**
	 * Uses the tenant configuration's loggable name when one is set, otherwise NOT_CONFIGURED;
	 * getLoggableName only consults it when a configuration exists.
	 */
	private final LazyAllocator<String> m_loggableName =
		new LazyAllocator<>(new LazyAllocator.HasAllocate<String>()
		{
			@Override
			public String allocate()
			{
				if(getTenantConfiguration() != null)
				{
					return StringUtil.buildLoggableName(getTenantConfiguration());
				}
				else
				{
					return NOT_CONFIGURED;
				}
			}
		});

	private static final String NOT_STARTED = "Not started";
	private static final String NOT_CONFIGURED = "Not configured";
	/**
	 * Request header consulted by mapToInterface before the standard Host header.
	 */
	public static final String HTTPHEADER_OSP_HOST = "x-osp-host";

	/**
	 * Creates a non-global tenant, which gets its own work directory.
	 */
	public OSPTenant(String id)
	{
		this(id, false);
	}

	/**
	 * A global tenant (bGlobal true) has no work directory, so getDirectory returns null for it;
	 * any other tenant gets <WEB-INF>/<id>.
	 */
	public OSPTenant(String id, boolean bGlobal)
	{
		m_id = id;

		m_incomingHTTPMonitor = new MonitorIncomingHTTP();

		m_logging = new OSPTenantLogger(this, MessageFormat.format(LOGGING_PREAMBLE, m_id), LOGGING_OBSERVER_NAME);

		if(!bGlobal)
		{
			m_directory = new File(OSPContext.getOSPContext().getWebInfDirectory(), getId());

			// A directory that cannot be created is only logged as severe; construction still
			// succeeds and later users of getDirectory see a missing directory.
			if(!getDirectory().exists() && !getDirectory().mkdirs())
			{
				getLogging().logSevere("Unable to create tenant work directory " + getDirectory());
			}
		}
	}

	@Override
	public OSPTenantLogger getLogging()
	{
		return m_logging;
	}

	/**
	 * Plain equals, so the case must match the stored id exactly even though the service map
	 * ignores case.
	 */
	public boolean isAuthService(String service)
	{
		return (m_authServiceId != null && m_authServiceId.equals(service));
	}

	/**
	 * Looks up the current auth service id under the services read lock.
	 */
	public OSPService<?> getAuthService()
	{
		try(ReadWriteLock.LockState state = getServicesLock().lockForRead())
		{
			return m_services.get(m_authServiceId);
		}
	}

	public String getIssuerUri()
	{
		return m_issuerUri.get();
	}

	protected File getDirectory()
	{
		return m_directory;
	}

	protected ReadWriteLock getServicesLock()
	{
		return m_servicesLock;
	}

	/**
	 * Null when no OSP context exists; callers such as updateConfig and startTenant use the result
	 * without a null check.
	 */
	public CFGOOSP getSystemConfig()
	{
		OSPContext cxt = OSPContext.getOSPContext();
		return (cxt != null) ? cxt.getConfig() : null;
	}

	protected ReadWriteLock getConfigLock()
	{
		return m_configLock;
	}

	/**
	 * Returns the snapshot reference under the read lock; the snapshot itself is not locked once
	 * returned.
	 */
	public CFGOOSP.TenantConfig getConfig()
	{
		try(ReadWriteLock.LockState state = getConfigLock().lockForRead())
		{
			return m_tenantConfig;
		}
	}

	/**
	 * Replaces the snapshot only when the system configuration has an entry for this tenant,
	 * otherwise the old one stays; unlike setTenantConfiguration it leaves m_debug unchanged.
	 */
	public void updateConfig()
	{
		CFGOOSP.TenantConfig tenantConfig = getSystemConfig().getTenantConfig(getId());

		if(tenantConfig != null)
		{
			try(ReadWriteLock.LockState state = getConfigLock().lockForWrite())
			{
				m_tenantConfig = tenantConfig;
			}
		}
	}

	@Override
	public boolean isDebugMode()
	{
		return m_debug;
	}

	/**
	 * FALSE when the tenant has no configuration yet.
	 */
	public TernaryValue getBrandingInjection()
	{
		CFGOTenant tenant = getTenantConfiguration();
		return (tenant != null) ? tenant.getBrandingInjection() : TernaryValue.FALSE;
	}

	/**
	 * Reads the key library stored in the security properties built by OSPKeys during startTenant.
	 */
	public KeyLibrary getKeyLibrary()
	{
		return (KeyLibrary)m_SecurityProperties.get("internal.osp.framework.key-library");
	}

	/**
	 * Double-checked build: the read-locked block returns the cached set when it exists and was
	 * built from the current key library instance. Otherwise the write lock is taken and the check
	 * repeated, because another thread may have rebuilt the set between the two locks.
	 */
	public JWKeySet getJwks()
	{
		try(ReadWriteLock.LockState state = m_jwksLock.lockForRead())
		{
			if(m_jwks != null && m_jwksKeyLibrary == getKeyLibrary())
			{
				return m_jwks;
			}
		}

		try(ReadWriteLock.LockState state = m_jwksLock.lockForWrite())
		{
			if(m_jwks != null && m_jwksKeyLibrary == getKeyLibrary())
			{
				return m_jwks;
			}

			// Builds a fresh set; the cached one is only replaced at the end, so a failure part
			// way leaves the old pair in place.
			JWKeySet jwks = JWKeySetFactory.getInstance().newInstance();

			jwks.setKeysPlusChain(true);

			KeyLibrary keys = getKeyLibrary();

			Map<String, Boolean> definedKeys = new HashMap<>();

			// For each signing chain alias, the matching certificate alias supplies the public key
			// from which the key id is derived.
			for(Map.Entry<String, String> entry : OSPKeys.SIGNING_CHAIN_ALIAS_TO_CERT_ALIAS.entrySet())
			{
				X509Certificate[] chain = keys.getCertificateChain(entry.getKey());

				if(chain != null)
				{
					JWKey jwk = new JWKey(chain, true);

					jwk.setKeyId(JWK.getKeyId(keys.getCertificate(entry.getValue()).getPublicKey()));

					// Records, per key id, whether the key had no declared operations before
					// "verify" is added below; the encryption certificate step reads this.
					definedKeys.put(jwk.getKeyId(), jwk.getKeyOps().isEmpty());

					// A signing key with no declared operations is advertised for "verify".
					if(jwk.getKeyOps().isEmpty())
					{
						jwk.addKeyOp("verify");
					}

					jwks.addKey(jwk);
				}
			}

			// The tenant encryption certificate is added or merged; when its key id equals a
			// signing key's id, the existing JWK is reused instead of adding a duplicate.
			X509Certificate cert = (X509Certificate)keys.getCertificate("internal.osp.framework.enc-cert");

			if(cert != null)
			{
				String keyId = JWK.getKeyId(cert.getPublicKey());

				JWKey jwk;
				Boolean ops = definedKeys.get(keyId);

				// A new entry: ops records whether this certificate's JWK came with no declared
				// operations.
				if(ops == null)
				{
					jwk = new JWKey(cert, true);

					jwk.setKeyId(keyId);

					jwks.addKey(jwk);

					ops = jwk.getKeyOps().isEmpty();
				}
				else
				{
					// A shared key: reuses the signing JWK, whose op list already holds "verify"
					// if it started empty, so the check below adds no encryption op for it.
					jwk = jwks.getKey(keyId);
				}

				// An encryption key with no declared operations gets "wrapKey" for RSA or
				// "deriveKey" for EC; other key types get no op.
				if(ops && jwk.getKeyOps().isEmpty())
				{
					if("RSA".equals(jwk.getType()))
					{
						jwk.addKeyOp("wrapKey");
					}
					else if("EC".equals(jwk.getType()))
					{
						jwk.addKeyOp("deriveKey");
					}
				}
			}

			// Caches the set together with the key library it came from; both are written under
			// the write lock.
			m_jwks = jwks;
			m_jwksKeyLibrary = keys;

			return m_jwks;
		}
	}

	public CryptoProvider getCryptoProvider()
	{
		return m_cryptoHandler;
	}

	public void setCryptoHandler(CryptoProvider cryptoHandler)
	{
		m_cryptoHandler = cryptoHandler;
	}

	public Properties getSecurityProperties()
	{
		return m_SecurityProperties;
	}

	/**
	 * Gives "Tenant=<id>", used as observer and target service component in audit events.
	 */
	public String getComponentName()
	{
		return TENANT_STRING + "=" + getId();
	}

	public OSPContext.OSPComponentState getState()
	{
		return m_state;
	}

	/**
	 * STOPPED when the tenant itself is not started or the service is not loaded; otherwise the
	 * service's own state.
	 */
	public OSPContext.OSPComponentState getState(String serviceId)
	{
		if(m_state != OSPContext.OSPComponentState.STATE_STARTED)
		{
			return OSPContext.OSPComponentState.STATE_STOPPED;
		}

		OSPService<?> service = getService(serviceId);

		if(null != service)
		{
			return service.getState();
		}

		return OSPContext.OSPComponentState.STATE_STOPPED;
	}

	public <T extends OSPService<?>> TenantRequestHandler<T> getHandler(T service) throws CoreRequestException
	{
		return new TenantRequestHandler<>(service, this);
	}

	/**
	 * An undefined (null or blank) name selects the default provider; returns null before
	 * startTenant or after stop.
	 */
	public PersistentStorage getStorageProvider(String name)
	{
		PersistentStorage provider = null;

		if(m_storageProviders != null)
		{
			if(!StringUtil.isDefined(name))
			{
				provider = m_storageProviders.getDefaultProvider();
			}
			else
			{
				provider = m_storageProviders.getProvider(name);
			}
		}

		return provider;
	}

	/**
	 * Throws IllegalArgumentException when the tenant has no storage providers, such as before
	 * startTenant or after stop.
	 */
	public PersistentStorageCryptoManager getStorageCryptoManager(PersistentStorage storage) throws IllegalArgumentException, CoreInitializationException
	{
		if(m_storageProviders != null)
		{
			return m_storageProviders.getCryptoManager(storage);
		}
		else
		{
			throw new IllegalArgumentException("Tenant has no persistent storage implementations.");
		}
	}

	public ClusterMessagingManager.RegistrationHandle getClusterChannelHandle()
	{
		return m_clusterChannelHandle;
	}

	/**
	 * No-op unless a cluster channel is registered; -1 tells sendClusterUpdateRequest to use the
	 * configured repeat count.
	 */
	public void requestClusterUpdate()
	{
		if(getClusterChannelHandle() != null)
		{
			sendClusterUpdateRequest(-1);
		}
	}

	protected Collection<? extends ClusterMessagingManager.RegistrationHandle> getProducerHandles()
	{
		return m_producerHandles;
	}

	protected void addProducerHandle(ClusterMessagingManager.RegistrationHandle handle)
	{
		m_producerHandles.add(handle);
	}

	/**
	 * Unregisters and removes each handle in turn, so if one unregister throws, the handles not
	 * yet reached stay in the list.
	 */
	protected void unregisterProducers()
	{
		Iterator<? extends ClusterMessagingManager.RegistrationHandle> iter = getProducerHandles().iterator();

		while(iter.hasNext())
		{
			iter.next().unregister();
			iter.remove();
		}
	}

	protected Collection<? extends ClusterMessagingManager.RegistrationHandle> getConsumerHandles()
	{
		return m_consumerHandles;
	}

	protected void addConsumerHandle(ClusterMessagingManager.RegistrationHandle handle)
	{
		m_consumerHandles.add(handle);
	}

	/**
	 * Same pattern as unregisterProducers for consumer handles.
	 */
	protected void unregisterConsumers()
	{
		Iterator<? extends ClusterMessagingManager.RegistrationHandle> iter = getConsumerHandles().iterator();

		while(iter.hasNext())
		{
			iter.next().unregister();
			iter.remove();
		}
	}

	protected ReadWriteLock getClusterUpdateCheckTaskLock()
	{
		return m_clusterUpdateCheckTaskLock;
	}

	protected Collection<ScheduledFuture<?>> getClusterUpdateCheckTaskHandles()
	{
		return m_clusterUpdateCheckTaskHandles;
	}

	/**
	 * Built once from m_clusterCryptoParams; see that field.
	 */
	public HasCryptoParams getClusterCryptoParams()
	{
		return m_clusterCryptoParams.get();
	}

	/**
	 * Restarts one service from the current configuration: the tenant snapshot is refreshed, a
	 * running instance is removed and stopped, and the service is started again through
	 * startService(String).
	 */
	public void setService(String serviceId) throws CoreException
	{
		CFGOOSP osp = getSystemConfig();

		// This transaction id is used for the stop audit only; startService(String) generates its
		// own.
		String transactionId = UUIDFactory.toJava(newUUID()).toString();

		CFGOOSP.TenantConfig tenantConfig = osp.getTenantConfig(getId());

		if(null != tenantConfig)
		{
			setTenantConfiguration(tenantConfig);
		}
		else
		{
			throw new CoreInitializationException("Error starting tenant " + getId() + " service " + serviceId +
												  ". No current tenant configuration found.");
		}

		CFGOService service = tenantConfig.getConfig().getService(serviceId);

		if(null != service)
		{
			OSPService<?> existingService = getService(service.getId());

			if(null != existingService)
			{
				// Removed from the map before being stopped so no new request finds it while it
				// shuts down.
				removeService(existingService.getId());

				// stopService does not throw; a failed stop is recorded only in the audit outcome.
				stopService(existingService, transactionId, false);
			}

			service.addMarkupItem(new CFGOMarkupDirty());

			// With the old instance gone from the map, startService loads a new instance from the
			// configuration.
			startService(serviceId);
		}
		else
		{
			throw new CoreException(new LoggableMessage("Error starting service " + serviceId + ". No configuration found.", Level.SEVERE));
		}
	}

	/**
	 * Restarts this tenant's drivers: all are released first, the configuration is refreshed, then
	 * FILE drivers and then AUDIT drivers are registered again. If the configuration is missing,
	 * the drivers stay stopped and the exception propagates.
	 */
	public void setLogging() throws CoreException
	{
		stopDrivers();

		CFGOOSP osp = getSystemConfig();

		CFGOOSP.TenantConfig tenantConfig = osp.getTenantConfig(getId());

		if(tenantConfig != null)
		{
			setTenantConfiguration(tenantConfig);
		}
		else
		{
			throw new CoreException("No current configuration for tenant " + getId() + " found; unable to start logging and auditing drivers.");
		}

		startLoggingDrivers();
		startOtherDrivers();
	}

	/**
	 * Starts or refreshes the tenant from the current system configuration; any failure inside the
	 * main block stops the tenant and rethrows, so on error m_state is not set to STATE_STARTED.
	 */
	public void startTenant() throws CoreException
	{
		CFGOOSP osp = getSystemConfig();

		CFGOOSP.TenantConfig tenantConfig = osp.getTenantConfig(getId());

		if(tenantConfig == null)
		{
			throw new CoreInitializationException("No current configuration for tenant " + getId() + " found; tenant cannot be started.");
		}

		// Password loader selection: tenant loader over system loader when both exist, tenant
		// loader alone otherwise, and null when the tenant defines none, even if the system has
		// one.
		PasswordLoader passwordLoader = null;

		PasswordLoader tenantPasswordLoader = tenantConfig.getConfig().getPasswordLoader();

		if(tenantPasswordLoader != null)
		{
			PasswordLoader sysPasswordLoader = osp.getPasswordLoader();

			if(sysPasswordLoader != null)
			{
				passwordLoader = new HierarchicalPasswordLoader(tenantPasswordLoader, sysPasswordLoader);
			}
			else
			{
				passwordLoader = tenantPasswordLoader;
			}
		}

		m_passwordLoader = passwordLoader;

		try
		{
			if(OSPLogging.isLoggableConfig())
			{
				try(LogMessageBuilder message = new LogMessageBuilder(Level.CONFIG, OSPLogging.getLogger()))
				{
					// Services are hidden while the configuration is logged; the finally restores
					// the earlier flag so the configuration object keeps its setting even if
					// logging throws.
					boolean b = tenantConfig.getConfig().isSuppressServicesToString();
					tenantConfig.getConfig().setSuppressServicesToString(true);

					try
					{
						StringUtil.toStringTerse(message, tenantConfig, 0);
					}
					finally
					{
						tenantConfig.getConfig().setSuppressServicesToString(b);
					}
				}
			}

			setTenantConfiguration(tenantConfig);

			Collection<Map.Entry<CFGOHTTPInterface, Throwable>> interfacesUnresolved = null;

			// Interface resolution, logging drivers, keys, crypto, storage, UUID factory and audit
			// drivers are set up only when the tenant configuration carries a dirty marker; a
			// clean configuration keeps what the last start built.
			CFGOMarkupDirty dirtyMarker = (CFGOMarkupDirty)getTenantConfiguration().getMarkupItem(CFGOMarkupDirty.class);

			if(null != dirtyMarker)
			{
				for(CFGOHTTPInterface httpInterface : getHttpInterfaces())
				{
					// The effective content security policy is set from the system and tenant
					// configuration for each interface before resolution.
					httpInterface.setEffectiveCSP(osp, tenantConfig.getConfig());

					if(httpInterface.isResolve())
					{
						// Wildcard (any local) interfaces are not resolved; mapToInterface uses
						// them as the last fallback.
						if(!httpInterface.isAnyLocalInterface())
						{
							InetAddress[] resolvedAddresses = null;
							boolean bFound = false;
							UnknownHostException he = null;

							try
							{
								// With a domain name: every address for it is looked up, and if no
								// IP is configured the first address whose host name equals the
								// domain (ignoring case) supplies the IP and counts as found.
								if(StringUtil.isDefined(httpInterface.getDomainName()))
								{
									resolvedAddresses = InetAddress.getAllByName(httpInterface.getDomainName());

									if(!StringUtil.isDefined(httpInterface.getIpAddress()))
									{
										for(InetAddress candidate : resolvedAddresses)
										{
											if(httpInterface.getDomainName().equalsIgnoreCase(candidate.getHostName()))
											{
												httpInterface.setIpAddress(candidate.getHostAddress());
												bFound = true;
												break;
											}
										}
									}
								}
								else if(StringUtil.isDefined(httpInterface.getIpAddress()))
								{
									resolvedAddresses = InetAddress.getAllByName(httpInterface.getIpAddress());

									if(!StringUtil.isDefined(httpInterface.getDomainName()))
									{
										for(InetAddress candidate : resolvedAddresses)
										{
											if(addressesEqual(candidate, httpInterface.getIpAddress()))
											{
												httpInterface.setDomainName(candidate.getHostName());
												bFound = true;
												break;
											}
										}
									}
								}
							}
							catch(UnknownHostException x)
							{
								he = x;
							}

							// When both a domain and an IP are configured, the loops above do not
							// run; the interface is found only if one of the resolved addresses
							// equals the configured IP.
							if(resolvedAddresses != null && !bFound)
							{
								for(InetAddress candidate : resolvedAddresses)
								{
									if(addressesEqual(candidate, httpInterface.getIpAddress()))
									{
										bFound = true;
										break;
									}
								}
							}

							if(!bFound)
							{
								// FAIL aborts the whole start through the catch below; any other
								// action collects the interface and its error for one warning.
								if(httpInterface.getResolveFailureAction() == CFGOHTTPInterface.ResolveFailureAction.FAIL)
								{
									throw new OSPUnresolvableInterfaceException(httpInterface, he);
								}
								else
								{
									if(interfacesUnresolved == null)
									{
										interfacesUnresolved = new ArrayList<>();
									}

									interfacesUnresolved.add(CollectionUtil.newEntry(httpInterface, he));
								}
							}
						}
					}
					else if(!StringUtil.isDefined(httpInterface.getDomainName()))
					{
						httpInterface.setDomainName(httpInterface.getIpAddress());
					}
				}

				// File drivers are started here, before the warning below is written through
				// getLogging().
				startLoggingDrivers();

				if(!CollectionUtil.isEmpty(interfacesUnresolved))
				{
					try(LogMessageBuilder message = new LogMessageBuilder(Level.WARNING, getLogging()))
					{
						if(interfacesUnresolved.size() == 1)
						{
							StringUtil.labelTerse(message, "The following HTTP interface could not be resolved", 0);
						}
						else
						{
							StringUtil.labelTerse(message, "The following HTTP interfaces could not be resolved", 0);
						}

						for(Map.Entry<CFGOHTTPInterface, Throwable> entry : interfacesUnresolved)
						{
							StringUtil.toStringAbbreviatedTerse(message, "Interface", entry.getKey(), 1);

							// The resolution stack trace is added only in debug mode and only when
							// a lookup failure was caught.
							if(isDebugMode() && entry.getValue() != null)
							{
								StackUtil.logThrowable(message, "Resolution error", entry.getValue(), 2);
							}
						}
					}
				}

				if(getLogging().isLoggableInfo())
				{
					getLogging().logInfo(getTenantConfiguration().getLoggableName() + " starting under OSP " + OSPContext.getOSPContext().getServiceVersion());
				}

				// Load tenant Keys
				m_Keys = OSPKeys.construct(this);
				m_SecurityProperties = getKeys().getSecurityProperties();
				// Services receive a copy of these properties in loadService, so each one can
				// reach this tenant under the "tenant" entry.
				m_SecurityProperties.put("tenant", this);
				m_cryptoHandler = new CryptoProvider(getKeyLibrary());

				m_storageProviders = new OSPStorageProviders(this);
				m_uuidFactory = new OSPUUIDFactory(this);

				// Audit drivers start after the keys because TenantAuditDriverContext gets its SSL
				// socket factory from getKeys().
				startOtherDrivers();
			}

			Set<CFGOHealthCheck> healthChecks;

			// System-level health check settings, or defaults when none are configured, are
			// combined with the tenant's own settings to build the tenant policies.
			if(null != osp.getHealthCheck())
			{
				healthChecks = Collections.singleton(osp.getHealthCheck());
			}
			else
			{
				healthChecks = Collections.singleton(new CFGOHealthCheck());
			}

			CFGOHealthCheck tenantHealthCheck = getTenantConfiguration().getHealthCheck();

			if(tenantHealthCheck == null)
			{
				tenantHealthCheck = new CFGOHealthCheck();
			}

			m_healthCheckPolicies = OSPHealthChecker.loadHealthCheckPolicy(tenantHealthCheck, healthChecks);
			m_alHealthCheckPings = OSPHealthChecker.loadCustomPings(tenantHealthCheck.getHealthCheckCustomPings());

			// Effective cluster settings merge the tenant's settings with the system
			// configuration.
			CFGOCluster clusterConfig = getTenantConfiguration().getEffectiveClusterSettings(osp);

			if(clusterConfig.isEnabled())
			{
				// Joins the multicast group on the configured port; a send address is used only
				// when defined, and the receive buffer size comes from the channel settings.
				m_clusterChannelHandle =
					ClusterMessagingManager.getInstance().
						registerChannel(InetAddress.getByName(clusterConfig.getChannel().getGroupAddress()),
										clusterConfig.getChannel().getPort(),
										StringUtil.isDefined(clusterConfig.getChannel().getSendAddress()) ? InetAddress.getByName(clusterConfig.getChannel().getSendAddress()) :
										null,
										clusterConfig.getChannel().getReceiveBufferSize());

				// Two producers (update request and acknowledge) and one consumer for update
				// requests are registered under the tenant id; their handles are kept so stop can
				// unregister them.
				addProducerHandle
					(ClusterMessagingManager.getInstance()
						.registerProducer(new ClusterUpdateRequestMessage.Producer(this),
										  getId()));

				addProducerHandle
					(ClusterMessagingManager.getInstance()
						.registerProducer(new ClusterUpdateAcknowledgeMessage.Producer(this),
										  getId()));

				addConsumerHandle
					(ClusterMessagingManager.getInstance()
						.registerConsumer(new RequestUpdateMessageConsumer(),
										  ClusterUpdateRequestMessage.type(),
										  ClusterUpdateRequestMessage.subtype(),
										  getId()));
			}

			boolean bSendUpdateRequest = false;

			// Only services whose configuration carries a dirty marker are started or restarted;
			// others keep running untouched.
			for(CFGOService service : getTenantConfiguration().getServices())
			{
				dirtyMarker = (CFGOMarkupDirty)service.getMarkupItem(CFGOMarkupDirty.class);

				if(null != dirtyMarker)
				{
					OSPService<?> existingService = getService(service.getId());

					if(null == existingService)
					{
						// A new service is added to the map before it starts; a null from
						// loadService skips it.
						existingService = loadService(service);

						if(null != existingService)
						{
							addService(existingService);
						}
						else
						{
							continue;
						}
					}

					startService(existingService, service, UUIDFactory.toJava(newUUID()).toString());

					// An update request is sent once, after all services start, if any started
					// service uses cluster messaging.
					bSendUpdateRequest = bSendUpdateRequest || existingService.isClusterMessaging();
				}
			}

			// The authentication service and resource servlets are recomputed after the service
			// set changes.
			updateAuthService();

			handleCustomResources();

			if(getClusterChannelHandle() != null && bSendUpdateRequest)
			{
				sendClusterUpdateRequest(-1);
			}
		}
		catch(Throwable t)
		{
			//
			// Some error occurred. The tenant is in an undefined state. Clean up as much as we can and throw
			// an exception. We can't leave the tenant running without properly defined and working services,
			// but let's do our best to leave the rest of the system clean if we can.
			//

			StackUtil.logThrowable("Unexpected error starting tenant", t, OSPLogging.getLogger());

			// A CoreException is rethrown as is; any other Throwable is wrapped, so callers see a
			// single exception type.
			CoreException error = (t instanceof CoreException) ? (CoreException)t : (new CoreException(t));

			try
			{
				// Stop failures are attached as peers so the start error stays the primary one.
				stop(false);
			}
			catch(CoreException ce)
			{
				error.addPeer(ce);
			}
			catch(Throwable tx)
			{
				StackUtil.logThrowable("Unexpected error stopping tenant in response to startup error", tx, OSPLogging.getLogger());
				error.addPeer(new CoreException(tx));
			}

			throw error;
		}

		// The TLS probe is scheduled only after a successful start and runs once after the
		// configured delay in milliseconds.
		if(getTenantConfiguration().getTlsProbe().isEnabled())
		{
			CommonThreadPool.getExecutor().schedule
				(new ProbeTlsTask(),
				 getTenantConfiguration().getTlsProbe().getTaskDelay(),
				 TimeUnit.MILLISECONDS);
		}

		m_state = OSPContext.OSPComponentState.STATE_STARTED;

		OSPLogging.logInfo(getLoggableName() + " started.");
	}

	/**
	 * Starts one configured service under a new transaction id, then asks the cluster for updates
	 * when the service uses cluster messaging and a channel exists.
	 */
	public void startService(String serviceId) throws CoreException
	{
		OSPService<?> service = startService(serviceId, UUIDFactory.toJava(newUUID()).toString());

		if(getClusterChannelHandle() != null && service.isClusterMessaging())
		{
			sendClusterUpdateRequest(-1);
		}
	}

	/**
	 * Refreshes the tenant snapshot, then starts the named service: a loaded instance is restarted
	 * only when its configuration is dirty, while a new instance is started first and added
	 * afterwards, so a failed start leaves it out of the map. The auth service and resource
	 * servlets are recomputed after each call.
	 */
	private OSPService<?> startService(String serviceId, String transactionId) throws CoreException
	{
		CFGOOSP osp = getSystemConfig();

		CFGOOSP.TenantConfig tenantConfig = osp.getTenantConfig(getId());

		OSPService<?> service = null;

		if(tenantConfig != null)
		{
			setTenantConfiguration(tenantConfig);
		}
		else
		{
			throw new CoreException(new LoggableMessage("Error starting service: " + serviceId + ". No tenant configuration for " + getId() + " found.", Level.SEVERE));
		}

		// A service missing from the configuration throws; one only in the map cannot be started
		// from here.
		CFGOService service2 = getTenantConfiguration().getService(serviceId);

		if(null != service2)
		{
			service = getService(service2.getId());

			if(null != service)
			{
				CFGOMarkupDirty dirtyMarker = (CFGOMarkupDirty)service2.getMarkupItem(CFGOMarkupDirty.class);

				if(null != dirtyMarker)
				{
					startService(service, service2, transactionId);
				}
			}
			else
			{
				service = loadService(service2);

				if(null != service)
				{
					startService(service, service2, transactionId);
					addService(service);
				}
			}
		}
		else
		{
			throw new CoreException(new LoggableMessage("Error starting service: " + serviceId + ". No configuration for specified service found.", Level.SEVERE));
		}

		updateAuthService();

		handleCustomResources();

		return service;
	}

	public Collection<? extends File> getCustomerResourcePaths()
	{
		return getCustomerResourcePaths(((OSPServletContext)OSPContext.getOSPContext()).getServletContext());
	}

	/**
	 * Directory first: the custom resource dir comes from the tenant properties, or failing that
	 * the named values, and must be a readable, executable directory.
	 */
	protected Collection<? extends File> getCustomerResourcePaths(ServletContext servletContext)
	{
		Collection<File> files = new ArrayList<>();

		String customerResources = PropertiesUtil.getProperty(getTenantConfiguration().getProperties(), "internal.osp.framework.custom.resource.dir", null);

		if(!StringUtil.isDefined(customerResources))
		{
			customerResources = getTenantConfiguration().getNamedValues().get("internal.osp.framework.custom.resource.dir");
		}

		if(StringUtil.isDefined(customerResources))
		{
			File f = new File(customerResources);

			if(f.isDirectory() && f.canRead() && f.canExecute())
			{
				files.add(f);
			}
		}

		// The jar setting is consulted only when no directory was accepted; a readable jar file is
		// extracted to a directory through ExternalResourcesSupportFactory.
		if(files.isEmpty())
		{
			customerResources = PropertiesUtil.getProperty(getTenantConfiguration().getProperties(), "internal.osp.framework.custom.resource.file", null);

			if(!StringUtil.isDefined(customerResources))
			{
				customerResources = getTenantConfiguration().getNamedValues().get("internal.osp.framework.custom.resource.file");
			}

			if(StringUtil.isDefined(customerResources))
			{
				File f = new File(customerResources);

				if(f.isFile() && f.canRead())
				{
					files.add(ExternalResourcesSupportFactory.getCustomerResourcesDir
							  (new ExternalResourcesSupportFactory.CustomerResourcesJar(f, getId()), servletContext, true));
				}
				else
				{
					getLogging().logWarning("Ignoring specified customer resource jar for " + getLoggableName() + " because it does not exist or is not readable: " + customerResources);
				}
			}
		}

		// Customer jars found for this tenant are always appended after the configured directory
		// or jar.
		for(ExternalResourcesSupportFactory.CustomerResourcesJar customerJar : ExternalResourcesSupportFactory.getCustomerResourcesJars(this))
		{
			files.add(ExternalResourcesSupportFactory.getCustomerResourcesDir(customerJar, servletContext, true));
		}

		return files;
	}

	protected void handleCustomResources()
	{
		String servletName = "OSPDefault." + getId(), jspServletName = "jsp." + getId();

		Collection<? extends File> extraResourceDirs = Collections.emptyList();
		ServletContext context = ((OSPServletContext)OSPContext.getOSPContext()).getServletContext();
		extraResourceDirs = getCustomerResourcePaths(context);

		File tenantDir = getTenantContextDir();

		File pluginResourceDir = null;

		try
		{
			// An extraction failure is logged and the plugin directory is left out rather than
			// aborting.
			pluginResourceDir = getPluginContextDir(context);
		}
		catch(IOException ie)
		{
			StackUtil.logThrowable("Error extracting tenant plugin resources", ie, getLogging());
		}

		File containerDir = ExternalResourcesSupportFactory.getExternalContextDir(context);

		File osrd = OSPContext.getOSPContext().getPluginResourcePath();

		File osd = OSPContext.getOSPContext().getPath();

		// Order of the list: customer paths, tenant context dir, plugin dir, container dir, plugin
		// resource path, then the OSP path last; duplicates of the tenant or OSP path are left
		// out.
		Collection<File> rds = new ArrayList<>();

		rds.addAll(extraResourceDirs);

		if(tenantDir != null && !tenantDir.equals(osd))
		{
			rds.add(tenantDir);
		}

		if(pluginResourceDir != null)
		{
			rds.add(pluginResourceDir);
		}

		if(containerDir != null && !containerDir.equals(tenantDir) && !containerDir.equals(osd))
		{
			rds.add(containerDir);
		}

		if(osrd != null)
		{
			rds.add(osrd);
		}

		rds.add(osd);

		Set<ExternalResourcesSupport.ResourceDescriptor> fileContexts =
			Collections.singleton(new ExternalResourcesSupport.ResourceDescriptor(getId(), rds));

		ServletData regInfo;

		// The read lock is enough to compare; a different descriptor set for the same servlet name
		// is only warned about.
		try(ReadWriteLock.LockState state = SERVLET_REGISTRATION_LOCK.lockForRead())
		{
			regInfo = SERVLET_REGISTRATIONS.get(servletName);

			if(regInfo != null && !regInfo.equals(new ServletData(servletName, fileContexts)))
			{
				getLogging().logWarning("Unable to update resource handlers for tenant " + getId() + "; existing handlers will be used.");
			}
		}

		if(regInfo == null)
		{
			ExternalResourcesSupport supp = ExternalResourcesSupportFactory.getInstance(context);

			ServletRegistration.Dynamic defSvc = supp.registerDefaultServlet(servletName, context, fileContexts);

			try(ReadWriteLock.LockState state = SERVLET_REGISTRATION_LOCK.lockForWrite())
			{
				// The default servlet loads on startup before the JSP servlet, as the lower load
				// order (1 against 3) is honoured first.
				defSvc.setLoadOnStartup(1);
				defSvc.addMapping("/" + getId() + "/*");

				ServletRegistration.Dynamic jspSvc = supp.registerJspServlet(jspServletName, context, fileContexts);

				jspSvc.setLoadOnStartup(3);
				jspSvc.addMapping("/" + getId() + "/jsp/*");

				// Checked again under the write lock so that only the first registration of a name
				// is recorded.
				if(!SERVLET_REGISTRATIONS.containsKey(servletName))
				{
					SERVLET_REGISTRATIONS.put(servletName, new ServletData(servletName, fileContexts));

					SERVLET_REGISTRATIONS.put(jspServletName, new ServletData(jspServletName, fileContexts));
				}
			}
		}
	}

	/**
	 * Forgets all recorded registrations so the next handleCustomResources call registers servlets
	 * again.
	 */
	public static void clearServletRegistrations()
	{
		try(ReadWriteLock.LockState state = SERVLET_REGISTRATION_LOCK.lockForWrite())
		{
			SERVLET_REGISTRATIONS.clear();
		}
	}

	/**
	 * Plugin resources are extracted only when the tenant has its own class loader, differing from
	 * the loader of the OSP context class. The target directory is purged first so files from an
	 * earlier run do not remain, and null is returned when no file was loaded.
	 */
	private File getPluginContextDir(ServletContext context) throws IOException
	{
		CFGOTenant tenant = getTenantConfiguration();

		ClassLoader cl = (tenant != null) ? tenant.getClassLoader() : null;

		if(cl != null && !cl.equals(OSPContext.getOSPContext().getClass().getClassLoader()))
		{
			File tempDir = ExternalResourcesSupportFactory.getTempDir(context);

			tempDir = new File(tempDir, PLUGIN_RESOURCE_BASE_DIR);

			FileUtil.purgeDirectory(new File(tempDir, getId()));

			PluginResourceManager prm = PluginResourceManager.getInstance(tempDir, getId(), cl);

			if(!prm.loadFiles().isEmpty())
			{
				return new File(tempDir, getId());
			}
		}

		return null;
	}

	/**
	 * Picks the authentication service: the id is cleared, candidates providing Authentication are
	 * gathered in service map order, and the first one that implements AuthService wins. With
	 * "alpha" and "Beta" both eligible and both implementing AuthService, a warning is logged and
	 * "alpha" is chosen because the map sorts ids ignoring case.
	 */
	protected void updateAuthService()
	{
		m_authServiceId = null;

		OSPService<?> service = null;
		String palId = null;

		Collection<String> eligible = new LinkedHashSet<>();

		for(OSPService<?> candidate : getServices())
		{
			if(CollectionUtil.isObjectIn(ProvidedService.Authentication, candidate.getProvidedServices()))
			{
				eligible.add(candidate.getId());
			}
		}

		if(!eligible.isEmpty())
		{
			if(eligible.size() > 1)
			{
				log(OSPLogging.buildConfigurationLog("Multiple authentication services: " + StringUtil.toSingleString(eligible), Level.WARNING));
			}

			for(String candidateId : eligible)
			{
				OSPService<?> candidate = getService(candidateId);

				if(!(candidate instanceof AuthService))
				{
					log(OSPLogging.buildConfigurationLog("Authentication-providing service '" + candidate.getLoggableName() + "' does not implement the AuthService interface.", Level.WARNING));
				}
				else
				{
					palId = candidateId;
					service = candidate;
					break;
				}
			}
		}

		if(StringUtil.isDefined(palId) == false)
		{
			log(OSPLogging.buildConfigurationLog("No suitable authentication service.", Level.WARNING));
		}
		else
		{
			// The chosen service is published in the security properties under "AuthService"
			// before its id is stored.
			getSecurityProperties().put("AuthService", service);
		}

		m_authServiceId = palId;
	}

	/**
	 * Delegates role checks to the current auth service; with none it throws OSPForbiddenException
	 * rather than granting roles.
	 */
	@Override
	public Collection<? extends OSPRole> authorize(String nameId, Collection<? extends OSPRole> requestedRoles) throws CoreRequestException
	{
		AuthService service = (AuthService)getService(m_authServiceId);

		if(service == null)
		{
			throw new OSPForbiddenException("No authentication service exists for tenant " + getLoggableName());
		}

		return service.authorize(nameId, requestedRoles);
	}

	/**
	 * Picks the service whose id names the session. A null argument means the auth service; a
	 * service that does not provide Authentication defers to the auth service id when one exists.
	 * If "ui" lacks Authentication and the auth service is "idp", the result is "idp".
	 */
	public String getSessionServiceId(OSPService<?> service)
	{
		String sessionService = null;

		if(service == null)
		{
			service = getService(m_authServiceId);
		}

		if(service != null)
		{
			sessionService = service.getId();

			if(!service.getProvidedServices().contains(ProvidedService.Authentication))
			{
				if(m_authServiceId != null)
				{
					sessionService = m_authServiceId;
				}
			}
		}

		return sessionService;
	}

	/**
	 * Without an auth service the fault itself is written as an HTML response with the fault's
	 * HTTP status.
	 */
	public void errorPage(UIResponder responder, NcacFault fault)
	{
		AuthService service = (AuthService)getService(m_authServiceId);

		if(service == null)
		{
			responder.setResponse(fault, fault.getHttpStatus(), MediaType.TEXT_HTML);
		}
		else
		{
			service.errorPage(responder, fault);
		}
	}

	/**
	 * A null address string throws UnknownHostException; otherwise the string is converted by
	 * InetAddress.getByName and compared with equals.
	 */
	private static boolean addressesEqual(InetAddress address, String addressStr) throws UnknownHostException
	{
		if(addressStr == null)
		{
			throw new UnknownHostException();
		}

		return address.equals(InetAddress.getByName(addressStr));
	}

	public HttpRequestLoggerFactory getRequestLoggerFactory()
	{
		return m_requestLoggerFactory.get();
	}

	protected boolean isLogHttpRequests()
	{
		return m_logHttpRequests;
	}

	/**
	 * Registers enabled loggers of one driver type. On first use it takes the global OSP driver
	 * set when this is the only configured tenant, otherwise a new set at the default log path.
	 * When the tenant has no matching logger, the system loggers are used, filtered by the same
	 * type.
	 */
	private void startDrivers(ConfigLogging.LoggingType type, DriverContext context) throws CoreException
	{
		DriverSet globalDrivers = null;

		if(m_driverSet == null)
		{
			CFGOOSP osp = getSystemConfig();

			if(osp.getTenantConfigs().size() == 1)
			{
				globalDrivers = OSPLogging.getDriverSet();
			}

			if(globalDrivers == null)
			{
				globalDrivers =
					new DriverSet(OSPContext.getOSPContext().getDefaultLogFilePath().getAbsolutePath());
			}

			m_driverSet = globalDrivers;
		}

		// A null context means the OSP context's log driver context; startLoggingDrivers passes
		// null.
		if(context == null)
		{
			context = OSPContext.getOSPContext().getLogDriverContext();
		}

		Collection<CFGOLogger> loggers = new ArrayList<>(getTenantConfiguration().getLoggers());

		Iterator<CFGOLogger> iter = loggers.iterator();

		while(iter.hasNext())
		{
			CFGOLogger l = iter.next();

			if(!l.isEnabled() || l.getDriverType() != type)
			{
				iter.remove();
			}
		}

		if(CollectionUtil.isEmpty(loggers))
		{
			loggers.addAll(getSystemConfig().getLoggers());
		}

		boolean bOnlyOne = false;

		for(CFGOLogger logger : loggers)
		{
			if(logger.isEnabled() && logger.getDriverType() == type)
			{
				DriverHandle handle = m_driverSet.register(getTenantConfiguration().getClassLoader(), logger.getJavaClass(), logger, context);

				// bOnlyOne turns true when any handle reports a usage count of at most 1; for FILE
				// drivers that value enables HTTP request logging. Two handles each shared with
				// another tenant (count 2) leave it false.
				bOnlyOne = bOnlyOne || (handle.getUsageCount() <= 1);

				m_driverHandles.add(handle);
			}
		}

		if(type == ConfigLogging.LoggingType.FILE)
		{
			m_logHttpRequests = bOnlyOne;
		}
	}

	private void startLoggingDrivers() throws CoreException
	{
		startDrivers(ConfigLogging.LoggingType.FILE, null);
	}

	/**
	 * The audit context is created once and reused until stopDrivers clears it.
	 */
	private void startOtherDrivers() throws CoreException
	{
		if(m_auditDriverContext == null)
		{
			m_auditDriverContext = new TenantAuditDriverContext();
		}

		startDrivers(ConfigLogging.LoggingType.AUDIT, m_auditDriverContext);
	}

	/**
	 * The finally clears the handles and forgets the driver set even when deregistration throws,
	 * so the next startDrivers chooses a new set.
	 */
	private void stopDrivers() throws CoreException
	{
		try
		{
			if(m_driverSet != null)
			{
				m_driverSet.deRegister(m_driverHandles);
			}
		}
		finally
		{
			m_driverHandles.clear();
			m_driverSet = null;
			m_auditDriverContext = null;
		}
	}

	/**
	 * Stops everything startTenant built. State is set to STOPPED first and the service list is
	 * copied before the map is emptied. Cluster registrations and pending update checks go next,
	 * then the UUID factory, storage and trust. Drivers stop near the end so messages logged
	 * during shutdown still reach them.
	 */
	public void stop(boolean bForce) throws CoreException
	{
		String transactionId = UUIDFactory.toJava(newUUID()).toString();

		m_state = OSPContext.OSPComponentState.STATE_STOPPED;

		Collection<? extends OSPService<?>> services = getServices();

		//
		// Remove all existing services from the map so they won't receive any requests
		// while we're destroying them.
		//

		try(ReadWriteLock.LockState state = getServicesLock().lockForWrite())
		{
			m_services.clear();
		}

		// stopService does not throw, so every service gets its stop call even if an earlier one
		// fails.
		for(OSPService<?> service : services)
		{
			stopService(service, transactionId, bForce);
		}

		unregisterConsumers();
		unregisterProducers();

		if(getClusterChannelHandle() != null)
		{
			getClusterChannelHandle().unregister();

			m_clusterChannelHandle = null;
		}

		try(ReadWriteLock.LockState state = getClusterUpdateCheckTaskLock().lockForWrite())
		{
			Iterator<ScheduledFuture<?>> iter = getClusterUpdateCheckTaskHandles().iterator();

			while(iter.hasNext())
			{
				ScheduledFuture<?> handle = iter.next();

				iter.remove();

				if(handle != null)
				{
					// Pending update check tasks are cancelled with interruption allowed.
					handle.cancel(true);
				}
			}
		}

		m_authServiceId = null;

		if(m_uuidFactory != null)
		{
			m_uuidFactory.shutdown();

			m_uuidFactory = null;
		}

		if(m_storageProviders != null)
		{
			m_storageProviders.shutdown();
			m_storageProviders = null;
		}

		OSPTrust.notifyTenantShutdown(getId());

		OSPLogging.logFiner("Tenant " + getLoggableName() + " stopped.");

		stopDrivers();

		// Clearing the health policies makes healthCheck and heartbeat report the tenant as not
		// started.
		m_healthCheckPolicies = null;
		m_alHealthCheckPings = null;
		m_passwordLoader = null;
	}

	/**
	 * Stops one service: it is removed from the map and the auth service is recomputed before the
	 * stop, so the stopping service cannot be chosen again.
	 */
	public void stop(String serviceId, boolean bForce)
	{
		OSPService<?> service = removeService(serviceId);

		if(null != service)
		{
			updateAuthService();
			stopService(service, UUIDFactory.toJava(newUUID()).toString(), bForce);
		}
	}

	/**
	 * Starts one service and audits the outcome. Any failure is logged, audited as a service
	 * failure, then rethrown as a CoreException, wrapping it when needed.
	 */
	private void startService(OSPService<? extends CFGOService> service, CFGOService serviceConfig, String transactionId) throws CoreException
	{
		Throwable exception = null;
		XdasOutcome outcome = XdasOutcome.XDAS_OUT_SUCCESS;
		OSPRequestContext context = null;

		try
		{
			// A request context created here is removed in the finally; an existing context
			// without a service gets this tenant and service filled in and is left in place.
			if(null == OSPRequestContext.getThreadLocal())
			{
				context = new OSPRequestContext(service, this);
			}
			else if(null == OSPRequestContext.getThreadLocal().getService())
			{
				OSPRequestContext.getThreadLocal().updateTenantAndService(service, this);
			}

			service.start(serviceConfig, getDirectory());
		}
		catch(ValidationException ex)
		{
			// At FINER the extended validation message is logged at FINER; otherwise only the
			// short message is logged at SEVERE.
			if(OSPLogging.isLoggableFiner())
			{
				OSPLogging.log(Level.FINER, ex.getExtendedMessage());
			}
			else
			{
				OSPLogging.logSevere(ex.getMessage());
			}
			outcome = XdasOutcome.XDAS_OUT_SERVICE_FAILURE;
			exception = ex;
		}
		catch(Throwable t)
		{
			OSPLogging.logSevere("Error starting service: " + service.getId(), t);
			outcome = XdasOutcome.XDAS_OUT_SERVICE_FAILURE;
			exception = t;
		}
		finally
		{
			if(null != context)
			{
				context.removeThreadLocal();
			}
		}

		auditServiceStart(service, transactionId, outcome, exception);

		if(null != exception)
		{
			if(!(exception instanceof CoreException))
			{
				exception = new CoreException(exception);
			}

			throw (CoreException)exception;
		}
	}

	/**
	 * Never throws: a failed stop shows up only as a service-failure outcome in the audit event.
	 */
	private void stopService(OSPService<?> service, String transactionId, boolean bForce)
	{
		Throwable exception = null;
		XdasOutcome outcome = XdasOutcome.XDAS_OUT_SUCCESS;

		try
		{
			service.stop(bForce);
		}
		catch(Throwable t)
		{
			outcome = XdasOutcome.XDAS_OUT_SERVICE_FAILURE;
			exception = t;
		}

		auditServiceStop(service, transactionId, outcome, exception);
	}

	/**
	 * Used in place of the loaded policies when the tenant is not started.
	 */
	protected OSPHealthCheckPolicy getDefaultSystemEventsPolicy()
	{
		return new OSPHealthCheckPolicy("tenant.system.events", true, true, 30);
	}

	private static final Pattern TENANT_SYSTEM_EVENTS_PATTERN =
		Pattern.compile("tenant\\..+\\.system\\.events");

	/**
	 * Maps per-tenant system-event ids to the shared policy name: "tenant.t1.system.events"
	 * becomes "tenant.system.events"; other ids are returned unchanged.
	 */
	@Override
	public String normalizeComponentId(String componentId)
	{
		if(TENANT_SYSTEM_EVENTS_PATTERN.matcher(componentId).matches())
		{
			componentId = "tenant.system.events";
		}

		return componentId;
	}

	/**
	 * Full health check of the tenant: the five tenant checks run according to their policies,
	 * then every loaded service is checked, then services configured but not loaded get offline
	 * checks. A tenant that is not started runs only the default system-events check.
	 */
	public OSPHealthComponent healthCheck(Locale language, LogMessageBuilder message, int indentLevel)
	{
		StringUtil.messageTerse(message, "Starting tenant health check", indentLevel);
		StringUtil.toStringAbbreviatedTerse(message, TENANT_STRING, this, indentLevel + 1);

		OSPHealthComponent component = new OSPHealthComponent(getId());

		component.addStructuredDataItem("type", "tenant");

		boolean bNotStarted = m_healthCheckPolicies == null;

		component.addStructuredDataItem("started", !bNotStarted);

		OSPHealthCheckPolicy systemEvents = null;
		OSPHealthCheckPolicy httpIn = null;
		OSPHealthCheckPolicy customPings = null;
		OSPHealthCheckPolicy keys = null;
		OSPHealthCheckPolicy audit = null;

		if(!bNotStarted)
		{
			systemEvents = m_healthCheckPolicies.get("tenant.system.events");
			httpIn = m_healthCheckPolicies.get("tenant.incoming.http");
			customPings = m_healthCheckPolicies.get("tenant.custom.pings");
			keys = m_healthCheckPolicies.get("tenant.keys");
			audit = m_healthCheckPolicies.get("tenant.audit.status");
		}
		else
		{
			systemEvents = getDefaultSystemEventsPolicy();

			// NULL_POLICY stands in for the other checks while policies are not loaded.
			customPings = audit = httpIn = keys = OSPHealthChecker.NULL_POLICY;
		}

		if(systemEvents.forHealthCheck())
		{
			OSPHealthComponent systemEventsComp = OSPHealthChecker.getSystemEvents("tenant.system.events",
																				   HealthCheckDefinitions.getTenantComponentPrefix(getId()),
																				   language,
																				   this,
																				   message,
																				   indentLevel + 1);

			if(null != systemEventsComp)
			{
				component.addHealthComponent(systemEventsComp);
			}
		}

		if(httpIn.forHealthCheck())
		{
			OSPHealthComponent httpInComp = OSPHealthChecker.healthCheckHttpIn("tenant.incoming.http",
																			   m_incomingHTTPMonitor,
																			   language,
																			   message,
																			   indentLevel + 1);

			if(null != httpInComp)
			{
				component.addHealthComponent(httpInComp);
			}
		}

		if(customPings.forHealthCheck())
		{
			// Custom pings use the JVM default host name verifier and the tenant's key-based
			// socket factory.
			OSPHealthComponent customPingsComp = OSPHealthChecker.healthCheckPings("tenant.custom.pings",
																				   m_alHealthCheckPings,
																				   HttpsURLConnection.getDefaultHostnameVerifier(),
																				   getKeys().getSocketFactory(),
																				   language,
																				   true,
																				   message,
																				   indentLevel + 1);

			if(null != customPingsComp)
			{
				component.addHealthComponent(customPingsComp);
			}
		}

		if(keys.forHealthCheck())
		{
			OSPHealthComponent keysHealth = OSPHealthChecker.healthCheckKeys(this, keys.getNotificationDays());

			if(keysHealth != null)
			{
				component.addHealthComponent(keysHealth);
			}
		}

		if(audit.forHealthCheck())
		{
			OSPHealthComponent auditHealth = OSPHealthChecker.healthCheckAudit(this, message, indentLevel + 1);

			if(auditHealth != null)
			{
				component.addHealthComponent(auditHealth);
			}
		}

		for(OSPService<?> service : getServices())
		{
			OSPHealthComponent servComponent = service.healthCheck(language, message, indentLevel + 1);
			component.addHealthComponent(servComponent);
		}

		// The unqualified tenant configuration lists services that exist in configuration but are
		// not in the map, such as ones that failed to load.
		CFGOOSP.TenantConfig tempTenantConfig =
			OSPContext.getOSPContext().getConfig().getTenantConfigUnqualified(getId());

		if(tempTenantConfig != null)
		{
			for(CFGOService tempService : tempTenantConfig.getConfig().getServices())
			{
				if(getService(tempService.getId()) == null)
				{
					OSPHealthComponent tempComponent = OSPService.getOfflineHealthCheck(getId(),
																						tempService,
																						language,
																						message,
																						indentLevel + 1);
					if(tempComponent != null)
					{
						component.addHealthComponent(tempComponent);
					}
				}
			}
		}

		return component;
	}

	/**
	 * Returns the running service's health, or an offline check built from its configuration, or
	 * null when the id is unknown to both.
	 */
	public OSPHealthComponent healthCheck(String serviceId, Locale language, LogMessageBuilder message, int indentLevel)
	{
		OSPService<?> service = getService(serviceId);

		if(service != null)
		{
			StringUtil.messageTerse(message, "Starting service health check", indentLevel);
			StringUtil.toStringAbbreviatedTerse(message, "Service", service, indentLevel + 1);

			return service.healthCheck(language, message, indentLevel + 1);
		}
		else
		{
			CFGOOSP.TenantConfig tempTenantConfig =
				OSPContext.getOSPContext().getConfig().getTenantConfigUnqualified(getId());

			if(tempTenantConfig != null)
			{
				CFGOService tempService = tempTenantConfig.getConfig().getService(serviceId);

				if(tempService != null)
				{
					return OSPService.getOfflineHealthCheck(getId(), tempService, language, message, indentLevel + 1);
				}
			}
		}

		return null;
	}

	/**
	 * Like healthCheck, but only components whose status is not PASSED are added, and the audit
	 * check is not run.
	 */
	public OSPHealthComponent heartbeat(Locale language, LogMessageBuilder message, int indentLevel)
	{
		StringUtil.messageTerse(message, "Starting tenant heartbeat", indentLevel);
		StringUtil.toStringAbbreviatedTerse(message, TENANT_STRING, this, indentLevel + 1);

		OSPHealthComponent component = new OSPHealthComponent(getId());

		component.addStructuredDataItem("type", "tenant");

		boolean bNotStarted = m_healthCheckPolicies == null;

		component.addStructuredDataItem("started", !bNotStarted);

		OSPHealthCheckPolicy systemEvents = null;
		OSPHealthCheckPolicy httpIn = null;
		OSPHealthCheckPolicy customPings = null;
		OSPHealthCheckPolicy keys = null;

		if(!bNotStarted)
		{
			systemEvents = m_healthCheckPolicies.get("tenant.system.events");
			httpIn = m_healthCheckPolicies.get("tenant.incoming.http");
			customPings = m_healthCheckPolicies.get("tenant.custom.pings");
			keys = m_healthCheckPolicies.get("tenant.keys");
		}
		else
		{
			systemEvents = getDefaultSystemEventsPolicy();

			customPings = httpIn = keys = OSPHealthChecker.NULL_POLICY;
		}

		if(systemEvents.forHeartBeat())
		{
			OSPHealthComponent systemEventsComp = OSPHealthChecker.getSystemEvents("tenant.system.events",
																				   HealthCheckDefinitions.getTenantComponentPrefix(getId()),
																				   language,
																				   this,
																				   message,
																				   indentLevel + 1);

			if(null != systemEventsComp && systemEventsComp.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				component.addHealthComponent(systemEventsComp);
			}
		}

		if(httpIn.forHeartBeat())
		{
			OSPHealthComponent httpInComp = OSPHealthChecker.healthCheckHttpIn("tenant.incoming.http",
																			   m_incomingHTTPMonitor,
																			   language,
																			   message,
																			   indentLevel + 1);

			if(null != httpInComp && httpInComp.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				component.addHealthComponent(httpInComp);
			}
		}

		if(customPings.forHeartBeat())
		{
			OSPHealthComponent customPingsComp = OSPHealthChecker.healthCheckPings("tenant.custom.pings",
																				   m_alHealthCheckPings,
																				   HttpsURLConnection.getDefaultHostnameVerifier(),
																				   getKeys().getSocketFactory(),
																				   language,
																				   true,
																				   message,
																				   indentLevel + 1);

			if(null != customPingsComp && customPingsComp.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				component.addHealthComponent(customPingsComp);
			}
		}

		if(keys.forHeartBeat())
		{
			OSPHealthComponent keysHealth = OSPHealthChecker.healthCheckKeys(this, keys.getNotificationDays());

			if(keysHealth != null && keysHealth.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				component.addHealthComponent(keysHealth);
			}
		}

		for(OSPService<?> service : getServices())
		{
			// Each service's heartbeat runs with the thread's request context set to that service,
			// so a request context must exist on the calling thread whenever services are loaded.
			OSPRequestContext.getThreadLocal().updateService(service);

			OSPHealthComponent servComponent = service.heartbeat(language, message, indentLevel + 1);

			if(null != servComponent && servComponent.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				component.addHealthComponent(servComponent);
			}
		}

		CFGOOSP.TenantConfig tempTenantConfig =
			OSPContext.getOSPContext().getConfig().getTenantConfigUnqualified(getId());

		if(tempTenantConfig != null)
		{
			for(CFGOService tempService : tempTenantConfig.getConfig().getServices())
			{
				if(getService(tempService.getId()) == null)
				{
					OSPHealthComponent tempComponent = OSPService.getOfflineHeartbeat(getId(),
																					  tempService,
																					  language,
																					  message,
																					  indentLevel + 1);
					if(tempComponent != null)
					{
						component.addHealthComponent(tempComponent);
					}
				}
			}
		}

		return component;
	}

	/**
	 * Running service heartbeat, or an offline heartbeat from configuration, or null when the name
	 * is unknown to both.
	 */
	public OSPHealthComponent heartbeat(String serviceName, Locale language, LogMessageBuilder message, int indentLevel)
	{
		OSPService<?> service = getService(serviceName);

		if(null != service)
		{
			return service.heartbeat(language, message, indentLevel);
		}
		else
		{
			CFGOOSP.TenantConfig tempTenantConfig =
				OSPContext.getOSPContext().getConfig().getTenantConfigUnqualified(getId());

			if(tempTenantConfig != null)
			{
				CFGOService tempService = tempTenantConfig.getConfig().getService(serviceName);

				if(tempService != null)
				{
					return OSPService.getOfflineHeartbeat(getId(), tempService, language, message, indentLevel + 1);
				}
			}
		}

		return null;
	}

	/**
	 * Collects each service's list response under one tenant object with the tenant id and state.
	 */
	public HasToResponseTypes handleGetList()
	{
		Collection<HasToResponseTypes> responses = new ArrayList<>(getServices().size());

		for(OSPService<?> service : getServices())
		{
			responses.add(service.handleGetList());
		}

		return new ListResponse(responses);
	}

	@Override
	public String getId()
	{
		return m_id;
	}

	public String getSubId()
	{
		CFGOTenant tenantConfig = getTenantConfiguration();
		return (tenantConfig != null) ? tenantConfig.getSubId() : null;
	}

	/**
	 * Three-step fallback: the cached name from the loaded configuration, else the name from the
	 * unqualified configuration, else NOT_STARTED.
	 */
	@Override
	public String getLoggableName()
	{
		String name;

		if(getTenantConfiguration() != null)
		{
			name = m_loggableName.get();
		}
		else
		{
			CFGOOSP.TenantConfig tempTenantConfig =
				OSPContext.getOSPContext().getConfig().getTenantConfigUnqualified(getId());

			if(tempTenantConfig != null)
			{
				name = tempTenantConfig.getConfig().getLoggableName();
			}
			else
			{
				name = NOT_STARTED;
			}
		}

		return name;
	}

	public OSPService<?> getService(String name)
	{
		try(ReadWriteLock.LockState state = getServicesLock().lockForRead())
		{
			return m_services.get(name);
		}
	}

	/**
	 * Adds only if no service with the same id, ignoring case, is present; returns false for null
	 * or a duplicate, leaving the existing one.
	 */
	protected boolean addService(OSPService<?> service)
	{
		if(service != null)
		{
			try(ReadWriteLock.LockState state = getServicesLock().lockForWrite())
			{
				if(!m_services.containsKey(service.getId()))
				{
					m_services.put(service.getId(), service);

					return true;
				}
			}
		}

		return false;
	}

	protected OSPService<?> removeService(String name)
	{
		try(ReadWriteLock.LockState state = getServicesLock().lockForWrite())
		{
			return m_services.remove(name);
		}
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate while services are added or
	 * removed.
	 */
	public Collection<? extends OSPService<?>> getServices()
	{
		try(ReadWriteLock.LockState state = getServicesLock().lockForRead())
		{
			return new ArrayList<>(m_services.values());
		}
	}

	/**
	 * TENANT scope when no configuration snapshot is loaded.
	 */
	public CFGOOSP.AdminScope getAdminScope()
	{
		CFGOOSP.TenantConfig config = getConfig();
		return (config != null) ? config.getAdminScope() : CFGOOSP.AdminScope.TENANT;
	}

	public CFGOTenant getTenantConfiguration()
	{
		CFGOOSP.TenantConfig config = getConfig();
		return (config != null) ? config.getConfig() : null;
	}

	/**
	 * Falls back to the OSP configuration context dir before a snapshot is loaded.
	 */
	public File getTenantContextDir()
	{
		CFGOOSP.TenantConfig config = getConfig();
		return (config != null) ? config.getContextDir() : OSPContext.getOSPContext().getConfigContextDir();
	}

	public Collection<? extends String> getOtherAuthTenantIds()
	{
		CFGOOSP.TenantConfig config = getConfig();
		return (config != null) ? config.getOtherAuthTenants() : Collections.<String>emptyList();
	}

	/**
	 * Writes the snapshot and the debug flag together under the write lock, so readers of either
	 * see values from the same configuration.
	 */
	protected void setTenantConfiguration(CFGOOSP.TenantConfig tenantConfig)
	{
		CFGOOSP cfg = getSystemConfig();

		try(ReadWriteLock.LockState state = getConfigLock().lockForWrite())
		{
			m_tenantConfig = tenantConfig;
			m_debug = OSPContext.getDebugSetting(new DeuceSet<>(tenantConfig.getConfig(), cfg));
		}
	}

	public OSPKeys getKeys()
	{
		return m_Keys;
	}

	public MonitorIncomingHTTP getIncomingHTTPMonitor()
	{
		return m_incomingHTTPMonitor;
	}

	/**
	 * Each call to monitorRequestIn is paired with monitorRequestOut; a request with no URL is
	 * still counted.
	 */
	public void monitorRequestIn(HttpServletRequest req)
	{
		if(null != req.getRequestURL() && null != req.getRequestURL().toString())
		{
			m_incomingHTTPMonitor.add(req.getRequestURL().toString());
		}
		else
		{
			m_incomingHTTPMonitor.add();
		}
	}

	public void monitorRequestOut()
	{
		m_incomingHTTPMonitor.remove();
	}

	/**
	 * Loads a service class through the tenant class loader, requiring a subtype of OSPService
	 * with a public constructor taking exactly the config class, OSPTenant and Properties. The
	 * service gets its own Properties object holding the tenant's security property entries.
	 * Reflection and construction failures are recorded as a system-events functional loss and
	 * rethrown as OSPServiceLoadException.
	 */
	protected OSPService<?> loadService(CFGOService serviceConfig) throws OSPServiceLoadException
	{
		try
		{
			Class<?> classService =
				ClassUtil.getClassFromName(getTenantConfiguration().getClassLoader(), this, serviceConfig.getJavaClass(), OSPService.class);

			Constructor<?> ctor =
				classService.getConstructor(serviceConfig.getClass(), OSPTenant.class, Properties.class);

			Properties props = new Properties();
			props.putAll(getSecurityProperties());

			return (OSPService<?>)ctor.newInstance(serviceConfig, this, props);
		}
		catch(CoreReflectionException | NoSuchMethodException | SecurityException | IllegalAccessException |
			  IllegalArgumentException | InvocationTargetException | InstantiationException exception)
		{
			CoreObjectInstantiationException coie =
				new CoreObjectInstantiationException(Level.SEVERE, serviceConfig.getJavaClass(), exception);

			OSPServiceLoadException osle = new OSPServiceLoadException(serviceConfig.getJavaClass(), coie);

			MonitorSystemEvents.getInstance().addFunctionalLoss(HealthCheckDefinitions.getTenantComponentId(getId(), "system.events"),
																"osp.tenant.service.startup.error",
																Collections.singleton("Error loading service class " + serviceConfig.getJavaClass()),
																exception);

			throw osle;
		}
	}

	/**
	 * Splits the id's hashCode into four bytes, lowest first; an id of "a" (hashCode 97) gives
	 * {97, 0, 0, 0}.
	 */
	protected byte[] getProviderHash()
	{
		int hashCode = getId().hashCode();
		byte[] hash = new byte[4];

		hash[0] = (byte)(hashCode & 0xff);
		hash[1] = (byte)((hashCode >> 8) & 0xff);
		hash[2] = (byte)((hashCode >> 16) & 0xff);
		hash[3] = (byte)((hashCode >> 24) & 0xff);

		return hash;
	}

	public Collection<? extends DriverHandle> getAllLoggingDriverHandles()
	{
		// Empty when drivers are not started.
		if(m_driverSet != null)
		{
			return m_driverSet.getAllDriverHandles();
		}

		return Collections.emptyList();
	}

	public Collection<? extends DriverHandle> getAllAuditDriverHandles()
	{
		if(m_driverSet != null)
		{
			return m_driverSet.getAllAuditDriverHandles();
		}

		return Collections.emptyList();
	}

	private static final String HTTP_HEADER_HOST = "host";

	/**
	 * Maps without logging by passing the null message builder.
	 */
	public CFGOHTTPInterface mapToInterface(HttpServletRequest request)
	{
		return mapToInterface(request, LogMessageBuilder.NULL_INSTANCE, 0);
	}

	/**
	 * Finds the configured interface for a request. Host and port come from the x-osp-host header,
	 * else Host, else the server name and port; a port of zero or less is replaced by the scheme
	 * default. Interfaces are tried by domain, then by address, then a wildcard interface; null
	 * when nothing matches.
	 */
	public CFGOHTTPInterface mapToInterface(HttpServletRequest request, LogMessageBuilder message, int indentLevel)
	{
		StringUtil.labelTerse(message, "Map request to interface", indentLevel);

		String scheme = request.getScheme();
		String domain;
		String host = HTTPHEADER_OSP_HOST;
		String headerValue = request.getHeader(host);

		if(!StringUtil.isDefined(headerValue))
		{
			host = HTTP_HEADER_HOST;
			headerValue = request.getHeader(host);
		}

		int port;

		if(!StringUtil.isDefined(headerValue))
		{
			domain = request.getServerName();
			port = request.getServerPort();

			StringUtil.toStringTerse(message, "Request domain value", domain, indentLevel + 1);
			StringUtil.toStringTerse(message, "Request port value", port, indentLevel + 1);
		}
		else
		{
			StringUtil.toStringTerse(message, "Request host header name", host, indentLevel + 1);
			StringUtil.toStringTerse(message, "Host header value", headerValue, indentLevel + 1);

			try
			{
				// A host header that cannot be parsed ends the mapping with null rather than
				// falling back to the server name.
				GenericURI.Authority authority = new GenericURI.Authority(headerValue);

				domain = authority.getHost();
				port = authority.getPort();

				StringUtil.toStringTerse(message, "Header domain value", domain, indentLevel + 1);
				StringUtil.toStringTerse(message, "Header port value", port, indentLevel + 1);
			}
			catch(Throwable t)
			{
				StackUtil.logThrowable(message, "Unexpected error parsing host header", t, indentLevel + 1);
				return null;
			}
		}

		if(port <= 0)
		{
			port = TcpUtil.getPort(scheme, 0);

			StringUtil.toStringTerse(message, "Adjusted port value", port, indentLevel + 1);
		}

		CFGOHTTPInterface defaultInterface = null; // Matches the request but doesn't have a real domain name.

		StringUtil.labelVerbose(message, "Examine configured interfaces by domain", indentLevel + 1);

		for(CFGOHTTPInterface candidate : getHttpInterfaces())
		{
			if(!candidate.isAnyLocalInterface())
			{
				StringUtil.toStringAbbreviatedVerbose(message, "Candidate", candidate, indentLevel + 2);

				// Domain pass: an enabled interface with a domain name, or any reverse proxy, must
				// match domain and port; the result is wrapped so getRequestDomain reports the
				// domain.
				if(candidate.isEnabled() && (StringUtil.isDefined(candidate.getDomainName()) || candidate.isReverseProxy()) &&
				   httpInterfaceDomainEquals(candidate, domain, port, message, indentLevel + 1))
				{
					return new RequestInterfaceDomain(candidate);
				}
			}
			else
			{
				// The last wildcard interface seen is kept as the fallback.
				defaultInterface = candidate;
			}
		}

		StringUtil.labelVerbose(message, "Examine configured interfaces by address", indentLevel + 1);

		for(CFGOHTTPInterface candidate : getHttpInterfaces())
		{
			if(!candidate.isAnyLocalInterface())
			{
				StringUtil.toStringAbbreviatedVerbose(message, "Candidate", candidate, indentLevel + 2);

				// Address pass: the request host is compared as an IP with the interface's
				// configured address; the result is wrapped so getRequestDomain reports the IP.
				if(candidate.isEnabled() && StringUtil.isDefined(candidate.getIpAddress()) &&
				   httpInterfaceIpEquals(candidate, domain, port, message, indentLevel + 1))
				{
					return new RequestInterfaceAddress(candidate);
				}
			}
		}

		if(defaultInterface != null)
		{
			// The wildcard interface is returned as configured, without a request-domain wrapper.
			return defaultInterface;
		}

		StringUtil.messageTerse(message, "No configured interface matched the request data", indentLevel + 1);
		return null;
	}

	private boolean httpInterfaceDomainEquals(CFGOHTTPInterface httpInterface, String domain, int port, LogMessageBuilder log, int indentLevel)
	{
		// This method just deal when the request has a domain name, not an IP address.

		if(!httpInterface.isReverseProxy())
		{
			if(!domain.equalsIgnoreCase(httpInterface.getDomainName()) ||
			   port != httpInterface.getPort())
			{
				return false;
			}
		}
		else
		{
			if((!domain.equalsIgnoreCase(httpInterface.getDomainName()) ||
				port != httpInterface.getPort()) &&
			   (!domain.equalsIgnoreCase(httpInterface.getProxyDomain()) ||
				port != httpInterface.getProxyPort()))
			{
				return false;
			}
		}

		return httpInterfaceEquals(httpInterface, domain, port, log, indentLevel);
	}

	/**
	 * Host and port must equal the interface's IP and port before the cookie domain check runs.
	 */
	private boolean httpInterfaceIpEquals(CFGOHTTPInterface httpInterface, String ip, int port, LogMessageBuilder log, int indentLevel)
	{
		// This method just deal when the request has an IP address, not a real domain name.

		if(!GenericURI.areHostsEqual(ip, httpInterface.getIpAddress()) ||
		   port != httpInterface.getPort())
		{
			return false;
		}

		return httpInterfaceEquals(httpInterface, ip, port, log, indentLevel);
	}

	/**
	 * Cookie domain rule: with no cookie domain, any host passes. A reverse proxy checks its proxy
	 * domain instead of the request host. If either side is an IP literal the two hosts must be
	 * equal; otherwise the checked name must be a subdomain of the cookie domain as DnsName
	 * defines it, such as "login.example.com" under "example.com". Names DnsName rejects fail the
	 * match.
	 */
	private boolean httpInterfaceEquals(CFGOHTTPInterface httpInterface, String domain, int port, LogMessageBuilder log, int indentLevel)
	{
		String cookieDomain = httpInterface.getCookieDomain();

		if(StringUtil.isDefined(cookieDomain))
		{
			String checkAgainst = domain;

			if(httpInterface.isReverseProxy())
			{
				checkAgainst = httpInterface.getProxyDomain();
			}

			if(GenericURI.isHostIP(cookieDomain) || GenericURI.isHostIP(checkAgainst))
			{
				if(!GenericURI.areHostsEqual(cookieDomain, checkAgainst))
				{
					return false;
				}
			}
			else
			{
				DnsName requestDomain;

				try
				{
					requestDomain = new DnsName(checkAgainst);
				}
				catch(IllegalArgumentException x)
				{
					if(log != null)
					{
						StringUtil.toStringTerse(log, "Invalid request cookie domain name", checkAgainst, indentLevel);
						StringUtil.messageTerse(log, x.getMessage(), indentLevel + 2);
					}

					return false;
				}

				DnsName configDomain;

				try
				{
					configDomain = new DnsName(cookieDomain);
				}
				catch(IllegalArgumentException x)
				{
					if(log != null)
					{
						StringUtil.toStringTerse(log, "Invalid request cookie domain name", checkAgainst, indentLevel);
						StringUtil.messageTerse(log, x.getMessage(), indentLevel + 2);
					}

					return false;
				}

				if(requestDomain.isSubdomainOf(configDomain) == false)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Uses the collection's contains, so the match follows CFGOHTTPInterface.equals; null is never
	 * found.
	 */
	public boolean existsInterface(CFGOHTTPInterface httpInterface)
	{
		return httpInterface != null && getHttpInterfaces().contains(httpInterface);
	}

	/**
	 * Domain names and IPs of enabled interfaces in interface order; the LinkedHashSet drops
	 * repeats, and the capacity allows two entries per interface.
	 */
	public Collection<? extends String> getInterfaceDescriptions()
	{
		Collection<String> entries =
			new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(getHttpInterfaces().size() * 2));

		for(CFGOHTTPInterface httpInterface : getHttpInterfaces())
		{
			if(httpInterface.isEnabled())
			{
				if(StringUtil.isDefined(httpInterface.getDomainName()))
				{
					entries.add(httpInterface.getDomainName());
				}

				if(StringUtil.isDefined(httpInterface.getIpAddress()))
				{
					entries.add(httpInterface.getIpAddress());
				}
			}
		}

		return entries;
	}

	public Collection<? extends CFGOHTTPInterface> getHttpInterfaces()
	{
		return m_httpInterfaces.get();
	}

	public CFGOHTTPInterface getHttpInterface(String id)
	{
		// Finds by id among getHttpInterfaces.
		return CollectionUtil.findById(id, getHttpInterfaces());
	}

	/**
	 * Gathers every loaded service's signatures; services returning null add nothing.
	 */
	public Collection<? extends StackTraceSignature> getLDAPStackTraceSignatures()
	{
		Collection<StackTraceSignature> ppSignatures = new ArrayList<>();

		for(OSPService<?> service : getServices())
		{
			Collection<? extends StackTraceSignature> signatures = service.getLDAPStackTraceSignatures();

			if(null != signatures)
			{
				ppSignatures.addAll(signatures);
			}
		}

		return ppSignatures;
	}

	public Level getLevel()
	{
		if(m_driverSet != null)
		{
			return m_driverSet.getLevel();
		}

		// OFF when drivers are not started.
		return Level.OFF;
	}

	public void setLogLevel(Level level)
	{
		if(m_driverSet != null)
		{
			m_driverSet.setLogLevel(level);
		}
	}

	/**
	 * Stamps the tenant id on the entry; without a driver set the entry is dropped here.
	 */
	@Override
	public void log(LogEntry entry)
	{
		entry.setObserverTenantName(getId());

		if(m_driverSet != null)
		{
			m_driverSet.log(entry);
		}
	}

	@Override
	public boolean isLoggable(Level level)
	{
		return (m_driverSet != null) && m_driverSet.isLoggable(level);
	}

	/**
	 * With a request context on the thread, addAuditEvent decides whether the event is sent now;
	 * only when it returns true is the event stamped and passed on. Without a context the event
	 * goes straight to the drivers.
	 */
	@Override
	public void audit(AuditEvent event)
	{
		OSPRequestContext rc = OSPRequestContext.getThreadLocal();

		if(rc == null || rc.addAuditEvent(event))
		{
			event.setObserverTenantName(getId());

			if(m_driverSet != null)
			{
				m_driverSet.audit(event);
			}
		}
	}

	@Override
	public boolean isAuditable(XdasTaxonomy event, Level level)
	{
		return (m_driverSet != null) && m_driverSet.isAuditable(event, level);
	}

	public Map<String, Object> populateMonitorData(DriverHandle driverHandle)
	{
		if(m_driverSet != null)
		{
			return m_driverSet.populateMonitorData(driverHandle);
		}

		// A new empty map when drivers are not started.
		return new HashMap<>();
	}

	public void resetMonitorData()
	{
		if(m_driverSet != null)
		{
			m_driverSet.resetMonitorData();
		}
	}

	public void setAllFileLoggersToMostVerboseLevel()
	{
		if(m_driverSet != null)
		{
			m_driverSet.setAllLoggersToMostVerboseLevel();
		}
	}

	public void revertAllFileLoggersToOriginalLevel() throws CoreException
	{
		if(m_driverSet != null)
		{
			m_driverSet.revertAllLoggersToOriginalLevel();
		}
	}

	/**
	 * A tenant setting overrides the OSP-wide one; a tenant configuration must be loaded.
	 */
	@Override
	public boolean isRevertFragmentBehavior()
	{
		return getTenantConfiguration().isRevertFragmentBehaviorSet() ?
			   getTenantConfiguration().isRevertFragmentBehavior() :
			   OSPContext.getOSPContext().isRevertFragmentBehavior();
	}

	/**
	 * Builds the event when either the tenant drivers or the global OSP logging want service
	 * invocations at INFO; auditServiceStateChange picks the destination.
	 */
	private void auditServiceStart(OSPService<?> service, String transactionId, XdasOutcome outcome, Throwable exception)
	{
		if(isAuditable(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE, Level.INFO) ||
		   OSPLogging.isAuditableInfo(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE))
		{
			auditServiceStateChange(service,
									XdasTaxonomy.XDAS_AE_INVOKE_SERVICE,
									MessageFormat.format(MSG_TEMPLATE, WORD_START, getId(), service.getId()),
									transactionId, outcome, exception);
		}
	}

	private void auditServiceStop(OSPService<?> service, String transactionId, XdasOutcome outcome, Throwable exception)
	{
		if(isAuditable(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE, Level.INFO) ||
		   OSPLogging.isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE))
		{
			auditServiceStateChange(service,
									XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE,
									MessageFormat.format(MSG_TEMPLATE, WORD_STOP, getId(), service.getId()),
									transactionId, outcome, exception);
		}
	}

	/**
	 * First interface of getHttpInterfaces, or null when the collection is empty.
	 */
	public CFGOHTTPInterface getPrimaryInterface()
	{
		return CollectionUtil.getFirst(getHttpInterfaces());
	}

	/**
	 * Before start or after stop this returns a random (version 4) factory instead of the
	 * tenant's.
	 */
	public UUIDFactory getUUIDFactory()
	{
		if(m_uuidFactory != null)
		{
			return m_uuidFactory.getFactory();
		}
		else
		{
			try
			{
				return UUIDFactory.getInstance(UUIDVersion.V4);
			}
			catch(UnsupportedOperationException e)
			{
				throw new IllegalStateException("Unexpected error getting random UUID factory", e);
			}
		}
	}

	/**
	 * Same fallback as getUUIDFactory; a limit or unsupported error becomes IllegalStateException.
	 */
	public byte[] newUUID()
	{
		if(m_uuidFactory != null)
		{
			return m_uuidFactory.newUUID();
		}
		else
		{
			try
			{
				return UUIDFactory.getInstance(UUIDVersion.V4).newUUID();
			}
			catch(CoreLimitExceededException | UnsupportedOperationException e)
			{
				throw new IllegalStateException("Unexpected error generating random UUID", e);
			}
		}
	}

	/**
	 * Order of precedence: the current request's interface when it sets a policy, then the tenant
	 * setting, then the OSP-wide policy.
	 */
	@Override
	public ReferrerPolicy getReferrerPolicy()
	{
		OSPRequestContext cxt = OSPRequestContext.getThreadLocal();

		if(cxt != null && cxt.getRequestInterface() != null && cxt.getRequestInterface().isReferrerPolicySet())
		{
			return cxt.getRequestInterface().getReferrerPolicy();
		}
		else
		{
			return getTenantConfiguration().isReferrerPolicySet() ?
				   getTenantConfiguration().getReferrerPolicy() :
				   OSPContext.getOSPContext().getReferrerPolicy();
		}
	}

	/**
	 * Host fields come from the primary interface and stay null when there is none. The event goes
	 * to the tenant's drivers when they accept it, otherwise to the global OSP audit.
	 */
	private void auditServiceStateChange(OSPService<?> service, XdasTaxonomy taxType, String description,
										 String transactionId, XdasOutcome outcome,
										 Throwable exception)
	{
		CFGOHTTPInterface httpInterface = getPrimaryInterface();
		String domainName = null;
		String address = null;

		if(httpInterface != null)
		{
			domainName = httpInterface.getDomainName();
			address = httpInterface.getIpAddress();
		}

		AuditEvent event = OSPLogging.buildLifeCycleAudit(taxType, Level.INFO);

		event.eventDescription(description).xdasOutcome(outcome).
			observerHost(domainName).observerSvcName(event.getObserverName()).
			observerSvcComp(getComponentName()).
			targetSvcName(getComponentName()).targetSvcComp(service.getId()).
			targetHost(domainName).targetSysAddr(address).
			transactionId(transactionId).
			exceptionInfo(OSPContext.getOSPContext(), exception);

		event.put(FrameworkFields.OSP_FIELD_SERVICEID, service.getId());

		if(isAuditable(taxType, Level.INFO))
		{
			audit(event);
		}
		else
		{
			OSPLogging.audit(event);
		}
	}

	/**
	 * Captures the 1–3 digit key number after "SymmetricKey-<word>-", optional dotted prefix,
	 * ignoring case: "tenant.symmetrickey-hmac-7" yields 7.
	 */
	private static final Pattern SYMMETRIC_KEY_PATTERN =
		Pattern.compile("(?i)(?:.+\\.)?SymmetricKey-(?:[A-Za-z0-9]+-)([0-9]{1,3}+)");

	/**
	 * Returns true when any key library alias carries the given key number; false when there is no
	 * key library.
	 */
	private boolean validateSymmetricKeyReference(int keyNumber)
	{
		if(getKeyLibrary() != null)
		{
			for(String alias : getKeyLibrary().aliases())
			{
				Matcher m = SYMMETRIC_KEY_PATTERN.matcher(alias);

				if(m.matches())
				{
					String g1 = m.group(1);

					try
					{
						if(keyNumber == Integer.parseInt(g1))
						{
							return true;
						}
					}
					catch(NumberFormatException x)
					{
						// Go around again...
					}
				}
			}
		}

		return false;
	}

	/**
	 * UNDEFINED when no tenant configuration is loaded; otherwise the configuration decides.
	 */
	@Override
	public TernaryValue isResolvable(String reference, ReferenceType type)
	{
		TernaryValue value = TernaryValue.UNDEFINED;

		if(getTenantConfiguration() != null)
		{
			value = getTenantConfiguration().isResolvable(reference, type);
		}

		return value;
	}

	/**
	 * For symmetric keys the configuration's answer can be raised to TRUE when a matching alias
	 * exists in the key library.
	 */
	@Override
	public TernaryValue isResolvable(int keyNumber, ReferenceType type)
	{
		TernaryValue value = TernaryValue.UNDEFINED;

		if(getTenantConfiguration() != null)
		{
			value = getTenantConfiguration().isResolvable(keyNumber, type);

			if(type == ReferenceType.SYMMETRIC_KEY && value != TernaryValue.TRUE)
			{
				if(validateSymmetricKeyReference(keyNumber))
				{
					value = TernaryValue.TRUE;
				}
			}
		}

		return value;
	}

	@Override
	public <T> T resolve(String reference, ReferenceType type, Class<? extends T> returnType)
	{
		T value = null;

		if(getTenantConfiguration() != null)
		{
			value = getTenantConfiguration().resolve(reference, type, returnType);
		}

		return value;
	}

	/**
	 * When the configuration returns nothing for a symmetric key that exists in the key library, a
	 * plain Object is returned; only a returnType of Object passes the isAssignableFrom test, so
	 * other types still get null.
	 */
	@Override
	public <T> T resolve(int keyNumber, ReferenceType type, Class<? extends T> returnType)
	{
		Object value = null;

		if(getTenantConfiguration() != null)
		{
			value = getTenantConfiguration().resolve(keyNumber, type, returnType);

			if(value == null && type == ReferenceType.SYMMETRIC_KEY)
			{
				if(validateSymmetricKeyReference(keyNumber))
				{
					if(returnType != null && returnType.isAssignableFrom(Object.class))
					{
						value = new Object();
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		T result = (T)value;

		return result;
	}

	/**
	 * Sends one interrogatory update request and, while repeats remain, schedules a check. A
	 * negative repeatCount means the configured count. The response timeout is 1.5 times the check
	 * interval, capped at interval plus 60 s: 60 s gives 90000 ms, 300 s gives 360000 ms rather
	 * than 450000.
	 */
	private void sendClusterUpdateRequest(int repeatCount)
	{
		// The message id is a fresh UUID in Base64url; the check task uses it to count responses.
		String msgId = Base64Url.encode(newUUID());

		CFGOCluster cluster =
			getTenantConfiguration().getEffectiveClusterSettings(getSystemConfig());

		if(repeatCount < 0)
		{
			repeatCount = cluster.getUpdateCheckRepeatCount();
		}

		long timeoutVal = cluster.getUpdateCheckInterval() * 1000L;
		long timeout = timeoutVal * 3/2;

		if(timeout - timeoutVal > 60000L)
		{
			timeout = timeoutVal + 60000L;
		}

		ClusterMessagingManager.getInstance().
			sendInterrogatoryMessage(getClusterChannelHandle(),
									 new ClusterUpdateRequestMessage(this),
									 msgId,
									 timeout);

		if(repeatCount > 0)
		{
			ClusterUpdateCheckTask task = new ClusterUpdateCheckTask(msgId, repeatCount);

			// Scheduling, setHandle and the add all happen under the write lock; the task's
			// finally takes the same lock, so even a task that runs at once finds its handle set
			// and in the list.
			try(ReadWriteLock.LockState state = getClusterUpdateCheckTaskLock().lockForWrite())
			{
				// The check runs after the plain interval, not the longer response timeout.
				ScheduledFuture<?> handle =
					CommonThreadPool.getExecutor().schedule(task, timeoutVal, TimeUnit.MILLISECONDS);

				task.setHandle(handle);

				getClusterUpdateCheckTaskHandles().add(handle);
			}
		}
	}

	@Override
	public void setLocation(File location)
	{
		CFGOTenant config = getTenantConfiguration();

		if(config != null)
		{
			config.setLocation(location);
		}
	}

	@Override
	public File getLocation()
	{
		CFGOTenant config = getTenantConfiguration();

		return (config != null) ? config.getLocation() : null;
	}

	@Override
	public CFGOKeyStore getKeyStoreTLSTrust()
	{
		CFGOTenant config = getTenantConfiguration();

		return (config != null) ? config.getKeyStoreTLSTrust() : null;
	}

	@Override
	public CFGOKeyStore getKeyStoreTLS()
	{
		CFGOTenant config = getTenantConfiguration();

		return (config != null) ? config.getKeyStoreTLS() : null;
	}

	@Override
	public CFGOKeyStore getKeyStoreOCSPTrust()
	{
		CFGOTenant config = getTenantConfiguration();

		return (config != null) ? config.getKeyStoreOCSPTrust() : null;
	}

	@Override
	public PasswordLoader getPasswordLoader()
	{
		return m_passwordLoader;
	}

	/**
	 * Writes to the tenant configuration only; the loader getPasswordLoader returns is the one
	 * chosen in startTenant.
	 */
	@Override
	public void setPasswordLoader(PasswordLoader passwordLoader)
	{
		CFGOTenant config = getTenantConfiguration();

		if(config != null)
		{
			config.setPasswordLoader(passwordLoader);
		}
	}

	/**
	 * Writes id, debug flag, directory and an abbreviated service list.
	 */
	@Override
	public StringBuilder buildString(StringBuilder message, int indentLevel)
	{
		StringUtil.toStringSimpleClass(message, this, indentLevel);

		StringUtil.toString(message, "Identifier", getId(), indentLevel + 1);
		StringUtil.toString(message, "Debug", isDebugMode(), indentLevel + 1);
		StringUtil.toString(message, "Directory", getDirectory(), indentLevel + 1);

		StringUtil.toStringAbbreviated(message, "Service", getServices(), indentLevel + 1);

		return message;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/**
	 * After the interval, counts responses to one update request. With none and repeats left it
	 * resends with one fewer, which schedules a new task; repeat count 2 allows at most two
	 * resends. Its own handle is always removed afterwards.
	 */
	private class ClusterUpdateCheckTask implements Runnable
	{
		private final String m_msgId;
		private final int m_repeatCount;
		private ScheduledFuture<?> m_handle;

		ClusterUpdateCheckTask(String msgId, int repeatCount)
		{
			m_msgId = msgId;
			m_repeatCount = repeatCount;
		}

		protected void setHandle(ScheduledFuture<?> handle)
		{
			m_handle = handle;
		}

		@Override
		public void run()
		{
			try
			{
				int responseCount =
					ClusterMessagingManager.getInstance().
						getInterrogatoryResponseCount(m_msgId);

				if(responseCount == 0)
				{
					if(m_repeatCount > 0)
					{
						getLogging().logFinest("No responses received to cluster update request message; resending up to " + m_repeatCount + " more times.");

						sendClusterUpdateRequest(m_repeatCount - 1);
					}
					else
					{
						getLogging().logFinest("No responses received to cluster update request message; no further requests will be sent.");
					}
				}
			}
			catch(Throwable e)
			{
				StackUtil.logThrowable("Unexpected error in cluster update check task", e, getLogging());
			}
			finally
			{
				try(ReadWriteLock.LockState state = getClusterUpdateCheckTaskLock().lockForWrite())
				{
					getClusterUpdateCheckTaskHandles().remove(m_handle);
				}
				catch(Throwable e)
				{
					StackUtil.logThrowable("Unexpected error removing cluster update check task handle", e, getLogging());
				}
			}
		}
	}

	/**
	 * Consumes cluster update requests for this tenant; the debug flag comes from the
	 * osp.cluster.debug system property and only adds FINER logging.
	 */
	private class RequestUpdateMessageConsumer implements HasClusterMessageConsumer<ClusterUpdateRequestMessage>
	{
		private final boolean m_debug;

		RequestUpdateMessageConsumer()
		{
			m_debug = PropertiesUtil.getBooleanProperty(System.getProperties(), "osp.cluster.debug", false);
		}

		protected boolean isDebug()
		{
			return m_debug;
		}

		@Override
		public void consumeMessage(ClusterUpdateRequestMessage msg)
		{
			if(isDebug() && getLogging().isLoggableFiner())
			{
				try(LogMessageBuilder message = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
				{
					StringUtil.labelTerse(message, "Processing cluster update request message", 0);
					StringUtil.toStringAbbreviatedTerse(message, "Tenant", getTenantConfiguration(), 1);
					StringUtil.toStringTerse(message, "In response to", msg.getInResponseTo(), 1);
					StringUtil.toStringLogDateVerbose(message, "Expiration", msg.getExpiration(), 1);
				}
			}

			// The reply work is handed to the thread pool with no delay, so consumeMessage returns
			// without waiting for the services.
			CommonThreadPool.getExecutor().
				schedule(new SendTask(msg.getInResponseTo()),
						 0L,
						 TimeUnit.MILLISECONDS);
		}

		@Override
		public Class<? extends ClusterMessage> getMessageClass()
		{
			return ClusterUpdateRequestMessage.class;
		}

		/**
		 * Asks each cluster-messaging service to send its update for the request, then
		 * acknowledges it on the cluster channel. A failing service is logged and the rest still
		 * run.
		 */
		private class SendTask implements Runnable
		{
			private final String m_inResponseTo;

			SendTask(String inResponseTo)
			{
				m_inResponseTo = inResponseTo;
			}

			@Override
			public void run()
			{
				try
				{
					if(getLogging().isLoggableFiner())
					{
						try(LogMessageBuilder message = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
						{
							StringUtil.messageTerse(message, "Send cluster update message task starting..", 0);
							StringUtil.toStringAbbreviatedTerse(message, "Tenant", getTenantConfiguration(), 1);
							StringUtil.toStringTerse(message, "In response to", m_inResponseTo, 1);
						}
					}

					for(OSPService<?> service : getServices())
					{
						try
						{
							if(service.isClusterMessaging())
							{
								service.sendClusterUpdate(m_inResponseTo);
							}
						}
						catch(Throwable e)
						{
							StackUtil.logThrowable("Unexpected error instructing service " + service.getId() + " to send cluster update messages", e, getLogging());
						}
					}

					// The acknowledgement is sent after all services have been asked, whether or
					// not some failed.
					ClusterMessagingManager.getInstance().
						sendMessage(getClusterChannelHandle(),
									new ClusterUpdateAcknowledgeMessage(OSPTenant.this, m_inResponseTo));

					if(getLogging().isLoggableFiner())
					{
						try(LogMessageBuilder message = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
						{
							StringUtil.messageTerse(message, "Send cluster update message task exiting..", 0);
							StringUtil.toStringAbbreviatedTerse(message, "Tenant", getTenantConfiguration(), 1);
							StringUtil.toStringTerse(message, "In response to", m_inResponseTo, 1);
						}
					}
				}
				catch(Throwable e)
				{
					StackUtil.logThrowable("Unexpected error sending cluster update messages", e, getLogging());
				}
			}
		}
	}

	/**
	 * Copy of an interface matched by domain; getRequestDomain reports the configured domain name.
	 */
	private static class RequestInterfaceDomain extends CFGOHTTPInterface
	{
		RequestInterfaceDomain(CFGOHTTPInterface base)
		{
			super(base);
		}

		@Override
		public String getRequestDomain()
		{
			return getDomainName();
		}
	}

	/**
	 * Copy of an interface matched by address; getRequestDomain reports the configured IP.
	 */
	private static class RequestInterfaceAddress extends CFGOHTTPInterface
	{
		RequestInterfaceAddress(CFGOHTTPInterface base)
		{
			super(base);
		}

		@Override
		public String getRequestDomain()
		{
			return getIpAddress();
		}
	}

	/**
	 * Tenant list response in JSON, XML or text, with id, tenant state and the responses of its
	 * services.
	 */
	private class ListResponse implements HasToResponseTypes, HasToText
	{
		private final Collection<? extends HasToResponseTypes> m_services;

		ListResponse(Collection<? extends HasToResponseTypes> services)
		{
			m_services = services;
		}

		protected Collection<? extends HasToResponseTypes> getServices()
		{
			return m_services;
		}

		@Override
		public void toJson(JSONHandler handler) throws IOException
		{
			handler.startObject();

			JSONUtils.value(handler, "id", getId());
			JSONUtils.value(handler, ATTR_STATUS, getState().toString());

			JSONUtils.jsonValues(handler, NAME_SERVICES, getServices());

			handler.endObject();
		}

		@Override
		public void toXml(XMLStreamWriter writer) throws XMLStreamException
		{
			XMLUtil.startElementNS(writer, Namespace.NULL, TAG_TENANT);

			XMLUtil.setAttributeNS(writer, Namespace.NULL, "id", getId());
			XMLUtil.setAttributeNS(writer, Namespace.NULL, ATTR_STATUS, getState().toString());

			for(HasToResponseTypes response : getServices())
			{
				response.toXml(writer);
			}

			XMLUtil.endElementNS(writer);
		}

		@Override
		public String toText()
		{
			StringBuilder sb = new StringBuilder();

			sb.append("Tenant Id: ").append(getId()).
				append(", Status: ").append(getState().toString()).append("\n");

			for(HasToResponseTypes response : getServices())
			{
				// Responses without a text form fall back to toString.
				if(response instanceof HasToText)
				{
					sb.append(((HasToText)response).toText());
				}
				else
				{
					sb.append(response.toString());
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Records a servlet name with its resource descriptors; equality compares both, which
	 * handleCustomResources uses to notice changed resources for an existing name.
	 */
	private static class ServletData implements HasBuildString
	{
		private final String m_servletName;
		private final Collection<? extends ExternalResourcesSupport.ResourceDescriptor> m_resources;

		ServletData(String servletName, Collection<? extends ExternalResourcesSupport.ResourceDescriptor> fileContexts)
		{
			m_servletName = servletName;
			m_resources = fileContexts;
		}

		public String getServletName()
		{
			return m_servletName;
		}

		public Collection<? extends ExternalResourcesSupport.ResourceDescriptor> getResources()
		{
			return m_resources;
		}

		@Override
		public int hashCode()
		{
			return HashCodeUtil.hash(HashCodeUtil.hash(0, getServletName()), getResources());
		}

		@Override
		public boolean equals(Object o)
		{
			if(this == o)
			{
				return true;
			}

			if(o instanceof ServletData)
			{
				return StringUtil.areReferencesEqual(getServletName(), ((ServletData)o).getServletName()) &&
					   CollectionUtil.equals(getResources(), ((ServletData)o).getResources());
			}

			return false;
		}

		@Override
		public StringBuilder buildString(StringBuilder message, int indentLevel)
		{
			StringUtil.toStringSimpleClass(message, this, indentLevel);

			StringUtil.toString(message, "Name", getServletName(), indentLevel + 1);

			StringUtil.toString(message, getResources(), indentLevel + 1);

			return message;
		}

		@Override
		public final String toString()
		{
			return buildString(new StringBuilder(), 0).toString();
		}
	}

	/**
	 * Driver context giving the container's log directory, or the user's home directory when the
	 * container reports none, and SSL sockets from the tenant keys.
	 */
	private class TenantLogDriverContext implements DriverContext
	{
		private final File m_defaultLogDir;

		protected TenantLogDriverContext()
		{
			File defaultLogDir = ExternalResourcesSupportFactory.getInstance().getLogDir();

			if(defaultLogDir == null)
			{
				defaultLogDir = new File(System.getProperty("user.home"));
			}

			m_defaultLogDir = defaultLogDir;
		}

		@Override
		public SSLSocketFactory getSSLSocketFactory()
		{
			// Reads the keys on each call, so it needs startTenant to have built them.
			return getKeys().getSocketFactory();
		}

		@Override
		public File getDefaultLogDir()
		{
			return m_defaultLogDir;
		}
	}

	/**
	 * Audit variant that also gives drivers the tenant logger.
	 */
	private class TenantAuditDriverContext extends TenantLogDriverContext
	{
		private TenantAuditDriverContext()
		{
			super();
		}

		@Override
		public CommonLogger getLogger()
		{
			return getLogging();
		}
	}

	/**
	 * Probes each distinct TLS endpoint once, preferring the IP and falling back to the domain
	 * name, resolved to a numeric address. Protocols that succeed and that compareProtocols ranks
	 * below the configured minimum are logged at the configured level. If no interface uses TLS, a
	 * warning is logged instead.
	 */
	private class ProbeTlsTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				boolean bNotTls = true;
				Collection<? extends CFGOHTTPInterface> interfaces = getHttpInterfaces();
				Collection<InetSocketAddress> sockets =
					new HashSet<>(CollectionUtil.getHashInitialCapacity(interfaces.size()));

				for(CFGOHTTPInterface httpIf : interfaces)
				{
					if(httpIf.isTLS())
					{
						bNotTls = false;

						String host = httpIf.getIpAddress();

						if(!StringUtil.isDefined(host))
						{
							host = httpIf.getDomainName();
						}

						if(StringUtil.isDefined(host))
						{
							try
							{
								// An endpoint that cannot be resolved is skipped silently.
								InetAddress addr = InetAddress.getByName(host);

								if(addr != null)
								{
									host = addr.getHostAddress();

									InetSocketAddress sock = new InetSocketAddress(host, httpIf.getPort());

									if(!sockets.contains(sock))
									{
										sockets.add(sock);
									}
								}
							}
							catch(Throwable t)
							{
								// Skip it.
							}
						}
					}
				}

				if(!CollectionUtil.isEmpty(sockets))
				{
					TlsProbe probe = new TlsProbe(getLogging());

					probe.setConnectTimeout((int)getTenantConfiguration().getTlsProbe().getConnectTimeout());
					probe.setNormalizeHost(getTenantConfiguration().getTlsProbe().isNormalizeHost());

					String minProtocol = getTenantConfiguration().getTlsProbe().getMinProtocol();

					for(InetSocketAddress socket : sockets)
					{
						TlsProbe.TlsProbeResult result = probe.probe(socket);

						// Cached results and endpoints that look like plain HTTP are not reported
						// again.
						if(!result.isFromCached() && !result.isLikelyNotTls())
						{
							Collection<String> weakProtocols = new ArrayList<>();

							for(TlsProbe.TlsProtocolResult protResult : result.getResults())
							{
								if(protResult.wasProbed() && protResult.wasSuccessful())
								{
									if(TlsProbe.compareProtocols(protResult.getProtocol(), minProtocol) < 0)
									{
										weakProtocols.add(protResult.getProtocol());
									}
								}
							}

							if(!CollectionUtil.isEmpty(weakProtocols))
							{
								Level logLevel = getTenantConfiguration().getTlsProbe().getLogLevel();

								if(getLogging().isLoggable(logLevel))
								{
									try(LogMessageBuilder message = new LogMessageBuilder(logLevel, getLogging()))
									{
										StringUtil.labelTerse(message, "One or more weak TLS protocols are enabled", 0);
										StringUtil.toStringTerse(message, "Interface", socket.getHostName(), 1);
										StringUtil.toStringTerse(message, "Port", socket.getPort(), 1);
										StringUtil.toStringTerse(message, "Protocol(s)", StringUtil.toSingleString(weakProtocols), 1);
									}
								}
							}
						}
					}
				}
				else if(bNotTls)
				{
					if(getLogging().isLoggableWarning())
					{
						getLogging().logWarning("Server is not configured for Transport Layer Security (TLS)");
					}
				}
			}
			catch(Throwable t)
			{
				StackUtil.logThrowable("Unexpected error probing container TLS", t, getLogging());
			}
		}
	}

	/**
	 * Display filters for the key pair and key store password attributes of key store elements
	 * inside a tenant element.
	 */
	private static final XMLDisplayFilter FILTER_CONFIG_KEYSTORE_KEYPAIR_PASSWORD =
		new XMLDisplayFilterAttribute(new XMLDisplayPath(CFGOTenant.QNAME_TENANT, CFGOKeyStore.getFactory().getQName()),
									  "keyPairPassword");

	private static final XMLDisplayFilter FILTER_CONFIG_KEYSTORE_KEYSTORE_PASSWORD =
		new XMLDisplayFilterAttribute(new XMLDisplayPath(CFGOTenant.QNAME_TENANT, CFGOKeyStore.getFactory().getQName()),
									  "keyStorePassword");

	/**
	 * Registers both filters once, when the class is initialized.
	 */
	static
	{
		XMLDisplayFilterInstances xmlfilters = XMLDisplayFilterInstances.getInstance();

		xmlfilters.register(FILTER_CONFIG_KEYSTORE_KEYPAIR_PASSWORD);
		xmlfilters.register(FILTER_CONFIG_KEYSTORE_KEYSTORE_PASSWORD);
	}
}
