package internal.osp.framework;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.EmptyResDesc;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.ldap.jndi.JNDIConnectionList;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.pool.thread.DefaultThreadPoolConfiguration;
import internal.atlaslite.jcce.pool.thread.ThreadPoolConfiguration;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerPairMap;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.common.logging.HttpRequestLoggerFactory;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.authentication.AuthProvider;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOEntryPoint;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.CFGOTenantStartup;
import internal.osp.framework.configuration.schema.CFGOThreadPool;
import internal.osp.framework.configuration.schema.HasLoggingConfig;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.framework.exception.OSPConfigurationValidationException;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPFrameworkStartException;
import internal.osp.framework.exception.OSPKeyStoreUnavailableException;
import internal.osp.framework.exception.OSPTenantConfigurationValidationException;
import internal.osp.framework.exception.OSPTrustStoreUnavailableException;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.health.OSPHealthComponentDescription;
import internal.osp.framework.health.check.OSPHealthChecker;
import internal.osp.framework.image.OSPImagePool;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.logging.SystemLoggerImpl;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.MonitorLastNRequests;
import internal.osp.framework.monitoring.MonitorOSPThrottle;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.framework.net.HasReferrerPolicy;
import internal.osp.framework.net.HasRevertFragmentBehavior;
import internal.osp.framework.resources.OSPResourceManager;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;
import internal.osp.framework.system.tenant.TenantLevelResolver;
import internal.osp.framework.util.StackTraceSignature;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Singleton class to contain state information about the running OSP framework.
 * This class must be extended with implementations of some methods that rely
 * on system services available only via a ServletContext.
 */
public abstract class OSPContext extends OSPContextConfig
  implements IResourceKeyResolver, AuthProvider, HasReferrerPolicy, HasRevertFragmentBehavior
{
  /**
   * JVM system/environment property to indicate whether to lazy initialize trust configuration.
   * By default, trust configuration is initialized at system startup and any resulting failures
   * will prevent the system from starting.
   * If this setting is set to {@code true}, then trust configuration initialization failures
   * will occur on the first invocation on the trust configuration.
   */
  public static final String PROP_LAZY_TRUST_INITIALIZATION =
    "internal.osp.context.lazy-trust-initialization";

  /**
   * JVM system property to override the per-system/tenant/service debug setting.
   */
  public static final String PROP_DEBUG_OVERRIDE = "internal.osp.framework.debug";

  /**
   * Enumeration values for the execution state of the framework.
   */
  public enum OSPComponentState
  {
    /**
     * Indicates the framework is not running.
     */
    STATE_STOPPED,
    /**
     * Indicates the framework is running.
     */
    STATE_STARTED
  }

  private static OSPContext m_OSPContext;

  private final HttpRequestLoggerFactory m_requestLoggerFactory;

  private OSPHealthChecker m_healthChecker;

  /** Lock guarding the tenant map. */
  private final ReadWriteLock m_tenantLock = new ReadWriteLock();

  /** Map of the currently active tenants allowed to run on this framework. */
  private final Map< String, OSPTenant > m_tenants =
    new TreeMap< String, OSPTenant >( StringUtil.CASE_IGNORE_COMPARATOR );

  private OSPComponentState m_state;

  /** Maintains statistics on incoming http traffic */
  private MonitorIncomingHTTP m_incomingHTTPMonitor;

  /** Maintains the last N HTTP requests */
  private MonitorLastNRequests m_lastRequestMonitor;

  /** Maintains the throttle monitor and active tenant list sorted by most busy */
  private MonitorOSPThrottle m_ospThrottleMonitor;

  /** OSP Resource Manager */
  private ResourceDescManager m_ospResourceManager;

  /** Map of the declared entry points, and their state. */
  private final Map<String, CFGOEntryPoint> m_entryPoints = new HashMap<>();

  /** Map of package-level properties (key=codesource/package; never null) */
  private final Map< String, Properties > m_packageProperties = new HashMap< String, Properties >();

  private boolean m_allowMonitorRequestsPerPath = false;

  /**
   * fields holding an array of long values summed over a window of time.
   */
  private SpectrometerPairMap m_monitorRequestsPerPath = new SpectrometerPairMap(
    400,
    300
  );

  /** Flag set once logging drivers are initialized for tracking need for restart. */
  private boolean m_loggingInitialized = false;

  /** Flag set once alternate drivers (e.g. audit) are initialized for tracking need for restart. */
  private boolean m_otherDriversInitialized = false;

  /** cached debug setting */
  private boolean m_debug;

  /** Mutex to lock the system configuration. */
  private final ReadWriteLock m_configLock = new ReadWriteLock();

  /** The system configuration. */
  private CFGOOSP m_config;

  /** The bootstrap system configuration. */
  private CFGOBootstrap m_bootstrapConfig;

  /** lazily initialized trust settings */
  private final LazyAllocator< OSPTrust > m_trust = new LazyAllocator< OSPTrust >(
    new LazyAllocator.HasAllocate< OSPTrust >()
    {
      @Override
      public OSPTrust allocate()
      {
        try
        {
          // Built on the first get() from the configuration current at that moment; setConfig and
          // stop reset the allocator so the next get() rebuilds. All three checked failures
          // surface as IllegalStateException.
          return OSPTrust.construct( getConfig() );
        }
        catch ( final OSPTrustStoreUnavailableException e )
        {
          throw new IllegalStateException( "Error initializing OSP trust", e );
        }
        catch ( final OSPKeyStoreUnavailableException e )
        {
          throw new IllegalStateException( "Error initializing OSP trust", e );
        }
        catch ( final CoreInitializationException e )
        {
          throw new IllegalStateException( "Error initializing OSP trust", e );
        }
      }
    }
  );

  /**
   * JWT factory used to obtain an encapsulation of JWTs from tenant-issued requests.
   * Used to find the tenant by the "issuer" claim when tokens specifying subject scope are
   * used by OSP admins.
   */
  private final LazyAllocator< SignedJWTFactory< ?, ? > > m_bearerAuthJwtFactory =
    new LazyAllocator< SignedJWTFactory< ?, ? > >(
    new LazyAllocator.HasAllocate< SignedJWTFactory< ?, ? > >()
    {
      @Override
      public SignedJWTFactory< ?, ? > allocate()
      {
        final SignedJWTFactory< ?, ? > ret = GenericSignedJWTFactory.getNewInstance();
        // Signature verification and claim validation are off. The token is parsed only to read
        // its issuer, and that result only chooses which tenant's authorize is called.
        ret.setValidate( false );
        ret.setVerify( false );
        return ret;
      }
    }
  );

  /** Object that contains all the driver configurations needed by log drivers. */
  private DriverContext m_logDriverContext;

  /** Object that contains all the driver configurations needed by non-file log drivers. */
  private DriverContext m_auditDriverContext;

  /** Exception encountered during startup. */
  private Exception m_startupException;

  /**
   * Get the tenant state lock.
   * 
   * @return Tenant state lock
   */
  protected ReadWriteLock getTenantLock()
  {
    return m_tenantLock;
  }

  /**
   * @return The path on disk to the root of the web application.
   */
  abstract public File getPath();

  abstract public File getPluginResourcePath();

  abstract public File getConfigContextDir();

  abstract public URL getResource( String resourcePath ) throws MalformedURLException;

  /**
   * Get the array of path elements that locates the web app under some virtual server.
   * 
   * @return Empty list for the ROOT deployment, or a context path list of folders under /
   */
  abstract public Collection< ? extends String > getWebAppContextPath();

  /**
   * Formatted context path.
   * 
   * @return Not-null, possibly empty context path, each element starting with /.
   */
  public String getWebAppContextPathString()
  {
    final StringBuilder contextPath = new StringBuilder();

    // Example: parts "a" and "b" give "/a/b"; the ROOT deployment gives "".
    for ( final String contextPathPart : this.getWebAppContextPath() )
    {
      contextPath
        .append( '/' )
        .append( contextPathPart );
    }

    return contextPath.toString();
  }

  /**
   * @return Name of web application
   */
  abstract public String getWebAppName();

  /**
   * Get the expected default location of the log file path on disk, regardless of whether it is enabled
   * and if the terminal part of the name is an actual file name or a template (pattern).
   * 
   * @return Not-null log file path; could be a file name itself
   */
  abstract public File getDefaultLogFilePath();

  /**
   * Bootstrap values to first use to instantiate logging; can be null while in startup.
   * 
   * @return Bootstrap values to first use to instantiate logging; may be null while in startup
   */
  abstract public OSPConfigurationCache.LoggerBootstrap getLoggerBootstrap();

  /**
   * Obtain the instance of the singleton OSPContext object that represents a running copy
   * of the framework. Helper method.
   * 
   * @return The OSPContext instance.
   */
  public static OSPContext getOSPContext()
  {
    return m_OSPContext;
  }

  /**
   * Constructor for subclasses; registers this instance as the singleton context.
   */
  protected OSPContext()
  {
    // Each construction replaces the singleton; getOSPContext returns the last one constructed.
    m_OSPContext = this;

    m_requestLoggerFactory = HttpRequestLoggerFactory.newFactory(
      OSPLogging.getLogger()
    );
  }

  /**
   * Get flag indicating whether logging drivers are initialized.
   * 
   * @return {@code true} indicates complete initialization, and {@code false} indicates that system restart is needed
   *         for logging to take effect
   */
  protected boolean isLoggingInitialized()
  {
    return m_loggingInitialized;
  }

  /**
   * Set flag indicating whether logging drivers are initialized.
   * 
   * @param loggingInitialized {@code true} indicates complete initialization, and {@code false} indicates that system
   *          restart is needed for logging to take effect
   */
  protected void setLoggingInitialized( final boolean loggingInitialized )
  {
    m_loggingInitialized = loggingInitialized;
  }

  /**
   * Get flag indicating whether alternate drivers (e.g. audit) are initialized.
   * 
   * @return {@code true} indicates complete initialization, and {@code false} indicates that system restart is needed
   *         for logging to take effect
   */
  protected boolean isOtherDriversInitialized()
  {
    return m_otherDriversInitialized;
  }

  /**
   * Set flag indicating whether alternate drivers (e.g. audit) are initialized.
   * 
   * @param otherDriversInitialized {@code true} indicates complete initialization, and {@code false} indicates that
   *          system restart is needed for logging to take effect
   */
  protected void setOtherDriversInitialized( final boolean otherDriversInitialized )
  {
    m_otherDriversInitialized = otherDriversInitialized;
  }

  /**
   * Get the current boolean setting for debug flag.
   * 
   * @return {@code true} if "development debug" flag is on.
   */
  public boolean isDebug()
  {
    return m_debug;
  }

  /**
   * Get the configuration state lock.
   * 
   * @return Configuration state lock
   */
  protected ReadWriteLock getConfigLock()
  {
    return m_configLock;
  }

  /**
   * Get the system configuration. Helper method.
   *
   * @return The configuration object in effect.
   */
  public CFGOOSP getConfig()
  {
    CFGOOSP ret = null;

    // Returns null until setConfig has run.
    try ( final ReadWriteLock.LockState configLockState = this.getConfigLock().lockForRead() )
    {
      ret = m_config;
    }

    return ret;
  }

  /**
   * Set the system configuration object.
   *
   * @param systemConfig The configuration object.
   */
  public void setConfig( final SystemConfiguration systemConfig )
  {
    try ( final ReadWriteLock.LockState configLockState = this.getConfigLock().lockForWrite() )
    {
      // Both parts are swapped under one write lock, so readers never see a new system config
      // paired with the old bootstrap config.
      m_config = systemConfig.getSystem();
      m_bootstrapConfig = systemConfig.getBootstrap();
    }

    // The trust reset and tenant updates run after the lock is released.
    m_trust.reset();

    for ( final OSPTenant tenant : this.getTenants() )
    {
      tenant.updateConfig();
    }
  }

  /**
   * Get the bootstrap system configuration. Helper method.
   *
   * @return The configuration object in effect.
   */
  public CFGOBootstrap getBootstrapConfig()
  {
    CFGOBootstrap ret = null;

    try ( final ReadWriteLock.LockState configLockState = this.getConfigLock().lockForRead() )
    {
      ret = m_bootstrapConfig;
    }

    return ret;
  }

  /**
   * Return the HTTP request logger factory.
   *
   * @return The factory.
   */
  public HttpRequestLoggerFactory getRequestLoggerFactory()
  {
    return m_requestLoggerFactory;
  }

  public OSPTrust getTrust()
  {
    // The first call builds the trust settings and may throw IllegalStateException wrapping the
    // store or initialization failure.
    return m_trust.get();
  }

  /**
   * Return the configuration for the logging drivers.
   * 
   * @return the configuration for the logging drivers
   */
  public DriverContext getLogDriverContext()
  {
    return m_logDriverContext;
  }

  /**
   * Return the configuration for the non-file logging drivers.
   * 
   * @return the configuration for the non-file logging drivers
   */
  public DriverContext getAuditDriverContext()
  {
    return m_auditDriverContext;
  }

  /**
   * Analyze the OSP configuration to create a settings object for the common thread pool.
   * 
   * @param systemConfig The system configuration.
   * @return The resulting pool configuration.
   */
  protected static ThreadPoolConfiguration getThreadPoolConfiguration( final CFGOOSP systemConfig )
  {
    // Each call builds a new DefaultPoolThreadFactory, which advances the per-context epoch
    // counter. This happens even when only the core size is read, as in stopParallel.
    return new OSPThreadPoolConfiguration( systemConfig.getThreadPool() );
  }

  // Quick initializations that can occur very early in startup even before config exists.
  @Override
  protected void init( final Manifest inf )
  {
    super.init( inf );

    // Create the HTTP traffic monitor
    m_incomingHTTPMonitor = new MonitorIncomingHTTP();
    m_lastRequestMonitor = new MonitorLastNRequests();
    m_ospThrottleMonitor = new MonitorOSPThrottle();

    // Puts the context in a stopped, empty state with a default health checker before any
    // configuration exists.
    m_state = OSPComponentState.STATE_STOPPED;
    m_tenants.clear();
    m_healthChecker = new OSPHealthChecker( new CFGOHealthCheck() );

    // Start resource manager
    m_ospResourceManager = new OSPResourceManager( getDeviceId() );

    // cache Image File Pool
    final File imageFileDir = new FilePathBuilder( getPath() ).
      append( "images" ).
      toAbsoluteFile();

    // The pool directory is <web app path>/images/pool, registered with the relative path
    // "images/pool".
    OSPImagePool.initialize(
      new FilePathBuilder( imageFileDir ).
        append( "pool" ).
        toAbsoluteFile(),
      "images/pool"
    );
  }

  /**
   * Obtain the exception encountered during startup.
   * 
   * @return exception noted during startup, or null
   */
  public Exception getStartupException()
  {
    return m_startupException;
  }

  /**
   * Retrieve a properties object that is shared by all of the classes in the same package
   * for the same jar or root package dir.
   * 
   * @param clazz The class id'ing the package or jar.
   * @return The shared properties, or null if the caller is not the given class or has no code source
   */
  public Properties getPackageProperties( final Class< ? > clazz )
  {
    Properties rv = null;
    try
    {
      // Only the direct caller of this method can get properties, and only for its own class; any
      // other class gets null.
      final StackUtil.CallerInfo caller = StackUtil.getCallerInformation( OSPContext.class.getName() );

      // Get jar or resource dir
      if ( clazz.getName().equals( caller.getClassName() ) )
      {
        final CodeSource cs = clazz.getProtectionDomain().getCodeSource();
        if ( cs != null )
        {
          final URL sourceURL = cs.getLocation();
          final String categoryName = caller.getPackageName();
          // Example: code source "file:/lib/x.jar" and package "a.b" give the key
          // "file:/lib/x.jar/a.b". All classes of one package in one jar share a single Properties
          // object.
          final String propertyKey = new StringBuilder().
            append( sourceURL.toString() ).
            append( '/' ).
            append( categoryName ).
            toString();

          // One lock for lookup and insert, so two callers never create separate objects for the
          // same key. The returned object is shared and mutable.
          synchronized ( m_packageProperties )
          {
            rv = m_packageProperties.get( propertyKey );
            if ( rv == null )
            {
              rv = new Properties();
              m_packageProperties.put( propertyKey, rv );
            }
          } // end synchronized
        } // jar
      } // current class
    } // end try
    catch ( final SecurityException e )
    {
      // Illegal to get any information about the stack
      OSPLogging.logWarning( "Unable to obtain package properties: " + e.toString() );
    }

    return rv;
  }

  /**
   * Return a Collection of the currently active tenants allowed to run on this framework.
   * Helper method.
   * 
   * @return All the tenants configured for this system.
   */
  public Collection< ? extends OSPTenant > getTenants()
  {
    Collection< ? extends OSPTenant > ret = null;

    try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForRead() )
    {
      // A copy, so callers can iterate without the lock while tenants are added or removed.
      ret = new ArrayList< OSPTenant >( m_tenants.values() );
    }

    return ret;
  }

  /**
   * Return a count of the currently active tenants allowed to run on this framework.
   * Helper method.
   * 
   * @return The number of tenants configured for this system.
   */
  public int getRunningTenantCount()
  {
    int ret = -1;

    try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForRead() )
    {
      ret = m_tenants.size();
    }

    return ret;
  }

  /**
   * Retrieve a reference to the OSPTenant object with the matching identifier if and only 
   * if it is currently running. Helper method.
   * 
   * @param tenantId The tenant identifier.
   * @return The OSPTenant or null.
   */
  public OSPTenant getTenant( final String tenantId )
  {
    OSPTenant ret = null;

    try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForRead() )
    {
      // The map uses a case-insensitive comparator, so "Acme" and "ACME" find the same tenant.
      ret = m_tenants.get( tenantId );
    }

    return ret;
  }

  /**
   * Add an OSPTenant object to the set of active tenants, unless one with the same identifier exists.
   * 
   * @param tenant The tenant to add.
   * @return Always {@code false}.
   */
  protected boolean addTenant( final OSPTenant tenant )
  {
    if ( tenant != null )
    {
      try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForWrite() )
      {
        // An existing entry is never replaced; the first tenant registered under an id stays.
        if ( !m_tenants.containsKey( tenant.getId() ) )
        {
          m_tenants.put( tenant.getId(), tenant );
        }
      }
    }

    return false;
  }

  /**
   * Remove an OSPTenant object from the set of active tenants.
   * 
   * @param tenantId The identifier of the tenant to remove.
   * @return {@code true} if the tenant was removed.
   */
  protected boolean removeTenant( final String tenantId )
  {
    try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForWrite() )
    {
      return m_tenants.remove( tenantId ) != null;
    }
  }

  /**
   * Retrieve the current running state of the OSP framework. Helper method.
   * 
   * @return The running state.
   */
  public OSPComponentState getState()
  {
    return m_state;
  }

  public ResourceDescManager getOSPResourceManager()
  {
    return m_ospResourceManager;
  }

  @Override
  public ResDesc resolve( final String key )
  {
    ResDesc rv = null;
    if ( null != getOSPResourceManager() )
    {
      rv = getOSPResourceManager().resolve( key );
    }
    else
    {
      // Without a resource manager an "invalid" placeholder is returned. With one, a null lookup
      // falls back to its empty descriptor.
      rv = new EmptyResDesc( "invalid" );
    }
    if ( null == rv )
    {
      rv = getOSPResourceManager().getEmptyResDesc();
    }
    return rv;
  }

  public void setAllowMonitorRequestsPerPath( final boolean allow )
  {
    m_allowMonitorRequestsPerPath = allow;
  }

  public boolean getAllowMonitorRequestsPerPath()
  {
    return m_allowMonitorRequestsPerPath;
  }

  public SpectrometerPairMap getMonitorRequestsPerPath()
  {
    return m_monitorRequestsPerPath;
  }

  public void resetMonitorRequestsPerPath()
  {
    m_monitorRequestsPerPath.empty();
  }

  public void resetMonitorRequestsPerPath( final long milliSeconds )
  {
    long nonZeroMilliSeconds = milliSeconds;
    // Windows under one second are raised to 1000 ms, so zero or negative input gives a one-second
    // window.
    if ( milliSeconds < 1000L )
    {
      nonZeroMilliSeconds = 1000L;
    }
    // MessageFormat formats the long for the default locale, so 1000 may appear as "1,000".
    final String description = MessageFormat.format(
      "Over Last {0} Milliseconds",
      nonZeroMilliSeconds
    );

    // Replaces the whole map, dropping every count collected so far.
    m_monitorRequestsPerPath = new SpectrometerPairMap(
      description,
      400,
      nonZeroMilliSeconds,
      "Historical",
      300
    );
  }

  public void monitorRequestByPath( final String path, final long milliSeconds )
  {
    if ( m_allowMonitorRequestsPerPath )
    {
      // Nothing is recorded until setAllowMonitorRequestsPerPath(true).
      m_monitorRequestsPerPath.add( path, milliSeconds );
    }
  }

  /**
   * Determine the debugging setting in effect based on a provided setting and
   * a forced override from the JVM configuration tree.
   * 
   * @param providedSettings Configuration-provided setting.
   * @return {@code true} if in effect.
   */
  public static boolean getDebugSetting(
    final Iterable< ? extends HasDebugSetting > providedSettings )
  {
    // A defined JVM-level value overrides all provided settings
    TernaryValue setting = TernaryValue.UNDEFINED.fromXml(
      System.getProperty( PROP_DEBUG_OVERRIDE )
    );

    // Not set to true or false value at JVM level, so pick up whatever supplied; more than
    //  one can be supplied, so stop at the first defined value
    if ( setting == TernaryValue.UNDEFINED && providedSettings != null )
    {
      final Iterator< ? extends HasDebugSetting > i = providedSettings.iterator();

      // The update clause fetches the next setting only while the current one is still UNDEFINED,
      // so the first defined value wins. For example, UNDEFINED, FALSE, TRUE ends at FALSE and the
      // method returns false. An empty iterable leaves the setting UNDEFINED.
      for ( ;
            setting == TernaryValue.UNDEFINED &&
              i.hasNext();
            setting = i.next().getDebug() )
      {
        /* All work occurs in control statement */
      }
    }

    // Only an explicit TRUE turns debug on; UNDEFINED counts as off.
    return setting == TernaryValue.TRUE;
  }

  protected void set(
    final SystemConfiguration systemConfig,
    final boolean fatal
  )
    throws CoreException
  {
    // A configuration without a system part is ignored: nothing is marked, reset or started.
    if ( systemConfig.getSystem() != null )
    {
      systemConfig.getSystem().markAllDirty();
      MonitorSystemEvents.getInstance().reset();
      setConfig( systemConfig );
      // fatal becomes throwOnStopTenantFailure: when true, a tenant start failure aborts the
      // framework start.
      start( fatal );
    }
  }

  public void reset( final SystemConfiguration systemConfig )
    throws CoreException
  {
    reset( systemConfig, false );
  }

  public void reset(
    final SystemConfiguration systemConfig,
    final boolean fatal
  )
    throws CoreException
  {
    // Stopping first leaves the state STATE_STOPPED, so set() makes start rebuild logging and the
    // other first-start settings.
    stop( false );
    set( systemConfig, fatal );
  }

  /**
   * Reset the tenant
   * 
   * @param tenantId The tenant id.
   */
  public void set( final String tenantId )
    throws CoreException
  {
    // Stop it.
    final OSPTenant existingTenant = getTenant( tenantId );
    if ( null != existingTenant )
    {
      // Removed from the map before stopping, as in stop(String).
      removeTenant( tenantId );
      existingTenant.stop( false );
    }

    // Put the new configuration in place
    final CFGOOSP.TenantConfig tconfig = getConfig().getTenantConfig( tenantId );
    // Only a tenant still present in the configuration is started again; one removed from it stays
    // stopped.
    if ( tconfig != null )
    {
      tconfig.getConfig().markAllDirty();

      // Start it again.
      start( tenantId );
    }
  }

  /**
   * stop silently ignores unknown ids, while start throws InvalidParameterException for a tenant
   * that is not running.
   */
  public void set(
    final String tenantId,
    final String serviceId
  )
    throws Exception
  {
    // Stop it
    stop( tenantId, serviceId );

    // Start it again
    start( tenantId, serviceId );
  }

  public void setLogging()
    throws CoreException
  {
    final CFGOOSP systemConfig = getConfig();

    // Initialize system loggers.
    startLoggingDrivers( systemConfig );

    // Initialize other (e.g. audit) drivers.
    startOtherDrivers( systemConfig );

    // Tenant loggers. Tenants may not be initialized if this occurs during startup.
    final Collection< ? extends OSPTenant > runningTenants = this.getTenants();

    // With no running tenants, as during startup, only the system drivers are set.
    if ( !CollectionUtil.isEmpty( runningTenants ) )
    {
      for ( final CFGOTenant tconfig : systemConfig.getAllTenants() )
      {
        // Running tenants are matched by configured id; one no longer in the configuration is
        // skipped.
        final OSPTenant runningTenant = CollectionUtil.findById( tconfig.getId(), runningTenants );
        if ( runningTenant != null )
        {
          runningTenant.setLogging();
        }
      }
    }
  }

  public void setLogging( final String tenantId )
    throws CoreException
  {
    final OSPTenant tenant = getTenant( tenantId );
    if ( tenant != null )
      tenant.setLogging();
  }

  public void start( final SystemConfiguration cfg )
    throws CoreException
  {
    // Add/update the configuration
    setConfig( cfg );

    // Start all of the configured tenants
    start( false );
  }

  /**
   * Report findings of validation. Allows the validation to be done
   * against both system and tenant configurations without too much extra code.
   * 
   * @param tenantOverride Override of system options by tenant options, else, same object
   * @param validation Collected validation messages
   * @param componentId Component ID to check for already-registered errors
   * @param messageId Message ID to record in monitor system
   * @param builder Multi-level log message builder
   * @param level Message level, starting at 0
   * @param tenantsOverriden Further option sources; empty for system configuration
   * @throws ValidationException Terminal failure detected
   */
  private void reportValidation(
    final HasValidationOptions tenantOverride,
    final ValidationMessages validation,
    final String componentId,
    final String messageId,
    final LogMessageBuilder builder,
    final int level,
    final HasValidationOptions... tenantsOverriden
  )
    throws ValidationException
  {
    if ( !validation.isEmpty() )
    {
      // Any message, even an informational one, starts with fail set; only the mitigation test
      // below clears it.
      boolean fail = true;

      // Errors are tolerated only if mitigation is enabled and all of them are entity errors
      if ( validation.anyErrors() &&
           tenantOverride.isMitigateValidationErrors( tenantsOverriden ) &&
           !validation.anyNonEntityErrors() )
      {
        // Mitigation needs errors to be present, the option to be enabled across the given
        // sources, and every error to be an entity error.
        fail = false;
      }

      // Tracks the most severe level seen. MONITORED is the floor, replaced by any level of higher
      // severity.
      MonitoredEvent.SystemEventLevel bestEvent = MonitoredEvent.SystemEventLevel.MONITORED;
      for ( final ValidationMessage vm : validation )
      {
        // Get highest level of event seen in collection
        MonitoredEvent.SystemEventLevel lvm;
        switch ( vm.getLevel() )
        {
          case ERROR:
            lvm = MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS;
            break;

          case WARNING:
            lvm = MonitoredEvent.SystemEventLevel.WARNING;
            break;

          default:
            lvm = MonitoredEvent.SystemEventLevel.INFORMATION;
        }

        // ERROR maps to FUNCTIONAL_LOSS, WARNING to WARNING, and anything else to INFORMATION.
        if ( lvm.getSeverity() > bestEvent.getSeverity() )
        {
          bestEvent = lvm;
        }

        // Every message is recorded as a system event, whether or not validation ends up failing.
        MonitorSystemEvents.getInstance().add( componentId, lvm, messageId, vm.toString() );
      }

      final String messageText = validation.toString();
      // An empty overrides array marks the system configuration. start(String) passes the system
      // config as an override, so its messages read "tenant".
      final String configName = ArrayUtil.isEmpty( tenantsOverriden ) ? "system" : "tenant";

      if ( validation.anyErrors() )
      {
        try ( final LogMessageBuilder.LevelState state = builder.pushLevel( Level.SEVERE ) )
        {
          StringUtil.labelTerse( builder, "Validation of " + configName + " configuration resulted in one or more errors", level );
          builder.append( StringUtil.getIndent( 2 ) );
          StringUtil.appendWithIndent( builder, messageText, 2 );
        }
      }
      else if ( validation.anyWarnings() )
      {
        try ( final LogMessageBuilder.LevelState state = builder.pushLevel( Level.WARNING ) )
        {
          StringUtil.labelTerse( builder, "Validation of " + configName + " configuration resulted in one or more warnings", level );
          builder.append( StringUtil.getIndent( 2 ) );
          StringUtil.appendWithIndent( builder, messageText, 2 );
        }
      }
      else if ( builder.isLoggableTerse() )
      {
        StringUtil.labelTerse( builder, "Validation of " + configName + " configuration resulted in the following messages", 1 );
        builder.append( StringUtil.getIndent( 2 ) );
        StringUtil.appendWithIndent( builder, messageText, 2 );
      }

      // Do we fail?
      if ( fail && bestEvent == MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS )
      {
        // Warnings and informational messages never throw. Errors throw unless mitigated. For
        // example, two entity errors with mitigation on are logged at SEVERE, but startup
        // continues.
        throw new ValidationException( "Validation failed", validation );
      }
    }
  }

  protected void start( final boolean throwOnStopTenantFailure )
    throws CoreException
  {
    // The configuration must already be set; set() and start(SystemConfiguration) call setConfig
    // first.
    final CFGOOSP systemConfig = this.getConfig();

    // Initialize state for the thread pool.
    CommonThreadPool.initialize( OSPContext.getThreadPoolConfiguration( systemConfig ) );

    // Initialize random number pool
    RandomUtil.setPoolParameters( 10, 30000L );

    // Create audit object
    final AuditEvent audit = OSPLogging.
      buildLifeCycleAudit(
        XdasTaxonomy.XDAS_AE_START_SYS,// Taxonomy
        Level.INFO
      );
    audit.
      xdasOutcome( XdasOutcome.XDAS_OUT_SUCCESS ).
      eventDescription( "Start OSP framework" );

    audit.setDefaultTargetHost();

    // Perform the startup inside a try block so that the finally block always executes and logs the audit event
    //  for this startup activity.

    try
    {
      // cache debug setting
      m_debug = systemConfig.getDebug() == TernaryValue.TRUE;

      // Trigger initialization of trust configuration, if the default behavior
      //  has not been overridden.
      if ( !PropertiesUtil.getBooleanProperty( System.getProperties(), PROP_LAZY_TRUST_INITIALIZATION, false ) )
      {
        try
        {
          // Unless the lazy property is true, trust is built now, so store failures stop startup.
          // The wrapper's cause is rethrown so the failure handling below reports the original
          // exception.
          this.getTrust();
        }
        catch ( final IllegalStateException e )
        {
          // Upper-level exception is just a wrapper
          if ( e.getCause() != null )
            throw e.getCause();
          else
            throw e;
        }
      }

      // Driver context for the system log drivers
      m_logDriverContext = new SystemLogDriverContext();

      // Remove the context validation messages just before
      // reporting the new set.
      MonitorSystemEvents.getInstance().removeAllEventsOfType(
        "osp.system.events",
        "osp.config.validation"
      );

      // Perform context validation.
      try ( final ValidationMessages validation = new ValidationMessages() )
      {
        // Whether validation errors may be mitigated
        validation.setMitigateErrors( systemConfig.isMitigateValidationErrors() );

        try ( final LogMessageBuilder builder = new LogMessageBuilder(
          Level.CONFIG, Level.FINEST, OSPLogging.getLogger()
        ) )
        {
          systemConfig.validate( validation );

          this.reportValidation(
            systemConfig,
            validation,
            "osp.system.events",
            "osp.config.validation",
            builder,
            0
          );

        }
        catch ( final ValidationException e )
        {
          // Rethrown with the collected messages; the outer catch then aborts the whole start.
          throw new OSPConfigurationValidationException( e.getMessages() );
        }
      } // End of scoped try with resources

      // Build out entry points and ports

      m_entryPoints.clear();
      // Entry points are rebuilt on every start. Disabled ones are left out and so report as
      // closed.
      for ( final CFGOEntryPoint entUser : systemConfig.getEntryPoints() )
      {
        if ( entUser.isEnabled() )
        {
          m_entryPoints.put( entUser.getName(), entUser );
        }
      }

      // Specify a default entry point if the user did not.
      if ( CollectionUtil.isEmpty( m_entryPoints ) )
      {
        // With no enabled entry point, a "Main" entry point with controlled access is supplied.
        m_entryPoints.put( "Main", new CFGOEntryPoint( "Main", CFGOEntryPoint.Access.CONTROLLED ) );
      }

      // If the user made changes to the logging element, or this is a first startup,
      //  then repackage up the log drivers
      if ( null != systemConfig.getMarkupItem( CFGOMarkupDirty.class ) ||
           OSPComponentState.STATE_STOPPED == getState()
      )
      {
        // Initialize system logger, if necessary
        this.startLoggingDrivers( systemConfig );

        // Initialize state for non-file log drivers.
        m_auditDriverContext = new SystemAuditDriverContext();

        // Configure other (e.g. audit) drivers, if necessary
        this.startOtherDrivers( systemConfig );

        // Load and report health check configuration
        CFGOHealthCheck cfgohc = systemConfig.getHealthCheck();
        if ( cfgohc == null )
        {
          cfgohc = new CFGOHealthCheck();
        }
        // A configuration without a health-check block gets a default one, so m_healthChecker is
        // non-null after this branch.
        m_healthChecker = new OSPHealthChecker( cfgohc );

        if ( OSPLogging.isLoggableConfig() )
        {
          try ( final LogMessageBuilder msg = new LogMessageBuilder(
            Level.CONFIG, OSPLogging.getLogger()
          ) )
          {
            if ( systemConfig != null && msg.isLoggableVerbose() )
            {
              StringUtil.labelTerse( msg, "System configuration", 0 );

              // Avoid dumping config for all tenants; they will be logged later
              final boolean suppress = systemConfig.isSuppressTenantToString();
              // Tenant output is suppressed only for this dump; the finally restores the caller's
              // flag even if toStringVerbose throws.
              systemConfig.setSuppressTenantToString( true );
              try
              {
                StringUtil.toStringVerbose( msg, systemConfig, 1 );
              }
              finally
              {
                systemConfig.setSuppressTenantToString( suppress );
              }
            }
          }
        }

        // Set system level TCP timeout value for LDAP bind
        setTCPTimeoutLDAP( systemConfig.getLdapBindTimeout() );

        // Set system level socket timeout value for LDAP read
        setLdapReadTimeout( systemConfig.getLdapReadTimeout() );

        // Set system level TCP timeout value for HTTP requests
        setTCPTimeoutREQUEST( systemConfig.getTCPTimeoutRequest() );

        // Set system level throttle settings
        loadThrottleSettings( systemConfig );
      }

      //
      // Startup all configured tenants (applications) concurrently or serially
      //

      final Collection< ? extends CFGOOSP.TenantConfig > tenantConfigs = systemConfig.getTenantConfigs();

      // Check the configuration setting for how the tenants are to be started.
      if ( tenantConfigs.size() < 2 ||
           systemConfig.getTenantStartup().getMode() == CFGOTenantStartup.Mode.SEQUENTIAL
      )
      {
        // Start the configured tenants sequentially
        this.startSequential( throwOnStopTenantFailure, tenantConfigs );
      }
      else
      {
        // Start the configured tenants concurrently
        this.startParallel( throwOnStopTenantFailure, tenantConfigs );
      }

      // At this point all tenants have been started.
      m_state = OSPComponentState.STATE_STARTED;
    }
    catch ( final Throwable t )
    {
      // Messages carried by a ValidationException were already logged by reportValidation, so only
      // a short line is added for them. Other failures get a stack trace, or go to stderr when
      // SEVERE is not loggable.
      if ( !( t instanceof ValidationException ) )
      {
        if ( OSPLogging.getLogger().isLoggableSevere() )
        {
          StackUtil.logThrowable(
            "OSP framework start failure",
            t,
            OSPLogging.getLogger()
          );
        }
        else
        {
          // Print trace messages to stderr for visibility if it is immediately necessary.
          System.err.println(
            StackUtil.extractMessages( t )
          );
        }
      }
      else
      {
        // Log a global message, because the problem has been reported elsewhere
        OSPLogging.getLogger().log(
          Level.SEVERE,
          "OSP framework start failure."
        );
      }

      // Wrap in OSP exception for the audit
      final OSPFrameworkStartException osps = new OSPFrameworkStartException( t );

      // The audit keeps all chained messages, joined by ", ", and is marked failed; the finally
      // below emits it.
      audit.setEventLogData(
        "OSP framework start failure: " +
          StackUtil.extractMessages( t, ", " )
      );
      audit.xdasOutcome( XdasOutcome.XDAS_OUT_FAILURE );

      // Shutdown everything that might have been started; stop tolerates
      //  a start that never completed.
      this.stop( false );

      // stop(false) has already run, so tenants, drivers and the thread pool started so far are
      // torn down before the wrapped exception propagates.
      throw osps;
    }
    finally
    {
      // Runs on success and failure alike.
      if ( OSPLogging.isAuditableInfo( XdasTaxonomy.XDAS_AE_START_SYS ) )
      {
        OSPLogging.audit( audit );
      }
    } // End of finally using audit event
  }

  /**
   * Start and wait for each tenant in sequential order.
   * @param throwOnStopTenantFailure if true, exception should be thrown if a tenant failure occurs
   * @param tenantConfigs The tenants.
   */
  private void startSequential(
    final boolean throwOnStopTenantFailure,
    final Collection< ? extends CFGOOSP.TenantConfig > tenantConfigs
  )
    throws CoreException
  {
    for ( final CFGOOSP.TenantConfig tconfig : tenantConfigs )
    {
      try
      {
        // Tenants start in configuration order. Each failure is logged and recorded as a
        // FUNCTIONAL_LOSS event. When throwOnStopTenantFailure is true the loop stops at the first
        // failure, leaving later tenants unstarted.
        this.start( tconfig.getId() );
      }
      catch ( final CoreException ce )
      {
        OSPLogging.getLogger().log(
          Level.SEVERE,
          "Tenant \"" + tconfig.getLoggableName() + "\" failed to start."
        );

        // Monitor the failure.
        final MonitoredEventParameters params = new MonitoredEventParameters();
        params.addStructuredDataItem( "exception", ce );
        params.addDescription( "Failed to start." );
        MonitorSystemEvents.getInstance().add(
          HealthCheckDefinitions.getTenantComponentId( tconfig.getId(),
            "system.events" ),
          MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
          "osp.configuration.tenant.load.failure",
          params
        );

        // If the user set it, propagate the exception.
        if ( throwOnStopTenantFailure )
          throw ce;
      }
    }
  }

  /**
   * Start each tenant concurrently and wait for all.
   * @param throwOnStopTenantFailure if true, exception should be thrown if a tenant failure occurs
   * @param tenantConfigs The tenants.
   */
  private void startParallel(
    final boolean throwOnStopTenantFailure,
    final Collection< ? extends CFGOOSP.TenantConfig > tenantConfigs
  )
    throws CoreException, InterruptedException, ExecutionException
  {
    final Collection< Callable< TenantStartResult > > batch =
      new ArrayList< Callable< TenantStartResult > >( tenantConfigs.size() );

    for ( final CFGOOSP.TenantConfig tconfig : tenantConfigs )
    {
      // TenantStart is an inner class, so each task calls back into this context's start(String).
      batch.add( this.new TenantStart( tconfig ) );
    }

    // Start the tenants concurrently
    final Collection< Future< TenantStartResult > > tasks =
      CommonThreadPool.getExecutor().invokeAll( batch );

    // invokeAll returns only after every task is done, so the get() calls below never block.
    // TenantStart catches all failures, so get() reports them as results rather than throwing.
    // Every failure is logged and monitored, but only the first in collection order is rethrown.
    CoreException ce = null;

    // Collect the results.
    for ( final Future< TenantStartResult > task : tasks )
    {
      if ( task.get().getException() != null )
      {
        if ( ce == null )
          ce = task.get().getException();

        OSPLogging.getLogger().log(
          Level.SEVERE,
          "Tenant \"" +
          task.get().getTenantConfig().getLoggableName() +
          "\" failed to start."
        );

        // Monitor the failure.
        final MonitoredEventParameters params = new MonitoredEventParameters();
        params.addStructuredDataItem( "exception", task.get().getException() );
        params.addDescription( "Failed to start." );
        MonitorSystemEvents.getInstance().add(
          HealthCheckDefinitions.getTenantComponentId( task.get().getTenantConfig().getId(),
            "system.events" ),
          MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS,
          "osp.configuration.tenant.load.failure",
          params
        );
      }
    }

    // If the user set it, propagate the exception (if any).
    if ( ce != null && throwOnStopTenantFailure )
      throw ce;
  }

  /**
   * Create and start the system-level drivers.
   * 
   * @param loggerConfig the logging configuration block to use
   * @throws CoreException if there is an issue starting the system-level drivers
   */
  protected void startLoggingDrivers( final HasLoggingConfig loggerConfig )
    throws CoreException
  {
    // Initialize system logger, if necessary
    if ( isLoggingInitialized() ) // NOSONAR
    {
      // Returns at once while the flag is set. New logging settings take effect only after
      // stopDrivers clears the flag, as stop() does.
      return;
    }
    // Drivers left from an earlier run are closed before the default file logger is set up again.
    OSPLogging.deinitialize();
    OSPLogging.initialize( getOSPContext().getDefaultLogFilePath() );

    final ClassLoader loader = OSPConfigurationCache.getOSPSystemClassLoader();
    for ( final CFGOLogger cfgol : loggerConfig.getLoggers() )
    {
      // Only file drivers here; the others are started by startOtherDrivers
      if ( cfgol.isEnabled() &&
           cfgol.getDriverType() == ConfigLogging.LoggingType.FILE )
      {
        // File drivers get the log driver context, which start() creates before calling this;
        // setLogging() reuses the one from the last start.
        OSPLogging.add( loader, cfgol, getLogDriverContext() );
      }
    }
    // The flag is set only after every driver was added. If add throws, it stays false and the
    // next call starts over.
    setLoggingInitialized( true );
    // Set only once drivers exist; stopDrivers sets it back to null.
    SystemLogger.setLogger( SystemLoggerImpl.INSTANCE );
  }

  /**
   * Create and start the alternate (e.g. audit) drivers.
   * 
   * @param loggerConfig the logging configuration block to use
   * @throws CoreException if there is an issue starting the log drivers
   */
  protected void startOtherDrivers( final HasLoggingConfig loggerConfig )
    throws CoreException
  {
    // Initialize other drivers, if necessary
    if ( isOtherDriversInitialized() ) // NOSONAR
    {
      return;
    }
    final ClassLoader loader = OSPConfigurationCache.getOSPSystemClassLoader();

    for ( final CFGOLogger cfgol : loggerConfig.getLoggers() )
    {
      // Non-file drivers only
      if ( cfgol.isEnabled() &&
           cfgol.getDriverType() != ConfigLogging.LoggingType.FILE )
      {
        // Non-file drivers get the audit context, whose logger is the system logger. Both start()
        // and setLogging() start the file drivers first.
        OSPLogging.add( loader, cfgol, getAuditDriverContext() );
      }
    }

    setOtherDriversInitialized( true );
  }

  /**
   * Stop ALL system drivers.
   */
  protected void stopDrivers()
    throws CoreException
  {
    try
    {
      OSPLogging.deinitialize();
    }
    finally
    {
      // The flags are cleared in the finally, so a failing deinitialize still lets the next start
      // rebuild every driver.
      setOtherDriversInitialized( false );
      setLoggingInitialized( false );

      SystemLogger.setLogger( null );
    }
  }

  public void start( final String tenantId )
    throws CoreException
  {
    final CFGOOSP systemConfig = this.getConfig();

    final CFGOOSP.TenantConfig tc = systemConfig.getTenantConfig( tenantId );
    // The tenant must exist in the current system configuration; being in the running map is not
    // enough.
    if ( tc == null )
    {
      throw new CoreInitializationException(
        "Unable to start tenant " + tenantId + "; no such identifier found."
      );
    }
    final CFGOTenant config = tc.getConfig();

    // Create an audit object for the tenant startup.
    final AuditEvent audit = OSPLogging.
      buildLifeCycleAudit(
        XdasTaxonomy.XDAS_AE_INVOKE_SERVICE, // Taxonomy
        Level.INFO
      );
    audit.
      xdasOutcome( XdasOutcome.XDAS_OUT_SUCCESS ).
      eventDescription( "Start tenant " + config.getId() ).
      defaultTargetHost();

    try
    {
      // Give the cluster messaging manager the system logger if the tenant uses clustering.
      if ( tc.getConfig().getEffectiveClusterSettings( systemConfig ).isEnabled() &&
           ClusterMessagingManager.getInstance().getLogger() == NullCommonLogger.INSTANCE )
      {
        // The cluster manager gets the system logger once, the first time a clustering tenant
        // starts while the manager still holds the null logger.
        ClusterMessagingManager.getInstance().setLogger( OSPLogging.getLogger() );
      }

      // Load and perform context-level validation.
      try ( final LogMessageBuilder builder = new LogMessageBuilder(
        Level.INFO, Level.FINER, OSPLogging.getLogger()
      ) )
      {
        StringUtil.messageTerse( builder, "Preparing to start " + config.getLoggableName(), 0 );

        // Remove the tenant's validation messages just before
        // reporting the new set.

        final String componentId = HealthCheckDefinitions.getTenantComponentId( config.getId(),
          "system.events" );

        MonitorSystemEvents.getInstance().removeAllEventsOfType(
          componentId,
          "tenant.config.validation"
        );

        // Do the validation
        try ( final ValidationMessages validation = new ValidationMessages() )
        {
          // Sets the mitigate validation errors attribute for validation of this tenant.
          // Tenant gets the entire system, not just item that it needs, for validation.
          validation.setMitigateErrors( config.isMitigateValidationErrors( systemConfig ) );

          // Specific tenant validation first
          config.validate( validation );

          // Context validation second
          config.validate( new TenantLevelResolver( config ), validation );

          try
          {
            // The system configuration is passed as a further option source, so mitigation
            // considers tenant and system options together.
            this.reportValidation(
              config,
              validation,
              componentId,
              "tenant.config.validation",
              builder,
              1,
              systemConfig
            );
          } // End of configuration problems

          catch ( final ValidationException e )
          {
            throw new OSPTenantConfigurationValidationException(
              config.getId(),
              e.getMessages()
            );
          } // End of tenant validation exception
        } // End of resource scope
      } // End of logging try with resources

      // Is this tenant already started?
      OSPTenant tenant = getTenant( config.getId() );
      // An already running tenant is restarted in place and keeps its map entry.
      if ( null != tenant )
      {
        // If it already exists, just restart it.
        tenant.startTenant();
      }
      else
      {
        // Create/start a new tenant
        tenant = new OSPTenant( config.getId() );
        tenant.startTenant();
        // A new tenant is added only after startTenant succeeded. If it throws, the catch below
        // removes the id, so a failed tenant is not left in the map.
        addTenant( tenant );
      }

      // Update the audit with the target service to better correlate associated audit events.
      audit.setTargetSvcName(
        tenant.getComponentName()
      );
    }
    catch ( final CoreException ce )
    {
      // Disallow the tenant
      removeTenant( config.getId() );

      // Propagate initialization failure
      throw ce;
    }
    finally
    {
      if ( OSPLogging.isAuditableInfo( XdasTaxonomy.XDAS_AE_START_SYS ) )
      {
        OSPLogging.audit( audit );
      }
    }
  }

  public void start(
    final String tenantId,
    final String serviceId
  )
    throws GeneralSecurityException, CoreException
  {
    // Both ids must be non-empty and the tenant must be running. Otherwise
    // InvalidParameterException, which is unchecked, is thrown.
    if ( StringUtil.isDefined( tenantId ) &&
         StringUtil.isDefined( serviceId ) )
    {
      final OSPTenant tenant = getTenant( tenantId );

      if ( null != tenant )
      {
        tenant.startService( serviceId );
      }
      else
      {
        throw new InvalidParameterException(
          "Tenant " + tenantId + " does not exist."
        );
      }
    }
    else
    {
      throw new InvalidParameterException(
        "Tenant identifier and service identifier must be specified."
      );
    }
  }

  private void stopSequential(
    final boolean fromEndDoc,
    final Collection< ? extends OSPTenant > tenants
  )
  {
    for ( final OSPTenant tenant : tenants )
    {
      try
      {
        // Each failure is logged and the loop continues, so one tenant cannot keep the others
        // running.
        tenant.stop( fromEndDoc );
      }
      catch ( final CoreException e )
      {
        StackUtil.logThrowable(
          "Error stopping tenant " + tenant.getId(),
          e,
          OSPLogging.getLogger()
        );
      }
    }
  }

  private void stopParallel(
    final boolean fromEndDoc,
    final Collection< ? extends OSPTenant > tenants
  )
  {
    final Collection< Callable< TenantStopResult > > batch =
      new ArrayList< Callable< TenantStopResult > >( tenants.size() );

    for ( final OSPTenant tenant : tenants )
    {
      batch.add( this.new TenantStop( tenant, fromEndDoc ) );
    }

    // A separate executor, sized to the configured core pool size, runs the stop tasks. The common
    // thread pool is shut down only later in stop().
    final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(
      OSPContext.getThreadPoolConfiguration( this.getConfig() ).getCoreThreadPoolSize(),
      new ShutdownThreadFactory()
    );

    // Stop the tenants concurrently on a dedicated executor
    Collection< Future< TenantStopResult > > tasks = null;
    try
    {
      tasks = executor.invokeAll( batch );
    }
    catch ( final Throwable e )
    {
      // Not expected; log only
      StackUtil.logThrowable(
        "Unexpected error scheduling multiple tenant stop tasks",
        e,
        OSPLogging.getLogger()
      );
      // If scheduling fails, no results are collected. The caller has already removed the tenants
      // from the map.
      return;
    }
    finally
    {
      // Runs after invokeAll returned, so every task has finished and this only releases the
      // threads.
      executor.shutdownNow();
    }

    // Collect the results.
    for ( final Future< TenantStopResult > task : tasks )
    {
      try
      {
        // get() cannot block here. A failure is logged by tenant name only; its exception is not
        // logged.
        if ( task.get().getException() != null )
        {
          OSPLogging.getLogger().log(
            Level.SEVERE,
            "Tenant \"" + task.get().getTenant().getLoggableName() + "\" failed to stop correctly."
          );
        }
      }
      catch ( final Throwable e )
      {
        // Does not occur after synchronous invocation; ignore
      }
    }
  }

  public void stop( final boolean fromEndDoc )
  {
    // Stop the system and all child services, then the logging drivers.
    Throwable outcomeIssue = null;

    // Everything is in one try. The first Throwable, including an interrupt during the wait below,
    // ends the sequence and is reported only through the audit.
    try
    {
      // Note the time
      final long timeBegin = System.currentTimeMillis();

      // Save logging config before it is shut down
      final Level loggingLevel = OSPLogging.getLevel();
      // Read now because stopDrivers clears the loggers; the console logger used afterwards is
      // rebuilt from these values.
      final boolean dev = OSPLogging.isDebugMode();

      // Deassign all the ports. End-user entry points will be unusable.
      m_entryPoints.clear();

      // State becomes stopped before waiting, so the next start() treats its run as a first start
      // and rebuilds logging, health check, timeouts and throttle settings.
      m_state = OSPComponentState.STATE_STOPPED;

      //
      // Wait for active requests to finish
      //

      final MonitorIncomingHTTP theMonitor = this.getIncomingHTTPMonitor();

      // Unless shutting down the context, the calling request itself counts as active
      final int requestThreshold = fromEndDoc ? 0 : 1;

      if ( theMonitor != null )
      {
        OSPLogging.logFinest(
          "Monitor total active requests: " +
          theMonitor.getTotalActiveRequests()
        );
      }
      else
        OSPLogging.logFinest( "No monitor." );

      // If there are no other threads than this thread, it should be safe to
      // proceed.
      if ( theMonitor != null && theMonitor.getTotalActiveRequests() > requestThreshold )
      {
        // Each pass sleeps 250 ms, and the loop allows at most 41 sleeps because --times reaches 0
        // after the 41st: 41 × 250 ms = 10.25 s. Requests still active after that are not
        // interrupted, and shutdown goes on anyway.
        int times = 41; // Equates to about 10.25 seconds
        do
        {
          // A quarter-second.
          Thread.sleep( 250 );
        } // Give them a little more time to finish.
        while ( --times > 0 && theMonitor.getTotalActiveRequests() > requestThreshold );

        // times is 0 only when the sleep budget ran out. Because && short-circuits, the active
        // count is not read again on that last pass, so this message can appear even if the last
        // request finished during the final sleep.
        if ( times == 0 )
        {
          // Note the condition even if we don't care.
          OSPLogging.logInfo(
            "OSP webapp context shutting down while " +
            theMonitor.getTotalActiveRequests() +
            " threads are active."
          );
        }
      }

      // Shutdown the bypass throttle
      shutdownThrottle();

      // Remove anything based on trust references.
      TrustImpl.cleanup();

      // Take a snapshot, then clear the map under the write lock. getTenant returns null for every
      // tenant while they are being stopped.
      final Collection< ? extends OSPTenant > stopTenants = this.getTenants();

      // Remove the active tenants immediately so that no tenant can be started during system stop.
      try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForWrite() )
      {
        m_tenants.clear();
      }

      // Mirrors start: tenants stop in parallel only when there are two or more and the mode is
      // not sequential.
      if ( stopTenants.size() >= 2 &&
           this.getConfig().getTenantStartup().getMode() != CFGOTenantStartup.Mode.SEQUENTIAL
      )
      {
        // Stop the defined tenants concurrently
        this.stopParallel( fromEndDoc, stopTenants );
      }
      else
      {
        this.stopSequential( fromEndDoc, stopTenants );
      }

      // Dispose of the health checker.
      m_healthChecker = null;

      // Close ALL logging drivers. The only memory of logging config that survives
      //  is Level
      OSPLogging.logInfo( "OSP webapp context shutting down." );
      // The info line above is written while drivers still exist; everything after goes to the
      // console logger.
      stopDrivers();

      final ConsoleCommonLogger consoleLogger = new ConsoleCommonLogger( loggingLevel, dev );

      try ( final LogMessageBuilder builder = new LogMessageBuilder(
        Level.FINER, Level.FINEST, consoleLogger
      ) )
      {
        // Does a check to see if JNDI thread needs extra cleanup time
        JNDIConnectionList.cleanupIfNecessary( 1000L, builder, 0 );

        StringUtil.messageTerse(
          builder, "Shutting down common thread pool", 0 );

        StringUtil.toStringTerse( builder, "Shutdown now",
          fromEndDoc, 1 );

        // nanoTime measures the pool shutdown alone; the total uses wall-clock millis from
        // timeBegin.
        final long tsbegin = System.nanoTime();

        // Stop the common instance
        CommonThreadPool.shutdown(
          fromEndDoc,
          true
        );

        StringUtil.toStringPeriodNanosTerse( builder, "Elapsed time before common thread pool return",
          System.nanoTime() - tsbegin, 1 );

        StringUtil.toStringTerse(
          builder,
          "CommonThreadPool shutdown wait result",
          CommonThreadPool.getShutdownResult(),
          1
        );

        // Clear the driver contexts.
        m_logDriverContext = null;
        m_auditDriverContext = null;

        // Trust is rebuilt on the next getTrust(), from whatever configuration is then current.
        m_trust.reset();

        // Time it all
        StringUtil.toStringPeriod( builder, "Total stop elapsed time",
          System.currentTimeMillis() - timeBegin,
          0
        );
      } // End of try with resources and builder
    } // End of shutdown outcome try
    catch ( final Throwable t )
    {
      outcomeIssue = t;
    }

    // INFO on success, SEVERE if anything was thrown.
    final Level auditLevel = outcomeIssue == null ? Level.INFO : Level.SEVERE;
    final boolean doLog = OSPLogging.isAuditable(
      XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS,
      auditLevel
    );
    final boolean doSystemLog = OSPLogging.isLoggable( auditLevel );

    if ( doLog || doSystemLog )
    {
      final AuditEvent audit = OSPLogging.
        buildLifeCycleAudit(
          XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS,// Taxonomy
          auditLevel
        );

      audit.xdasOutcome(
        outcomeIssue == null ?
          XdasOutcome.XDAS_OUT_SUCCESS :
          XdasOutcome.XDAS_OUT_FAILURE ).
        eventDescription( "Stop OSP framework" ).
        defaultTargetHost();

      if ( null != outcomeIssue )
      {
        audit.exceptionInfo( this, outcomeIssue );
      }

      if ( doLog )
      {
        OSPLogging.audit( audit );
      }

      if ( doSystemLog )
      {
        OSPLogging.log( audit );
      }
    }
  }

  public void stop( final String tenantId )
  {
    if ( !StringUtil.isDefined( tenantId ) )
    {
      return;
    }

    OSPTenant tenant = null;

    // The tenant leaves the map before it is stopped, so lookups already see it gone. An unknown
    // id still produces the audit below, without a target service.
    try ( final ReadWriteLock.LockState tenantListLockState = this.getTenantLock().lockForWrite() )
    {
      tenant = m_tenants.remove( tenantId );
    }

    // Try catch block to record failure
    Throwable outcomeIssue = null;

    try
    {
      if ( tenant != null )
      {
        tenant.stop( false );
      }
    }
    catch ( final Throwable t )
    {
      outcomeIssue = t;
    }

    final Level auditLevel = outcomeIssue == null ? Level.INFO : Level.SEVERE;
    final boolean doLog = OSPLogging.isAuditable(
      XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS,
      auditLevel
    );
    final boolean doSystemLog = OSPLogging.isLoggable( auditLevel );

    if ( doLog || doSystemLog )
    {
      final AuditEvent audit = OSPLogging.
        buildLifeCycleAudit(
          XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE, // Taxonomy
          Level.INFO
        );

      audit.xdasOutcome( XdasOutcome.XDAS_OUT_SUCCESS ).
        eventDescription( "Stop tenant " + tenantId ).
        defaultTargetHost();

      if ( tenant != null )
      {
        audit.setTargetSvcName( tenant.getComponentName() );
      }

      if ( doLog )
      {
        OSPLogging.audit( audit );
      }

      if ( doSystemLog )
      {
        OSPLogging.log( audit );
      }
    }
  }

  public void stop(
    final String tenantId,
    final String serviceId
  )
  {
    if ( StringUtil.isDefined( tenantId ) &&
         StringUtil.isDefined( serviceId ) )
    {
      // Logged before the tenant lookup, so the command is logged even when the tenant is not
      // running and nothing is stopped.
      if ( OSPLogging.isLoggableInfo() )
      {
        final AuditEvent audit = OSPLogging.
          buildLifeCycleAudit(
            XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE, // Taxonomy
            Level.INFO
          );

        audit.eventLogData(
          "A service stop command is being executed. " +
            "Tenant: " + tenantId + ", Service: " + serviceId
        );

        OSPLogging.log( audit );
      }

      final OSPTenant tenant = getTenant( tenantId );

      if ( tenant != null )
      {
        tenant.stop( serviceId, false );
      }
    }
  }

  /**
   * Execute a health check on everything.
   * 
   * @param displayLocale The locale to localize the health description.
   * @return The OSP health component.
   */
  public OSPHealthComponent healthCheck( final Locale displayLocale )
    throws Exception
  {
    // After stop() the checker is null, and a passing placeholder component is returned instead.
    if ( null != m_healthChecker )
    {
      try ( final LogMessageBuilder builder = new LogMessageBuilder(
        Level.FINER, Level.FINEST, OSPLogging.getLogger()
      ) )
      {
        final OSPHealthComponent rv = m_healthChecker.getHealth( displayLocale, builder, 0 );

        final int running = this.getRunningTenantCount();

        // Count the configured tenants that are not running
        int stopped = 0;
        // A tenant counts as stopped when it is configured but not in the running map.
        for ( final CFGOOSP.TenantConfig named : this.getConfig().getAllTenantConfigs() )
        {
          if ( this.getTenant( named.getId() ) == null )
          {
            stopped++;
          }
        }

        StringUtil.toStringTerse( builder, "Number of running tenants", running, 1 );
        if ( stopped > 0 )
        {
          StringUtil.toStringTerse( builder, "Number of stopped tenants", stopped, 1 );
        }

        for ( final OSPTenant tenant : this.getTenants() )
        {
          rv.addHealthComponent(
            tenant.healthCheck( displayLocale, builder, 1 )
          );
        }

        // Find and report stopped tenants
        if ( stopped > 0 )
        {
          for ( final CFGOOSP.TenantConfig namedStopped : this.getConfig().getAllTenantConfigs() )
          {
            if ( this.getTenant( namedStopped.getId() ) == null )
            {
              // Stopped tenants are checked through a temporary OSPTenant that is never started or
              // added to the map.
              rv.addHealthComponent(
                ( new OSPTenant( namedStopped.getId() ) ).healthCheck( displayLocale, builder, 1 )
              );
            }
          }
        }

        return rv;
      } // End of try with resources
    }
    else
    {
      final String rvName = ResourceManager.getInstance().
        getString( this, "OSPENDUSER.15590", displayLocale );

      final OSPHealthComponent rv = new OSPHealthComponent( rvName );

      rv.addDescription(
        ResourceManager.getInstance().getString(
          this, "OSPENDUSER.15595", displayLocale )
      );

      rv.setStatus( OSPHealthComponent.Status.PASSED );
      return rv;
    }
  }

  /**
   * Execute a health check on one of the running services.
   * 
   * @param tenant The tenant.
   * @param service The service.
   * @param displayLocale The locale to localize the health description.
   * @return The OSP health component.
   */
  public OSPHealthComponent healthCheck(
    final OSPTenant tenant,
    final OSPService< ? > service,
    final Locale displayLocale
  )
  {
    try ( final LogMessageBuilder builder = new LogMessageBuilder(
      Level.FINER, Level.FINEST, tenant.getLogging()
    ) )
    {
      return tenant.healthCheck( service.getId(), displayLocale, builder, 0 );
    }
  }

  /**
   * Execute a heartbeat health check on everything and generate response.
   */
  public void heartbeat()
    throws CoreRequestException
  {
    ( new SystemHeartbeatHandler() ).handle();
  }

  /**
   * Execute a heartbeat health check on a tenant and generate response.
   * 
   * @param tenantId The tenant identifier.
   */
  public void heartbeat( final String tenantId )
    throws CoreRequestException
  {
    ( new TenantHeartbeatHandler( tenantId ) ).handle();
  }

  /**
   * Execute a heartbeat health check on a service and generate response.
   * 
   * @param tenantId The tenant identifier.
   * @param serviceId The service identifier.
   */
  public void heartbeat(
    final String tenantId,
    final String serviceId
  )
    throws CoreRequestException
  {
    ( new ServiceHeartbeatHandler( tenantId, serviceId ) ).handle();
  }

  /**
   * Return the HTTP traffic monitor.
   * 
   * @return The HTTP traffic monitor.
   */
  public MonitorIncomingHTTP getIncomingHTTPMonitor()
  {
    return m_incomingHTTPMonitor;
  }

  /**
   * Return the HTTP request traffic monitor.
   * 
   * @return The HTTP request traffic monitor.
   */
  public MonitorLastNRequests getLastRequestMonitor()
  {
    return m_lastRequestMonitor;
  }

  /**
   * Return the ospThrottle monitor.
   * 
   * @return The ospThrottle monitor.
   */
  public MonitorOSPThrottle getOSPThrottleMonitor()
  {
    return m_ospThrottleMonitor;
  }

  /**
   * Monitor for an incoming HTTP request.
   * 
   * @param request The servlet request.
   */
  public void monitorRequestIn( final HttpServletRequest request )
  {
    if ( null != m_lastRequestMonitor )
    {
      m_lastRequestMonitor.add( request );
    }

    if ( null != m_incomingHTTPMonitor )
    {
      // A request without a URL is counted without a path.
      if ( null == request.getRequestURL() ||
           null == request.getRequestURL().toString() )
      {
        m_incomingHTTPMonitor.add();
      }
      else
      {
        m_incomingHTTPMonitor.add( request.getRequestURL().toString() );
      }
    }
  }

  /**
   * Monitor for an outgoing HTTP request.
   */
  public void monitorRequestOut()
  {
    if ( null != m_incomingHTTPMonitor )
    {
      m_incomingHTTPMonitor.remove();
    }
  }

  /**
   * Return the collection of connection signatures from all LDAP contexts available
   * in the current system context.
   * 
   * @return The connection signatures.
   */
  public Collection< ? extends StackTraceSignature > getLDAPStackTraceSignatures()
  {
    final Collection< StackTraceSignature > signatures = new ArrayList< StackTraceSignature >();

    for ( final OSPTenant tenant : this.getTenants() )
    {
      signatures.addAll( tenant.getLDAPStackTraceSignatures() );
    }

    return signatures;
  }

  /**
   * Return whether the named entry point is closed.
   * 
   * @param name The entry point name; case matters.
   * 
   * @return {@code true} iff the entry point is closed.
   */
  public boolean isEntryPointClosed( final String name )
  {
    // An unknown name counts as closed; after stop() every name is unknown. Lookup is
    // case-sensitive.
    final CFGOEntryPoint point = m_entryPoints.get( name );
    return point == null ||
           point.getAccess() == CFGOEntryPoint.Access.CLOSED;
  }

  /**
   * Return whether the named entry point is controlled.
   * 
   * @param name The entry point name; case matters.
   * 
   * @return {@code true} iff the entry point is controlled.
   */
  public boolean isEntryPointControlled( final String name )
  {
    // An unknown name is never controlled.
    final CFGOEntryPoint point = m_entryPoints.get( name );
    return point != null &&
           point.getAccess() == CFGOEntryPoint.Access.CONTROLLED;
  }

  /**
   * Return whether FIPS mode is enabled.
   * 
   * @return {@code true} iff FIPS mode is enabled.
   */
  public boolean isFipsMode()
  {
    return FipsUtil.getInstance().isFipsMode();
  }

  /**
   * Get the JWT factory for Bearer authentication.
   * 
   * @return Bearer authentication JWT factory (never null)
   */
  protected SignedJWTFactory< ?, ? > getBearerAuthJwtFactory()
  {
    // Created on first use and then reused; it is never reset.
    return m_bearerAuthJwtFactory.get();
  }

  /**
   * Bearer token requests will often be issued by tenants other than the target interface,
   * and the "iss" claim must be examined to determine if they are authorized to access the
   * target tenant. This method examines the "Authorization" header for a supplied bearer token,
   * and then returns the tenant that issued the token, if any.
   * 
   * @return Tenant that issued the request, or null if no such tenant exists
   */
  private OSPTenant getTenantForBearerAuth()
  {
    OSPTenant ret = null;

    try
    {
      // Reads the request from the thread-local request context. Any failure here or below,
      // including a missing request, ends in the catch and returns null.
      final HttpServletRequest req = OSPRequestContext.getThreadLocal().getRequest();
      Map.Entry< String, String > bearerEntry = null;

      for ( final HttpUtil.HttpAuthorization ha : ServletHttpUtil.getAuthorizations( req ) )
      {
        if ( ha.hasCredentials() )
        {
          final Map.Entry< String, String > cred = ha.parseCredentials();

          // Only the first Authorization entry with parseable credentials is kept; later entries
          // are ignored even if they carry a bearer token.
          if ( cred != null && bearerEntry == null )
            bearerEntry = cred;
        }
      }

      // The scheme is compared without case, so "bearer" and "DPOP" match. Any other scheme means
      // there is no issuing tenant.
      if ( bearerEntry == null || ( !"Bearer".equalsIgnoreCase( bearerEntry.getKey() ) && !"DPoP".equalsIgnoreCase( bearerEntry.getKey() ) ) )
      {
        return null;
      }
      else
      {
        final String jwtString = bearerEntry.getValue();
        final String issuerString = this.getBearerAuthJwtFactory().newInstance( jwtString, null, null )
          .getClaims().getIssuer();

        if ( !StringUtil.isDefined( issuerString ) )
          return null; // no system-stamped URI, can't use

        // Decode the stamped URI
        final GenericURI uri = new GenericURI( issuerString );
        // From index 2 on, the issuer path holds tenant id, service id and protocol id. For
        // example, components p0, p1, "t1", "s1", "oauth2" name tenant "t1" and service "s1".
        final List< String > pathParts = uri.getPathComponents();

        // System context, tenant ID, service ID, protocol ID
        if ( pathParts.size() <= 2 )
          return null; // some other issuer

        // Decode tenant, service, and protocol IDs
        final String tenantId = pathParts.get( 2 );
        // Indexes 3 and 4 are read without a further size check. A path of three or four
        // components throws here, and the catch below turns that into null.
        final String serviceId = pathParts.get( 3 );
        final String protocolId = pathParts.get( 4 );

        // Not valid if service or tenant don't exist
        final OSPTenant tenant = this.getTenant( tenantId );
        final OSPService< ? > service = tenant == null ? null : tenant.getService( serviceId );

        if ( tenant == null || service == null )
          return null; // likely a custom issuer (service or tenant not found)

        // Only OAuth2-family services can issue tokens
        if ( "oauth2".equals( protocolId ) )
        {
          // The tenant and the service must both be running, and the protocol component must equal
          // "oauth2" exactly (case matters). Any other protocol yields null.
          ret = tenant;
        }
        // else token issued by something other than OAuth2 SP
      }
    }
    catch ( final Throwable cause )
    {
      // Any parsing failure means no issuing tenant
      ret = null;
    }

    return ret;
  }

  @Override
  public Collection< ? extends OSPRole > authorize(
    final String servicePath,
    final Collection< ? extends OSPRole > requiredRoles
  )
    throws CoreRequestException
  {
    CoreRequestException ce = null;

    // Tenant of the current request, and the tenant that issued a presented bearer token, if any
    final OSPTenant currentTenant = OSPRequestContext.getThreadLocal().getTenant();
    OSPTenant tokenTenant = null;

    // With one running tenant no cross-tenant lookup is done, so tokenTenant stays null and the
    // request is authorized in its own tenant only.
    if ( this.getRunningTenantCount() > 1 )
    {
      // Find tokens issued by tenants other than the target one for OSP admin purposes
      tokenTenant = this.getTenantForBearerAuth();
    }

    // Most requests stay in-tenant for authorization; be overly-cautious in the case
    //  of unknown tenant IDs in the issuer claim of a presented token
    if ( currentTenant != null && ( tokenTenant == null || tokenTenant == currentTenant ) )
    {
      try
      {
        // Reached when there is a current tenant and no token from a different running tenant. A
        // token from an issuer that names no running tenant also leaves tokenTenant null and lands
        // here.
        return currentTenant.authorize( servicePath, requiredRoles );
      }
      catch ( final CoreRequestException e )
      {
        // && binds tighter than ||. The failure is final when the only required role is ANY_ROLE,
        // or when a token tenant was found (here it equals the current tenant). Otherwise the
        // failure is kept and system-scope tenants are tried.
        if ( requiredRoles.size() == 1 && requiredRoles.contains( OSPConstants.ANY_ROLE ) ||
             tokenTenant != null )
          throw e;
        ce = e;
      }
    }

    // OK, check in system scope
    final Collection< OSPRole > systemRoles = new HashSet< OSPRole >();
    // Only roles in the "system" set are carried into other tenants; the other required roles are
    // not checked there.
    for ( final OSPRole r : requiredRoles )
    {
      if ( "system".equals( r.getSet() ) )
        systemRoles.add( r );
    }

    // Determine which tenants to attempt.
    final Iterable< ? extends OSPTenant >  tenantsToAttempt = tokenTenant != null ?
      Collections.singleton( tokenTenant ) : this.getTenants();

    // With a token from another tenant, only that tenant is tried. Otherwise every running tenant
    // is tried, in the TreeMap's case-insensitive id order.
    for ( final OSPTenant tenant : tenantsToAttempt )
    {
      // Tenants whose admin scope is not OSP are never asked to authorize system roles.
      if ( tenant.getAdminScope() != CFGOOSP.AdminScope.OSP )
        continue;

      // Don't attempt providers that have already failed in this tenant
      if ( currentTenant != null && tenant.getId().equals( currentTenant.getId() ) )
        continue;

      // The state object captures the thread's tenant and request interface before they are
      // switched. close() restores them on return or throw, so the caller sees its own tenant
      // afterwards.
      try ( final RequestContextState state = new RequestContextState() )
      {
        // Is a system provider in principle, but tenant must be in context for claims processing
        //  to occur
        final OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        requestContext.updateTenant( tenant );
        requestContext.setRequestInterface(
          tenant.mapToInterface( requestContext.getRequest() )
        );

        // The first tenant that authorizes ends the search.
        return tenant.authorize( servicePath, systemRoles );
      }
      catch ( final CoreRequestException e )
      {
        // See what type of exception was thrown
        if ( ce == null )
        {
          // The first failure is kept. A later one replaces it only when it is forbidden and the
          // kept one is an authentication failure, so a forbidden result from any tenant takes
          // precedence.
          ce = e;
        }
        else
        {
          // Prefer a forbidden exception over an authentication exception.
          if ( ce instanceof OSPAuthenticationException &&
               e instanceof OSPForbiddenException )
          {
            ce = e;
          }
        }
      }
    } // End of system tenant attempts

    // Are we stuck with a description?
    if ( ce == null )
    {
      // ce is still null only when no tenant was tried at all. That happens when no in-tenant
      // attempt failed and no candidate tenant had OSP admin scope, including a token tenant
      // without it.
      if ( tokenTenant == null )
      {
        ce = new OSPForbiddenException(
          "No system authorization provider",
          XdasOutcome.XDAS_OUT_POLICY_VIOLATION
        );
      }
      else
      {
        ce = new OSPForbiddenException(
          "Token-issuing tenant is not a system authorization provider",
          XdasOutcome.XDAS_OUT_POLICY_VIOLATION
        );
      }
    }

    throw ce;
  }

  @Override
  public ReferrerPolicy getReferrerPolicy()
  {
    return this.getConfig().getReferrerPolicy();
  }

  @Override
  public boolean isRevertFragmentBehavior()
  {
    return this.getConfig().isRevertFragmentBehavior();
  }

  /**
   * Shut down an OSP web app context from a servlet request interface.
   * 
   * @param ctx Servlet context that has a copy of the OSP context attached
   * @param gracefully {@code true} if should be cleaned up gracefully;
   * {@code false} if can cleanup right away
   */
  public static void shutdownContext(
    final ServletContext ctx,
    final boolean gracefully
  )
  {
    final Level serviceLevel = OSPLogging.getLevel();

    // The OSP context is found through the servlet context attribute "OSPContext".
    final OSPServletContext sc = (OSPServletContext)ctx.
      getAttribute( "OSPContext" );

    // gracefully=false becomes fromEndDoc=true. stop() then waits until no request at all is
    // active, instead of allowing for the calling one.
    if ( sc != null )
    {
      // Shutdown the entire OSP context (system).
      sc.stop( !gracefully );

      // Remove the OSP context from the servlet context.
      ctx.removeAttribute( "OSPContext" );
    }

    // Clear all the servlet registrations in tenants from inside of the servlet
    //  context destroy event to guarantee that it occurs when necessary.
    OSPTenant.clearServletRegistrations();

    // Runs whether or not a context was attached.
    RandomUtil.close( !gracefully );

    // Without an OSP context, clean up JNDI and the common thread pool here
    if ( sc == null )
    {
      // Without a context, stop() never ran, so the JNDI cleanup and common pool shutdown it would
      // have done happen here.
      try ( final LogMessageBuilder builder = new LogMessageBuilder(
        Level.FINER, Level.FINEST, new ConsoleCommonLogger( serviceLevel )
      ) )
      {
        JNDIConnectionList.cleanupIfNecessary( 1000L, builder, 0 );
        CommonThreadPool.shutdown( !gracefully );
      }
    }
  }

  /**
   * Common handler of a heartbeat request.
   */
  private abstract class HeartbeatHandler
  {
    /**
     * Add the desired health components to the collection.
     * 
     * @param map The component map.
     * @param displayLocale The locale to localize the health description.
     */
    protected abstract void getComponents(
      final Collection< OSPHealthComponent > map, final Locale displayLocale );

    /**
     * Generate a heartbeat response.
     */
    public void handle()
      throws CoreRequestException
    {
      try
      {
        // Compute the heartbeat health.

        final Locale displayLocale = OSPRequestContext.getThreadLocal().getLocale();
        final Collection< OSPHealthComponent > map = new ArrayList< OSPHealthComponent >();
        final Collection< OSPHealthComponent > failures = new ArrayList< OSPHealthComponent >();

        this.getComponents( map, displayLocale );

        for ( final OSPHealthComponent component : map )
        {
          // Any status other than PASSED counts as a failure.
          if ( component.getStatus() != OSPHealthComponent.Status.PASSED )
          {
            failures.add( component );
          }
        }

        // Send status back to caller.
        if ( failures.isEmpty() )
        {
          // With no failures, including an empty component list, a localized success message is
          // sent as HTML.
          final String msg = ResourceManager.getInstance().
            getString( OSPContext.this, "OSPENDUSER.16010", displayLocale );

          UIResponder.response(
            new OSPResponse(
              "heartbeat",
              OSPResponse.newSuccessMessage( msg )
            ),
            MediaType.TEXT_HTML
          );
        }
        else
        {
          // Failures are sent as plain text, with object status SUCCESS and HTTP status 504.
          UIResponder.response(
            new OSPResponse(
              "heartbeat",// OSP service path.
              OSPResponse.Status.SUCCESS, // MF object status
              Collections.singleton(
                new HeartbeatFailureResponse( failures ) ),
                504 ), // HTTP status code.
            MediaType.TEXT_PLAIN
          );

        }
      }
      catch ( final Throwable t )
      {
        // Every failure, including one raised while sending the response, becomes a
        // CoreRequestException.
        throw new CoreRequestException( t );
      }
    }
  }

  /**
   * System wide handler of a heartbeat request.
   */
  private class SystemHeartbeatHandler extends HeartbeatHandler
  {
    @Override
    protected void getComponents(
      final Collection< OSPHealthComponent > map,
      final Locale displayLocale
    )
    {
      try ( final LogMessageBuilder builder = new LogMessageBuilder(
        Level.FINER, Level.FINEST, OSPLogging.getLogger()
      ) )
      {
        OSPHealthComponent tmp = m_healthChecker.getHeartbeat( displayLocale, builder, 0 );
        if ( tmp != null )
        {
          map.add( tmp );
        }

        for ( final OSPTenant tenant : OSPContext.this.getTenants() )
        {
          // Each tenant heartbeat runs with that tenant in the request context; the previous
          // tenant is restored after each one.
          try ( final RequestContextState state = new RequestContextState() )
          {
            OSPRequestContext.getThreadLocal().updateTenant( tenant );
            tmp = tenant.heartbeat( displayLocale, builder, 1 );
          }
          if ( tmp != null )
          {
            map.add( tmp );
          }
        }
      }
    }
  }

  /**
   * Tenant specific handler of a heartbeat request.
   */
  private class TenantHeartbeatHandler extends HeartbeatHandler
  {

    private final String m_tenantId;

    /**
     * Constructor
     * 
     * @param tenantId The tenant identifier.
     */
    TenantHeartbeatHandler( final String tenantId )
    {
      m_tenantId = tenantId;
    }

    @Override
    protected void getComponents(
      final Collection< OSPHealthComponent > map,
      final Locale displayLocale
    )
    {
      // A configured but stopped tenant is checked through a temporary OSPTenant. An unknown id
      // yields a FAILED component, so the response carries HTTP 504.
      OSPTenant tenant = OSPContext.this.getTenant( m_tenantId );

      // Logs go to the tenant's logger when the tenant is running, otherwise to the system logger.
      final OSPCommonLogger logger = ( tenant != null ? tenant.getLogging() : OSPLogging.getLogger() );

      try ( final LogMessageBuilder builder = new LogMessageBuilder( Level.FINER, Level.FINEST, logger ) )
      {
        final OSPHealthComponent tmp;

        if ( tenant != null )
        {
          tmp = tenant.heartbeat( displayLocale, builder, 0 );
        }
        else
        {
          // Get a non-running default tenant only if a config exists, since such an object requires a config
          if ( OSPContext.this.getConfig().getTenantConfigUnqualified( m_tenantId ) != null )
          {
            tenant = new OSPTenant( m_tenantId );
            tmp = tenant.heartbeat( displayLocale, builder, 0 );
          }
          else
          {
            StringUtil.messageTerse( builder, "Unable to perform tenant heartbeat; tenant not found", 0 );
            StringUtil.toStringTerse( builder, "Tenant identifier", m_tenantId, 1 );
            final OSPHealthComponent putItHere = new OSPHealthComponent( "osp.system.events" );

            putItHere.setStatus( OSPHealthComponent.Status.FAILED );
            putItHere.addDescription(
              new OSPHealthComponentDescription( "Unknown tenant identifier: " + m_tenantId ) );

            tmp = putItHere;
          }
        }
        if ( tmp != null )
        {
          map.add( tmp );
        }
      } // END try that sets up Log message builder
    } // END getComponents
  } // END TenantHeartbeatHandler class

  /**
   * Service specific handler of a heartbeat request.
   */
  private class ServiceHeartbeatHandler extends HeartbeatHandler
  {

    private final String m_tenantId;
    private final String m_serviceId;

    /**
     * Constructor
     * 
     * @param tenantId The tenant identifier.
     * @param serviceId The service identifier.
     */
    ServiceHeartbeatHandler(
      final String tenantId,
      final String serviceId
    )
    {
      m_tenantId = tenantId;
      m_serviceId = serviceId;
    }

    @Override
    protected void getComponents(
      final Collection< OSPHealthComponent > map,
      final Locale displayLocale
    )
    {
      final OSPTenant tenant = OSPContext.this.getTenant( m_tenantId );

      final OSPCommonLogger logger = ( tenant != null ? tenant.getLogging() : OSPLogging.getLogger() );

      try ( final LogMessageBuilder builder = new LogMessageBuilder( Level.FINER, Level.FINEST, logger ) )
      {
        final OSPHealthComponent tmp;
        if ( tenant != null )
        {
          tmp = tenant.heartbeat( m_serviceId, displayLocale, builder, 0 );
        }
        else
        {
          // Get a non-running default tenant only if a config exists, since such an object requires a config
          if ( OSPContext.this.getConfig().getTenantConfigUnqualified( m_tenantId ) != null )
          {
            // As in the tenant handler: a temporary OSPTenant for a configured but stopped tenant,
            // and a FAILED component for an unknown id.
            tmp = ( new OSPTenant( m_tenantId ) ).heartbeat( m_serviceId, displayLocale, builder, 0 );
          }
          else
          {
            StringUtil.messageTerse( builder, "Unable to perform service heartbeat; tenant not found", 0 );
            StringUtil.toStringTerse( builder, "Tenant identifier", m_tenantId, 1 );
            final OSPHealthComponent putItHere = new OSPHealthComponent( "osp.system.events" );

            putItHere.setStatus( OSPHealthComponent.Status.FAILED );
            putItHere.addDescription(
              new OSPHealthComponentDescription( "Unknown tenant identifier: " + m_tenantId ) );

            tmp = putItHere;
          }
        }
        if ( tmp != null )
        {
          map.add( tmp );
        }
      } // END try that sets up Log message builder
    } // END getComponents
  } // END ServiceHeartbeatHandler class

  /**
   * Response helper for a heartbeat request.
   */
  private static class HeartbeatFailureResponse
    implements
    HasToResponseTypes,
    HasToText
  {

    private final Collection< ? extends OSPHealthComponent > m_items;

    /**
     * Constructor
     * 
     * @param items The collection of failure components.
     */
    HeartbeatFailureResponse( final Collection< ? extends OSPHealthComponent > items )
    {
      m_items = items;
    }

    /**
     * Getter
     * 
     * @return The collection of failure components.
     */
    protected Collection< ? extends OSPHealthComponent > getItems()
    {
      return m_items;
    }

    @Override
    public void toJson( final JSONHandler handler )
      throws IOException
    {
      JSONUtils.jsonValues( handler, "components", getItems() );
    }

    @Override
    public void toXml( final XMLStreamWriter writer )
      throws XMLStreamException
    {
      for ( final OSPHealthComponent component : getItems() )
      {
        component.toXml( writer );
      }
    }

    @Override
    public String toText()
    {
      // Components are separated by one space, which leaves a trailing space.
      final StringBuilder sb = new StringBuilder( 1024 );
      for ( final OSPHealthComponent component : getItems() )
      {
        sb.
          append( component.toString( "; " ) ).
          append( ' ' );
      }
      return sb.toString();
    }
  } // END HeartbeatFailureResponse class

  private class SystemLogDriverContext implements DriverContext
  {

    private final File m_defaultLogDir;

    protected SystemLogDriverContext()
    {
      // Falls back to the user's home directory when no log directory is configured
      File logDir = ExternalResourcesSupportFactory.getInstance().getLogDir();
      if ( logDir == null )
      {
        logDir = new File( System.getProperty( "user.home" ) );
      }
      m_defaultLogDir = logDir;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory()
    {
      // Read through getTrust() on every call, so trust that was reset is rebuilt from the current
      // configuration.
      return getTrust().getSocketFactory();
    }

    @Override
    public File getDefaultLogDir()
    {
      return m_defaultLogDir;
    }
  }

  /**
   * Default implementation of a thread factory for the common thread pool.
   */
  private static class DefaultPoolThreadFactory implements ThreadFactory
  {
    private final static String PROP_NAME_BASE =
      "internal.DefaultPoolThreadFactory.epoch.";

    private final AtomicInteger m_threadCount = new AtomicInteger( 1 );
    private final ThreadGroup m_group;
    private final int m_epoch;

    DefaultPoolThreadFactory()
    {
      // The epoch counts the starts of this web app context within the JVM, kept in a system property.

      final String epochKey = PROP_NAME_BASE + getOSPContext().getWebAppContextPath();

      // The key is PROP_NAME_BASE followed by the string form of the context path collection. Each
      // context path therefore keeps its own counter, and it lasts across restarts of the context
      // within one JVM.
      int epochValue = PropertiesUtil.getIntegerProperty(
        System.getProperties(),
        epochKey,
        -1
      );

      // Both branches store the value used plus one. First factory: no property yet, so epoch 1 is
      // used and 2 is stored. Next factory: reads 2, uses 2, stores 3.
      if ( epochValue == -1 )
      {
        epochValue = 1;

        System.getProperties().setProperty(
          epochKey,
          Integer.toString( epochValue + 1 )
        );
      }
      else
      {
        System.getProperties().setProperty(
          epochKey,
          Integer.toString( epochValue + 1 )
        );
      }

      m_epoch = epochValue;

      final SecurityManager security = System.getSecurityManager();

      // Threads join the security manager's thread group when one is installed, else the creating
      // thread's group.
      m_group = security != null ?
        security.getThreadGroup() :
        Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread( final Runnable r )
    {
      // Names look like "osp-common-thread-2-5": epoch 2, fifth thread made by that factory. A
      // stack size of 0 leaves the JVM default.
      final Thread t = new Thread(
        m_group, r,
        "osp-common-thread-" + m_epoch + '-' +
          m_threadCount.getAndIncrement(),
        0 );

      if ( t.getPriority() != Thread.NORM_PRIORITY )
      {
        t.setPriority( Thread.NORM_PRIORITY );
      }
      // Priority and daemon status would otherwise be inherited from the creating thread. Daemon
      // threads do not keep the JVM alive.
      if ( !t.isDaemon() )
      {
        t.setDaemon( true );
      }

      return t;
    }
  }

  /**
   * Default implementation of a thread factory for the shutdown thread pool.
   */
  private static class ShutdownThreadFactory implements ThreadFactory
  {
    private final AtomicInteger m_threadCount = new AtomicInteger( 1 );
    private final ThreadGroup m_group;

    ShutdownThreadFactory()
    {
      final SecurityManager security = System.getSecurityManager();

      m_group = security != null ?
        security.getThreadGroup() :
        Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread( final Runnable r )
    {
      // Same priority and daemon rules as DefaultPoolThreadFactory, but names carry no epoch:
      // "osp-shutdown-thread-1", "osp-shutdown-thread-2", and so on.
      final Thread t = new Thread(
        m_group, r,
        "osp-shutdown-thread-" + m_threadCount.getAndIncrement(),
        0 );

      if ( t.getPriority() != Thread.NORM_PRIORITY )
      {
        t.setPriority( Thread.NORM_PRIORITY );
      }
      if ( !t.isDaemon() )
      {
        t.setDaemon( true );
      }

      return t;
    }
  }

  /**
   * Local adapter class to translate an OSP configuration object into a thread pool configuration object.
   */
  private static class OSPThreadPoolConfiguration extends DefaultThreadPoolConfiguration
  {
    private final CFGOThreadPool m_config;
    private final ThreadFactory m_threadFactory;

    /**
     * @param config The configuration object.
     */
    OSPThreadPoolConfiguration( final CFGOThreadPool config )
    {
      m_config = config;
      m_threadFactory = new DefaultPoolThreadFactory();
    }

    protected CFGOThreadPool getConfig()
    {
      return m_config;
    }

    @Override
    public int getCoreThreadPoolSize()
    {
      return getConfig().getCorePoolSize();
    }

    @Override
    public ThreadFactory getThreadFactory()
    {
      return m_threadFactory;
    }

    @Override
    public Long getKeepAliveTime()
    {
      return getConfig().getKeepAliveTime();
    }

    @Override
    public Integer getMaximumPoolSize()
    {
      Integer value = getConfig().getMaxPoolSize();
      // A maximum below the core size is raised to the core size: core 8 with max 4 gives 8. A
      // null maximum is passed through unchanged.
      if ( value != null && value < getConfig().getCorePoolSize() )
      {
        value = getConfig().getCorePoolSize();
      }
      return value;
    }

    @Override
    public TernaryValue getContinueExistingPeriodicTasksAfterShutdownPolicy()
    {
      return getConfig().getContinueExistingPeriodicTasksAfterShutdown();
    }

    @Override
    public TernaryValue getExecuteExistingDelayedTasksAfterShutdownPolicy()
    {
      return getConfig().getExecuteExistingDelayedTasksAfterShutdown();
    }

    @Override
    public TernaryValue getRemoveOnCancelPolicy()
    {
      return getConfig().getRemoveOnCancel();
    }

    @Override
    public Long getShutdownWaitTime()
    {
      return getConfig().getMaxShutdownWaitTime();
    }
  }

  /**
   * Collects shared state that must be saved/restored when invoking tenant-specific code,
   * and then invoked via try-resources.
   */
  private static class RequestContextState implements AutoCloseable
  {
    /**
     * Values are captured when the object is created, so it must be created before the
     * thread-local tenant is changed.
     */
    private final CFGOHTTPInterface m_interface =
      OSPRequestContext.getThreadLocal().getRequestInterface();

    private final OSPTenant m_tenant =
      OSPRequestContext.getThreadLocal().getTenant();

    /**
     * Non-public to prevent use outside of context.
     */
    RequestContextState()
    {}

    protected CFGOHTTPInterface getInterface()
    {
      return m_interface;
    }

    protected OSPTenant getTenant()
    {
      return m_tenant;
    }

    @Override
    public void close()
    {
      // Restore the saved tenant and request interface
      OSPRequestContext.getThreadLocal().updateTenant(
        this.getTenant()
      );
      OSPRequestContext.getThreadLocal().setRequestInterface(
        this.getInterface()
      );
    }
  }

  private class SystemAuditDriverContext extends SystemLogDriverContext
  {

    private SystemAuditDriverContext()
    {}

    @Override
    public CommonLogger getLogger()
    {
      // Adds the system logger to the log directory and socket factory inherited from
      // SystemLogDriverContext.
      return OSPLogging.getLogger();
    }
  }

  /**
   * Object used to hold the result of a launch of an OSP tenant, particularly for
   * accessing validation results.
   */
  private static class TenantStartResult
  {
    /** Tenant config */
    private final CFGOOSP.TenantConfig m_tenantConfig;

    /** Generated exception, if any */
    private final CoreException m_exception;

    /**
     * Launch results.
     * 
     * @param tenantConfig Tenant config
     * @param exception Startup failure; may be null
     */
    private TenantStartResult(
      final CFGOOSP.TenantConfig tenantConfig,
      final CoreException exception
    )
    {
      m_tenantConfig = tenantConfig;
      m_exception = exception;
    }

    /**
     * Get the tenant that was trying to be started.
     * 
     * @return Tenant with identifier
     */
    public CFGOOSP.TenantConfig getTenantConfig()
    {
      return m_tenantConfig;
    }

    /**
     * Get the issue that occurred in starting the tenant, or null if none.
     * 
     * @return Generated exception, if any
     */
    public CoreException getException()
    {
      return m_exception;
    }
  }

  /** Object used to hold the result of a stop of an OSP tenant. */
  private static class TenantStopResult
  {
    /** Tenant to stop */
    private final OSPTenant m_tenant;

    /** Generated exception, if any */
    private final CoreException m_exception;

    /**
     * Stop results.
     * 
     * @param tenant Tenant
     * @param exception Generated exception, if any
     */
    private TenantStopResult(
      final OSPTenant tenant,
      final CoreException exception
    )
    {
      m_tenant = tenant;
      m_exception = exception;
    }

    /**
     * Get the tenant that was trying to be stopped.
     * 
     * @return Tenant
     */
    public OSPTenant getTenant()
    {
      return m_tenant;
    }

    /**
     * Get the issue that occurred in stopping the tenant, or null if none.
     * 
     * @return Generated exception, if any
     */
    public CoreException getException()
    {
      return m_exception;
    }
  }

  /**
   * Object used to execute an OSP tenant start.
   */
  private class TenantStart implements Callable< TenantStartResult >
  {
    private final CFGOOSP.TenantConfig m_tenantConfig;

    /**
     * Launch a task.
     * 
     * @param config Tenant config
     */
    private TenantStart( final CFGOOSP.TenantConfig config )
    {
      m_tenantConfig = config;
    }

    protected CFGOOSP.TenantConfig getTenantConfig()
    {
      return m_tenantConfig;
    }

    @Override
    public TenantStartResult call()
      throws Exception
    {
      TenantStartResult ret = null;

      // Every failure is caught and returned as a result, so the Future never completes
      // exceptionally and one failing tenant does not hide the others. A null exception in the
      // result means success.
      try
      {
        OSPContext.this.start( getTenantConfig().getId() );
      }
      catch ( final CoreException ce )
      {
        ret = new TenantStartResult( getTenantConfig(), ce );
      }
      catch ( final Throwable ce )
      {
        ret = new TenantStartResult( getTenantConfig(), new CoreException(
          "Unexpected error attempting to start tenant.", ce ) );
      }

      if ( ret == null )
        ret = new TenantStartResult( getTenantConfig(), null );

      return ret;
    }
  }

  /**
   * Object used to execute an OSP tenant stop.
   */
  private class TenantStop implements Callable< TenantStopResult >
  {
    /** Tenant to stop */
    private final OSPTenant m_tenant;

    /** Context destroyed flag */
    private final boolean m_contextDestroyed;

    /**
     * Launch a task.
     * 
     * @param tenant Tenant to stop
     * @param contextDestroyed if the context is being destroyed
     */
    private TenantStop(
      final OSPTenant tenant,
      final boolean contextDestroyed
    )
    {
      m_tenant = tenant;
      m_contextDestroyed = contextDestroyed;
    }

    protected boolean isContextDestroyed()
    {
      return m_contextDestroyed;
    }

    protected OSPTenant getTenant()
    {
      return m_tenant;
    }

    @Override
    public TenantStopResult call()
      throws Exception
    {
      TenantStopResult ret = null;

      // Same rule as TenantStart: every failure becomes a result, wrapped in CoreException when it
      // is not one already.
      try {
        this.getTenant().stop( this.isContextDestroyed() );
      }
      catch ( CoreException ce )
      {
        ret = new TenantStopResult( this.getTenant(), ce );
      }
      catch ( Throwable ce )
      {
        ret = new TenantStopResult(
          this.getTenant(),
          new CoreException(
            "Unexpected error attempting to stop tenant.",
            ce
          )
        );
      }

      if ( ret == null )
        ret = new TenantStopResult( this.getTenant(), null );

      return ret;
    }
  }
}
