/*
 * Models one custom HTTP ping under a health check: a URL, the accepted status codes, a repeat
 * interval, connect and read timeouts, and a GET or HEAD method. Instances come from the public
 * constructors, the copy constructor, or the factory that parses an XML element. Apart from the
 * URL, each value is stored through its setter, so the same clamping applies on every path.
 * createElement writes the attributes back with the status codes joined by commas. validate checks
 * the element against VALIDATION_DEFINITIONS only while it is enabled. The URL is final and
 * doubles as the id.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefDelimitedIntegers;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefUrl;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOHealthCheckCustomPing
        extends XMLBase
        implements HasIsEnabled, HasId {
    private static final String TAG_NAME = "HealthCheckCustomPing";

    /**
     * Returns a new factory on every call; its newInstance uses the private Element constructor.
     */
    public static XMLBaseFactory<CFGOHealthCheckCustomPing> getFactory() {
        return new XMLBaseFactoryImpl<CFGOHealthCheckCustomPing>(
                CFGOConstants.CFGO_NS, CFGOHealthCheckCustomPing.TAG_NAME) {
            @Override
            public CFGOHealthCheckCustomPing newInstance(Element el) {
                return new CFGOHealthCheckCustomPing(el);
            }
        };
    }

    private static final String ATTR_URL = "url";
    private static final String ATTR_SUCCESS_RETURN_CODES = "successReturnCodes";
    private static final String ATTR_INTERVAL = "interval";
    private static final String ATTR_CONNECT_TIMEOUT = "connectTimeout";
    private static final String ATTR_READ_TIMEOUT = "readTimeout";
    private static final String ATTR_HTTP_METHOD = "httpMethod";
    /**
     * One separator serves both for writing and for parsing the successReturnCodes attribute.
     */
    private static final String SUCCESS_RETURN_CODES_SEPARATOR = ",";

    /**
     * Intervals below INTERVAL_MINIMUM are raised to it; both timeouts default to 5000, and the
     * method defaults to GET.
     */
    public static final long INTERVAL_DEFAULT = 300000L;
    public static final long INTERVAL_MINIMUM = 5000L;
    public static final long CONNECT_TIMEOUT_DEFAULT = 5000L;
    public static final long READ_TIMEOUT_DEFAULT = 5000L;
    public static final HttpUtil.HttpMethod METHOD_DEFAULT = HttpUtil.HttpMethod.GET;

    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    /**
     * Final; each constructor sets it once, and getId returns it as this ping's id.
     */
    private final String m_url;
    /**
     * Empty after the URL-only constructor; setters copy into this list, and the getter exposes
     * only an unmodifiable view.
     */
    private final Collection<Integer> m_successReturnCodes = new ArrayList<>();
    private long m_interval = CFGOHealthCheckCustomPing.INTERVAL_DEFAULT;
    private long m_connectTimeout = CFGOHealthCheckCustomPing.CONNECT_TIMEOUT_DEFAULT;
    private long m_readTimeout = CFGOHealthCheckCustomPing.READ_TIMEOUT_DEFAULT;
    /**
     * Always GET or HEAD after construction, because every constructor ends up calling setMethod.
     */
    private HttpUtil.HttpMethod m_method;

    public CFGOHealthCheckCustomPing(String url) {
        super(CFGOHealthCheckCustomPing.TAG_NAME, CFGOConstants.CFGO_NS);

        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        this.m_url = url;
        setMethod(CFGOHealthCheckCustomPing.METHOD_DEFAULT);
    }

    /**
     * Values pass through the setters, so an interval of 1000 is stored as 5000 and the given
     * codes are copied into this object's list.
     */
    public CFGOHealthCheckCustomPing(
            String url,
            Collection<? extends Integer> successReturnCodes,
            long interval) {
        this(url);

        setSuccessReturnCodes(successReturnCodes);
        setInterval(interval);
    }

    /**
     * Copies through the setters, so the clamps run again; the success codes go into this object's
     * own list instead of sharing toCopy's.
     */
    public CFGOHealthCheckCustomPing(CFGOHealthCheckCustomPing toCopy) {
        super(toCopy);

        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, toCopy.getIsEnabledImpl());
        this.m_url = toCopy.getUrl();
        setSuccessReturnCodes(toCopy.getSuccessReturnCodes());
        setInterval(toCopy.getInterval());
        setConnectTimeout(toCopy.getConnectTimeout());
        setReadTimeout(toCopy.getReadTimeout());
        setMethod(toCopy.getMethod());
    }

    /**
     * Attributes are read with no namespace; a missing interval or timeout takes its default
     * before the setter clamps it, and a method other than GET or HEAD ends as GET through
     * setMethod.
     */
    private CFGOHealthCheckCustomPing(Element el) {
        super(el);

        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, el);
        this.m_url = XMLUtil.getAttributeNS(el, Namespace.NULL, CFGOHealthCheckCustomPing.ATTR_URL);
        // The parser returns null when no accepted code remains, so null rather than an empty list
        // reaches setSuccessReturnCodes.
        setSuccessReturnCodes(
                fromPersistedSuccessReturnCodes(
                        XMLUtil.getAttributeNS(
                                el,
                                Namespace.NULL,
                                CFGOHealthCheckCustomPing.ATTR_SUCCESS_RETURN_CODES)));
        setInterval(
                XMLUtil.getLongAttributeNS(
                        el,
                        Namespace.NULL,
                        CFGOHealthCheckCustomPing.ATTR_INTERVAL,
                        CFGOHealthCheckCustomPing.INTERVAL_DEFAULT));
        setConnectTimeout(
                XMLUtil.getLongAttributeNS(
                        el,
                        Namespace.NULL,
                        CFGOHealthCheckCustomPing.ATTR_CONNECT_TIMEOUT,
                        CFGOHealthCheckCustomPing.CONNECT_TIMEOUT_DEFAULT));
        setReadTimeout(
                XMLUtil.getLongAttributeNS(
                        el,
                        Namespace.NULL,
                        CFGOHealthCheckCustomPing.ATTR_READ_TIMEOUT,
                        CFGOHealthCheckCustomPing.READ_TIMEOUT_DEFAULT));
        setMethod(
                XMLUtil.getEnumAttributeNS(
                        el,
                        Namespace.NULL,
                        CFGOHealthCheckCustomPing.ATTR_HTTP_METHOD,
                        CFGOHealthCheckCustomPing.METHOD_DEFAULT));
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl() {
        return this.m_isEnabledImpl;
    }

    @Override
    public boolean isEnabled() {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(boolean isEnabled) {
        getIsEnabledImpl().setEnabled(isEnabled);
    }

    /**
     * The URL is the id, the same value CFGOHealthCheck uses when it removes a ping by URL.
     */
    @Override
    public String getId() {
        return getUrl();
    }

    public String getUrl() {
        return this.m_url;
    }

    public Collection<? extends Integer> getSuccessReturnCodes() {
        return Collections.unmodifiableCollection(this.m_successReturnCodes);
    }

    public void setSuccessReturnCodes(Collection<? extends Integer> successReturnCodes) {
        CollectionUtil.copy(this.m_successReturnCodes, successReturnCodes);
    }

    public long getInterval() {
        return this.m_interval;
    }

    public void setInterval(long interval) {
        // Clamps up to the minimum: 1000 becomes 5000, while 5000 and 300000 are kept as given.
        this.m_interval = interval < CFGOHealthCheckCustomPing.INTERVAL_MINIMUM
                ? CFGOHealthCheckCustomPing.INTERVAL_MINIMUM
                : interval;
    }

    public long getConnectTimeout() {
        return this.m_connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        // Zero or negative input becomes 0, so -1 is stored as 0; positive values are kept.
        this.m_connectTimeout = (connectTimeout <= 0) ? 0L : connectTimeout;
    }

    public long getReadTimeout() {
        return this.m_readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        // Uses the same rule as setConnectTimeout: -1 is stored as 0, positive values are kept.
        this.m_readTimeout = (readTimeout <= 0) ? 0L : readTimeout;
    }

    public HttpUtil.HttpMethod getMethod() {
        return this.m_method;
    }

    public void setMethod(HttpUtil.HttpMethod method) {
        // Null is replaced before the switch because switching on a null enum throws
        // NullPointerException.
        if (method == null) {
            method = CFGOHealthCheckCustomPing.METHOD_DEFAULT;
        }

        // Only GET and HEAD are kept; any other HttpMethod constant is replaced by GET.
        switch (method) {
        case GET:
        case HEAD:
            break; // Checks out.

        default:
            method = CFGOHealthCheckCustomPing.METHOD_DEFAULT; // Invalid value, set back to default.
        }

        this.m_method = method;
    }

    @Override
    public Element createElement(Document document) {
        // Writes the enabled flag, then url, interval, successReturnCodes, both timeouts and the
        // method; interval, timeouts and method are each passed together with their default.
        Element el = super.createElement(document);
        getIsEnabledImpl().append(el);
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_URL,
                getUrl());
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_INTERVAL,
                getInterval(),
                CFGOHealthCheckCustomPing.INTERVAL_DEFAULT);
        // Codes are joined with the comma separator, the same one fromPersistedSuccessReturnCodes
        // splits on when the element is read back.
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_SUCCESS_RETURN_CODES,
                toPersistedSuccessReturnCodes(getSuccessReturnCodes()));
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_CONNECT_TIMEOUT,
                getConnectTimeout(),
                CFGOHealthCheckCustomPing.CONNECT_TIMEOUT_DEFAULT);
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_READ_TIMEOUT,
                getReadTimeout(),
                CFGOHealthCheckCustomPing.READ_TIMEOUT_DEFAULT);
        XMLUtil.setAttributeNS(
                el,
                Namespace.NULL,
                CFGOHealthCheckCustomPing.ATTR_HTTP_METHOD,
                getMethod(),
                CFGOHealthCheckCustomPing.METHOD_DEFAULT);
        return el;
    }

    @Override
    public StringBuilder buildString(StringBuilder buf, int indent) {
        StringBuilder strBuf = super.buildString(buf, indent);
        StringUtil.toString(strBuf, getIsEnabledImpl(), indent + 1);
        StringUtil.toString(strBuf, "URL", getUrl(), indent + 1);
        StringUtil.toStringLabeled(strBuf, "Success return codes", getSuccessReturnCodes(), indent + 1);
        StringUtil.toStringPeriod(strBuf, "Interval", getInterval(), indent + 1);
        StringUtil.toStringPeriod(strBuf, "Connect timeout", getConnectTimeout(), indent + 1);
        StringUtil.toStringPeriod(strBuf, "Read timeout", getReadTimeout(), indent + 1);
        StringUtil.toString(strBuf, "HTTP method", getMethod(), indent + 1);
        return strBuf;
    }

    private String toPersistedSuccessReturnCodes(Collection<? extends Integer> successReturnCodes) {
        return StringUtil.toSingleString(successReturnCodes, CFGOHealthCheckCustomPing.SUCCESS_RETURN_CODES_SEPARATOR);
    }

    /**
     * Splits on commas and keeps only tokens that StringUtil.isNumeric accepts in the 100 to 510
     * range, so "200,204,abc,99" yields [200, 204]. An attribute with no accepted code yields null
     * rather than an empty list.
     */
    private Collection<? extends Integer> fromPersistedSuccessReturnCodes(String persistedSuccessReturnCodes) {
        Collection<Integer> successReturnCodes = new ArrayList<>();
        Collection<String> strReturnCodes = StringUtil.fromSingleString(persistedSuccessReturnCodes,
                CFGOHealthCheckCustomPing.SUCCESS_RETURN_CODES_SEPARATOR, true);
        for (String strReturnCode : strReturnCodes) {
            if (StringUtil.isNumeric(strReturnCode, 100L, 510L)) {
                successReturnCodes.add(new Integer(strReturnCode));
            }
        }
        return successReturnCodes.isEmpty() ? null : successReturnCodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (super.equals(o) && (o instanceof CFGOHealthCheckCustomPing)) {
            CFGOHealthCheckCustomPing that = (CFGOHealthCheckCustomPing) o;
            // Compares the URL, interval, success codes regardless of order, both timeouts and the
            // method.
            return (
                    StringUtil.areReferencesEqual(getUrl(), that.getUrl()) &&
                            (getInterval() == that.getInterval()) &&
                            CollectionUtil.equalsIgnoreOrder(getSuccessReturnCodes(), that.getSuccessReturnCodes()) &&
                            (getConnectTimeout() == that.getConnectTimeout()) &&
                            (getReadTimeout() == that.getReadTimeout()) &&
                            (getMethod() == that.getMethod()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals compares, hashing the codes without regard to order so
        // that equal pings hash equal.
        int hash = 0;
        hash = HashCodeUtil.hash(hash, getInterval());
        hash = HashCodeUtil.hash(hash, getUrl());
        hash = HashCodeUtil.hashIgnoreOrder(hash, getSuccessReturnCodes());
        hash = HashCodeUtil.hash(hash, getConnectTimeout());
        hash = HashCodeUtil.hash(hash, getReadTimeout());
        hash = HashCodeUtil.hash(hash, getMethod());
        return hash;
    }

    /**
     * Schema checks: the URL is required, the success codes are comma-delimited integers with 200
     * and 204 as the declared default, the interval runs from INTERVAL_MINIMUM to Long.MAX_VALUE,
     * and GET is the method default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
            CollectionUtil.finalCollection(new AttrDefItem[]{
                    new AttrDefUrl(CFGOHealthCheckCustomPing.ATTR_URL, Required.REQUIRED),
                    ATTR_DEF_ENABLED_DEFAULT_TRUE,
                    new AttrDefDelimitedIntegers(CFGOHealthCheckCustomPing.ATTR_SUCCESS_RETURN_CODES, SUCCESS_RETURN_CODES_SEPARATOR)
                            .defaultValue(200, 204),
                    new AttrDefLong(CFGOHealthCheckCustomPing.ATTR_INTERVAL, CFGOHealthCheckCustomPing.INTERVAL_MINIMUM, Long.MAX_VALUE)
                            .defaultValue(CFGOHealthCheckCustomPing.INTERVAL_DEFAULT),
                    new AttrDefLong(CFGOHealthCheckCustomPing.ATTR_CONNECT_TIMEOUT)
                            .defaultValue(CFGOHealthCheckCustomPing.CONNECT_TIMEOUT_DEFAULT),
                    new AttrDefLong(CFGOHealthCheckCustomPing.ATTR_READ_TIMEOUT)
                            .defaultValue(CFGOHealthCheckCustomPing.READ_TIMEOUT_DEFAULT),
                    new AttrDefEnum<HttpUtil.HttpMethod>(CFGOHealthCheckCustomPing.ATTR_HTTP_METHOD, CFGOHealthCheckCustomPing.METHOD_DEFAULT)
                            .defaultValue(CFGOHealthCheckCustomPing.METHOD_DEFAULT)
            });

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> runItems) {
        // A null list from the base class passes through unchanged, without this class's
        // definitions.
        Collection<ValidationItem> rtnList = super.getValidationItems(runItems);
        if (null != rtnList) {
            rtnList.addAll(CFGOHealthCheckCustomPing.VALIDATION_DEFINITIONS);
        }
        return rtnList;
    }

    @Override
    public void validate(ValidationMessages messages) {
        // Only enabled pings are checked. They report inside a context nested under the caller's,
        // and disableIfError runs after the base validation so it sees those messages.
        if (isEnabled()) {
            try (ValidationMessages vm = messages.pushNestedEntityContext(this)) {
                super.validate(vm);
                ConfigUtil.disableIfError(this, vm);
            }
        }
    }
}
