/*
 * A minimal service plug-in: Config is its XML configuration element, Factory makes Config objects
 * for the ServiceFactory lookup, and getHandler gives a new Handler for each call. Handler echoes
 * the request path. When a test has set the static s_monitoringSchema and the path holds a
 * "monitor" element, it runs the OSPMonitoring pre-command, command and post-command steps on the
 * schema's data set instead. Health checks and heartbeats return a bare component named by the id,
 * and the other overrides either do nothing or return fixed values.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XmlHasIdImpl;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.ProvidedService;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.ServiceRequestHandler;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaNode;
import internal.osp.framework.monitoring.api.OSPMonitoring;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A test-only service plug-in. Its configuration file <code>services/&lt;id&gt;cfg.xml</code> is
 * <pre>
 * &lt;ospcfg:EchoService xmlns:ospcfg="uri.osp.xml.config.05.2015" id="echo" displayName="Echo"/&gt;
 * </pre>
 * (built by {@link Factory}, registered for {@link ServiceFactory} in META-INF/services) and a GET of
 * <code>/main/&lt;tenant&gt;/echo/a/b</code> answers text/plain "echo a/b".
 * A test may hand in a monitoring schema ({@link #s_monitoringSchema}); <code>.../echo/monitor/...</code> then queries
 * its data set named as the node (OSPMonitoring, MonitoringParsedPath).
 */
public class EchoService extends OSPService<EchoService.Config>
{
    /**
     * Volatile, so a schema set by a test thread is seen by request threads; while it is null
     * every request is echoed.
     */
    public static volatile MonitoringSchemaNode s_monitoringSchema;

    /**
     * The constructor that {@link OSPTenant} calls: (configuration class, OSPTenant, Properties).
     */
    public EchoService(final Config config, final OSPTenant tenant, final Properties props)
    {
        super(config, tenant);
    }

    @Override
    public String getComponentId()
    {
        // The component id is the configured id, which is why health reports show "echo".
        return getId();
    }

    @Override
    public boolean isClusterMessaging()
    {
        return false;
    }

    @Override
    public Collection<? extends ProvidedService> getProvidedServices()
    {
        return Collections.emptyList();
    }

    @Override
    public OSPHealthComponent healthCheck(final Locale request, final LogMessageBuilder logger, final int logLevel)
    {
        return new OSPHealthComponent(getId()); // PASSED
    }

    @Override
    public OSPHealthComponent heartbeat(final Locale request, final LogMessageBuilder logger, final int logLevel)
    {
        return new OSPHealthComponent(getId()); // PASSED
    }

    @Override
    public void stop(final boolean destroyed)
    {
    }

    @Override
    public boolean isDebug()
    {
        return false;
    }

    @Override
    protected void handleStart()
    {
    }

    @Override
    public ServiceRequestHandler<EchoService> getHandler()
    {
        // Each call makes a new handler tied to this service.
        return new Handler(this);
    }

    @Override
    public void monitor(final StringBuilder out, final Map<String, Object> qparms, final MediaType type, final Map<String, Object> options)
    {
    }

    @Override
    public MonitoringSchemaNode getMonitoringSchema()
    {
        return s_monitoringSchema;
    }

    @Override
    public boolean isOriginAllowed(final Origin origin)
    {
        // Refuses every origin.
        return false;
    }

    @Override
    public ReferrerPolicy getReferrerPolicy()
    {
        // Uses the owning tenant's referrer policy.
        return getTenant().getReferrerPolicy();
    }

    /**
     * Answers a GET with text/plain "echo " and the path that follows the tenant and service ids.
     */
    public static class Handler extends ServiceRequestHandler<EchoService>
    {
        public Handler(final EchoService service)
        {
            super(service);
        }

        @Override
        public EndpointData getEndpointData()
        {
            // Allows GET only and no authentication, and names the audit event "Echo".
            return new EndpointData(new EndpointDataSpecifier().setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE)
                .setEventName("Echo").setEventDescription("Echo of the request path.")
                .setRequiredAuthorization(HasRequiredAuthorization.NO_AUTHENTICATION).setAllowedMethods(HttpUtil.HttpMethod.GET));
        }

        @Override
        public void handleRequest()
        {
            final OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            final MonitoringSchemaNode schema = getService().getMonitoringSchema();
            // Both conditions are needed: with no schema, or with no "monitor" element in the
            // path, the request falls through to the echo.
            if (schema != null && rc.getPathFollowingElement("monitor") != null)
            {
                final Map<String, Object> values = OSPMonitoring.handleParameters(getRequest(), getResponse());
                // Parsing starts from the data set named like the node, e.g. "echo" in the health
                // test, whose children are what the path names.
                final MonitoringParsedPath path = new MonitoringParsedPath(schema.getDataSet(schema.getId()));
                final StringBuilder out = new StringBuilder();
                // All three steps write to the same buffer in this order; handle gets a fresh
                // empty map as its options.
                OSPMonitoring.handlePreCommand(getRequest(), getResponse(), values, path.getOutputType(), out);
                OSPMonitoring.handle(out, values, path.getOutputType(), new HashMap<>(), path);
                OSPMonitoring.handlePostCommand(getRequest(), getResponse(), values, path.getOutputType(), out);
                // The collected text is the whole reply; the return keeps the echo from replacing
                // it.
                rc.getUIResponder().setText(out.toString());
                return;
            }
            // Joins the path elements after the tenant and service, e.g. ["a", "b"] gives "echo
            // a/b".
            rc.getUIResponder().setText("echo " + String.join("/", rc.getPath()));
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * The {@link ServiceFactory} of {@link Config}; found by {@link java.util.ServiceLoader}.
     */
    public static class Factory extends ExecutableFactoryImpl<CFGOService> implements ServiceFactory
    {
        public Factory()
        {
            // Hands the factory Config.FACTORY, so EchoService elements become Config objects.
            super(Config.FACTORY);
        }

        @Override
        public Collection<? extends Class<? extends ExecutableFactory<?>>> getExecutableFactoryClasses()
        {
            // No further executable factories and no password attributes are supplied.
            return Collections.emptyList();
        }

        @Override
        public Collection<? extends XMLBaseFactory<?>> getPasswordAttrConfigFactories()
        {
            return Collections.emptyList();
        }
    }

    /**
     * The configuration element <code>&lt;ospcfg:EchoService id="..." displayName="..." enabled="..."/&gt;</code>.
     */
    public static class Config extends XMLBase implements CFGOService
    {
        private static final long serialVersionUID = 1L;

        public static final String TAG_NAME = "EchoService";

        /**
         * Matches elements by the configuration namespace and the tag "EchoService", and builds
         * them through the private element constructor.
         */
        static final XMLBaseFactory<Config> FACTORY = new XMLBaseFactoryImpl<Config>(CFGOConstants.CFGO_NS, TAG_NAME)
        {
            @Override
            public Config newInstance(final Element element)
            {
                return new Config(element);
            }
        };

        private final XmlHasIdImpl m_idImpl;
        private final XmlHasIsEnabledImpl m_isEnabledImpl;
        /**
         * Defaults to UNDEFINED; setDebug turns null into this same value.
         */
        private TernaryValue m_debug = TernaryValue.UNDEFINED;
        /**
         * Transient, so Java serialization leaves the input source out.
         */
        private transient InputSource m_xmlSource;
        private File m_location;

        public Config(final String id, final String displayName)
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
            m_idImpl = new XmlHasIdImpl(this, id, displayName);
            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        }

        /** Copy constructor (used by ConfigurationUtil.copyOf). */
        public Config(final Config other)
        {
            super(other);
            // The display name is copied only when the source defines it; otherwise null is
            // passed.
            m_idImpl = new XmlHasIdImpl(this, other.getId(), other.m_idImpl.isDisplayNameDefined() ? other.getDisplayName() : null);
            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.m_isEnabledImpl);
            m_debug = other.m_debug;
            m_xmlSource = other.m_xmlSource;
            m_location = other.m_location;
        }

        private Config(final Element element)
        {
            super(element);
            m_idImpl = new XmlHasIdImpl(this, element);
            // Reads id, display name and enabled from the element, with enabled defaulting to
            // true.
            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        }

        @Override
        public String getJavaClass()
        {
            return EchoService.class.getName();
        }

        @Override
        public String getId()
        {
            return m_idImpl.getId();
        }

        @Override
        public String getDisplayName()
        {
            return m_idImpl.getDisplayName();
        }

        @Override
        public boolean isEnabled()
        {
            return m_isEnabledImpl.isEnabled();
        }

        @Override
        public void setEnabled(final boolean enabled)
        {
            m_isEnabledImpl.setEnabled(enabled);
        }

        @Override
        public TernaryValue getDebug()
        {
            return m_debug;
        }

        @Override
        public void setDebug(final TernaryValue debug)
        {
            m_debug = debug != null ? debug : TernaryValue.UNDEFINED;
        }

        @Override
        public InputSource getXmlSource()
        {
            return m_xmlSource;
        }

        @Override
        public void setXmlSource(final InputSource xmlSource)
        {
            m_xmlSource = xmlSource;
        }

        @Override
        public File getLocation()
        {
            return m_location;
        }

        @Override
        public void setLocation(final File location)
        {
            m_location = location;
        }

        @Override
        public boolean isMitigateValidationErrors()
        {
            // Always mitigates validation errors, while reporting that the choice was never set
            // explicitly.
            return true;
        }

        @Override
        public boolean isMitigateValidationErrorsSet()
        {
            return false;
        }

        @Override
        protected String getValidationNameQualifier()
        {
            return m_idImpl.getValidationNameQualifier();
        }

        @Override
        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
        {
            final Collection<ValidationItem> ret = m_idImpl.getValidationItems(super.getValidationItems(items));
            // Adds the definition of the enabled attribute with its default of true to the id's
            // items.
            ret.add(ATTR_DEF_ENABLED_DEFAULT_TRUE);
            return ret;
        }

        @Override
        public void validate(final ValidationMessages messages)
        {
            // The try block closes the entity context when done. disableIfError runs after the id
            // is validated, so errors found there can disable this service.
            try (ValidationMessages ctx = messages.pushEntityContext(this))
            {
                super.validate(ctx);
                m_idImpl.validate(ctx);
                ConfigUtil.disableIfError(this, ctx);
            }
        }

        @Override
        public Element createElement(final Document document)
        {
            // The base element gets the id attributes first, then the enabled attribute.
            final Element ret = super.createElement(document);
            m_idImpl.append(ret);
            m_isEnabledImpl.append(ret);
            return ret;
        }

        @Override
        public boolean equals(final Object o)
        {
            // Only the base, the id and the enabled state count; debug, source and location are
            // left out, as they are in hashCode.
            return super.equals(o) && o instanceof Config && m_idImpl.equals(((Config)o).m_idImpl)
                && m_isEnabledImpl.equals(((Config)o).m_isEnabledImpl);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(super.hashCode(), m_idImpl, m_isEnabledImpl);
        }

        @Override
        public StringBuilder buildString(final StringBuilder builder, final int indent)
        {
            // The id and enabled parts are written one indent level deeper than the base text.
            final StringBuilder ret = super.buildString(builder, indent);
            m_idImpl.buildString(ret, indent + 1);
            m_isEnabledImpl.buildString(ret, indent + 1);
            return ret;
        }
    }
}
