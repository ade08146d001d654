package internal.osp.framework;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.XFrameOption;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPContext.OSPComponentState;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.ServiceRequestHandler;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.monitoring.api.MonitoringSchemaNode;
import internal.osp.framework.net.HasOriginWhitelist;
import internal.osp.framework.net.HasReferrerPolicy;
import internal.osp.framework.util.StackTraceSignature;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base for per-tenant services. It holds the typed configuration, the tenant, the lifecycle state
 * and a per-instance counter. Subclasses supply start, stop, health reporting and request
 * handling.
 */
public abstract class OSPService<C extends CFGOService> extends CoreIdentifiers implements HasOriginWhitelist, HasReferrerPolicy
{
	///////////////////////////////////////////////////////////////////////////
	// Constants

	// Service xml
	private static final String TAG_SERVICE = "Service";
	private static final String ATTR_STATUS = "status";

	///////////////////////////////////////////////////////////////////////////
	// Fields

	private long m_Unique;
	private C m_config;
	private File m_tenantDir;
	private final OSPTenant m_Tenant;
	private OSPComponentState m_state;

	///////////////////////////////////////////////////////////////////////////
	// Constants

	/**
	 * Value passed to {@link OSPService#stop(boolean)} when the servlet context
	 * is destroyed.
	 */
	public static final boolean STOP_ON_CONTEXT_DESTROYED = true;

	/**
	 * Value passed to {@link OSPService#stop(boolean)} when the servlet context
	 * is not destroyed.
	 */
	public static final boolean STOP_ON_CONTEXT_NOT_DESTROYED = false;

	/**
	 * OFFLINE_HEALTH_CHECK_METHOD_NAME
	 */
	public static final String OFFLINE_HEALTH_CHECK_METHOD_NAME = "offlineHealthCheck";

	/**
	 * OFFLINE_HEARTBEAT_METHOD_NAME
	 */
	public static final String OFFLINE_HEARTBEAT_METHOD_NAME = "offlineHeartbeat";


	///////////////////////////////////////////////////////////////////////////
	// Methods

	/**
	 * Constructor
	 *
	 */
	protected OSPService(C config, OSPTenant tenant)
	{
		// Id and display name are taken from the construction-time configuration. A later start()
		// replaces m_config but does not pass them on again.
		super(config.getId(), config.getDisplayName());

		m_config = config;
		m_Tenant = tenant;
		// The counter behind getUnique starts at 10, so the first value handed out is "10".
		m_Unique = 10l;
		// A new service reports STATE_STOPPED until setState is called.
		m_state = OSPComponentState.STATE_STOPPED;
	}

	/**
	 * Get the id of the component.
	 *
	 * @return The string representation of the identifier to use in the cluster.
	 */
	public abstract String getComponentId();

	/**
	 * Tells whether this service supports cluster messaging.
	 *
	 * @return Whether this service supports cluster messaging.
	 */
	public abstract boolean isClusterMessaging();

	/**
	 * Send the message to this service on all other members of the cluster.
	 *
	 * @param message The message to send.
	 */
	public void sendClusterUpdate(String message)
	{
		// This method is by default a no-op.
	}

	/**
	 * Get the provided service entries.
	 *
	 * @return The service entries.
	 */
	public abstract Collection<? extends ProvidedService> getProvidedServices();

	/**
	 * Get the health of the service
	 *
	 * @param request The request.
	 * @param logger The logger to use for generating the text based health report.
	 * @param logLevel The logging level to use for the report.
	 *
	 * @return A health component instance describing the state of the service.
	 */
	public abstract OSPHealthComponent healthCheck(Locale request, LogMessageBuilder logger, int logLevel);

	/**
	 * Get the status of the service.
	 *
	 * @param request The request.
	 * @param logger The logger to use for generating the text based report.
	 * @param logLevel The logging level to use for the report.
	 *
	 * @return A heartbeat component instance describing the state of the service.
	 */
	public abstract OSPHealthComponent heartbeat(Locale request, LogMessageBuilder logger, int logLevel);

	/**
	 * Stop this component.
	 *
	 * @param destroyed Whether this was called when the servlet context was destroyed.
	 */
	public abstract void stop(boolean destroyed);

	/**
	 * Indicates whether debug mode is enabled for the service.
	 *
	 * @return TRUE if debug is enabled, otherwise FALSE.
	 */
	public abstract boolean isDebug();

	/**
	 * Get whether this service is in the process of being upgraded in a cluster.
	 *
	 * @return Whether the service is being upgraded.
	 */
	public boolean isClusterUpgrade()
	{
		return getConfig().isClusterUpgrade();
	}

	/**
	 * Start the service/component, passing in the service configuration.
	 *
	 * @param config The configuration to be used to start this service.
	 * @param location The directory for the tenant on the file system.
	 * @throws Exception when the service is unable to start.
	 */
	@SuppressWarnings("unchecked")
	public final void start(CFGOService config, File location) throws Exception
	{
		// The new configuration must be the current configuration's class or a subclass of it.
		// This check is what makes the unchecked cast to C hold. A superclass or sibling class is
		// rejected and handleStart is not called.
		if (getConfig().getClass().isAssignableFrom(config.getClass()))
		{
			// Configuration and directory are assigned before handleStart, so the subclass can
			// read them through getConfig and getTenantDir.
			m_config = (C)config;
			m_tenantDir = location;

			handleStart();
		}
		else
		{
			throw new IllegalArgumentException("Invalid service configuration type. " +
					 "Expected " + getConfig().getClass().getName() +
					 " but received " + config.getClass().getName());
		}
	}

	/**
	 * This is the method that should be implemented to properly start the service
	 * after the configuration is set.
	 *
	 * @throws Exception When the service is unable to start.
	 */
	protected abstract void handleStart() throws Exception;

	/**
	 * This method returns a reference to the http handler for the component.
	 *
	 * @return A query handler associated with this service.
	 * @throws CoreRequestException When unable to create a handler.
	 */
	public abstract ServiceRequestHandler<? extends OSPService<?>> getHandler() throws CoreRequestException;

	/**
	 * This method allows the service to describe the elements that make up the
	 * statistics for the service so that they can be persisted for trending.
	 *
	 * @return The monitored items for the service.
	 */
	public MonitoringSchemaNode getMonitoringSchema()
	{
		// Null means the service publishes no monitoring schema.
		return null;
	}

	/**
	 * This method retrieves the information about this component for monitoring.
	 *
	 * @param out The buffer to put the data.
	 * @param qparms The query parameters for the operation.
	 * @param type The type of information that is expected.
	 * @param options The options for the monitor (such as throttling).
	 */
	public abstract void monitor(StringBuilder out, Map<String, Object> qparms, MediaType type, Map<String, Object> options);

	/**
	 * Get the list of services.
	 *
	 * @return An object describing the services.
	 */
	public HasToResponseTypes handleGetList()
	{
		// The inner object reads id and state when it is written, not when this method runs. Its
		// output therefore reflects the state at serialization time.
		return new ListResponse();
	}

	/**
	 * Gets the Tenant's Service configuration.
	 *
	 * @return The configuration for this service.
	 */
	protected C getConfig()
	{
		return m_config;
	}

	/**
	 * Get the directory for the tenant on the file system.
	 *
	 * @return The directory for the tenant on the file system.
	 */
	protected File getTenantDir()
	{
		return m_tenantDir;
	}

	/**
	 * Gets the state of the service.
	 *
	 * @return the state
	 */
	public OSPComponentState getState()
	{
		return m_state;
	}

	/**
	 * Sets the state of the service.
	 *
	 * @param state The state to be set.
	 */
	public void setState(OSPComponentState state)
	{
		m_state = state;
	}

	/**
	 * Get and increment the unique number within the service.
	 *
	 * @return A unique number with the services.
	 */
	public synchronized String getUnique()
	{
		// Both overloads are synchronized on the instance and share one counter, so concurrent
		// callers never receive the same number. The value is read before the increment: "10",
		// then "11".
		return Long.toString(m_Unique++);
	}

	/**
	 * Get and increment the unique string within the service.
	 *
	 * @param prefix The string to use for the prefix.
	 *
	 * @return A unique string within the services.
	 */
	public synchronized String getUnique(String prefix)
	{
		// Draws from the same counter as getUnique(). For example, after two plain calls,
		// getUnique("req-") returns "req-12".
		return prefix + Long.toString(m_Unique++);
	}

	/**
	 * Gets the Tenant object for this service.
	 *
	 * @return Tenant the tenant object
	 */
	public OSPTenant getTenant()
	{
		return m_Tenant;
	}

	/**
	 * Gets the string parameter from the servlet context.
	 * @param name the name of the parameter desired
	 * @return If the parameter is defined, returns it;
	 *         otherwise returns null
	 */
	protected String getParameter(String name)
	{
		OSPContext osp = OSPContext.getOSPContext();
		return osp.getInitParameter(name);
	}

	/**
	 * Returns the boolean value associated with the named parameter.
	 * @param name the name of the parameter to return
	 * @param defval the default value (false or true)
	 * @return the value associated with parameter
	 */
	protected boolean getBooleanParameter(String name, boolean defval)
	{
		OSPContext osp = OSPContext.getOSPContext();
		return osp.getInitParameterBool(name, defval);
	}

	/**
	 * Gets the stack trace signature list for signature matching against saved error records
	 * @return list of expressions to match (empty is none)
	 */
	public Collection<? extends StackTraceSignature> getLDAPStackTraceSignatures()
	{
		// matcher list is normally empty unless overridden
		return Collections.emptyList();
	}

	/**
	 * Set the X-Frame-Options header for this service.
	 * Calls {@link OSPService#setXFrameOptionsHeader(HttpServletResponse, XFrameOption)}
	 * passing in {@link XFrameOption#DENY}
	 * @param response the HttpServletResponse
	 */
	public void setXFrameOptionsHeader(HttpServletResponse response)
	{
		// DENY is the default when a caller gives no option.
		setXFrameOptionsHeader(response, XFrameOption.DENY);
	}

	/**
	 * Get the service specific HttpOnly cookie setting.
	 * @return the cookie setting UNDEFINED, TRUE or FALSE (defaults to UNDEFINED)
	 */
	public TernaryValue getCookiesHttpOnly()
	{
		return TernaryValue.UNDEFINED;
	}

	/**
	 * Sets the X-Frame-Options header for the specified response.
	 * Does nothing if a header value has already been set in the passed in response.
	 * @param response the HttpServletResponse
	 * @param options XFrameOptions
	 */
	public void setXFrameOptionsHeader(HttpServletResponse response, XFrameOption options)
	{
		// do nothing if a value has already been set (this allows servlets to override global setting)
		if (!response.containsHeader("X-Frame-Options") && (options != null))
		{
			String headerValue = null;

			// Null was excluded by the check above, so the switch never sees a null option.
			switch (options)
			{
				case NONE:
				case INVALID:
				case ALLOW_FROM:
					// No header is written for these options.
					break;

				default:
					headerValue = options.getValue();
					break;
			}

			if (headerValue != null)
			{
				response.setHeader("X-Frame-Options", headerValue);
			}
		}
	}

	/**
	 * Return the location of the base directory for the service.
	 *
	 * @return The location of the base directory for the service.
	 */
	public File getLocation()
	{
		return getConfig().getLocation();
	}

	/**
	 * Return the atomized strings associated with the service.
	 *
	 * @return The atomized strings for the service.
	 */
	public AtomizedStrings getAtomizedStrings()
	{
		return null; // Default implementation always returns null.
	}

	/**
	 * Determines whether debug functionality is enabled for the service.
	 *
	 * @param debugging The service's debugging configuration.
	 *
	 * @return Whether debug is enabled.
	 */
	protected boolean initDebug(HasDebugSetting debugging)
	{
		// The service's own setting comes first and the tenant's second, and
		// OSPContext.getDebugSetting decides from the pair. The tenant entry is never UNDEFINED;
		// it is always TRUE or FALSE.
		return OSPContext.getDebugSetting(new DeuceSet<>(debugging, new HasDebugSetting()
		{
			@Override
			public TernaryValue getDebug()
			{
				// Use the debug mode setting of the tenant.
				return getTenant().isDebugMode()? TernaryValue.TRUE : TernaryValue.FALSE;
			}
		}));
	}

	/*
	 * Build the method signature for the offline health check and heartbeat methods.
	 */
	private static Class<?>[] buildSignature(CFGOService config)
	{
		// getMethod matches parameter types exactly. The offline method's second parameter must
		// therefore be declared as the runtime class of the configuration passed in, not a
		// supertype such as CFGOService.
		return new Class<?>[] {String.class, config.getClass(), Locale.class, LogMessageBuilder.class, int.class};
	}

	/**
	 * This method performs the actual health check logic for when the provider is offline.
	 * This method is designed so that providers can provide health check without having
	 * to perform initialization.  Note that if a provider has an requirements to implement
	 * this solution then the provider implement a public static offline-health check method
	 * that has a signature compatible with this method.  Not that this method does not require
	 * the provider fully implement the OSPService interface, this is important to note since
	 * a lot of the methods in the base class are assume fully initialized objects.
	 *
	 * @param componentName The identifier to use for the component.
	 * @param config The configuration for the service.
	 * @param request The request locale.
	 * @param logger The logger to use to build the report.
	 * @param logLevel The logging level for the operation.
	 * @return A health check component for the component.
	 */
	public static OSPHealthComponent getOfflineHealthCheck(String componentName, CFGOService config, Locale request, LogMessageBuilder logger, int logLevel)
	{
		OSPHealthComponent error = null;

		try
		{
			// The service class is resolved from the configuration alone, so no service instance
			// is ever constructed or started.
			Class<?> clz = ClassUtil.getClassFromName(config.getClass().getClassLoader(), config, config.getJavaClass(), OSPService.class);
			Method stat = clz.getMethod(OFFLINE_HEALTH_CHECK_METHOD_NAME, buildSignature(config));
			// getMethod only finds public methods, and a non-static one would need an instance. A
			// match that is not static falls through to the failure result, with no exception
			// detail.
			if (((stat.getModifiers() & Modifier.PUBLIC) != 0) && ((stat.getModifiers() & Modifier.STATIC) != 0))
			{
				// Only a successful invocation returns early. A missing method, a load failure or
				// an exception thrown by the method all end in the failure component below.
				return (OSPHealthComponent)stat.invoke(null, componentName, config, request, logger, logLevel);
			}
		}
		catch (Throwable e)
		{
			// Throwable is caught so that even linkage or class-loading errors become a report
			// instead of escaping the health check.
			StringUtil.labelTerse(logger, "Unable to invoke offline health check method", logLevel);
			StringUtil.toStringAbbreviatedTerse(logger, "Service", config, logLevel + 1);
			StackUtil.logThrowable(logger, "Error", e, logLevel + 1);

			// Create the response objects.
			error = new OSPHealthComponent("exception");
			error.setStatus(OSPHealthComponent.Status.FAILED);
			// Reflection wraps an exception thrown inside the invoked method, so in that case the
			// recorded type is InvocationTargetException, not the original exception.
			error.addStructuredDataItem("type", e.getClass().getName());
			if (StringUtil.isDefined(e.getMessage()))
				error.addStructuredDataItem("message", e.getMessage());
		}

		// Treat this as a failure and give an explanation as to why.
		OSPHealthComponent result = new OSPHealthComponent(config.getId());
		result.addStructuredDataItem("type", "service");
		result.addDescription("Unable to invoke offline health check method");

		if (error != null)
			result.addHealthComponent(error);

		return result;
	}

	/**
	 * This method performs the actual heartbeat logic for when the provider is offline.
	 * This method is designed so that providers can provide heartbeat without having
	 * to perform initialization.  Note that if a provider has an requirements to implement
	 * this solution then the provider implement a public static offline heartbeat method
	 * that has a signature compatible with this method.  Not that this method does not require
	 * the provider fully implement the OSPService interface, this is important to note since
	 * a lot of the methods in the base class are assume fully initialized objects.
	 *
	 * @param componentName The identifier to use for the component.
	 * @param config The configuration for the service.
	 * @param request The request locale.
	 * @param logger The logger to use to build the report.
	 * @param logLevel The logging level for the operation.
	 * @return A heartbeat component for the component.
	 */
	public static OSPHealthComponent getOfflineHeartbeat(String componentName, CFGOService config, Locale request, LogMessageBuilder logger, int logLevel)
	{
		OSPHealthComponent error = null;

		try
		{
			// Same lookup, signature and failure handling as getOfflineHealthCheck; only the
			// method name and the messages differ.
			Class<?> clz = ClassUtil.getClassFromName(config.getClass().getClassLoader(), config, config.getJavaClass(), OSPService.class);
			Method stat = clz.getMethod(OFFLINE_HEARTBEAT_METHOD_NAME, buildSignature(config));
			if (((stat.getModifiers() & Modifier.PUBLIC) != 0) && ((stat.getModifiers() & Modifier.STATIC) != 0))
			{
				return (OSPHealthComponent)stat.invoke(null, componentName, config, request, logger, logLevel);
			}
		}
		catch (Throwable e)
		{
			StringUtil.labelTerse(logger, "Unable to invoke offline heartbeat method", logLevel);
			StringUtil.toStringAbbreviatedTerse(logger, "Service", config, logLevel + 1);
			StackUtil.logThrowable(logger, "Error", e, logLevel + 1);

			// Create the response objects.
			error = new OSPHealthComponent("exception");
			error.setStatus(OSPHealthComponent.Status.FAILED);
			error.addStructuredDataItem("type", e.getClass().getName());
			if (StringUtil.isDefined(e.getMessage()))
				error.addStructuredDataItem("message", e.getMessage());
		}

		// Treat this as a failure and give an explanation as to why.
		OSPHealthComponent result = new OSPHealthComponent(config.getId());
		result.addStructuredDataItem("type", "service");
		result.addDescription("Unable to invoke offline heartbeat method");

		if (error != null)
			result.addHealthComponent(error);

		return result;
	}

	/**
	 * A simple class used to generate the response for a list of services.
	 */
	private class ListResponse implements HasToResponseTypes, HasToText
	{
		// Methods

		/**
		 * (non-Javadoc)
		 *
		 * @see HasToResponseTypes#toJson(JSONHandler)
		 */
		@Override
		public void toJson(JSONHandler out) throws IOException
		{
			// Writes a complete object of its own containing id and status.
			out.startObject();

			JSONUtils.value(out, "id", getId());
			JSONUtils.value(out, ATTR_STATUS, getState().toString());

			out.endObject();
		}


		/**
		 * (non-Javadoc)
		 *
		 * @see HasToResponseTypes#toXml(XMLStreamWriter)
		 */
		@Override
		public void toXml(XMLStreamWriter out) throws XMLStreamException
		{
			// Writes a child Service element. The attributes follow its start tag, so they attach
			// to Service and not to the enclosing element.
			XMLUtil.startElementNS(out, Namespace.NULL, TAG_SERVICE);
			XMLUtil.setAttributeNS(out, Namespace.NULL, "id", getId());
			XMLUtil.setAttributeNS(out, Namespace.NULL, ATTR_STATUS, getState().toString());
			XMLUtil.endElementNS(out);
		}


		@Override
		public String toText()
		{
			StringBuilder sb = new StringBuilder();

			sb.append("Service Id: ").append(getId());
			sb.append(", Status: ").append(getState().toString());
			sb.append("\n");

			return sb.toString();
		}
	}
}
