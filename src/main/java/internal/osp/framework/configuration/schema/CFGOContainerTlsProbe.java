/*
 * Holds the tenant settings of the TLS probe as one XML element. An instance is built with
 * defaults, copied, or read from a parsed element through the factory. Every setter normalizes its
 * input: negative times become 0, the connect timeout is capped at Integer.MAX_VALUE, and a null
 * protocol or level becomes the default. The constructors therefore all reach the same normalized
 * state, and the protocol and level getters never return null. getValidationItems supplies the
 * attribute rules that validate checks only while the probe is enabled. createElement writes the
 * settings back and leaves out the minimum protocol and log level when they equal their defaults.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefConstant;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tenant settings of the TLS probe of the web container's HTTP interfaces: some time after the tenant has started,
 * each interface is probed and the TLS protocols it accepts below the minimum protocol are logged.
 * <pre>
 * &lt;ospcfg:ContainerTlsProbe enabled="true" taskDelay="60000" connectTimeout="5000"
 *     normalizeHost="true" minProtocol="TLSv1.2" logLevel="WARNING"/&gt;
 * </pre>
 * The times are in milliseconds (a period suffix is accepted).
 */
public class CFGOContainerTlsProbe
extends XMLBase
implements HasIsEnabled
{
    private static final String TAG_NAME = "ContainerTlsProbe";

    private static final String ATTR_TASK_DELAY = "taskDelay";
    private static final String ATTR_CONNECT_TIMEOUT = "connectTimeout";
    private static final String ATTR_NORMALIZE_HOST = "normalizeHost";
    private static final String ATTR_MIN_PROTOCOL = "minProtocol";
    private static final String ATTR_LOG_LEVEL = "logLevel";

    private static final long DEFAULT_TASK_DELAY = 60000L;
    private static final long DEFAULT_CONNECT_TIMEOUT = 5000L;
    private static final boolean DEFAULT_NORMALIZE_HOST = true;
    private static final String DEFAULT_MIN_PROTOCOL = "TLSv1.2";
    private static final Level DEFAULT_LOG_LEVEL = Level.WARNING;

    /**
     * Names of the nine standard java.util.logging levels, from OFF to ALL; they are the values
     * the logLevel attribute rule accepts.
     */
    private static final Collection<? extends String> LOG_LEVELS = CollectionUtil.finalCollection(new String[] {
        Level.OFF.getName(), Level.SEVERE.getName(), Level.WARNING.getName(), Level.INFO.getName(),
        Level.CONFIG.getName(), Level.FINE.getName(), Level.FINER.getName(), Level.FINEST.getName(),
        Level.ALL.getName() });

    /**
     * Turns parsed elements into instances through the private element constructor, which nothing
     * else calls.
     */
    private static final XMLBaseFactory<CFGOContainerTlsProbe> FACTORY =
        new XMLBaseFactoryImpl<CFGOContainerTlsProbe>(CFGOConstants.CFGO_NS, TAG_NAME)
        {
            @Override
            public CFGOContainerTlsProbe newInstance(final Element element)
            {
                return new CFGOContainerTlsProbe(element);
            }
        };

    /**
     * Keeps the enabled flag and appends it to written elements; each instance owns its helper,
     * bound to that instance.
     */
    private final XmlHasIsEnabledImpl m_isEnabled;
    private long m_taskDelay;
    private long m_connectTimeout;
    private boolean m_normalizeHost;
    private String m_minProtocol;
    private Level m_logLevel;

    /**
     * @return The factory of the element.
     */
    public static XMLBaseFactory<CFGOContainerTlsProbe> getFactory()
    {
        return FACTORY;
    }

    /**
     * An enabled probe with the default settings.
     */
    public CFGOContainerTlsProbe()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_isEnabled = new XmlHasIsEnabledImpl(this, true);
        setTaskDelay(DEFAULT_TASK_DELAY);
        setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        setNormalizeHost(DEFAULT_NORMALIZE_HOST);
        // Passing null stores the defaults: TLSv1.2 here and Level.WARNING on the next line.
        setMinProtocol(null);
        setLogLevel(null);
    }

    /**
     * Copy constructor.
     *
     * @param source The probe settings to copy.
     */
    public CFGOContainerTlsProbe(final CFGOContainerTlsProbe source)
    {
        super(source);
        // A new helper bound to the copy is built from the source's helper rather than sharing the
        // source's instance.
        m_isEnabled = new XmlHasIsEnabledImpl(this, source.getIsEnabledImpl());
        setTaskDelay(source.getTaskDelay());
        setConnectTimeout(source.getConnectTimeout());
        setNormalizeHost(source.isNormalizeHost());
        setMinProtocol(source.getMinProtocol());
        setLogLevel(source.getLogLevel());
    }

    private CFGOContainerTlsProbe(final Element element)
    {
        super(element);
        // true is the enabled default, matching ATTR_DEF_ENABLED_DEFAULT_TRUE among the validation
        // definitions.
        m_isEnabled = new XmlHasIsEnabledImpl(this, true, element);
        // Times are read as millisecond periods with the defaults as fallback, then pass through
        // the clamping setters, so a negative value read here still ends up as 0.
        setTaskDelay(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_TASK_DELAY, TimeUnit.MILLISECONDS,
            DEFAULT_TASK_DELAY));
        setConnectTimeout(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_CONNECT_TIMEOUT,
            TimeUnit.MILLISECONDS, DEFAULT_CONNECT_TIMEOUT));
        setNormalizeHost(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_NORMALIZE_HOST, DEFAULT_NORMALIZE_HOST));
        setMinProtocol(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_MIN_PROTOCOL));
        setLogLevel(parseLevel(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOG_LEVEL)));
    }

    /**
     * Trims and upper-cases before Level.parse, so " fine " gives Level.FINE; blank input, or a
     * name Level.parse rejects such as "loud", returns null instead of throwing, and setLogLevel
     * then stores WARNING.
     */
    private static Level parseLevel(final String value)
    {
        if (StringUtil.isDefined(value))
        {
            try
            {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so
                // "finest" maps to FINEST even where the locale upper-cases i differently.
                return Level.parse(value.trim().toUpperCase(Locale.ROOT));
            }
            catch (final IllegalArgumentException e)
            {
                // the validation reports the value; the default applies
            }
        }
        return null;
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl()
    {
        return m_isEnabled;
    }

    @Override
    public boolean isEnabled()
    {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(final boolean enabled)
    {
        getIsEnabledImpl().setEnabled(enabled);
    }

    /**
     * @return The delay in milliseconds between the tenant start and the probe.
     */
    public long getTaskDelay()
    {
        return m_taskDelay;
    }

    public void setTaskDelay(final long taskDelay)
    {
        // Negative delays are stored as 0: -100 becomes 0.
        m_taskDelay = Math.max(0L, taskDelay);
    }

    /**
     * @return The connect timeout in milliseconds of each probe connection.
     */
    public long getConnectTimeout()
    {
        return m_connectTimeout;
    }

    public void setConnectTimeout(final long connectTimeout)
    {
        // Clamped to 0..Integer.MAX_VALUE, the same range as the connectTimeout rule: -1 becomes 0
        // and 3000000000 becomes 2147483647, so the value fits an int without overflow.
        m_connectTimeout = Math.min(Math.max(0L, connectTimeout), Integer.MAX_VALUE);
    }

    /**
     * @return Whether the interface host names are normalized before probing.
     */
    public boolean isNormalizeHost()
    {
        return m_normalizeHost;
    }

    public void setNormalizeHost(final boolean normalizeHost)
    {
        m_normalizeHost = normalizeHost;
    }

    /**
     * @return The minimum TLS protocol (e.g. "TLSv1.2"); accepted protocols below it are reported.
     */
    public String getMinProtocol()
    {
        return m_minProtocol;
    }

    /**
     * @param minProtocol The minimum protocol; null or empty for the default.
     */
    public void setMinProtocol(final String minProtocol)
    {
        // Blank input falls back to TLSv1.2; any other text is stored trimmed, as given.
        m_minProtocol = StringUtil.isDefined(minProtocol) ? minProtocol.trim() : DEFAULT_MIN_PROTOCOL;
    }

    /**
     * @return The level at which weak protocols are logged.
     */
    public Level getLogLevel()
    {
        return m_logLevel;
    }

    /**
     * @param logLevel The level; null for the default.
     */
    public void setLogLevel(final Level logLevel)
    {
        // Keeps the level non-null, which createElement relies on when it calls getName.
        m_logLevel = (null != logLevel) ? logLevel : DEFAULT_LOG_LEVEL;
    }

    /**
     * The ranges mirror the setters: taskDelay is 0..Long.MAX_VALUE and connectTimeout is
     * 0..Integer.MAX_VALUE, both in milliseconds. logLevel must be one of LOG_LEVELS, and
     * minProtocol may be any string.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
        CollectionUtil.finalCollection(new AttrDefItem[] {
            ATTR_DEF_ENABLED_DEFAULT_TRUE,
            new AttrDefLong(ATTR_TASK_DELAY, 0L, Long.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_TASK_DELAY),
            new AttrDefLong(ATTR_CONNECT_TIMEOUT, 0L, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS)
                .defaultValue(DEFAULT_CONNECT_TIMEOUT),
            new AttrDefBoolean(ATTR_NORMALIZE_HOST).defaultValue(DEFAULT_NORMALIZE_HOST),
            new AttrDefString(ATTR_MIN_PROTOCOL),
            new AttrDefConstant(ATTR_LOG_LEVEL, Required.OPTIONAL, LOG_LEVELS).defaultValue(DEFAULT_LOG_LEVEL.getName()) });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> validationItems)
    {
        // The superclass may return null; the element's rules are added only to a collection it
        // provides.
        final Collection<ValidationItem> items = super.getValidationItems(validationItems);

        if (null != items)
        {
            items.addAll(VALIDATION_DEFINITIONS);
        }
        return items;
    }

    @Override
    public void validate(final ValidationMessages validationMessages)
    {
        // A disabled probe is not validated at all, so its settings produce no messages.
        if (isEnabled())
        {
            // Messages are recorded under this element's context, which try-with-resources closes
            // even if validation throws.
            try (ValidationMessages vm = validationMessages.pushEntityContext(this, getLoggableName()))
            {
                super.validate(vm);
                // Runs after the attribute checks, so it receives every message they added in this
                // context.
                ConfigUtil.disableIfError(this, vm);
            }
        }
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element element = super.createElement(document);

        getIsEnabledImpl().append(element);
        XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_TASK_DELAY, TimeUnit.MILLISECONDS, getTaskDelay(),
            DEFAULT_TASK_DELAY);
        XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS,
            getConnectTimeout(), DEFAULT_CONNECT_TIMEOUT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NORMALIZE_HOST, isNormalizeHost(), DEFAULT_NORMALIZE_HOST);
        // getMinProtocol is never null, so equals is called on the constant; a protocol equal to
        // TLSv1.2 is left out and reads back as the same default.
        if (!DEFAULT_MIN_PROTOCOL.equals(getMinProtocol()))
        {
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MIN_PROTOCOL, getMinProtocol());
        }
        // The level is never null after setLogLevel, so getName is reached only for a non-default
        // level such as FINE, written as "FINE".
        if (!DEFAULT_LOG_LEVEL.equals(getLogLevel()))
        {
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOG_LEVEL, getLogLevel().getName());
        }
        return element;
    }

    @Override
    public int hashCode()
    {
        int hash = super.hashCode();

        // Hashes the same fields that equals compares, so equal probes get equal hash codes.
        hash = HashCodeUtil.hash(hash, isEnabled());
        hash = HashCodeUtil.hash(hash, getTaskDelay());
        hash = HashCodeUtil.hash(hash, getConnectTimeout());
        hash = HashCodeUtil.hash(hash, isNormalizeHost());
        hash = HashCodeUtil.hash(hash, getMinProtocol());
        return HashCodeUtil.hash(hash, getLogLevel());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (super.equals(o) && o instanceof CFGOContainerTlsProbe)
        {
            final CFGOContainerTlsProbe other = (CFGOContainerTlsProbe)o;

            // A level parsed from a standard name is the shared Level constant, so two probes read
            // with logLevel="fine" compare equal here.
            return isEnabled() == other.isEnabled()
                && getTaskDelay() == other.getTaskDelay()
                && getConnectTimeout() == other.getConnectTimeout()
                && isNormalizeHost() == other.isNormalizeHost()
                && StringUtil.areReferencesEqual(getMinProtocol(), other.getMinProtocol())
                && ObjectUtil.areReferencesEqual(getLogLevel(), other.getLogLevel());
        }
        return false;
    }

    @Override
    public StringBuilder buildString(final StringBuilder buffer, final int indent)
    {
        final StringBuilder sb = super.buildString(buffer, indent);

        StringUtil.toString(sb, getIsEnabledImpl(), indent + 1);
        // Both times are printed by toStringPeriod from their stored millisecond values.
        StringUtil.toStringPeriod(sb, "Task delay", getTaskDelay(), indent + 1);
        StringUtil.toStringPeriod(sb, "Connect timeout", getConnectTimeout(), indent + 1);
        StringUtil.toString(sb, "Normalize host", Boolean.valueOf(isNormalizeHost()), indent + 1);
        StringUtil.toString(sb, "Minimum protocol", getMinProtocol(), indent + 1);
        StringUtil.toString(sb, "Log level", getLogLevel(), indent + 1);
        return sb;
    }
}
