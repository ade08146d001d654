package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.HasLoggingConfig;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.servlet.ServletContext;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.logging.Level;

/**
 * This class acts as an adapter between the WEB environment and the base processor set from the nodal and
 * status environment.
 * <p>
 * It provides additional start up services for WEB applications.
 */
public class OSPServletContext extends OSPContext {
	/////////////////////////////////////////////////////////////////
	// Private members
	/////////////////////////////////////////////////////////////////
	private final ServletContext m_sc;
	private final File m_path;
	private final File m_webInfDir;
	private final File m_pluginContextPath;
	private final String m_contextName;
	private final File m_logsDefaultDir;
	private File m_configContextDir;
	
	private final Collection<String> m_contextPath;

	/**
	 * Get or define the path name for the web application path
	 */
	public static final String PATHS_WEBAPP = "WebAppPath";

	/**
	 * Get or define the path name for the web application's WEB-INF directory path
	 */
	public static final String PATHS_WEBINF = "WebInfPath";

	/**
	 * Get or define the path name for the applications logging path
	 */
	public static final String PATHS_LOGS = "LogsPath";

	/**
	 * Get or define the context name associated with the plugin that 
	 * provides access to non-deterministic resources used by this
	 * application.
	 */
	public static final String PATHS_CONTEXT_NAME = "ContextName";

	/////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////
	/**
	 * Constructs an OSP application service. 
	 * 
	 * @param context 	A web server servlet context.
	 * @param appResourcePluginContextName	Path for OSP distribution application plugin resources;
	 * may be null
	 * @throws CoreException An exception occurred while loading the configuration.
	 */
	public OSPServletContext(ServletContext context, File appResourcePluginContextName) throws CoreException
	{
		m_sc                 = context;
		m_pluginContextPath  = appResourcePluginContextName;
		 
		// Seed application paths extracted from servlet context.
		Map <String, File> pathMap = getPaths(m_sc);
		m_path              = pathMap.get(PATHS_WEBAPP);
		m_webInfDir         = pathMap.get(PATHS_WEBINF);
		m_logsDefaultDir    = pathMap.get(PATHS_LOGS);
		
		// Only the first slash is removed, so "/shop" becomes "shop" and "/a/b" becomes "a/b"; the
		// name keeps any inner slashes.
		String path = m_sc.getContextPath();
		if (StringUtil.isDefined(path) && path.charAt(0) == '/')
			path = path.substring(1);
		m_contextName = path;
		
		GenericURI cpUri = new GenericURI(m_sc.getContextPath());
		// Copied into a new list so the collection handed out by getWebAppContextPath is held by
		// this context.
		m_contextPath = new ArrayList <String> (cpUri.getPathComponents());

		// Initialize this generic code with application specific values that are acquired by web
		// specific methods.
		super.init(getManifest(m_sc));

		// Log this applications source version as associated with its .war
		logVersion();

		// The cache is rooted at WEB-INF, so m_webInfDir must be set from getPaths before this
		// line.
		OSPConfigurationCache cfgCache = new OSPConfigurationCache(getWebInfDirectory(), false);

		SystemConfiguration systemConfiguration;
		try {
			// The bootstrap restarts the logging drivers from the loaded configuration while the
			// cache reads it.
			systemConfiguration = cfgCache.get(OSPConfigurationCache.CURRENT, getLoggerBootstrap());
		} catch (CoreExceptionWithOutcome e) {
			// Startup is not aborted on a failed load; only CoreExceptionWithOutcome falls back to
			// an empty CFGOOSP configuration, and other exceptions leave the constructor.
			StackUtil.logThrowable("Configuration load failed. An empty configuration will be used.", e, OSPLogging.getLogger());
			systemConfiguration = OSPConfigurationCache.newConfiguration(new CFGOOSP(), null);
		}

		// Read after the load attempt, so it is taken from the cache even when the empty fallback
		// configuration is used.
		m_configContextDir =  cfgCache.getContextDir();

		/*
		 * Call set(...) to finalize the configuration.
		 */
		this.set(systemConfiguration, false);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Overridden OSPContext methods
	/////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * {@inheritDoc}
	 * <p> 
	 * For servlet context, this is the context directory of the configuration cache.
	 */
	@Override
	public File getConfigContextDir()
	{
		return m_configContextDir;
	}

	/**
	 * {@inheritDoc}
	 * <p> 
	 * This implementation starts the logging drivers of this context.
	 */
	@Override
	public OSPConfigurationCache.LoggerBootstrap getLoggerBootstrap()
	{
		return new LoggerBootstrapImpl();
	}

	/////////////////////////////////////////////////////////////////
	// Helper methods
	/////////////////////////////////////////////////////////////////
	private Manifest getManifest(ServletContext sc) 
	{
		Manifest mf = null;
		// Any Throwable, including a missing resource, yields an empty Manifest, so init always
		// gets a non-null manifest.
		try (InputStream is = sc.getResourceAsStream("/META-INF/MANIFEST.MF"))
		{
			mf = new Manifest(is);
		}
		catch (Throwable t)
		{
			OSPLogging.logWarning("Unable to find or load .war manifest.");

			// Provide an empty manifest for zero care conditions.
			mf = new Manifest();
		}
		return mf;
	}

	/**
	 * Calculates the key file paths associated with a web server application, generally corresponding
	 * with the conventional OSP directory/folder structure.
	 * <p>
	 * The I/O path values are associated with the map keys
	 * <ul>
	 * <li><b>{@link OSPServletContext#PATHS_WEBAPP PATHS_WEBAPP}</b> The root context directory
	 * <li><b>{@link OSPServletContext#PATHS_WEBINF PATHS_WEBINF}</b> The WEB-INF sub directory
	 * <li><b>{@link OSPServletContext#PATHS_LOGS PATHS_LOGS}</b> The external log directory if one is
	 * provided, otherwise 'logs' as a sibling to 'WEB-INF' child of the web application directory. 
	 * </ul>
	 * 
	 * @param sc		A J2EE servlet context
	 * @return	The map containing the extracted path values.
	 */
	public static Map <String, File> getPaths(ServletContext sc)
	{
		String webAppDir = sc.getRealPath("/");
		File webAppDirFile;
		// With no real path, an empty relative File is used and WEB-INF and logs are resolved from
		// it instead of from a deployment directory.
		if (null == webAppDir) {
			webAppDirFile = new File("");
		} else {
			webAppDirFile = new File(webAppDir);
		}
		
		File webInfDirFile = new FilePathBuilder(webAppDirFile).append("WEB-INF").toAbsoluteFile();
		// An external log directory takes precedence; otherwise logs sits beside WEB-INF under the
		// web application directory.
		File logs = ExternalResourcesSupportFactory.getInstance(sc).getLogDir();
		if (logs == null) {
			logs = new FilePathBuilder(webAppDirFile).append("logs").toAbsoluteFile();
		}
		// All three keys are always present; the constructor reads them without null checks on the
		// map itself.
		Map <String, File> pathMap = new HashMap <String, File> ();
		pathMap.put(PATHS_WEBAPP, webAppDirFile);
		pathMap.put(PATHS_WEBINF, webInfDirFile);
		pathMap.put(PATHS_LOGS, logs);
		return pathMap;
	}

	/**
	 * Emits the version of this application to the log.
	 */
	private void logVersion() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("OSP version: ").append(this.getServiceVersion());
		if (FipsUtil.getInstance().isFipsMode())
		{
			sb.append(" (FIPS inside mode)");
		}

		// When info logging is off, the version still goes to standard output so it is recorded on
		// every start.
		if(OSPLogging.isLoggableInfo())
		{
			OSPLogging.logInfo(sb.toString());
		}
		else
		{
			// Fall back for when info logging is not available
			System.out.println(sb.toString());
		}
	}
	
	@Override
	public Collection<String> getWebAppContextPath() {
		return m_contextPath;
	}
	
	@Override
	public String getWebAppName() {
		return m_contextName;
	}
	
	/**
	 * Gets the servlet context this OSP context was created for.
	 * 
	 * @return The servlet context. 
	 */
	public ServletContext getServletContext()
	{
		return m_sc;
	}

	@Override
	public URL getResource(String name) throws MalformedURLException 
	{
		return m_sc.getResource(name);
	}

	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////

	/**
	 * The path where this J2EE application is associated with. For most web applications, this
	 * is the root directory of the <tt>.war</tt> file -- typically an expanded WAR file.
	 * <p>
	 * The returned path is an absolute path.
	 * <p>
	 * This method is an alias for the {@link OSPServletContext#getServiceBaseFileSystemPath getServiceBaseFileSystemPath} method.
	 * 
	 * @return The path where this J2EE application is associated with.
	 */
	@Override
	public File getPath()
	{
		return m_path;
	}
	
	@Override
	public File getPluginResourcePath() {
		return m_pluginContextPath;
	}

	/**
	 * Gets the WEB-INF path to find SCCR classes and properties. In the case of a skeleton
	 * SCCR the WEB-INF contains the system's configuration file and privacy shield file.
	 * In some environments the resources contained within the .war file that may exist at
	 * WEB-INF will be relevant even as a skeleton SCCR.
	 * <p>
	 * This is the absolute path.
	 * <p>
	 * This method is an alias for the {@link OSPServletContext#getServiceApplicationFileSystemPath getServiceApplicationFileSystemPath} method.
	 * 
	 * @return The path which may be used to find SCCR class files and properties.
	 */
	@Override
	public File getWebInfDirectory()
	{
		return m_webInfDir;
	}

	@Override
	public File getDefaultLogFilePath()
	{
		return m_logsDefaultDir;
	}

	/**
	 * Provides the fully qualified directory name where the service's application
	 * related resources are located. For web service applications, this may be the path
	 * of the actual application's installation. Even in this case, that path may the 
	 * .ear or .war directory while not necessarily the WEB-INF location.
	 * 
	 * @return	The path which may be used to locate resources that affect the entire application.
	 */
	public File getServiceBaseFileSystemPath() 
	{
		return getPath();
	}
	
	/**
	 * Provides access to the application WEB-INF directory. In the case of a WEB environment
	 * the WEB-INF contains the application's privacy shield, beliefs (if any), system configuration 
	 * file and WEB application application specific configuration. In some environments the resources 
	 * contained within the .war file that may exist at WEB-INF will be relevant even if the 
	 * application is not an SCCR in which case this would still be the preferred location. 
	 * 
	 * @return The absolute path of the directory which may be used to locate resources that relate 
	 *         to the WEB application's WEB-INF directory. 
	 */
	public File getServiceApplicationFileSystemPath() 
	{
		return getWebInfDirectory();
	}

	/**
	 * Get an initialization parameter from configuration. Initialization
	 * parameters are specified in the application's startup configuration file.
	 * <p>
	 * 
	 * @param name a String specifying the name of the initialization parameter
	 * @return a String containing the value of the initialization parameter
	 */
	@Override
	public String getInitParameter(String name)
	{
		return m_sc.getInitParameter(name);
	}
	
	/**
	 * Get a boolean initialization parameter from configuration. 
	 * Initialization parameters are specified in the application's 
	 * startup configuration file.
	 * <p>
	 * 
	 * @param name a String specifying the name of the initialization parameter
	 * @param defValue The value to return if the specific init parameter
	 * value is undefined.
	 * @return a boolean value. Parsing according to the {@code Boolean.parseBoolean(...)} method.
	 */
	@Override
	public boolean getInitParameterBool(String name, boolean defValue)
	{
		// Boolean.valueOf gives true only for "true" in any case; a defined value such as "yes"
		// returns false, not defValue.
		String temp = m_sc.getInitParameter(name);
		if(StringUtil.isDefined(temp))
			return Boolean.valueOf(temp);
		return defValue;
	}
	
	/**
	 * Get an integer initialization parameter from configuration. Initialization
	 * parameters are specified in the application's startup configuration file.
	 * <p>
	 * 
	 * @param name a String specifying the name of the initialization parameter
	 * @param defaultReturn	The value to return if parsing the integer from
	 * the String fails.
	 * @return a int value.
	 */
	@Override
	public int getInitParameterInt(String name, int defaultReturn)
	{
		return NumberUtil.parseInt(m_sc.getInitParameter(name), defaultReturn);
	}

	/////////////////////////////////////////////////////////////////
	// Private internal class
	/////////////////////////////////////////////////////////////////
	/**
	 * Bootstraps logging for a servlet.
	 * <p>
	 * This starts the logging drivers from the given logging configuration.
	 */
	protected class LoggerBootstrapImpl implements OSPConfigurationCache.LoggerBootstrap
	{
		@Override
		public void startLogging(HasLoggingConfig config)
		{
			try
			{
				// Logging is marked uninitialized before the drivers restart; if they fail, the
				// flag stays false.
				setLoggingInitialized(false);
				
				// Re-configure logging using the configuration.
				startLoggingDrivers(config);
			}
			catch (Throwable t)
			{
				// Failures are only logged so that loading the configuration carries on without
				// working logging.
				OSPLogging.log(Level.SEVERE, "Error bootstrapping logging: " + t.toString());
			}
		}
	}
}
