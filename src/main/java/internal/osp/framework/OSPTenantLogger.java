package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditEventFilter;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogEntryFactory;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.logging.OSPLoggingBase;
import internal.osp.framework.logging.OSPServiceLogger;

import java.util.Locale;
import java.util.logging.Level;

/**
 * {@link OSPLoggingBase} with {@link OSPServiceLogger} loggings and specific methods for tenant-level logging.
 *
 */
public class OSPTenantLogger extends OSPLoggingBase
    implements OSPServiceLogger
{

    /**
     * Name of the services component authentication (e.g. Authentication, Federation, Policy,
     * User Management).
     */
    public static final String LOGGING_SERVICE_COMPONENT_AUTHENTICATION = "Authentication";

    /**
     * Name of the services component federation (e.g. Authentication, Federation, Policy,
     * User Management).
     */
    public static final String LOGGING_SERVICE_COMPONENT_FEDERATION = "Federation";

    /**
     * Name of the services component configuration (e.g. Authentication, Federation, Policy,
     * User Management, Configuration).
     */
    public static final String LOGGING_SERVICE_COMPONENT_CONFIGURATION = "Configuration";

    /**
     * Name of the services component attributes (e.g. Authentication, Federation, Policy,
     * User Management, Configuration, Attributes).
     */
    public static final String LOGGING_SERVICE_COMPONENT_ATTRIBUTES = "Attributes";

    /**
     * Name of the services component policy (e.g. Authentication, Federation, Policy,
     * User Management, Configuration, Attributes, Policy).
     */
    public static final String LOGGING_SERVICE_COMPONENT_POLICY = "Policy";

    /**
     * Name of the services component Messaging.
     */
    public static final String LOGGING_SERVICE_COMPONENT_MESSAGING = "Messaging";

    /**
     * Name of the services component Persistence.
     */
    public static final String LOGGING_SERVICE_COMPONENT_PERSISTENCE = "Persistence";

    /**
     * Tag for OSP::protocol=...
     */
    public static final String INITIATOR_ASSERTION_PROTOCOL_TAG = "Protocol";

    /**
     * Value for OSP::protocol=SAML2, used on initiatorName.
     */
    public static final String INITIATOR_NAME_SAML2 = "SAML2";

    /**
     * Value for OSP::protocol=WSFed, used on initatorName.
     */
    public static final String INITIATOR_NAME_WSFED = "WSFed";

    /**
     * The tenant is stored exactly as passed in. getLevel() reads it on every call without
     * checking it.
     */
    private final OSPTenant m_tenant;
    /**
     * There is one prebuilt template per service component. Each build call derives a new entry
     * from it, so the component name never has to be set per call. Federation has no template
     * here; it is tagged only on audit events.
     */
    private final LoggingBase.LogEntryBuilder m_authBuilder;
    private final LoggingBase.LogEntryBuilder m_attrsBuilder;
    private final LoggingBase.LogEntryBuilder m_configBuilder;
    private final LoggingBase.LogEntryBuilder m_policyBuilder;
    private final LoggingBase.LogEntryBuilder m_persistenceBuilder;
    private final LoggingBase.LogEntryBuilder m_messagingBuilder;

    /**
     * Constructs a logging instance for a specific tenant.
     */
    public OSPTenantLogger(OSPTenant tenant, String loggingName, String loggingInstance)
    {
        // The tenant is handed to the base class twice, in both of its first two positions, before
        // the builders exist. Nothing below depends on the base class seeing the builders.
        super(tenant, tenant, loggingName, loggingInstance);
        // The templates are created at ALL. The real level always comes from the build(level, ...)
        // call, so the template level never limits what a component can log.
        Level aes = Level.ALL;
        m_tenant = tenant;
        // Each template fixes its observer service component once. For example, every entry from
        // m_authBuilder carries "Authentication", whatever message or exception is passed later.
        m_authBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_AUTHENTICATION));
        m_attrsBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_ATTRIBUTES));
        m_configBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_CONFIGURATION));
        m_policyBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_POLICY));
        m_persistenceBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_PERSISTENCE));
        m_messagingBuilder =
            new LoggingBase.LogEntryBuilder(LogEntryFactory.newLogEntry(aes).observerSvcComp(LOGGING_SERVICE_COMPONENT_MESSAGING));
    }

    /**
     * Returns the tenant with which this logger is associated. Use with caution. This logger may be
     * available for reference in tenant components that are under construction when the tenant is
     * not yet available. As such, use of the tenant within the logger must be defensive (allowing
     * for null).
     * 
     * @return the owning tenant.
     */
    protected OSPTenant getTenant()
    {
        return m_tenant;
    }

    /**
     * Returns the minimum level to be logged
     * @return the level
     */
    @Override
    public Level getLevel()
    {
        // The minimum level is read from the tenant on every call rather than cached. A change to
        // the tenant's level therefore applies to the next check.
        return getTenant().getLevel();
    }

    /**
     * This passes a null filter. What null means is left to the request context.
     */
    public void suppressAudit()
    {
        suppressAudit(null);
    }

    /**
     * Suppression is stored on the current thread's request context, so it affects only audits
     * made on that thread for this request. Without a context the call does nothing. Pair it with
     * unsuppressAudit on the same thread.
     */
    public void suppressAudit(AuditEventFilter filter)
    {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        if (context != null)
            context.suppressAudit(filter);
    }

    /**
     * This does nothing when no request context is bound to the current thread.
     */
    public void unsuppressAudit()
    {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        if (context != null)
            context.unsuppressAudit();
    }

    /**
     * Audits the given event if not filtered out.
     * @param event the event to audit
     */
    @Override
    public void audit(AuditEvent event)
    {
        // The filter is checked before delegating, so a filtered event never reaches the base
        // class audit path.
        if (isAuditEventEnabled(event.getXdasTaxonomy()))
            super.audit(event);
    }

    /**
     * Indicates if the audit type is enabled as specified in the configuration.
     * @param taxonomy the event taxonomy
     * @return true if audit event is to be handled, otherwise false
     */
    private boolean isAuditEventEnabled(XdasTaxonomy taxonomy)
    {
        // The filter comes from the thread-local context. An event audited on a thread without a
        // request context is always treated as enabled.
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        if (context != null)
        {
            // The filter is used without a null check, so any bound context must supply one.
            AuditEventFilter filter = context.getAuditFilter();
            return filter.isEnabled(taxonomy);
        }
        return true;
    }

    /**
     * Builds authentication component audit event with the given logging level,
     * initializing target host server name to the logger name. The taxonomy determines what message
     * is generated along with the specific values used. The level is used only if the
     * taxonomy type requires user intervention. {@link XdasTaxonomy} defines the
     * acceptable type codes.
     * 
     * @param level the logging level.
     * @param xdasTaxonomy the event taxonomy.
     * 
     * @return the mutable audit event
     */
    public AuditEvent buildAuthenticationAudit(XdasTaxonomy xdasTaxonomy, Level level)
    {
        // The four audit builders differ only in the component name. The component is applied
        // after the base event is built, then the default target host is set. A new component
        // variant should keep the same three steps.
        AuditEvent event = buildAuditEvent(xdasTaxonomy, level);
        event.observerSvcComp(LOGGING_SERVICE_COMPONENT_AUTHENTICATION);
        event.setDefaultTargetHost();
        return event;
    }

    /**
     * Builds federation component audit event with the given logging level,
     * initializing target host server name to the logger name. The taxonomy determines what message
     * is generated along with the specific values used. The level is used only if the
     * taxonomy type requires user intervention. {@link XdasTaxonomy} defines the
     * acceptable type codes.
     * 
     * @param level the logging level.
     * @param xdasTaxonomy the event taxonomy.
     * 
     * @return the mutable audit event
     */
    public AuditEvent buildFederationAudit(XdasTaxonomy xdasTaxonomy, Level level)
    {
        AuditEvent event = buildAuditEvent(xdasTaxonomy, level);
        // Federation is tagged here even though it has no log builder in this class.
        event.observerSvcComp(LOGGING_SERVICE_COMPONENT_FEDERATION);
        event.setDefaultTargetHost();
        return event;
    }

    /**
     * Builds policy component audit event with the given logging level, initializing target host
     * server name to the logger name.
     * The taxonomy determines what message is generated along with the specific values used. The
     * level is used only if the taxonomy type
     * requires user intervention. {@link XdasTaxonomy} defines the acceptable type codes.
     * 
     * @param level the audit event level.
     * @param xdasTaxonomy the event taxonomy.
     * 
     * @return the mutable audit event
     */
    public AuditEvent buildPolicyAudit(XdasTaxonomy xdasTaxonomy, Level level)
    {
        AuditEvent event = buildAuditEvent(xdasTaxonomy, level);
        event.observerSvcComp(LOGGING_SERVICE_COMPONENT_POLICY);
        event.setDefaultTargetHost();
        return event;
    }

    /**
     * Builds configuration component audit event with the given logging level,
     * initializing target host server name to the logger name.
     * The taxonomy determines what message is generated along with the specific values used. The
     * level is used only if the taxonomy type requires
     * user intervention. {@link XdasTaxonomy} defines the acceptable type codes.
     *
     * @param level the logging level.
     * @param xdasTaxonomy the event taxonomy.
     *
     * @return the mutable audit event
     */
    @Override
    public AuditEvent buildConfigurationAudit(XdasTaxonomy xdasTaxonomy, Level level)
    {
        AuditEvent event = buildAuditEvent(xdasTaxonomy, level);
        event.observerSvcComp(LOGGING_SERVICE_COMPONENT_CONFIGURATION);
        event.setDefaultTargetHost();
        return event;
    }

    /**
     * Builds and returns a log entry for the authentication component (authentication, federation, etc.)
     * with the specified level of detail. If the entry loggable, it will be properly initialized with
     * observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @return a new log entry.
     */
    @Override
    public LogEntry buildAuthenticationLog(Level level)
    {
        // The component comes from the template. This adds only the level.
        return m_authBuilder.build(level);
    }

    /**
     * Builds and returns a log entry for the authentication component (authentication, federation, etc.)
     * with the specified level of detail and static message text. If the entry loggable, it will be properly
     * initialized with observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @param msg the static message.
     *
     * @return a new log entry.
     */
    @Override
    public LogEntry buildAuthenticationLog(String msg, Level level)
    {
        return m_authBuilder.build(level, msg);
    }

    /**
     * Builds and returns a log entry for the authentication component (authentication, federation, etc.)
     * with the specified level of detail and an internationalized coreException. The use of
     * internationalized messages is recommended to support multi-lingual logging.
     *
     * @param exception during request processing.
     * @param messageResolver for message resolution
     * @param level the logging level.
     * @return the log entry.
     */
    @Override
    public LogEntry buildAuthenticationLog(CoreException exception,
                                           IResourceKeyResolver messageResolver,
                                           Level level)
    {
        // The level and exception are passed to the builder; the resolver is not.
        return m_authBuilder.build(level, exception);
    }

    /**
     * Builds and returns an observer service component entry of with the specified internationalized
     * loggable message.
     *
     * @param message resolves to the message to be logged.
     *
     * @return the new log entry.
     */
    @Override
    public LogEntry buildAuthenticationLog(LoggableMessage message)
    {
        return m_authBuilder.build(message);
    }

    /**
     * Builds an authentication log entry and sets its initiator name.
     */
    @Override
    public LogEntry buildAuthenticationLog(String className, String methodName, String initiatorName, Level level)
    {
        // The initiator name is set on the entry after it is built, for example
        // INITIATOR_NAME_SAML2 or INITIATOR_NAME_WSFED.
        return m_authBuilder.build(level, className, methodName).initiatorName(initiatorName);
    }

    /**
     * Builds an authentication entry that records the source class and method, with no initiator
     * name.
     */
    @Override
    public LogEntry buildAuthenticationLog(String className, String methodName, Level level)
    {
        return m_authBuilder.build(level, className, methodName);
    }

    /**
     * Builds an authentication entry that carries both the message and the throwable.
     */
    @Override
    public LogEntry buildAuthenticationLog(String msg, Throwable ex, Level level)
    {
        return m_authBuilder.build(level, msg, ex);
    }

    /**
     * Logs an observer service comp entry with java source code info and a static message at the given level.
     *
     * @param msg the static message.
     * @param level indicates the severity of the event.
     */
    public void logAuthentication(String msg, Level level)
    {
        // Building and logging happen in one step. Use the build variant when the entry needs more
        // fields before logging.
        log(buildAuthenticationLog(msg, level));
    }

    /**
     * Logs an observer service comp entry of with the given level and loggable message.
     *
     * @param message resolves to the message to be logged.
     */
    public void logAuthentication(LoggableMessage message)
    {
        log(buildAuthenticationLog(message));
    }


    /**
     * Logs observer service comp entry with the given internationalized exception.
     *
     * @param cex a CoreException to be logged.
     * @param msgResolver for message resolution
     * @param level may override the observerServiceComp specified level of the exception.
     */
    public void logAuthentication(CoreException cex, IResourceKeyResolver msgResolver, Level level)
    {
        log(buildAuthenticationLog(cex, msgResolver, level));
    }

    /**
     * Logs an observer service entry with the given message at a level discerned from the exception,
     * as necessary.
     *
     * @param msg a message
     * @param ex an exception to be logged.
     * @param level must be less than or equal, otherwise the specified level is used. Implementations
     * should check first with the specified level held, then by log level config and finally, in recursively
     * nested exceptions.
     */
    public void logAuthentication(String msg, Throwable ex, Level level)
    {
        // The throwable goes to the builder together with the caller's level. How the final level
        // is chosen is left to the builder.
        log(buildAuthenticationLog(msg, ex, level));
    }

    /**
     * Builds and returns a log entry for the attributes component
     * with the specified level of detail. If the entry loggable, it will be properly initialized with
     * observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @return a new log entry.
     */
    public LogEntry buildAttributesLog(Level level)
    {
        // The attributes component offers only level, message and message-with-cause variants.
        return m_attrsBuilder.build(level);
    }

    /**
     * Builds and returns a log entry for the attributes component
     * with the specified level of detail and static message text. If the entry loggable, it will be properly
     * initialized with observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @param msg the static message.
     *
     * @return a new log entry.
     */
    public LogEntry buildAttributesLog(String msg, Level level)
    {
        return m_attrsBuilder.build(level, msg);
    }

    /**
     * Builds and returns a log entry for the attributes component
     * with the specified level of detail and for the given message and cause. The cause is used to adjust
     * the logging level upward as necessary and to provide message text and stack trace when the level
     * is discerned as &lt; = FINE. This method may be used when generating a secondary, non-reportable
     * exception cause at FINE or less when logging the resulting CoreException.
     *
     * @param msg the message to be logged if the level should be &lt;= FINE.
     * @param cause a causing exception to be logged as well if the level is &lt;= FINE. If the
     *            level is &gt; FINE, the message is constructed minimally without
     *            reference to the cause.
     * @param level indicates the severity of the event.
     *
     * @return a new log entry.
     */
    public LogEntry buildAttributesLog(String msg, Throwable cause, Level level)
    {
        // The argument order differs between this method and the builder. The level moves first
        // here.
        return m_attrsBuilder.build(level, msg, cause);
    }

    /**
     * Builds and returns a log entry for the configuration component
     * with the specified level of detail. If the entry loggable, it will be properly initialized with
     * observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @return a new log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(Level level)
    {
        return m_configBuilder.build(level);
    }

    /**
     * Builds and returns a log entry for the configuration component
     * with the specified level of detail and static message text. If the entry loggable, it will be properly
     * initialized with observer service component. Caller errors associated with registration errors may only be loggable
     * at a more verbose level than that for which the build is attempted.
     *
     * @param level the level of detail.
     * @param msg the static message.
     *
     * @return a new log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(String msg, Level level)
    {
        return m_configBuilder.build(level, msg);
    }

    /**
     * Builds and returns an observer service component entry of with the specified internationalized
     * loggable message.
     *
     * @param message resolves to the message to be logged.
     *
     * @return the new log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(LoggableMessage message)
    {
        return m_configBuilder.build(message);
    }

    /**
     * Builds and returns a log entry for the given level with the specified internationalized
     * coreException. The use of internationalized messages is recommended to support
     * multi-lingual logging.
     *
     * @param cex indicating the localized message.
     * @param level defaults to exception loggingLevel otherwise.
     *
     * @return the log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(CoreException cex, Level level)
    {
        // The exception is passed to the builder together with the caller's level.
        return m_configBuilder.build(level, cex);
    }

    /**
     * Builds and returns a log entry of a level determined from and including the provided exception,
     * using the specified locale and fallback message if the exception is non translatable.
     *
     * @param cex an exception providing translatable message key information without max permitted
     * access level.
     * @param locale the locale for resolution.
     * @param fallbackMessage the message text if e is non translatable.
     * @param level will not be lowered if the exception indicates a lesser level.
     *
     * @return a new log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(CoreException cex,
                                          Locale locale,
                                          String fallbackMessage,
                                          Level level)
    {
        // The locale and fallback text are passed through together with the exception.
        return m_configBuilder.build(level, cex, locale, fallbackMessage);
    }

    /**
     * Builds and returns a log entry for the configuration component
     * with the specified level of detail and for the given message and cause. The cause is used to adjust
     * the logging level upward as necessary and to provide message text and stack trace when the level
     * is discerned as &lt; = FINE. This method may be used when generating a secondary, non-reportable
     * exception cause at FINE or less when logging the resulting CoreException.
     *
     * @param cause a causing exception to be logged as well if the level is &lt;= FINE. If the
     *            level is &gt; FINE, the message is constructed minimally without
     *            reference to the cause.
     * @param msg the message to be logged if the level should be &lt;= FINE.
     *
     * @param level indicates the severity of the event.
     *
     * @return a new log entry.
     */
    @Override
    public LogEntry buildConfigurationLog(String msg, Throwable cause, Level level)
    {
        return m_configBuilder.build(level, msg, cause);
    }

    /**
     * Logs an observer service comp entry with java source code info and a static message at the given level.
     *
     * @param msg the static message.
     * @param level indicates the severity of the event.
     */
    public void logConfiguration(String msg, Level level)
    {
        log(buildConfigurationLog(msg, level));
    }


    /**
     * Logs an observer service comp entry of with the given level and loggable message.
     *
     * @param message resolves to the message to be logged.
     */
    public void logConfiguration(LoggableMessage message)
    {
        log(buildConfigurationLog(message));
    }

    /**
     * Logs observer service comp entry with the given internationalized exception.
     *
     * @param cex a CoreException to be logged.
     * @param level indicates the severity of the event.
     */
    public void logConfiguration(CoreException cex,  Level level)
    {
        log(buildConfigurationLog(cex, level));
    }

    /**
     * Logs an observer service entry with the given message at a level discerned from the exception,
     * as necessary.
     *
     * @param cause a causing exception to be logged as well if the level is &lt;= FINE. If the
     *            level is &gt; FINE, the message is constructed minimally without
     *            reference to the cause.
     * @param msg the message to be logged if the level should be &lt;= FINE.
     * @param level must be less than or equal, otherwise the specified level is used. Implementations
     * should check first with the specified level held, then by log level config and finally, in recursively
     * nested exceptions.
     */
    public void logConfiguration(String msg, Throwable cause, Level level)
    {
        // This logs at whatever level the builder settles on for this message and cause.
        log(buildConfigurationLog(msg, cause, level));
    }

    /**
     * The policy component has log builders for level and message only, with no cause or exception
     * variants.
     */
    public LogEntry buildPolicyLog(Level level)
    {
        return m_policyBuilder.build(level);
    }

    public LogEntry buildPolicyLog(String msg, Level level)
    {
        return m_policyBuilder.build(level, msg);
    }

    /**
     * Builds observer service component (persistence service) log entry at the given level.
     *
     * @param level indicates the severity of the event.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildPersistenceLog(Level level)
    {
        // Persistence entries are tagged "Persistence" through the template.
        return m_persistenceBuilder.build(level);
    }

    /**
     * Builds observer service component (persistence service) log entry at the given level and with the given
     * message.
     *
     * @param level indicates the severity of the event.
     * @param msg the message to be logged.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildPersistenceLog(String msg, Level level)
    {
        return m_persistenceBuilder.build(level, msg);
    }

    /**
     * Builds observer service component (persistence service) log entry at the given level and with the given message.
     * The cause is used to adjust the logging level upward as necessary and to provide message text
     * and stack trace when the level is discerned as &lt; = FINE. This method may be used when
     * generating a secondary, non-reportable exception cause at FINE or less when logging the
     * resulting CoreException.
     *
     * @param level indicates the severity of the event.
     * @param msg the message to be logged if the level should be <= FINE.
     * @param cause a causing exception to be logged as well if the level is <= FINE. If the
     *            level is > FINE, the message is constructed minimally without reference to the
     *            cause.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildPersistenceLog(String msg, Throwable cause, Level level)
    {
        return m_persistenceBuilder.build(level, msg, cause);
    }

    /**
     * Builds observer service component (messaging service) log entry at the given level.
     *
     * @param level indicates the severity of the event.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildMessagingLog(Level level)
    {
        // Messaging entries are tagged "Messaging" through the template.
        return m_messagingBuilder.build(level);
    }

    /**
     * Builds observer service component (messaging service) log entry at the given level and with the given
     * message.
     *
     * @param level indicates the severity of the event.
     * @param msg the message to be logged.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildMessagingLog(String msg, Level level)
    {
        return m_messagingBuilder.build(level, msg);
    }

    /**
     * Builds observer service component (messaging service) log entry at the given level and with the given message.
     * The cause is used to adjust the logging level upward as necessary and to provide message text
     * and stack trace when the level is discerned as &lt; = FINE. This method may be used when
     * generating a secondary, non-reportable exception cause at FINE or less when logging the
     * resulting CoreException.
     *
     * @param level indicates the severity of the event.
     * @param msg the message to be logged if the level should be <= FINE.
     * @param cause a causing exception to be logged as well if the level is <= FINE. If the
     *            level is > FINE, the message is constructed minimally without reference to the
     *            cause.
     *
     * @return a new log entry. The caller may further manipulate the entry.
     */
    public LogEntry buildMessagingLog(String msg, Throwable cause, Level level)
    {
        return m_messagingBuilder.build(level, msg, cause);
    }
}
