/*
 * Static logging and auditing facade for the OSP framework that sends messages, log entries and
 * audit events to one shared DriverSet. initialize creates that driver set, add registers logger
 * drivers into it and records their handles, and deinitialize deregisters those handles and drops
 * the set. While no set exists, the methods that check for it do nothing or answer false. The
 * static methods delegate to a LoggingImpl instance whose base class uses one SinkImpl for both
 * logging and auditing, and CommonLoggerImpl exposes the same statics through the OSPCommonLogger
 * interface. Builder methods return entries or audit events already tagged with a Request,
 * Response, Configuration, Policy or LifeCycle component.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.logging.DriverSet;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogEntryFactory;
import internal.atlaslite.jcce.logging.LogEntryFieldEntry;
import internal.atlaslite.jcce.logging.LogEntryFieldEntryList;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Declared abstract and given a private constructor, so it is used only through its static
 * members.
 */
public abstract class OSPLogging 
{
	/**
	 * Logging identifiers.
	 */

	/**
	 * Observer name used for log file entries.
	 */
	public static final String LOGGING_OBSERVER_NAME = "OSP";

	/**
	 * Passed to the LoggingImpl base class together with the observer name when IMPL is created.
	 */
	public static final String LOGGING_PREAMBLE = "[OSP]";

	/**
	 * Request component of 'Observer_Svc_comp' field of log file entries.
	 */
	public static final String LOGGING_OSP_COMPONENT_REQUEST = "Request";

	/**
	 * Response component of 'Observer_Svc_comp' field of log file entries.
	 */
	public static final String LOGGING_OSP_COMPONENT_RESPONSE = "Response";

	/**
	 * Configuration component of 'Observer_Svc_comp' field of log file
	 * entries.
	 */
	public static final String LOGGING_OSP_COMPONENT_CONFIGURATION =
		"Configuration";

	/**
	 * Policy component of 'Observer_Svc_comp' field of log file entries.
	 */
	public static final String LOGGING_OSP_COMPONENT_POLICY = "Policy";

	/**
	 * Component tag for audit events built by buildLifeCycleAudit.
	 */
	public static final String LOGGING_OSP_COMPONENT_LIFECYCLE = "LifeCycle";
	
	/**
	 * Shared OSPCommonLogger returned by getLogger; each of its methods calls back into a static
	 * method of this class.
	 */
	private static final OSPCommonLogger LOGGER = new CommonLoggerImpl();
	
	/**
	 * A single sink that serves as both the logging sink and the audit sink of IMPL. It must stay
	 * declared before IMPL: static fields initialize in textual order and the LoggingImpl
	 * constructor reads SINK, so moving it below IMPL would hand the base class a null sink.
	 */
	private static final SinkImpl SINK = new SinkImpl();
	
	/**
	 * Logging engine behind the static methods; it also holds the four component-tagged entry
	 * builders.
	 */
	private static final LoggingImpl IMPL = new LoggingImpl();

	
	/**
	 * Driver set shared by SinkImpl and LoggingImpl. It is null before initialize and after
	 * deinitialize, and the null checks throughout this class rely on that.
	 */
	private static DriverSet m_loggingDriverSet;
	/**
	 * Handles returned by register in add, kept so that deinitialize can deregister exactly the
	 * drivers added here.
	 */
	private static Collection<DriverHandle> m_driverHandles = new ArrayList<DriverHandle>();

	/**
	 * Event data tags.
	 */

	/**
	 * Path information of the request.
	 */
	public static final String EVENT_DATA_REQUEST_PATH = "requestPath";

	/**
	 * HTTP method used in the request.
	 */
	public static final String EVENT_DATA_REQUEST_METHOD = "requestMethod";
	/**
	 * Target data tags.
	 */

	public static final String TARGET_DATA_BASE_URL = "baseUrl";

	/**
	 * Readable event names for a subset of audit taxonomies, read by getEventName; a taxonomy not
	 * listed here falls back to its own name().
	 */
	private static final Map<? extends XdasTaxonomy, ? extends String> COMMON_EVENT_NAMES =
		CollectionUtil.finalHashMap(CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT,
										"Authentication"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_CREATE_SESSION, "Login"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION,
										"Logout"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE,
										"StartService"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_TERMINATE_SERVICE,
										"StopService"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT,
										"ReadUserAttributes"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_START_SYS, "StartSystem"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_SHUTDOWN_SYS,
										"StopSystem"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_ASSOC_TRUST, "GrantRole"),
									CollectionUtil.newEntry(XdasTaxonomy.XDAS_AE_DEASSOC_TRUST,
										"RevokeRole"));

	/**
	 * Creates the driver set only when none exists, so repeated calls are ignored until
	 * deinitialize clears it. A null base directory is passed through as a null path.
	 */
	public static void initialize(File base)
	{
		if(m_loggingDriverSet == null)
		{
			m_loggingDriverSet = new DriverSet(base != null ? base.getAbsolutePath() : null);
		}
	}
	
	public static void deinitialize() throws CoreException
	{
		if(null != m_loggingDriverSet)
		{
			// Logged before deregistration so that the message still reaches the registered
			// drivers.
			logFinest("Deregistering all drivers.");
			try
			{
				m_loggingDriverSet.deRegister(m_driverHandles);
			}
			finally
			{
				// Done in finally so that the handle list and the driver set are reset even if
				// deRegister throws, which lets a later initialize start from a fresh set.
				m_driverHandles.clear();
				m_loggingDriverSet = null;
			}
		}
	}
	
	public static DriverSet getDriverSet()
	{
		return m_loggingDriverSet;
	}
	
	/**
	 * Requires initialize to have run first, because the driver set is used here without a null
	 * check. The logger's configured Java class, the configuration and the context go to register,
	 * and the returned handle is kept for deinitialize.
	 */
	public static void add(ClassLoader a_loader, CFGOLogger a_lgr, DriverContext a_ctxt) throws CoreException
	{
		m_driverHandles.add(m_loggingDriverSet.register(a_loader, a_lgr.getJavaClass(), a_lgr, a_ctxt));
		
		logFinest("Registered logger: "+a_lgr.getJavaClass());
	}

	public static OSPCommonLogger getLogger()
	{
		return LOGGER;
	}
	
	/**
	 * Returns an empty list, not null, before initialize or after deinitialize.
	 */
	public static Collection<? extends DriverHandle> getAllLoggingDriverHandles()
	{
		if (null != m_loggingDriverSet)
			return m_loggingDriverSet.getAllDriverHandles();
		
		return Collections.emptyList();
	}
	
	/**
	 * Returns an empty map, not null, when no driver set exists.
	 */
	public static Map<String,Object> populateMonitorData(DriverHandle logHandle)
	{
		if (null != m_loggingDriverSet)
			return m_loggingDriverSet.populateMonitorData(logHandle);
		
		return Collections.emptyMap();
	}
	
	public static void resetMonitorData()
	{
		if (null != m_loggingDriverSet)
			m_loggingDriverSet.resetMonitorData();
	}
	
	/**
	 * Paired with revertAllFileLoggersToOriginalLevel; both do nothing when no driver set exists.
	 */
	public static void setAllFileLoggersToMostVerboseLevel()
	{
		if (null != m_loggingDriverSet)
		{
			m_loggingDriverSet.setAllLoggersToMostVerboseLevel();
		}
	}
	
	public static void revertAllFileLoggersToOriginalLevel() throws CoreException
	{
		if (null != m_loggingDriverSet)
		{
			m_loggingDriverSet.revertAllLoggersToOriginalLevel();
		}
	}

	/**
	 * Logs the given entry through the configured drivers.
	 * 
	 * @param entry The entry to log.
	 */
	public static void log(LogEntry entry)
	{
		// Goes to LoggingImpl.log, which sends the entry to the driver set with no level check in
		// this class.
		IMPL.log(entry);
	}

	//////////////////////////////////////////////////////////////////////
	//
	// AUDITING
	//
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * Send an audit event to the configured observers.
	 * 
	 * @param a_ev The audit event to audit.
	 */
	public static void audit(AuditEvent a_ev)
	{
		// An audit event raised during a request is offered to the thread's request context first
		// and is forwarded only if addAuditEvent returns true. An event raised on a thread with no
		// request context is forwarded directly.
		OSPRequestContext ctxt = OSPRequestContext.getThreadLocal();
		
		if((ctxt == null) || ctxt.addAuditEvent(a_ev))
		{
			IMPL.audit(a_ev);
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// FILTERED LOGGING
	//
	//////////////////////////////////////////////////////////////////////
	
	public static Level getLevel()
	{
		// Comes from LoggingImpl.getLevel, which reports SEVERE while no driver set exists.
		return IMPL.getLevel();
	}
	
	public static void setLogLevel(Level level)
	{
		// Has no effect before initialize, because LoggingImpl.setLogLevel needs a driver set and
		// stores nothing itself.
		IMPL.setLogLevel(level);
	}
	
	public static boolean isLoggableAll()
	{
		return IMPL.isLoggableAll();
	}
	
	public static boolean isLoggableFinest()
	{
		return IMPL.isLoggableFinest();
	}
	
	/**
	 * Trace is an alias for the FINEST check.
	 */
	public static boolean isLoggableTrace()
	{
		return IMPL.isLoggableFinest();
	}

	public static boolean isLoggableFiner()
	{
		return IMPL.isLoggableFiner();
	}
	
	/**
	 * Debug is an alias for the FINER check.
	 */
	public static boolean isLoggableDebug()
	{
		return IMPL.isLoggableFiner();
	}

	public static boolean isLoggableFine()
	{
		return IMPL.isLoggableFine();
	}

	public static boolean isLoggableConfig()
	{
		return IMPL.isLoggableConfig();
	}
	
	public static boolean isLoggableInfo()
	{
		return IMPL.isLoggableInfo();
	}
	
	public static boolean isLoggableWarning()
	{
		return IMPL.isLoggableWarning();
	}
	
	public static boolean isLoggableSevere()
	{
		return IMPL.isLoggableSevere();
	}
	
	public static boolean isLoggable(Level level)
	{
		return IMPL.isLoggable(level);
	}
	
	public static boolean isDebugMode()
	{
		return IMPL.isDebugMode();
	}
	
	/**
	 * Determines if request/response logging needs to be done or not.
	 * 
	 * @return <code>true</code> if logging is enabled to include in the response summary.
	 */
	public static boolean isLoggableToResponseSummary()
	{
		// Both conditions are required: FINEST must be enabled and the current thread must carry a
		// request context. For example, FINEST enabled on a thread with no request context gives
		// false.
		if(isLoggableFinest())
			return(null != OSPRequestContext.getThreadLocal());
		
		return false;
	}


	//////////////////////////////////////////////////////////////////////
	//
	// AUDITABLE
	//
	//////////////////////////////////////////////////////////////////////
	
	public static boolean isAuditable(XdasTaxonomy taxonomy, Level level)
	{
		// IMPL's base class was given SINK as its audit sink, and SinkImpl.isAuditable answers
		// false while no driver set exists.
		return IMPL.isAuditable(taxonomy, level);
	}
	
	/** 
	 * Test if auditable at info level
	 * @return true if the given event is auditable.
	 */
	public static boolean isAuditableInfo(XdasTaxonomy taxonomy) 
	{
		return isAuditable(taxonomy, Level.INFO);
	}
	
	/** 
	 * Test if auditable at warning level
	 * @return true if the given event is auditable.
	 */
	public static boolean isAuditableWarning(XdasTaxonomy taxonomy) 
	{
		return isAuditable(taxonomy, Level.WARNING);
	}
	
	/** 
	 * Test if auditable at severe level
	 * @return true if the given event is auditable.
	 */
	public static boolean isAuditableSevere(XdasTaxonomy taxonomy) 
	{
		return isAuditable(taxonomy, Level.SEVERE);
	}
	
	/**
	 * For example, XDAS_AE_CREATE_SESSION gives "Login", while a taxonomy missing from
	 * COMMON_EVENT_NAMES gives its name() instead.
	 */
	public static String getEventName(XdasTaxonomy taxonomy)
	{
		String postFix = COMMON_EVENT_NAMES.get(taxonomy);
		if(postFix == null)
			postFix = taxonomy.name();
		return postFix;
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// RESOURCE ACCESSORS
	//
	//////////////////////////////////////////////////////////////////////
	
	public static void logResourceLog(ResDesc a_res, String a_className, String a_method, String a_thread,
	                                  Level a_level, Object... a_ctxt)
	{
		// The cast selects the list overload and passes a null list of extra fields.
		logResourceLog(a_res, a_className, a_method, a_thread, a_level, (LogEntryFieldEntryList)null, a_ctxt);
	}
	
	public static void logResourceLog(ResDesc a_res, String a_className, String a_method, String a_thread,
	                                  Level a_level, LogEntryFieldEntry a_entry, Object... a_ctxt)
	{
		// The single field entry is wrapped in a one-element list, even when it is null, and
		// handed to the list overload.
		LogEntryFieldEntryList list = new LogEntryFieldEntryList();
		
		list.add(a_entry);
		
		logResourceLog(a_res, a_className, a_method, a_thread, a_level, list, a_ctxt);
	}
	
	public static void logResourceLog(ResDesc a_res, String a_className, String a_method, String a_thread,
	                                  Level a_level, LogEntryFieldEntryList a_list, Object... a_ctxt)
	{
		// Unlike log(Level, String), this path builds the entry without an isLoggable check first.
		LogEntry logEntry = IMPL.buildResourceLog(a_level, a_res, a_className, a_thread, a_ctxt);
		
		// The extra fields are put into the built entry before it is sent.
		logEntry.put(a_list);
		
		IMPL.log(logEntry);
	}

	//////////////////////////////////////////////////////////////////////
	//
	// SIMPLE MESSAGE BASED WITH OR WITHOUT THROWABLE WRAPPERS
	//
	//////////////////////////////////////////////////////////////////////

	public static void log(Level level, String message)
	{
		// Checking the level first avoids building an entry when that level is filtered out.
		if(IMPL.isLoggable(level))
		{
			LogEntry entry = IMPL.buildLogEntry(level);

			entry.eventLogData(message);
			
			log(entry);
		}
	}

	public static void log(Level level, String message, long start, long duration)
	{
		if(IMPL.isLoggable(level))
		{
			// The entry is stamped with the caller's start time, and the duration is then recorded
			// as its elapsed time.
			LogEntry entry = IMPL.buildLogEntry(level, start);

			entry.eventLogData(message);
	        entry.elapsedTime(duration);

			log(entry);
		}
	}

	public static void log(Level level, String message, Throwable thrwble)
	{
		// The level is checked before buildMessage, so combining the message with the throwable is
		// skipped when the level is filtered out; the two-argument log then checks the level
		// again.
		if(IMPL.isLoggable(level))
		{
			log(level, LoggingBase.buildMessage(message, thrwble));
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// MESSAGE BASED WITH THROWABLE WRAPPERS
	//
	//////////////////////////////////////////////////////////////////////
	
	public static void logAll(String message)
	{
		IMPL.logAll(message);
	}

	public static void logAll(String message, Throwable thrwble)
	{
		// Each level below follows this pattern: check the level, merge the throwable into the
		// message, then log through the single-argument method.
		if(isLoggableAll())
		{
			logAll(LoggingBase.buildMessage(message, thrwble));
		}
	}

	public static void logFinest(String message)
	{
		IMPL.logFinest(message);
	}

	public static void logFinest(String message, Throwable thrwble)
	{
		if(isLoggableFinest())
		{
			logFinest(LoggingBase.buildMessage(message, thrwble));
		}
	}
	
	/**
	 * Trace logging goes through FINEST.
	 */
	public static void logTrace(String message)
	{
		logFinest(message);
	}

	public static void logTrace(String message, Throwable thrwble)
	{
		logFinest(message, thrwble);
	}
	
	public static void logFiner(String message)
	{
		IMPL.logFiner(message);
	}

	public static void logFiner(String message, Throwable thrwble)
	{
		if(isLoggableFiner())
		{
			logFiner(LoggingBase.buildMessage(message, thrwble));
		}
	}
	
	/**
	 * Debug logging goes through FINER.
	 */
	public static void logDebug(String message)
	{
		logFiner(message);
	}

	public static void logDebug(String message, Throwable thrwble)
	{
		logFiner(message, thrwble);
	}

	public static void logFine(String message)
	{
		IMPL.logFine(message);
	}

	public static void logFine(String message, Throwable thrwble)
	{
		if(isLoggableFine())
		{
			logFine(LoggingBase.buildMessage(message, thrwble));
		}
	}

	public static void logConfig(String message)
	{
		IMPL.logInfo(message);
	}
	
	public static void logConfig(String message, Throwable thrwble)
	{
		if(isLoggableConfig())
		{
			logConfig(LoggingBase.buildMessage(message, thrwble));
		}
	}
	
	public static void logInfo(String message)
	{
		IMPL.logInfo(message);
	}

	public static void logInfo(String message, Throwable thrwble)
	{
		if(isLoggableInfo())
		{
			logInfo(LoggingBase.buildMessage(message, thrwble));
		}
	}

	public static void logWarning(String message)
	{
		// WARNING goes through IMPL's generic level-based log method rather than a dedicated one.
		IMPL.log(Level.WARNING, message);
	}

	public static void logWarning(String message, Throwable thrwble)
	{
		if(isLoggableWarning())
		{
			logWarning(LoggingBase.buildMessage(message, thrwble));
		}
	}

	public static void logSevere(String message)
	{
		// SEVERE also goes through IMPL's generic level-based log method.
		IMPL.log(Level.SEVERE, message);
	}

	public static void logSevere(String message, Throwable thrwble)
	{
		if(isLoggableSevere())
		{
			logSevere(LoggingBase.buildMessage(message, thrwble));
		}
	}

	//////////////////////////////////////////////////////////////////////
	//
	// REQUEST BUILDERS FOR BASE LOG ENTRIES
	//
	//////////////////////////////////////////////////////////////////////

	public static LogEntry buildRequestLog(LoggableMessage msg)
	{
		// reqBuilder was seeded with an entry tagged with the Request component.
		return(IMPL.reqBuilder.build(msg));
	}

	public static LogEntry buildRequestLog(CoreException ce, Level level)
	{
		return(IMPL.reqBuilder.build(level, ce));
	}

	public static LogEntry buildRequestLog(String msg, Level level)
	{
		return(IMPL.reqBuilder.build(level, msg));
	}

	public static LogEntry buildRequestLog(Level level)
	{
		return(IMPL.reqBuilder.build(level));
	}
	
	
	//////////////////////////////////////////////////////////////////////
	//
	// RESPONSE BUILDERS FOR BASE LOG ENTRIES
	//
	//////////////////////////////////////////////////////////////////////
	
	public static LogEntry buildResponseLog(CoreException ce, Level level)
	{
		// resBuilder was seeded with an entry tagged with the Response component.
		return(IMPL.resBuilder.build(level, ce));
	}

	public static LogEntry buildResponseLog(LoggableMessage ce)
	{
		return(IMPL.resBuilder.build(ce));
	}

	public static LogEntry buildResponseLog(String msg, Level level)
	{
		return(IMPL.resBuilder.build(level, msg));
	}

	public static LogEntry buildResponseLog(Level level)
	{
		return(IMPL.resBuilder.build(level));
	}

	//////////////////////////////////////////////////////////////////////
	//
	// CONFIGURATION BUILDERS FOR BASE LOG ENTRIES
	//
	//////////////////////////////////////////////////////////////////////
	
	public static LogEntry buildConfigurationLog(CoreException ce,
												 Locale locale,
												 String keyId,
												 Level level)
	{
		// Configuration builder variant that also takes a locale and a key id and passes them to
		// the builder unchanged.
		LogEntry result =
			IMPL.configBuilder.build(level, ce, locale, keyId);

		return(result);
	}

	public static LogEntry buildConfigurationLog(CoreException ce, Level level)
	{
		return(IMPL.configBuilder.build(level, ce));
	}

	public static LogEntry buildConfigurationLog(LoggableMessage msg)
	{
		return(IMPL.configBuilder.build(msg));
	}

	public static LogEntry buildConfigurationLog(String msg, Level level)
	{
		return(IMPL.configBuilder.build(level, msg));
	}

	public static LogEntry buildConfigurationLog(Level level)
	{
		return(IMPL.configBuilder.build(level));
	}
	
	public static LogEntry buildConfigurationLog(String msg,
												 Throwable thrwble,
												 Level level)
	{
		return(IMPL.configBuilder.build(level, msg, thrwble));
	}
	
	/**
	 * Convenience method for configuration builders.
	 * 
	 * @param te The event taxonomy value.
	 * @param level The event level.
	 * 
	 * @return A new audit event for configuration event.
	 */
	public static AuditEvent buildConfigurationAudit(XdasTaxonomy te,
	                                                 Level level)
	{
		// The event is built at the given level, tagged with the Configuration component and given
		// the default target host.
		AuditEvent result = IMPL.buildAuditEvent(te, level);
		
		result.observerSvcComp(LOGGING_OSP_COMPONENT_CONFIGURATION);
		result.setDefaultTargetHost();
		
		return(result);
	}
	
	/**
	 * Convenience method for life cycle builders.
	 * 
	 * @param te The event taxonomy value.
	 * @param level The event level.
	 * 
	 * @return A new audit event for life cycle event.
	 */
	public static AuditEvent buildLifeCycleAudit(XdasTaxonomy te, Level level)
	{
		// Same steps as buildConfigurationAudit, but tagged with the LifeCycle component.
		AuditEvent result = IMPL.buildAuditEvent(te, level);
		
		result.observerSvcComp(LOGGING_OSP_COMPONENT_LIFECYCLE);
		result.setDefaultTargetHost();
		
		return(result);
	}
	
	/**
	 * Create an audit event specific to a request being handled by the system.
	 * 
	 * @param te The event taxonomy value.
	 * @param level The event level.
	 * 
	 * @return A new audit event.
	 */
	public static AuditEvent buildRequestAuditEvent(XdasTaxonomy te, Level level)
	{
		// Unlike the configuration and lifecycle variants, this one sets no default target host.
		AuditEvent result = IMPL.buildAuditEvent(te, level);
		
		result.observerSvcComp(LOGGING_OSP_COMPONENT_REQUEST);
		
		return(result);
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	// POLICY BUILDERS FOR BASE LOG ENTRIES
	//
	//////////////////////////////////////////////////////////////////////
	
	public static LogEntry buildPolicyLog(String msg, Level level)
	{
		// policyBuilder was seeded with an entry tagged with the Policy component.
		return(IMPL.policyBuilder.build(level, msg));
	}

	public static LogEntry buildPolicyLog(Level level)
	{
		return(IMPL.policyBuilder.build(level));
	}
	
	//////////////////////////////////////////////////////////////////////
	// PRIVATE HELPER METHODS
	//////////////////////////////////////////////////////////////////////
	
	private OSPLogging()
	{
	}
	
	/**
	 * This and the next private helper are called only from CommonLoggerImpl, and both forward
	 * their arguments unchanged to IMPL.
	 */
	private static void logResourceLog(
		IResourceKeyResolver locale,
		String className,
		String method,
		Level level,
		Object ... context)
	{
		IMPL.logResourceLog(
			locale,
			className,
			method,
			level,
			context);
	}

	private static void logResourceLog(
		ResDesc resource,
		String className,
		String method,
		Level level,
		Object ... context)
	{
		IMPL.logResourceLog(
			resource,
			className,
			method,
			level,
			context);
	}
	
	//////////////////////////////////////////////////////////////////////
	// PRIVATE CLASS IMPLEMENTATION
	//////////////////////////////////////////////////////////////////////
	
	private static class SinkImpl implements LoggingSink, AuditSink
	{
		/**
		 * Like audit, isLoggable and log below, this method checks for a driver set first; with
		 * none it answers false and events or entries are dropped.
		 */
		@Override
		public boolean isAuditable(XdasTaxonomy a_taxonomy, Level a_level)
		{
			if(null != m_loggingDriverSet)
			{
				return m_loggingDriverSet.isAuditable(a_taxonomy, a_level);
			}
			
			return false;
		}

		@Override
		public void audit(AuditEvent a_ev)
		{
			if(null != m_loggingDriverSet)
			{
				m_loggingDriverSet.audit(a_ev);
			}
		}

		@Override
		public boolean isLoggable(Level a_level)
		{
			if(null != m_loggingDriverSet)
			{
				return m_loggingDriverSet.isLoggable(a_level);
			}
			
			return false;
		}

		/**
		 * Debug mode comes from the global OSPContext, not from the driver set, so it can be
		 * answered before initialize; it is false when no context exists.
		 */
		@Override
		public boolean isDebugMode()
		{
			return ((OSPContext.getOSPContext() != null) &&
			        (OSPContext.getOSPContext().isDebug()));
		}
		
		@Override
		public void log(LogEntry a_entry)
		{
			if(null != m_loggingDriverSet)
			{
				m_loggingDriverSet.log(a_entry);
			}
		}
	}
	
	/**
	 * Adapter that exposes the static facade as an OSPCommonLogger; each method calls a static
	 * method of OSPLogging.
	 */
	private static class CommonLoggerImpl implements OSPCommonLogger
	{
		@Override
		public boolean isLoggable(Level a_level)
		{
			return OSPLogging.isLoggable(a_level);
		}
		
		@Override
		public boolean isDebugMode()
		{
			return OSPLogging.isDebugMode();
		}

		@Override
		public boolean isLoggableAll()
		{
			return OSPLogging.isLoggableAll();
		}

		/**
		 * Trace is answered with the FINEST check, as the static isLoggableTrace does.
		 */
		@Override
		public boolean isLoggableTrace()
		{
			return OSPLogging.isLoggableFinest();
		}
		
		@Override
		public boolean isLoggableFinest()
		{
			return OSPLogging.isLoggableFinest();
		}

		@Override
		public boolean isLoggableDebug()
		{
			return OSPLogging.isLoggableFine();
		}
		
		@Override
		public boolean isLoggableFiner()
		{
			return OSPLogging.isLoggableFiner();
		}
		
		@Override
		public boolean isLoggableFine()
		{
			return OSPLogging.isLoggableFine();
		}
		
		@Override
		public boolean isLoggableInfo()
		{
			return OSPLogging.isLoggableInfo();
		}
		
		@Override
		public boolean isLoggableWarning()
		{
			return OSPLogging.isLoggableWarning();
		}
		
		@Override
		public boolean isLoggableConfig()
		{
			return OSPLogging.isLoggableConfig();
		}
		
		@Override
		public boolean isLoggableSevere()
		{
			return OSPLogging.isLoggableSevere();
		}

		@Override
		public Level getLevel()
		{
			return OSPLogging.getLevel();
		}

		@Override
		public void log(Level level, String message)
		{
			OSPLogging.log(level, message);
		}

		@Override
		public void log(Level l, String m, long s, long d)
		{
			OSPLogging.log(l, m, s, d);
		}

		@Override
		public void log(Level level, String message, Throwable t)
		{
			OSPLogging.log(level, message, t);
		}

		@Override
		public void logSevere(String message)
		{
			OSPLogging.logSevere(message);
		}

		@Override
		public void logSevere(String message, Throwable t)
		{
			OSPLogging.logSevere(message, t);
		}

		@Override
		public void logWarning(String message)
		{
			OSPLogging.logWarning(message);
		}

		@Override
		public void logWarning(String message, Throwable t)
		{
			OSPLogging.logWarning(message, t);
		}

		@Override
		public void logInfo(String message)
		{
			OSPLogging.logInfo(message);
		}

		@Override
		public void logInfo(String message, Throwable t)
		{
			OSPLogging.logInfo(message, t);
		}

		@Override
		public void logConfig(String message)
		{
			OSPLogging.logConfig(message);
		}

		@Override
		public void logConfig(String message, Throwable t)
		{
			OSPLogging.logConfig(message, t);
		}

		@Override
		public void logFine(String message)
		{
			OSPLogging.logFine(message);
		}

		@Override
		public void logFine(String message, Throwable t)
		{
			OSPLogging.logFine(message, t);
		}

		@Override
		public void logFiner(String message)
		{
			OSPLogging.logFiner(message);
		}

		@Override
		public void logFiner(String message, Throwable t)
		{
			OSPLogging.logFiner(message, t);
		}

		/**
		 * Debug logging forwards to FINER, as the static logDebug does.
		 */
		@Override
		public void logDebug(String message)
		{
			OSPLogging.logFiner(message);
		}

		@Override
		public void logDebug(String message, Throwable t)
		{
			OSPLogging.logFiner(message, t);
		}

		@Override
		public void logFinest(String message)
		{
			OSPLogging.logFinest(message);
		}

		@Override
		public void logFinest(String message, Throwable t)
		{
			OSPLogging.logFinest(message, t);
		}

		@Override
		public void logTrace(String message)
		{
			OSPLogging.logFinest(message);
		}

		@Override
		public void logTrace(String message, Throwable t)
		{
			OSPLogging.logFinest(message, t);
		}

		@Override
		public void logAll(String message)
		{
			OSPLogging.logAll(message);
		}

		@Override
		public void logAll(String message, Throwable t)
		{
			OSPLogging.logAll(message, t);
		}
		
		@Override
		public void log(LogEntry entry)
		{
			OSPLogging.log(entry);
		}

		@Override
		public LogEntry buildConfigurationLog(CoreException ce,
										      Locale locale,
										      String keyId,
										      Level level)
		{
			return OSPLogging.buildConfigurationLog(ce, locale, keyId, level);
		}

		@Override
		public LogEntry buildConfigurationLog(CoreException ce, Level level)
		{
			return OSPLogging.buildConfigurationLog(ce, level);
		}

		@Override
		public LogEntry buildConfigurationLog(LoggableMessage msg)
		{
			return OSPLogging.buildConfigurationLog(msg);
		}

		@Override
		public LogEntry buildConfigurationLog(String msg, Level level)
		{
			return OSPLogging.buildConfigurationLog(msg, level);
		}

		@Override
		public LogEntry buildConfigurationLog(Level level)
		{
			return OSPLogging.buildConfigurationLog(level);
		}

		@Override
		public LogEntry buildConfigurationLog(String msg,
											  Throwable t,
											  Level level)
		{
			return OSPLogging.buildConfigurationLog(msg, t, level);
		}
		
		@Override
		public AuditEvent buildConfigurationAudit(XdasTaxonomy te, Level level)
		{
			return(OSPLogging.buildConfigurationAudit(te, level));
		}
		
		@Override
		public void logResourceLog(
			IResourceKeyResolver locale,
			String className,
			String method,
			Level level,
			Object ... context)
		{
			OSPLogging.logResourceLog(
				locale,
				className,
				method,
				level,
				context);
		}

		@Override
		public void logResourceLog(
			ResDesc resource,
			String className,
			String method,
			Level level,
			Object ... context)
		{
			OSPLogging.logResourceLog(
				resource,
				className,
				method,
				level,
				context);
		}
		
		@Override
		public boolean isAuditable(XdasTaxonomy a_taxonomy, Level a_level)
		{
			return OSPLogging.isAuditable(a_taxonomy, a_level);
		}
		
		@Override
		public void audit(AuditEvent a_event)
		{
			OSPLogging.audit(a_event);
		}
	}

	/**
	 * Logging engine: the base class receives SINK for both logging and auditing, and this
	 * subclass adds the four component builders plus level get and set against the driver set.
	 */
	private static class LoggingImpl extends OSPLoggingBase
	{
		private final LoggingBase.LogEntryBuilder reqBuilder;
		private final LoggingBase.LogEntryBuilder resBuilder;
		private final LoggingBase.LogEntryBuilder configBuilder;
		private final LoggingBase.LogEntryBuilder policyBuilder;

		private LoggingImpl()
		{
			// The two class names are those of this facade and of its OSPCommonLogger adapter;
			// they go to the base class together with the sinks, the preamble and the observer
			// name.
			super(new DeuceSet(OSPLogging.class.getName(),
							   CommonLoggerImpl.class.getName()),
				  SINK, SINK, LOGGING_PREAMBLE, LOGGING_OBSERVER_NAME);
			
			// Each builder is seeded with an entry created at Level.ALL and tagged with its
			// component name; the four builders differ only in that tag.
			reqBuilder =
				new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(Level.ALL).
					observerSvcComp(LOGGING_OSP_COMPONENT_REQUEST));

			resBuilder =
				new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(Level.ALL).
					observerSvcComp(LOGGING_OSP_COMPONENT_RESPONSE));

			configBuilder =
				new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(Level.ALL).
					observerSvcComp(LOGGING_OSP_COMPONENT_CONFIGURATION));

			policyBuilder =
				new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(Level.ALL).
					observerSvcComp(LOGGING_OSP_COMPONENT_POLICY));
		}
		
		/**
		 * Sends the entry straight to the driver set and drops it when none exists.
		 */
		@Override
		public void log(LogEntry a_entry)
		{
			if(null != m_loggingDriverSet)
			{
				m_loggingDriverSet.log(a_entry);
			}
		}

		/**
		 * Defaults to SEVERE when no driver set exists; otherwise it reports the driver set's
		 * level.
		 */
		Level getLevel()
		{
			Level level = Level.SEVERE;
			
			if(null != m_loggingDriverSet)
			{
				level = m_loggingDriverSet.getLevel();
			}
			
			return level;
		}
		
		/**
		 * Ignored when no driver set exists, so a level set before initialize is not kept.
		 */
		void setLogLevel(Level a_level)
		{
			if(null != m_loggingDriverSet)
			{
				m_loggingDriverSet.setLogLevel(a_level);
			}
		}
	}
	
}
