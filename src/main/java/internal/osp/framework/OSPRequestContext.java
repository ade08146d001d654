/*
 * Holds the state of one HTTP request as it passes through the servlet framework: the request and
 * response, the buffered body, the path split into an optional API version, a tenant, a service
 * and the remaining elements, plus cookies, parameters, audit data and locale. The constructors
 * resolve the tenant and service from the path, pick a request logger factory, seed the audit
 * record and bind the new context to the current thread, so static helpers and the nested state
 * classes reach it through getThreadLocal. Response cookies, override parameters, service objects,
 * audit filters, atomized strings and logger frames sit in per-context maps and stacks that
 * callers push and pop in nested order. Base URLs for responses are assembled from the mapped HTTP
 * interface under bit flags.
 */
package internal.osp.framework;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.encoding.ObfuscatedString;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditEventFilter;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.CorrelationFields;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.net.HasHttpResponseHeaders;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.net.XFrameOption;
import internal.atlaslite.jcce.net.content.FormUrlEncodedResponseReader;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.logging.HasUriLogString;
import internal.osp.common.logging.HttpRequestLogger;
import internal.osp.common.logging.HttpRequestLoggerFactory;
import internal.osp.common.logging.HttpResponseLogger;
import internal.osp.common.net.HasRequestData;
import internal.osp.framework.configuration.schema.CFGOCookies;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import internal.osp.framework.configuration.schema.base.HasCookieSameSite;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.net.HasReferrerPolicy;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.servlet.ServletInputStream;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Document;

/**
 * One instance is built per incoming request, or per background task through the (service, tenant)
 * constructor. It also acts as the request-data, response-header and referrer-policy source for
 * code that takes those interfaces, so header writes made through it land on the UIResponder.
 */
public class OSPRequestContext implements HasBuildString, HasRequestData, HasHttpResponseHeaders, HasReferrerPolicy
{
    public final static String OSPREQUEST_CONTEXT = "OSPRequestContext";

    private final static byte TENANT_SERVICE_ID_SALT = (byte) 'Y';
    /**
     * Matches a lowercase "v" followed by a positive integer with no leading zero, so "v2" and
     * "v10" match while "v0", "v01" and "V2" do not. parsePath tests it against the first path
     * element only.
     */
    private final static Pattern API_VERSION_PATTERN = Pattern.compile("v[1-9][0-9]*");

    /**
     * buildRePostedParameterName prepends this to a parameter name, and isRePostedParameter
     * requires it, so "code" is re-posted as "OSPRePostedDataPrefixcode".
     */
    public final static String REPOSTED_OSP_DATA_PREFIX = "OSPRePostedDataPrefix";

    static
    {
        // Runs once at class load. From then on LogMessageBuilder keeps its per-thread logger
        // stack inside whichever context getThreadLocal returns, rather than in its own storage.
        LogMessageBuilder.setRegistrar(new LoggerRegistrar());
    }

    /**
     * Read by setCookieProperties through getBooleanParameter; a true value marks response cookies
     * Secure even when the request arrived over plain HTTP.
     */
    public final static String FORCE_SECURE_COOKIES_REQUEST_PARAMETER = "forceSecureCookies";

    /**
     * Written as the observer service name by initAuditData. The no-request branch there replaces
     * it with the tenant's component name.
     */
    private final static String OBSERVER_NAME = "OIDP";

    /**
     * Orders m_auditEvents. Because that collection is a TreeSet, two events this comparator calls
     * equal count as one, and addAuditEvent returns false for the second.
     */
    private final static Comparator<? super AuditEvent> AUDIT_EVENT_COMPARATOR = new AuditEventComparator();
    /**
     * Sentinel endpoint with XDAS_UNKNOWN taxonomy. setEndpoint substitutes it for null, so
     * getEndpoint does not return null, and buildString skips printing it.
     */
    private final static EndpointData NO_ENDPOINT = new EndpointData(new EndpointDataSpecifier().setName("None").setTaxonomy(XdasTaxonomy.XDAS_UNKNOWN).setEventName("None").setEventDescription("None"));

    /**
     * Fixed at construction: the tenant's factory when a tenant exists and supplies one, otherwise
     * the global one. logResponse compares this reference with the tenant's factory to choose a
     * logger.
     */
    private final HttpRequestLoggerFactory m_requestLoggerFactory;
    /**
     * TRACE for contexts built by the detached (service, tenant) constructor. loadContentData
     * reads it, so it must be assigned before the body is loaded.
     */
    private final HttpUtil.HttpMethod m_requestType;
    private HttpServletRequest m_request;
    private HttpServletResponse m_response;

    /**
     * Raw body bytes read once in the constructor. It stays null when the body is a posted form or
     * the declared content length is not positive.
     */
    private byte[] m_contentData;
    /**
     * UTF-8 decoding of m_contentData, built on first call to getContentDataString.
     */
    private String m_contentDataString;
    /**
     * Set from outside once the body has been parsed as XML. While it is non-null, getParameter
     * does not try to read the body as form data.
     */
    private Document m_docParsedContentData;
    /**
     * Null means the body has not yet been tried as form data; an empty map means it was tried and
     * yielded nothing, which stops repeated parsing.
     */
    private Map<? extends String, ? extends Collection<? extends String>> m_parsedFormData;

    private OSPServlet m_servlet;
    /**
     * Version taken from a leading "vN" path element; 1 when the path carries none.
     */
    private int m_apiVersion = 1;
    private OSPTenant m_tenant;
    private OSPService<?> m_service;
    /**
     * Rebuilt by each update* method so it follows the current tenant and service.
     */
    private ObfuscatedString m_tenantAndServiceUniqueId;
    /**
     * Path elements left after parsePath strips the API version, tenant and service. getPath hands
     * out a copy of it.
     */
    private final List<String> m_alPath = new ArrayList<>();
    private CFGOHTTPInterface m_requestInterface;

    /**
     * Components of the servlet context path; getRequestInterfaceBaseUrl appends them when
     * BASEURL_WEBAPP is set.
     */
    private final Collection<String> m_requestContextComponents;

    /**
     * Created lazily by getAuditData, since initAuditData runs from the constructors before any
     * caller touches it.
     */
    private OSPServlet.RequestAuditData auditData;

    /**
     * Filter currently in force; suppressAudit pushes it onto auditFilterStack before replacing
     * it, and unsuppressAudit pops it back.
     */
    private AuditEventFilter auditFilter = AuditEventFilterFactory.newAllowAllFilter();
    private Stack<AuditEventFilter> auditFilterStack = null;
    /**
     * Sorted by AUDIT_EVENT_COMPARATOR, so iteration order is taxonomy, then event name, then
     * target component, then outcome.
     */
    private final Collection<AuditEvent> m_auditEvents = new TreeSet<AuditEvent>(AUDIT_EVENT_COMPARATOR);
    private Collection<? extends OSPRole> m_endpointAuthzRoles;

    /**
     * Parsed once from the Cookie headers by getRequestCookies and reused afterwards.
     */
    private Collection<? extends Cookie> m_requestCookies;
    /**
     * Keyed by cookie name in insertion order; adding a cookie whose name is already present
     * replaces the earlier one, so a later delete overrides an earlier set in the same request.
     */
    private Map<String, Cookie> m_responseCookies;

    private EndpointData m_endpoint = NO_ENDPOINT;

    /**
     * Per-request key/value store. ServiceObjectState also keeps a "key-{$depth}" counter here
     * beside each pushed key.
     */
    private Map<String, Object> m_hmServiceProperties;

    /**
     * Consulted first by getParameter; an entry here hides the request parameter of the same name.
     */
    private Map<String, Collection<? extends String>> m_overrideParameters;

    private UIResponder m_uiResponder;

    /**
     * Stack of logger frames maintained by LoggerRegistrar for the thread bound to this context.
     */
    private final Deque<LoggerElement> m_loggerStack = new ArrayDeque<>();

    /**
     * Created on the first pushAtomizedStrings; its top entry wins over the service's strings.
     */
    private Deque<AtomizedStrings> m_atomizedStringsStack;

    private HasUriLogString m_uriLogger;

    public static final String PARM_LOCALE_OVERRIDE_COUNTRY = "localeCountry";
    public static final String PARM_LOCALE_OVERRIDE_LANGUAGE = "localeLanguage";

    /**
     * Starts as the request's locale (or the JVM default for a detached context) and is replaced
     * when setLocaleOverride accepts a language.
     */
    private Locale m_locale;
    private String m_localeOverrideCountry;
    private String m_localeOverrideLanguage;

    private final Browser m_browser;

    /**
     * Shared by every context in the JVM so request numbers are unique until the counter wraps.
     */
    private final static AtomicLong m_nextRequestNumber = new AtomicLong(0);
    /**
     * Positive for servlet requests and -1 for detached contexts.
     */
    private final long m_requestNumber;

    private long m_lStartTime;
    private StringBuilder m_sbLogging;

    /**
     * Cached on first use from the tenant's cookie configuration, or from CFGOCookies defaults
     * without a tenant; paired with m_cookieBase64ReplacementChars.
     */
    private char[] m_cookieBase64CharsToReplace;
    private char[] m_cookieBase64ReplacementChars;

    /**
     * Extra content-security-policy directives gathered through addCsp; null until the first one
     * arrives.
     */
    private HttpContentSecurityPolicy m_csp;

    /**
     * Each constructor binds its new context here, which replaces whatever context the thread held
     * before.
     */
    private static final ThreadLocal<OSPRequestContext> TL_CONTAINER = new ThreadLocal<>();

    public static final String COOKIE_PAYLOAD_NONE = "";
    public final static String COOKIE_PATH_NONE = "";
    /**
     * Max-age value deleteCookie and deleteCookies send.
     */
    public final static int COOKIE_MAXAGE_IMMEDIATE_DELETE = 0;
    public final static int COOKIE_MAXAGE_BROWSER_SESSION = -1;
    /**
     * Any key id below zero skips encryption and decryption, because the cookie methods test 0 <=
     * iCryptoKeyId.
     */
    public final static int COOKIE_ENCRYPTIONKEY_DONOT_ENCRYPT = -1;

    public static final LogMessageBuilder COOKIE_DO_NOT_LOG = null;

    /**
     * Values for the bIncludeAttributes argument of getParameter: whether request attributes are
     * searched after parameters and body.
     */
    public static final boolean ALLOW_READ_FROM_REQUEST_ATTRIBUTES = true;
    public static final boolean DISALLOW_READ_FROM_REQUEST_ATTRIBUTES = false;

    public OSPRequestContext(OSPServlet servlet, HttpServletRequest request, HttpServletResponse response, HttpUtil.HttpMethod requestType) throws CoreRequestException
    {
        // The tenant and service start null here, so parsePath may look them up from the path.
        this(servlet, null, null, request, response, requestType);
    }

    public OSPRequestContext(OSPRequestContext requestContext, OSPTenant tenant, OSPService<?> service) throws CoreRequestException
    {
        // Shares the servlet, request, response and method of another context but takes the tenant
        // and service as given. The new instance replaces the old one in the thread-local, so
        // restore can rebind the old one later.
        this(requestContext.getServlet(), tenant, service, requestContext.getRequest(), requestContext.getResponse(), requestContext.getRequestType());
    }

    /**
     * The order of steps matters: the method is set before loadContentData reads it, parsePath may
     * fill in the tenant and service before the unique id and logger factory depend on them, and
     * the request interface is mapped before initAuditData reads it.
     */
    private OSPRequestContext(OSPServlet servlet, OSPTenant tenant, OSPService<?> service, HttpServletRequest request, HttpServletResponse response, HttpUtil.HttpMethod requestType) throws CoreRequestException
    {
        HttpRequestLoggerFactory requestLoggerFactory;

        if (null == request)
        {
            // Raised as a 500 service error; nothing after this line allows a null request.
            throw new CoreRequestException("Unable to process a null HttpServletRequest", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
        }

        m_servlet = servlet;
        m_tenant = tenant;
        m_service = service;
        m_request = request;
        m_response = response;
        m_requestType = requestType;

        m_lStartTime = System.currentTimeMillis();

        // The context path is split into components once and reused by every base-URL build made
        // through this context.
        GenericURI contextUri = new GenericURI(getRequest().getContextPath());
        m_requestContextComponents = new ArrayList<>(contextUri.getPathComponents());

        m_contentData = loadContentData(getRequest());
        m_hmServiceProperties = new HashMap<>();

        // A missing User-Agent header is handed to Browser as null.
        m_browser = new Browser(getRequest().getHeader("User-Agent"));

        // Can set m_tenant, m_service and m_apiVersion as a side effect, besides filling m_alPath.
        parsePath(getRequest().getPathInfo());
        m_tenantAndServiceUniqueId = buildTenantAndServiceUniqueId(m_tenant, m_service);

        requestLoggerFactory = null;

        if (null != getTenant())
        {
            requestLoggerFactory = getTenant().getRequestLoggerFactory();
        }

        // Covers both a request with no tenant and a tenant that has no factory of its own.
        if (null == requestLoggerFactory)
        {
            requestLoggerFactory = OSPContext.getOSPContext().getRequestLoggerFactory();
        }

        m_requestLoggerFactory = requestLoggerFactory;

        m_locale = m_request.getLocale();

        // Override parameters in the query or form replace the Accept-Language locale only when
        // the language passes validation.
        setLocaleOverride(m_request.getParameter(PARM_LOCALE_OVERRIDE_LANGUAGE), m_request.getParameter(PARM_LOCALE_OVERRIDE_COUNTRY));

        // parsePath looks up a service only after a tenant is found, so this fires for a service
        // passed in without a tenant.
        if ((null == m_tenant) && (null != m_service))
        {
            throw new CoreRequestException(new IllegalStateException("A service cannot exist without a tenant!"));
        }

        if (null != m_tenant)
        {
            // Keep track of which "interface" the request was received on to use in generating
            // responses.

            setRequestInterface(m_tenant.mapToInterface(m_request));
        }

        long lNextRequestNumber = m_nextRequestNumber.incrementAndGet();

        if (0 > lNextRequestNumber)
        {
            // After the shared counter runs past Long.MAX_VALUE, incrementAndGet yields negatives;
            // the sign is flipped so a wrapped value such as -5 is reported as 5.
            lNextRequestNumber *= -1;
        }

        m_requestNumber = lNextRequestNumber;

        // Needs the tenant, service, request interface and method already set, because it copies
        // them into the audit record.
        initAuditData();

        TL_CONTAINER.set(this);
    }

    /**
     * Builds a context with no servlet request, for work done outside an HTTP call. Without a
     * global OSPContext the logger factory is built over the tenant's logging, or a
     * NullCommonLogger when none is available.
     */
    public OSPRequestContext(OSPService<?> service, OSPTenant tenant)
    {
        HttpRequestLoggerFactory factory;
        m_servlet = null;
        m_service = service;
        m_tenant  = tenant;

        factory = null;

        if (null != tenant)
        {
            factory = tenant.getRequestLoggerFactory();
        }

        if (null == factory)
        {
            if (null != OSPContext.getOSPContext())
            {
                factory = OSPContext.getOSPContext().getRequestLoggerFactory();
            }
            else
            {
                // m_tenant was assigned from the tenant argument above, so this reads the same
                // object.
                CommonLogger logging = m_tenant != null ? m_tenant.getLogging() : null;

                if (logging == null) logging = new NullCommonLogger();

                factory = HttpRequestLoggerFactory.newFactory(logging);
            }
        }

        m_requestLoggerFactory = factory;
        m_requestContextComponents = new ArrayList<String>();
        m_hmServiceProperties = new HashMap<String, Object>();

        m_tenantAndServiceUniqueId = buildTenantAndServiceUniqueId(m_tenant, m_service);
        // TRACE, -1 and NO_BROWSER mark the context as detached; buildString and logging show
        // these values.
        m_requestType = HttpUtil.HttpMethod.TRACE;
        m_requestNumber = -1;
        m_browser = Browser.NO_BROWSER;

        initAuditData();

        TL_CONTAINER.set(this);

        // No Accept-Language is available, so the JVM default locale is used and no override is
        // applied.
        m_locale = Locale.getDefault();
    }

    private void initAuditData()
    {
        // Fills the audit record in three layers: correlation and observer data, then initiator
        // and target data from the request, then tenant and service data. Later layers overwrite
        // fields set by earlier ones when they apply.
        OSPServlet.RequestAuditData auditData = getAuditData();

        // A TreeMap keeps the event-data keys sorted when the record is written out.
        Map<String, Object> hmEventData = new TreeMap<String, Object>();
        auditData.putValue(EventFields.FIELD_EVENTDATA, hmEventData);

        // Setup a request UUID for tracing and correlation.

        byte[] baTransactionId = null;

        // A tenant generates the transaction id with its own UUID source; otherwise a random
        // version-4 UUID is used.
        if (tenantExists())
        {
            baTransactionId = getTenant().newUUID();
        }
        else
        {
            try
            {
                baTransactionId=UUIDFactory.getInstance(UUIDVersion.V4).newUUID();
            }
            catch (CoreLimitExceededException cleeError)
            {
                // Turned into an unchecked exception so the constructors need not declare
                // CoreLimitExceededException.
                throw new IllegalStateException("Unexpected error generating random UUID", cleeError);
            }
        }

        // Stored as the standard java.util.UUID text form so log lines from one request can be
        // correlated.
        auditData.putValue(CorrelationFields.FIELD_TRANSACTIONID, UUIDFactory.toJava(baTransactionId).toString());

        // Setup the request fields that won't change throughout the request (e.g., observer and target data).

        String sObserverId;
        OSPContext ospContext = OSPContext.getOSPContext();
        if (ospContext != null)
        {
            sObserverId = ospContext.getDeviceId();
        }
        else
        {
            // Placeholder observer id when no global OSPContext exists.
            sObserverId = "stub"; // no OSPContext available
        }

        auditData.putValue(ObserverFields.FIELD_OBSERVERID, sObserverId);
        auditData.putValue(ObserverFields.FIELD_OBSERVERSVCNAME, OBSERVER_NAME);

        if (null != getRequest())
        {
            hmEventData.put("requestPath", getRequest().getRequestURI());
            hmEventData.put("requestMethod", getRequestType().name());

            String sRemoteAddr = getRequest().getRemoteAddr();
            auditData.putValue(InitiatorFields.FIELD_INITIATORSYSADDR, sRemoteAddr);

            // The initiator name is recorded only when the remote host differs from the remote
            // address, which keeps a bare address from also being stored as a host name.
            if ((null != sRemoteAddr) && (null != getRequest().getRemoteHost()) && !sRemoteAddr.equals(getRequest().getRemoteHost()))
            {
                NetAddressUtil.ParsedDnsName parsedName = NetAddressUtil.parseDnsName(getRequest().getRemoteHost());
                auditData.putValue(InitiatorFields.FIELD_INITIATORSYSNAME, parsedName.getName());

                if (null != parsedName.getDomain())
                {
                    auditData.putValue(InitiatorFields.FIELD_INITIATORDOMAIN, parsedName.getDomain());
                }
            }

            // The remote port is recorded whenever a request exists, even when the address fields
            // are null.
            auditData.putValue(InitiatorFields.FIELD_INITIATORPORT, getRequest().getRemotePort());

            String sLocalAddr = getRequest().getLocalAddr();
            auditData.putValue(TargetFields.FIELD_TARGETSYSADDR, sLocalAddr);

            // Try for the host in case this incoming connection was received through a proxy.

            String sHost = new GenericURI(getRequest().getRequestURI()).getHost();

            // The host taken from the request URI becomes the target name only when it differs
            // from the local address, or when there is no local address.
            if ((null != sHost) && ((null == sLocalAddr) || !sLocalAddr.equals(sHost)))
            {
                NetAddressUtil.ParsedDnsName parsedName = NetAddressUtil.parseDnsName(sHost);
                auditData.putValue(TargetFields.FIELD_TARGETSYSNAME, parsedName.getName());

                if (null != parsedName.getDomain())
                {
                    auditData.putValue(TargetFields.FIELD_TARGETDOMAIN, parsedName.getDomain());
                }
            }

            auditData.putValue(TargetFields.FIELD_TARGETPORT, getRequest().getLocalPort());
        }

        // Account for the tenant data (if any).

        if (tenantExists())
        {
            if (null != getRequest())
            {
                // Observer fields come from the tenant's primary interface when it has one, else
                // from the interface the request was mapped to; target fields come from the mapped
                // interface and replace the local address recorded above.
                CFGOHTTPInterface tenantInterface = getRequestInterface();
                CFGOHTTPInterface ifaceToUse;
                CFGOHTTPInterface primaryInterface = getTenant().getPrimaryInterface();
                String sObserverDomain = null;
                String sTargetDomain = null;

                if (null != primaryInterface)
                {
                    ifaceToUse = primaryInterface;
                }
                else
                {
                    ifaceToUse = tenantInterface;
                }

                if (null != ifaceToUse)
                {
                    auditData.putValue(ObserverFields.FIELD_OBSERVERSYSADDR, ifaceToUse.getIpAddress());
                    sObserverDomain = ifaceToUse.getDomainName();
                }

                if (null != tenantInterface)
                {
                    auditData.putValue(TargetFields.FIELD_TARGETSYSADDR, tenantInterface.getIpAddress());
                    sTargetDomain = tenantInterface.getDomainName();
                }

                if (null != sObserverDomain)
                {
                    NetAddressUtil.ParsedDnsName parsedName = NetAddressUtil.parseDnsName(sObserverDomain);
                    auditData.putValue(ObserverFields.FIELD_OBSERVERSYSNAME, parsedName.getName());

                    if (null != parsedName.getDomain())
                    {
                        auditData.putValue(ObserverFields.FIELD_OBSERVERDOMAIN, parsedName.getDomain());
                    }
                }

                if (null != sTargetDomain)
                {
                    NetAddressUtil.ParsedDnsName parsedName = NetAddressUtil.parseDnsName(sTargetDomain);
                    auditData.putValue(TargetFields.FIELD_TARGETSYSNAME, parsedName.getName());

                    if (null != parsedName.getDomain())
                    {
                        auditData.putValue(TargetFields.FIELD_TARGETDOMAIN, parsedName.getDomain());
                    }
                }

                // The tenant's component name identifies the target service in the audit record.
                auditData.putValue(TargetFields.FIELD_TARGETSVCNAME, getTenant().getComponentName());

                Map<String, String> hmTargetData = new HashMap<String, String>();
                auditData.putValue(TargetFields.FIELD_TARGETDATA, hmTargetData);

                hmTargetData.put("baseUrl", getRequestInterfaceBaseUrl(tenantInterface, BASEURL_A_ALL).toString());
                auditData.putValue(TargetFields.FIELD_TARGETDATA, hmEventData);

                // With a service present its id becomes both the target and the observer
                // component.
                if (serviceExists())
                {
                    auditData.putValue(TargetFields.FIELD_TARGETSVCCOMP, getService().getId());
                    auditData.putValue(ObserverFields.FIELD_OBSERVERSVCCOMP, getService().getId());
                }
            }
            else
            {
                // Without a request the tenant is treated as the initiator as well as the
                // observer, and this replaces OBSERVER_NAME.
                auditData.putValue(InitiatorFields.FIELD_INITIATORSVCNAME, getTenant().getComponentName());
                auditData.putValue(ObserverFields.FIELD_OBSERVERSVCNAME, getTenant().getComponentName());

                if (serviceExists())
                {
                    auditData.putValue(InitiatorFields.FIELD_INITIATORSVCCOMP, getService ().getId());
                    auditData.putValue(ObserverFields.FIELD_OBSERVERSVCCOMP, getService ().getId());
                }
            }
        }
    }

    public void removeThreadLocal()
    {
        // Unbinds the context from this thread; afterwards getThreadLocal returns null and
        // LoggerRegistrar stops tracking loggers for the thread.
        TL_CONTAINER.remove();
    }

    public void restore()
    {
        // Rebinds this context to the current thread, for example after a context built from it by
        // the copying constructor took its place.
        TL_CONTAINER.set(this);
    }

    public static OSPRequestContext getThreadLocal()
    {
        return (TL_CONTAINER.get());
    }

    protected HttpRequestLoggerFactory getRequestLoggerFactory()
    {
        return (m_requestLoggerFactory);
    }

    public HasUriLogString getUriLogger()
    {
        return (m_uriLogger);
    }

    public void setUriLogger(HasUriLogString uriLogger)
    {
        m_uriLogger = uriLogger;
    }

    /**
     * @return the m_servlet
     */

    public OSPServlet getServlet()
    {
        return m_servlet;
    }

    /**
     * @return the HttpServletRequest associated with this request context
     */

    @Override
    public HttpServletRequest getRequest()
    {
        return (m_request);
    }

    public void setRequest(HttpServletRequest request)
    {
        m_request = request;
    }

    @Override
    public HttpServletResponse getResponse()
    {
        return (m_response);
    }

    @Override
    public Locale getLocale()
    {
        return (m_locale);
    }

    public EndpointData getEndpoint()
    {
        return (m_endpoint);
    }

    public void setEndpoint(EndpointData endpoint)
    {
        // Null resets the endpoint to NO_ENDPOINT.
        m_endpoint = endpoint != null ? endpoint : NO_ENDPOINT;
    }

    public Collection<String> getRequestContextComponents()
    {
        return (m_requestContextComponents);
    }

    public long getRequestNumber()
    {
        return (m_requestNumber);
    }

    protected long getStartTime()
    {
        return (m_lStartTime);
    }

    public boolean wasLocaleOverridden()
    {
        // True only after setLocaleOverride accepted a language; an invalid language leaves this
        // false.
        return (null != m_localeOverrideLanguage);
    }

    public void setLocaleOverride(String sLanguage, String sCountry)
    {
        // Examples: ("fr", "CA") with both valid sets fr_CA; ("fr", "ZZZ") with an invalid country
        // sets fr and clears the country; an invalid language clears both fields and leaves
        // m_locale as it was.
        boolean bValid = false;

        m_localeOverrideLanguage = sLanguage;
        m_localeOverrideCountry = sCountry;

        // Validate these fields before we create the overriding Locale.

        if (LocaleUtil.isValidLocaleLanguage(m_localeOverrideLanguage, new StringBuilder()))
        {
            bValid = true;

            if (LocaleUtil.isValidLocaleCountry(m_localeOverrideCountry, new StringBuilder()))
            {
                m_locale = new Locale(m_localeOverrideLanguage, m_localeOverrideCountry);
            }
            else
            {
                m_locale = new Locale(m_localeOverrideLanguage);
                m_localeOverrideCountry = null;
            }
        }

        if (!bValid)
        {
            m_localeOverrideLanguage = null;
            m_localeOverrideCountry = null;
        }
    }

    public String getLocaleOverrideLanguage()
    {
        return (m_localeOverrideLanguage);
    }

    public String getLocaleOverrideCountry()
    {
        return (m_localeOverrideCountry);
    }

    public Browser getBrowser()
    {
        return (m_browser);
    }

    public boolean isSecureTransport()
    {
        // True for an https scheme, or when the mapped interface sits behind a reverse proxy that
        // terminates TLS, even though the hop to this server is plain HTTP.
        return ((null != getRequest()) && "https".equalsIgnoreCase(getRequest().getScheme())) ||
                ((null != getRequestInterface()) && getRequestInterface().isReverseProxy() && getRequestInterface().isProxyTLS());
    }

    protected char[] getCookieBase64CharsToReplace()
    {
        // Cached after the first call, so later changes to the tenant's configuration do not reach
        // this context.
        if (null == m_cookieBase64CharsToReplace)
        {
            if (tenantExists())
            {
                m_cookieBase64CharsToReplace = getTenant().getTenantConfiguration().getCookies().getBase64CharsToReplace();
            }
            else
            {
                m_cookieBase64CharsToReplace = CFGOCookies.DEFAULT_BASE64_CHARS_TO_REPLACE;
            }
        }

        return (m_cookieBase64CharsToReplace);
    }

    protected char[] getCookieBase64ReplacementChars()
    {
        // The counterpart of getCookieBase64CharsToReplace; encoding maps from that array to this
        // one, and decoding passes the two in the opposite order.
        if (null == m_cookieBase64ReplacementChars)
        {
            if (tenantExists())
            {
                m_cookieBase64ReplacementChars = getTenant().getTenantConfiguration().getCookies().getBase64ReplacementChars();
            }
            else
            {
                m_cookieBase64ReplacementChars = CFGOCookies.DEFAULT_BASE64_REPLACEMENT_CHARS;
            }
        }

        return (m_cookieBase64ReplacementChars);
    }

    protected Map<String, Cookie> getResponseCookieMap()
    {
        if (null == m_responseCookies)
        {
            // Sized for about three cookies, a small number per response.
            m_responseCookies = new LinkedHashMap<String, Cookie>(CollectionUtil.getHashInitialCapacity(3));
        }

        return (m_responseCookies);
    }

    public Collection<? extends Cookie> getResponseCookies()
    {
        // Read-only view; an empty list when no response cookie was set.
        return ((null != m_responseCookies) ? Collections.unmodifiableCollection(m_responseCookies.values()) : Collections.<Cookie>emptyList());
    }

    /**
     * With the do-not-encrypt key id the crypto branch is skipped, so the checked exception is not
     * expected here and is rethrown unchecked.
     */
    public String getRequestCookie(String sName)
    {
        try
        {
            return (getRequestCookie(sName, COOKIE_ENCRYPTIONKEY_DONOT_ENCRYPT));
        }
        catch (CoreRequestException cleeError)
        {
            throw new IllegalStateException("Unexpected error getting unencrypted cookie value", cleeError);
        }
    }

    public String getRequestCookie(String sName, int iCryptoKeyId) throws CoreRequestException
    {
        // NULL_INSTANCE discards the log messages; try-with-resources closes it as the other
        // overloads do.
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            return (getRequestCookie(sName, iCryptoKeyId, lmb, 0));
        }
    }

    @SuppressWarnings("resource")
    public String getRequestCookie(String sName, int iCryptoKeyId, LogMessageBuilder lmb, int iIndent) throws CoreRequestException
    {
        // Finds the first request cookie whose name matches ignoring case and returns its trimmed
        // value, decrypted when iCryptoKeyId is zero or more. Returns null when no cookie matches
        // or the request has no cookies.
        String sCookieValue = null;
        Collection<? extends Cookie> cRequestCookies;

        cRequestCookies = getRequestCookies();

        if (!CollectionUtil.isEmpty(cRequestCookies))
        {
            StringUtil.toStringTerse(lmb, "Searching for cookie", sName, iIndent);
            StringUtil.toStringTerse(lmb, "Total request cookies", cRequestCookies.size(), 1 + iIndent);

            for (Cookie cookie : cRequestCookies)
            {
                if (cookie.getName().equalsIgnoreCase(sName))
                {
                    sCookieValue = cookie.getValue().trim();

                    StringUtil.messageTerse(lmb, "Found", 1 + iIndent);
                    StringUtil.toStringVerbose(lmb, "Length", sCookieValue.length(), 2 + iIndent);

                    // Decryption needs the tenant's crypto provider; without a tenant this fails
                    // as a service error rather than returning the raw value.
                    if (0 <= iCryptoKeyId)
                    {
                        CryptoProvider cryptoprovider;
                        byte[] baCiphertext, baPlaintext;

                        if (tenantExists())
                        {
                            cryptoprovider = getTenant().getCryptoProvider();
                        }
                        else
                        {
                            throw new CoreRequestException("Encrypted cookie without a tenant definition.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                        }

                        // If this is an encrypted cookie, and it is bounded with quotes, remove them.

                        if ((2 < sCookieValue.length()) && sCookieValue.startsWith("\"") && sCookieValue.endsWith("\""))
                        {
                            // Strips one pair of surrounding quotes, e.g. "\"QUJD\"" becomes QUJD;
                            // a value of just two quote characters is kept as it is because the
                            // length must exceed 2.
                            sCookieValue = sCookieValue.substring(1, (sCookieValue.length() - 1));

                            if (lmb.isLoggableVerbose())
                            {
                                StringUtil.messageVerbose(lmb, "Removing bounding \" characters", 2 + iIndent);
                                StringUtil.toStringVerbose(lmb, "Adjusted length", sCookieValue.length(), 2 + iIndent);
                            }
                        }

                        // The replacement and original character arrays are swapped relative to
                        // setResponseCookie, so characters substituted when encoding are mapped
                        // back before decoding.
                        baCiphertext = Base64Util.decode(sCookieValue, Base64Util.EncoderType.Basic, getCookieBase64ReplacementChars(), getCookieBase64CharsToReplace());
                        StringUtil.toStringVerbose(lmb, "Base64-decoded byte count", baCiphertext.length, 2 + iIndent);

                        try
                        {
                            baPlaintext = cryptoprovider.decrypt(baCiphertext, iCryptoKeyId);
                        }
                        catch (CryptoException | NoSuchKeyException cloeEX)
                        {
                            StackUtil.logThrowable(lmb, "Error decrypting cookie", cloeEX, 2 + iIndent);
                            // A cookie that fails to decrypt is reported as invalid input, since
                            // the client supplied it.
                            throw new CoreRequestException("Error decrypting cookie.", XdasOutcome.XDAS_OUT_INVALID_INPUT, cloeEX);
                        }

                        StringUtil.toStringVerbose(lmb, "Decrypted cookie byte count", baPlaintext.length, 2 + iIndent);

                        sCookieValue = StringUtil.toUTF8String(baPlaintext);
                        StringUtil.toStringVerbose(lmb, "Plaintext cookie length", sCookieValue.length(), 2 + iIndent);
                    }

                    break;
                }
            }
        }

        return (sCookieValue);
    }

    public byte[] getRequestCookieOctets(String sName, int iCryptoKeyId) throws CoreRequestException
    {
        byte[] baObfuscated;

        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            // NULL_INSTANCE keeps the logging silent for this convenience overload.
            baObfuscated = getRequestCookieOctets(sName, iCryptoKeyId, lmb, 0);
        }

        return (baObfuscated);
    }

    public byte[] getRequestCookieOctets(String sName, int iCryptoKeyId, LogMessageBuilder lmb, int iIndent) throws CoreRequestException
    {
        // Byte-valued counterpart of getRequestCookie: it uses URL-safe Base64 without character
        // replacement and decodes the value even when no key id is given, so the caller gets bytes
        // in both cases.
        byte[] baObfuscated, baPlaintext;
        Collection<? extends Cookie> cRequestCookies;

        baObfuscated = null;
        cRequestCookies = getRequestCookies();

        if (!CollectionUtil.isEmpty(cRequestCookies))
        {
            StringUtil.toStringTerse(lmb, "Searching for cookie", sName, iIndent);
            StringUtil.toStringTerse(lmb, "Total request cookies", cRequestCookies.size(), 1 + iIndent);

            for (Cookie cookie : cRequestCookies)
            {
                if (cookie.getName().equalsIgnoreCase(sName))
                {
                    String sCookieValue = cookie.getValue().trim();

                    StringUtil.messageTerse(lmb, "Found", 1 + iIndent);
                    StringUtil.toStringVerbose(lmb, "Length", sCookieValue.length(), 2 + iIndent);

                    if (0 <= iCryptoKeyId)
                    {
                        CryptoProvider cryptoprovider;

                        if (tenantExists())
                        {
                            cryptoprovider = getTenant().getCryptoProvider();
                        }
                        else
                        {
                            throw new CoreRequestException("Encrypted cookie without a tenant definition.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                        }

                        // If this is an encrypted cookie, and it is bounded with quotes, remove them.

                        if ((2 < sCookieValue.length()) && sCookieValue.startsWith("\"") && sCookieValue.endsWith("\""))
                        {
                            sCookieValue = sCookieValue.substring(1, (sCookieValue.length() - 1));

                            if (lmb.isLoggableVerbose())
                            {
                                StringUtil.messageVerbose(lmb, "Removing bounding \" characters", 2 + iIndent);
                                StringUtil.toStringVerbose(lmb, "Adjusted length", sCookieValue.length(), 2 + iIndent);
                            }
                        }

                        // The URL-safe alphabet needs no substitution, unlike the string cookies
                        // above.
                        baObfuscated = Base64Url.decode(sCookieValue);
                        StringUtil.toStringVerbose(lmb, "Base64-decoded byte count", baObfuscated.length, 2 + iIndent);

                        try
                        {
                            baPlaintext = cryptoprovider.decrypt(baObfuscated, iCryptoKeyId);
                        }
                        catch (CryptoException | NoSuchKeyException cloeEX)
                        {
                            StackUtil.logThrowable(lmb, "Error decrypting cookie", cloeEX, 2 + iIndent);
                            throw new CoreRequestException("Error decrypting cookie.", XdasOutcome.XDAS_OUT_INVALID_INPUT, cloeEX);
                        }

                        baObfuscated = baPlaintext;
                        StringUtil.toStringVerbose(lmb, "Decrypted cookie byte count", baObfuscated.length, 2 + iIndent);
                    }
                    else
                    {
                        baObfuscated = Base64Url.decode(sCookieValue);
                    }

                    break;
                }
            }
        }

        return (baObfuscated);
    }

    public Collection<? extends Cookie> getRequestCookies()
    {
        // Parsed once per context; later changes to the request's headers are not seen.
        if (null == m_requestCookies)
        {
            ArrayList<Cookie> alCookies;

            alCookies = null;

            Enumeration<String> eCookieHeaders = getRequest().getHeaders("Cookie");

            if (eCookieHeaders.hasMoreElements())
            {
                alCookies = new ArrayList<Cookie>();

                while (eCookieHeaders.hasMoreElements())
                {
                    String sCookieValue = eCookieHeaders.nextElement();

                    // Split the field value on semicolon plus whitespace.

                    String[] vCookies = sCookieValue.split("\\s*;\\s*");

                    for (String sCookie : vCookies)
                    {
                        // Skip empty entries.

                        if (StringUtil.isDefined(sCookie))
                        {
                            Cookie c;

                            try
                            {
                                // A piece the Cookie constructor rejects is dropped and parsing
                                // continues with the next one.
                                c = new Cookie(sCookie);
                                alCookies.add(c);
                            }
                            catch (IllegalArgumentException iaeError)
                            {
                                // The cookie doesn't parse... discard it.
                            }
                        }
                    }
                }
            }

            // An empty list stands in for "no cookies", so the cache test above does not parse
            // again.
            m_requestCookies = !CollectionUtil.isEmpty(alCookies) ? CollectionUtil.finalize(alCookies) : Collections.<Cookie>emptyList();
        }

        return (m_requestCookies);
    }

    public Collection<? extends Cookie> getRequestCookies(String prefix)
    {
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            return (getRequestCookies(prefix, lmb, 0));
        }
    }

    public Collection<? extends Cookie> getRequestCookies(String sPrefix, LogMessageBuilder lmb, int iIndent)
    {
        // Matching here uses startsWith and is case-sensitive, unlike the name lookup in
        // getRequestCookie, which ignores case. The result is a new list, or an empty list when
        // the request has no cookies.
        Collection<Cookie> cCookies;
        Collection<? extends Cookie> cRequestCookies;

        cCookies = null;
        cRequestCookies = getRequestCookies();

        if (!CollectionUtil.isEmpty(cRequestCookies))
        {
            cCookies = new ArrayList<Cookie>(cRequestCookies.size());

            if (lmb.isLoggableVerbose())
            {
                StringUtil.labelVerbose(lmb, "Finding cookies by prefix", iIndent);
                StringUtil.toStringVerbose(lmb, "Prefix", sPrefix, 1 + iIndent);
                StringUtil.toStringVerbose(lmb, "Total number of cookies", cRequestCookies.size(), 1 + iIndent);
            }

            for (Cookie cookie : cRequestCookies)
            {
                if (cookie.getName().startsWith(sPrefix))
                {
                    cCookies.add(cookie);
                }
            }

            StringUtil.toStringVerbose(lmb, "Number matching prefix", cCookies.size(), 1 + iIndent);
        }

        return ((null != cCookies) ? cCookies : Collections.<Cookie>emptyList());
    }

    public void addCookie(Cookie cookie)
    {
        // A later cookie with the same name replaces this one, so the last set or delete for a
        // name wins.
        getResponseCookieMap().put(cookie.getName(), cookie);
    }

    public String getEffectiveCookiePath(String sPath)
    {
        // Examples with interface path "osp": null gives "/osp"; "login" gives "/osp/login"; "/x"
        // is kept as "/x". With no interface path, "login" becomes "/login", and when both are
        // empty the result is "/".
        String sEffective = sPath;
        String sInterfacePath = null;

        // Start with the path from the request interface...

        sInterfacePath = ((null != getRequestInterface()) ? getRequestInterface().getCookiePath() : null);

        // If there was a path set for this cookie, start with that one...

        if (!StringUtil.isDefined(sEffective))
        {
            sEffective = sInterfacePath;
        }
        else
        {
            // There's a path set explicitly for the cookie, but if it is a relative path make it
            // relative to the interface path.  If the cookie path is defined to explicitly start
            // at the root, just use it as is.

            if (sEffective.charAt(0) != '/')
            {
                // A relative cookie path is joined under the interface path, adding a slash before
                // it and between the two when missing.
                StringBuilder sbBuild = new StringBuilder(256);

                if (StringUtil.isDefined(sInterfacePath))
                {
                    if (sInterfacePath.charAt(0) != '/')
                    {
                        sbBuild.append('/');
                    }

                    sbBuild.append(sInterfacePath);

                    if (sInterfacePath.charAt(sInterfacePath.length() - 1) != '/')
                    {
                        sbBuild.append('/');
                    }

                    sbBuild.append(sEffective);
                    sEffective = sbBuild.toString();
                }
            }
        }

        // If there was no path from the interface or the cookie we'll use the default root.

        if (!StringUtil.isDefined(sEffective))
        {
            sEffective = "/";
        }
        else if (sEffective.charAt(0) != '/')
        {
            sEffective = "/" + sEffective;
        }

        return (sEffective);
    }

    public void setCookieProperties(Cookie cookie)
    {
        // Applies Secure, Domain, HttpOnly and SameSite to a cookie. getRequestInterface() is
        // dereferenced without a null check, so a mapped interface is a precondition for setting
        // or deleting cookies.
        String sDomain;
        boolean bIsSecure;
        CookieSameSite sameSite;
        TernaryValue primaryHttpOnly = TernaryValue.UNDEFINED;

        // Check if the incoming request was secure...

        bIsSecure = isSecureTransport();

        // Or if it was over an insecure connection but forced secure cookies...

        if (!bIsSecure)
        {
            // The forceSecureCookies parameter lets a plain-HTTP request still produce Secure
            // cookies.
            bIsSecure = getBooleanParameter(FORCE_SECURE_COOKIES_REQUEST_PARAMETER, false);
        }

        // Set the cookie domain, either to the tenant interface, or as configured for the cookie.

        if (!getRequestInterface().isOmitCookieDomain())
        {
            // Skipped when the interface is set to omit the domain, which leaves the cookie
            // host-only.
            sDomain = getRequestInterface().getCookieDomain();

            if (StringUtil.isDefined(sDomain))
            {
                if (GenericURI.isIPv6(sDomain))
                {
                    // An IPv6 domain is bracketed, e.g. ::1 becomes [::1].
                    sDomain = '[' + sDomain + ']';
                }

                cookie.setDomain(sDomain);
            }
        }

        // Set the cookie's security attributes (secure and HTTP only).

        cookie.setSecure(bIsSecure);

        // The service's setting comes first; the tenant's cookie configuration is read only when
        // the service leaves it UNDEFINED.
        if (null != getService())
        {
            primaryHttpOnly = getService().getCookiesHttpOnly();
        }

        // Without a service or tenant the value stays UNDEFINED, which still results in HttpOnly
        // below.
        if ((TernaryValue.UNDEFINED == primaryHttpOnly) && (null != getTenant()))
        {
            primaryHttpOnly = getTenant().getTenantConfiguration().getCookies().getHttpOnly();
        }

        // HttpOnly is set unless explicitly configured off.

        cookie.setHttpOnly (primaryHttpOnly != TernaryValue.FALSE);

        // Set the SameSite attribute; the interface default becomes strict.

        sameSite = getRequestInterface().getCookieSameSite();

        // DEFAULT is treated as STRICT, so cookies get SameSite=Strict unless the interface names
        // another mode.
        if (sameSite == CookieSameSite.DEFAULT)
        {
            sameSite = CookieSameSite.STRICT;
        }

        // The browser is passed along to the helper that writes the attribute onto the cookie.
        HasCookieSameSite.setSameSite(cookie, sameSite, getBrowser());
    }

    public Cookie setResponseCookie(String sName, String sValue, String sPath, int iMaxAgeInSeconds)
    {
        try
        {
            // The unencrypted key id means the checked exception is not expected and is rethrown
            // unchecked.
            return (setResponseCookie(sName, sValue, sPath, iMaxAgeInSeconds, COOKIE_ENCRYPTIONKEY_DONOT_ENCRYPT));
        }
        catch (CoreRequestException cleeError)
        {
            throw new IllegalStateException("Unexpected error setting cookie", cleeError);
        }
    }

    public Cookie setResponseCookie(String sName, String sValue, String sPath, int iMaxAgeInSeconds, int iCryptoKeyId) throws CoreRequestException
    {
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            return (setResponseCookie(sName, sValue, sPath, iMaxAgeInSeconds, iCryptoKeyId, lmb, 0));
        }
    }

    public Cookie setResponseCookie(String sName, String sValue, String sPath, int iMaxAgeInSeconds, int iCryptoKeyId, LogMessageBuilder lmb, int iIndent) throws CoreRequestException
    {
        Cookie cookie;
        String sEffectivePath;

        // A null value becomes an empty cookie value instead of failing.
        if (null == sValue)
        {
            sValue = "";
        }

        sEffectivePath = getEffectiveCookiePath(sPath);

        StringUtil.toStringTerse(lmb, "Name", sName, iIndent);
        StringUtil.toStringVerbose(lmb, "Value", sValue, iIndent);

        // The value is encrypted as UTF-8 bytes and Base64-encoded with the tenant's character
        // substitutions, the reverse of getRequestCookie.
        if (0 <= iCryptoKeyId)
        {
            CryptoProvider cryptoprovider;
            byte[] baPlaintext, baCiphertext;

            if (tenantExists())
            {
                cryptoprovider = getTenant().getCryptoProvider();
            }
            else
            {
                throw new CoreRequestException("Encrypted cookie without a tenant definition.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
            }

            try
            {
                baPlaintext = StringUtil.toUTF8Bytes(sValue);

                baCiphertext = cryptoprovider.encrypt(baPlaintext, iCryptoKeyId);
            }
            catch (CryptoException | NoSuchKeyException cloeEX)
            {
                // An encryption failure is a 500 service error, while a failed decryption on read
                // is treated as bad input.
                throw new CoreRequestException("Error constructing cookie representation.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
            }

            StringUtil.toStringVerbose(lmb, "Encrypted bytes", baCiphertext.length, iIndent);

            sValue = Base64Util.encode(baCiphertext, Base64Util.EncoderType.Basic, getCookieBase64CharsToReplace(), getCookieBase64ReplacementChars());
            StringUtil.toStringVerbose(lmb, "Base64-encoded characters", sValue.length(), iIndent);
        }

        cookie = new Cookie().setName(sName).setValue(sValue);
        cookie.setPath(sEffectivePath);
        cookie.setMaxAge(iMaxAgeInSeconds);

        setCookieProperties(cookie);

        StringUtil.toStringVerbose(lmb, "Domain", cookie.getDomain(), iIndent);
        StringUtil.toStringVerbose(lmb, "Path", sEffectivePath, iIndent);
        // Negative max-age values such as COOKIE_MAXAGE_BROWSER_SESSION are logged as "unlimited".
        StringUtil.toStringVerbose(lmb, "Maximum age (seconds)", ((iMaxAgeInSeconds >= 0) ? Integer.toString(iMaxAgeInSeconds) : "unlimited"), iIndent);
        StringUtil.toStringVerbose(lmb, "Secure", cookie.isSecure(), iIndent);
        StringUtil.toStringVerbose(lmb, "HTTP only", cookie.isHttpOnly(), iIndent);
        StringUtil.toStringVerbose(lmb, "Same site", cookie.getSameSite(), Cookie.SameSite.NOT_SET, iIndent);

        // Stored in the response-cookie map; the map is read through getResponseCookies rather
        // than written to the servlet response here.
        addCookie(cookie);
        return (cookie);
    }

    public Cookie setResponseCookie(String sName, byte[] baObfuscated, String sPath, int iMaxAgeInSeconds, int iCryptoKeyId, LogMessageBuilder lmb, int iIndent) throws CoreRequestException
    {
        // Byte-valued counterpart of the string overload: it encrypts the raw bytes when a key id
        // is given and encodes with URL-safe Base64, matching getRequestCookieOctets.
        Cookie cookie;
        String sEffectivePath;
        String sEncoded;

        // A null array is sent as an empty value.
        if (null == baObfuscated)
        {
            baObfuscated = ByteUtil.EMPTY_ARRAY;
        }

        sEffectivePath = getEffectiveCookiePath(sPath);

        StringUtil.toStringTerse(lmb, "Name", sName, iIndent);
        StringUtil.toStringVerbose(lmb, "Value length", baObfuscated.length, iIndent);

        if (0 <= iCryptoKeyId)
        {
            CryptoProvider cryptoprovider;
            byte[] baPlaintext, baCiphertext;

            if (tenantExists())
            {
                cryptoprovider = getTenant().getCryptoProvider();
            }
            else
            {
                throw new CoreRequestException("Encrypted cookie without a tenant definition.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
            }

            try
            {
                baPlaintext = baObfuscated;
                baCiphertext = cryptoprovider.encrypt(baPlaintext, iCryptoKeyId);

                baObfuscated = baCiphertext;
            }
            catch (CryptoException | NoSuchKeyException cloeEX)
            {
                throw new CoreRequestException("Error constructing cookie representation.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
            }

            StringUtil.toStringVerbose(lmb, "Encrypted bytes", baObfuscated.length, iIndent);
            sEncoded = Base64Url.encode(baObfuscated);
        }
        else
        {
            sEncoded = Base64Url.encode(baObfuscated);
        }

        StringUtil.toStringVerbose(lmb, "Base64-encoded characters", sEncoded.length(), iIndent);

        cookie = new Cookie().setName(sName).setValue(sEncoded);
        cookie.setPath(sEffectivePath);
        cookie.setMaxAge(iMaxAgeInSeconds);

        setCookieProperties(cookie);

        StringUtil.toStringVerbose(lmb, "Domain", cookie.getDomain(), iIndent);
        StringUtil.toStringVerbose(lmb, "Path", sEffectivePath, iIndent);
        StringUtil.toStringVerbose(lmb, "Maximum age (seconds)", ((iMaxAgeInSeconds >= 0) ? Integer.toString(iMaxAgeInSeconds) : "unlimited"), iIndent);
        StringUtil.toStringVerbose(lmb, "Secure", cookie.isSecure(), iIndent);
        StringUtil.toStringVerbose(lmb, "HTTP only", cookie.isHttpOnly(), iIndent);
        StringUtil.toStringVerbose(lmb, "Same site", cookie.getSameSite(), Cookie.SameSite.NOT_SET, iIndent);

        addCookie(cookie);
        return (cookie);
    }

    public void deleteCookie(String sName, String sPath)
    {
        // Silent-logging overload of the delete below.
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            deleteCookie(sName, sPath, lmb, 0);
        }
    }

    public void deleteCookie(String sName, String sPath, LogMessageBuilder lmb, int iIndent)
    {
        // Deletion is expressed as a cookie with the same name, effective path and attributes and
        // a max-age of 0; it replaces any same-named cookie set earlier in this request.
        String sEffectivePath;
        Cookie cookie;

        sEffectivePath = getEffectiveCookiePath(sPath);

        StringUtil.labelTerse(lmb, "Deleting cookie", iIndent);
        StringUtil.toStringTerse(lmb, "Name", sName, 1 + iIndent);

        cookie = new Cookie().setName(sName).setPath(sEffectivePath).setMaxAge(0);
        setCookieProperties(cookie);
        addCookie(cookie);
    }

    public void deleteCookies(String prefix, LogMessageBuilder lmb, int iIndent) throws Exception
    {
        // The request attribute key combines this marker with the prefix, so deletes for different
        // prefixes are tracked apart.
        final String sCookiePrefix = "DELETED_COOKIES_PREFIXED-";
        Object oAttribute = getRequest().getAttribute(sCookiePrefix + prefix);

        StringUtil.labelTerse(lmb, "Deleting cookies", iIndent);
        StringUtil.toStringTerse(lmb, "Prefix", prefix, 1 + iIndent);

        // A request attribute flag makes sure the same set of cookies isn't deleted twice.

        if (null == oAttribute)
        {
            // The attribute lives on the servlet request, so a second call with the same prefix in
            // the same request, even through another context sharing the request, logs "Already
            // performed" and does nothing.
            m_request.setAttribute(sCookiePrefix + prefix, "true");
            Collection<? extends Cookie> cRequestCookies = getRequestCookies();

            if (!CollectionUtil.isEmpty(cRequestCookies))
            {
                StringUtil.toStringVerbose(lmb, "Cookie count", cRequestCookies.size(), iIndent + 1);

                for (Cookie cookie : cRequestCookies)
                {
                    if (cookie.getName().startsWith(prefix))
                    {
                        StringUtil.toStringVerbose(lmb, "Deleting", cookie.getName(), iIndent + 1);
                        // Each matching cookie is overwritten by an empty, unencrypted value with
                        // max-age 0; its path goes through getEffectiveCookiePath, so a cookie
                        // with no path resolves to the interface path or "/".
                        setResponseCookie(cookie.getName(), "", cookie.getPath(), 0, -1, lmb, 2 + iIndent);
                    }
                }
            }
        }
        else
        {
            StringUtil.messageTerse(lmb, "Already performed", 1 + iIndent);
        }
    }

    public HttpUtil.HttpMethod getRequestType()
    {
        return (m_requestType);
    }

    @Override
    public ReferrerPolicy getReferrerPolicy()
    {
        // Precedence: a ReferrerPolicy stored under "UIResponder.referrer-policy" in the service
        // objects, then the service's policy, then the tenant's, then the global OSPContext's.
        ReferrerPolicy rpPolicy;

        rpPolicy = getServiceObject("UIResponder.referrer-policy", ReferrerPolicy.class);

        if (null != rpPolicy)
        {
            return (rpPolicy);
        }

        if (serviceExists())
        {
            return (getService().getReferrerPolicy());
        }

        else if (tenantExists())
        {
            return (getTenant().getReferrerPolicy());
        }

        return (OSPContext.getOSPContext().getReferrerPolicy());
    }

    public String getChallengeRealm()
    {
        GenericURI pathUri;
        List<String> alPath;

        // Builds the authentication realm from the request URI: fewer than two path components
        // yield "/osp"; otherwise up to the first four components form the realm, so components
        // osp, a, t1, s1, login give a realm built from osp, a, t1 and s1.
        pathUri = new GenericURI(getRequest().getRequestURI());
        alPath = pathUri.getPathComponents();

        if (alPath.size() < 2)
        {
            return ("/osp");
        }
        else
        {
            Iterator<String> iter = pathUri.getPathComponents().iterator();
            GenericURI realmUri = new GenericURI();
            int iCount = 4;

            while ((iCount-- > 0) && iter.hasNext())
            {
                realmUri.appendPathComponent(iter.next());
            }

            return ("/" + realmUri.toString());
        }
    }

    public boolean addAuditEvent(AuditEvent auditEvent)
    {
        // Returns false when an event the comparator considers equal is already stored; the new
        // event is then dropped.
        return (m_auditEvents.add(auditEvent));
    }

    public boolean anyAuditEvents()
    {
        return (!m_auditEvents.isEmpty());
    }

    public Collection<? extends AuditEvent> getAuditEvents()
    {
        return (m_auditEvents);
    }

    public UIResponder getUIResponder()
    {
        if (null == m_uiResponder)
        {
            // The debug flag is read once when the responder is created; later tenant or service
            // changes do not reach it.
            m_uiResponder = new UIResponder(this, isDebug());
        }

        return (m_uiResponder);
    }

    public boolean isDebug()
    {
        // Precedence: service, then tenant, then the global context.
        if (null != getService())
        {
            return (getService().isDebug());
        }
        else if (null != getTenant())
        {
            return (getTenant().isDebugMode());
        }
        else
        {
            return (OSPContext.getOSPContext().isDebug());
        }
    }

    public void setUIResponder(UIResponder responder)
    {
        m_uiResponder = responder;
    }

    public void setUIResponderErrorIfNeeded(int iStatusCode)
    {
        setUIResponderErrorIfNeeded(null, iStatusCode);
    }

    public void setUIResponderErrorIfNeeded(String sMessage, int iStatusCode)
    {
        // Acts only while this context has no responder; the static UIResponder.errorResponse
        // result is not stored in this context. Calling the header methods below creates a
        // responder and so disables this path.
        if (null == m_uiResponder)
        {
            UIResponder.errorResponse(sMessage, iStatusCode);
        }
    }

    public void commitUIResponder()
    {
        // Passes the field as it stands, which may be null if getUIResponder was never called.
        UIResponder.commit(m_uiResponder);
    }

    public OSPServlet.RequestAuditData getAuditData()
    {
        if (null == auditData)
        {
            auditData = new OSPServlet.RequestAuditData();
        }

        return (auditData);
    }

    public void setAuditDataField(IField field, Object value)
    {
        getAuditData().putValue(field, value);
    }

    public void suppressAudit()
    {
        suppressAudit(null);
    }

    public void suppressAudit(AuditEventFilter inFilter)
    {
        // Replaces the active audit filter and saves the previous one; a null argument installs a
        // filter that lets no events through. Calls nest and are undone in reverse order by
        // unsuppressAudit.
        AuditEventFilter newFilter = inFilter;

        if (null == newFilter)
        {
            newFilter = AuditEventFilterFactory.newAllowNoneFilter();
        }

        if (null == auditFilterStack)
        {
            auditFilterStack = new Stack<>();
        }

        auditFilterStack.push(auditFilter);
        auditFilter = newFilter;
    }

    public void unsuppressAudit()
    {
        // An unmatched unsuppress, with nothing saved, leaves the current filter in place.
        if ((null != auditFilterStack) && !auditFilterStack.isEmpty())
        {
            auditFilter = auditFilterStack.pop();
        }
    }

    public AuditEventFilter getAuditFilter()
    {
        return (auditFilter);
    }

    public boolean existsContentData()
    {
        // False for both a null body and a zero-length one.
        return (!ArrayUtil.isEmpty(m_contentData));
    }

    public String getContentDataString()
    {
        // Stays null when there is no body, so callers must allow for null.
        if ((null == m_contentDataString) && existsContentData())
        {
            // Build the string from the bytes...
            m_contentDataString = StringUtil.toUTF8String(m_contentData);
        }

        return (m_contentDataString);
    }

    public InputStream getContentDataInputStream()
    {
        // Each call returns a fresh stream over the same bytes, so the body can be read more than
        // once; with no body the stream is empty.
        byte[] baContentData = (null != m_contentData) ? m_contentData : ByteUtil.EMPTY_ARRAY;

        return (new MemoryInputStream(baContentData));
    }

    public Document getParsedContentDataDocument()
    {
        return (m_docParsedContentData);
    }

    public void setParsedContentDataDocument(Document docToSet)
    {
        m_docParsedContentData = docToSet;
    }

    protected void setParsedFormData(Map<? extends String, ? extends Collection<? extends String>> parameters)
    {
        m_parsedFormData = parameters;
    }

    protected Map<? extends String, ? extends Collection<? extends String>> getParsedFormData()
    {
        return (m_parsedFormData);
    }

    public int getApiVersion()
    {
        return (m_apiVersion);
    }

    public boolean tenantExists()
    {
        return (null != m_tenant);
    }

    /**
     * @return the m_tenant
     */

    public OSPTenant getTenant()
    {
        return m_tenant;
    }

    /**
     * @return the ID of the tenant associated with this request, or null if no tenant is present
     */

    public String getTenantId()
    {
        OSPTenant tenant = getTenant();

        if (tenant != null) return(tenant.getId());

        else return(null);
    }

    public boolean serviceExists()
    {
        return (null != m_service);
    }

    public void updateTenant(OSPTenant tenant)
    {
        // Only the tenant and the unique id change; the request interface and the audit record
        // built in the constructor keep their earlier values.
        m_tenant = tenant;
        m_tenantAndServiceUniqueId = buildTenantAndServiceUniqueId(m_tenant, m_service);
    }

    public void updateService(OSPService<?> service)
    {
        m_service = service;
        m_tenantAndServiceUniqueId = buildTenantAndServiceUniqueId(m_tenant, m_service);
    }

    public void updateTenantAndService(OSPService<?> service, OSPTenant tenant)
    {
        m_service = service;
        m_tenant = tenant;
        m_tenantAndServiceUniqueId = buildTenantAndServiceUniqueId(m_tenant, m_service);
    }

    /**
     * @return the m_service
     */

    public OSPService<?> getService()
    {
        return m_service;
    }

    public AtomizedStrings getAtomizedStrings()
    {
        // The most recently pushed strings win; otherwise the service's strings are used, or null
        // without a service.
        if ((null != m_atomizedStringsStack) && !m_atomizedStringsStack.isEmpty())
        {
            return (m_atomizedStringsStack.peek());
        }

        return ((null != getService()) ? getService().getAtomizedStrings() : null);
    }

    public AtomizedStringsState pushAtomizedStrings(AtomizedStrings pushedStrings)
    {
        if (null == m_atomizedStringsStack)
        {
            m_atomizedStringsStack = new ArrayDeque<>();
        }

        // The returned state's close pops the top entry, so it belongs in try-with-resources
        // around the code that needs the pushed strings.
        m_atomizedStringsStack.push(pushedStrings);
        return (new AtomizedStringsState());
    }

    public String getServiceId()
    {
        OSPService<?> serviceTemp = getService();

        if (null != serviceTemp)
        {
            return (serviceTemp.getId());
        }

        return (null);
    }

    public boolean pathExists()
    {
        return (!m_alPath.isEmpty());
    }

    public List<String> getPath()
    {
        // A copy, so callers cannot change the context's path.
        List<String> alCopy = new ArrayList<String>(m_alPath);
        return (alCopy);
    }

    public int getPathElementCount()
    {
        return (m_alPath.size());
    }

    public String getFirstPathElement()
    {
        return (getNthPathElement(0));
    }

    public String getLastPathElement()
    {
        // On an empty path this asks for index -1 and returns null.
        return (getNthPathElement(getPathElementCount() - 1));
    }

    public void addPathElement(String sPathElement)
    {
        m_alPath.add(sPathElement);
    }

    public String getNthPathElement(int iNth)
    {
        // Out-of-range indexes return null rather than throwing.
        if ((0 <= iNth) && (iNth < getPathElementCount()))
        {
            return (m_alPath.get(iNth));
        }

        return (null);
    }

    /**
     * Returns the 0-based index of the first instance of the specified path element, or -1 if not
     * found.
     */

    public int getPathElementIndex(String sPathElement)
    {
        // A linear search using equals; null elements are skipped and the first match wins.
        if (pathExists())
        {
            int iPathElements;

            iPathElements = m_alPath.size();

            for (int i = 0; i < iPathElements; i++)
            {
                if ((null != m_alPath.get(i)) && m_alPath.get(i).equals(sPathElement))
                {
                    return (i);
                }
            }
        }

        return (PATH_ELEMENT_DOESNOT_EXIST);
    }

    /**
     * Returns the array of strings lying after the specified token in the current path info. If the
     * token isn't found at all returns null; Otherwise returns a list of strings following the
     * token. If the token is the last token in the path info, returns an empty list.
     */

    public List<String> getPathFollowingElement(String sToken)
    {
        int iToken;

        // Example with path [login, step, 2]: "login" gives [step, 2], "2" gives an empty list and
        // "x" gives null. Collection stops at the first null from getNthPathElement.
        iToken = getPathElementIndex(sToken);

        if (PATH_ELEMENT_DOESNOT_EXIST != iToken)
        {
            ArrayList<String> alResponse;
            String sNextToken;

            alResponse = new ArrayList<String>();
            sNextToken = getNthPathElement(++iToken);

            while (null != sNextToken)
            {
                alResponse.add(sNextToken);
                sNextToken = getNthPathElement(++iToken);
            }

            return (alResponse);
        }

        return (null);
    }

    public String getTenantAndServiceUniqueId()
    {
        String sRetVal;

        // buildTenantAndServiceUniqueId returns an object even for an empty id, so the null branch
        // covers only a field that was never set.
        if (null != m_tenantAndServiceUniqueId)
        {
            sRetVal = m_tenantAndServiceUniqueId.getCipherText();
        }
        else
        {
            sRetVal = "";
        }

        return (sRetVal);
    }

    public void setRequestInterface(CFGOHTTPInterface iface)
    {
        m_requestInterface = iface;
    }

    public CFGOHTTPInterface getRequestInterface()
    {
        return (m_requestInterface);
    }

    /**
     * Flag bits for getRequestInterfaceBaseUrl. Scheme, domain and IP address are 1, 2 and 4; port
     * and the web-app context are 0x8 and 0x10; 0x20 to 0x100 choose the servlet path segment;
     * 0x200 and 0x400 add the tenant and service ids.
     */
    public final static int BASEURL_PORT = 0x8;
    public final static int BASEURL_WEBAPP = 0x10;

    public final static int BASEURL_SERVLET_A = 0x20;
    public final static int BASEURL_SERVLET_S = 0x40;
    public final static int BASEURL_SERVLET_M = 0x80;
    public final static int BASEURL_SERVLET_H = 0x100;

    public final static int BASEURL_TENANTID = 0x200;
    public final static int BASEURL_SERVICEID = 0x400;

    /**
     * Returned by getPathElementIndex when the element is absent.
     */
    public final static int PATH_ELEMENT_DOESNOT_EXIST = -1;

    public final static int BASEURL_SCHEME = 1;
    public final static int BASEURL_DOMAIN = 2;
    public final static int BASEURL_IPADDRESS = 4;

    /**
     * Composite masks from scheme up to a given part; for example BASEURL_A_TO_SERVLET is
     * 1|2|8|0x10|0x20 = 0x3B and BASEURL_A_ALL adds 0x200|0x400 for 0x63B.
     */
    public final static int BASEURL_A_TO_PORT = BASEURL_SCHEME | BASEURL_DOMAIN | BASEURL_PORT;
    public final static int BASEURL_A_TO_WEBAPP = BASEURL_SCHEME | BASEURL_DOMAIN | BASEURL_PORT | BASEURL_WEBAPP;
    public final static int BASEURL_A_TO_SERVLET = BASEURL_SCHEME | BASEURL_DOMAIN | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A;
    public final static int BASEURL_A_TO_TENANTID = BASEURL_SCHEME | BASEURL_DOMAIN | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A | BASEURL_TENANTID;
    public final static int BASEURL_A_ALL = BASEURL_SCHEME | BASEURL_DOMAIN | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A | BASEURL_TENANTID | BASEURL_SERVICEID;

    /**
     * The IP variants use the IP-address bit 4 in place of the domain bit 2, so BASEURL_IP_A_ALL
     * is 0x63D.
     */
    public final static int BASEURL_IP_A_TO_PORT = BASEURL_SCHEME | BASEURL_IPADDRESS | BASEURL_PORT;
    public final static int BASEURL_IP_A_TO_WEBAPP = BASEURL_SCHEME | BASEURL_IPADDRESS | BASEURL_PORT | BASEURL_WEBAPP;
    public final static int BASEURL_IP_A_TO_SERVLET = BASEURL_SCHEME | BASEURL_IPADDRESS | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A;
    public final static int BASEURL_IP_A_TO_TENANTID = BASEURL_SCHEME | BASEURL_IPADDRESS | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A | BASEURL_TENANTID;
    public final static int BASEURL_IP_A_ALL = BASEURL_SCHEME | BASEURL_IPADDRESS | BASEURL_PORT | BASEURL_WEBAPP | BASEURL_SERVLET_A | BASEURL_TENANTID | BASEURL_SERVICEID;

    public UriConstructor getRequestInterfaceBaseUrl(CFGOHTTPInterface iface, int iFlags)
    {
        // Fills in this context's tenant and service ids and context path, then delegates to the
        // static builder.
        String sTenantId = null;

        if (null != m_tenant)
        {
            sTenantId = m_tenant.getId();
        }

        String sServiceId = null;

        if (null != m_service)
        {
            sServiceId = m_service.getId();
        }

        return (getRequestInterfaceBaseUrl(iface, iFlags, m_requestContextComponents, sTenantId, sServiceId));
    }

    public static UriConstructor getRequestInterfaceBaseUrl(CFGOHTTPInterface iface, int iFlags, Collection<? extends String> cContextComponents, String sTenantId, String sServiceId)
    {
        // Builds a URI piece by piece from the flags. Without an interface only the path parts are
        // added. Domain wins over IP address when both bits are set, and among the servlet bits
        // the first of A, S, M, H that is set is used.
        GenericURI responseUri;
        int iWorkingFlags;

        responseUri = new GenericURI();
        iWorkingFlags = iFlags;

        if (null != iface)
        {
            String sProxyScheme, sProxyDomainName;
            int iProxyPort;

            // Behind a reverse proxy, use the proxy's scheme, domain and port.

            if (iface.isReverseProxy())
            {
                sProxyScheme = iface.getProxyScheme();
                sProxyDomainName = iface.getProxyDomain();
                iProxyPort = iface.getProxyPort();

                // Drop the URL parts the proxy path mask excludes.

                iWorkingFlags &= ~(iface.getProxyPathMask());
            }
            else
            {
                sProxyScheme = iface.getScheme();
                sProxyDomainName = iface.getRequestDomain();
                iProxyPort = iface.getPort();
            }

            if (0 != (iWorkingFlags & BASEURL_SCHEME))
            {
                responseUri.setScheme(sProxyScheme);
            }

            if (0 != (iWorkingFlags & BASEURL_DOMAIN))
            {
                responseUri.setHost(sProxyDomainName);
            }
            else if (0 != (iWorkingFlags & BASEURL_IPADDRESS))
            {
                responseUri.setHost(iface.getIpAddress());
            }

            if (0 != (iWorkingFlags & BASEURL_PORT))
            {
                // The port is left out when it is the default for the scheme: https with 443 adds
                // no port, https with 8443 keeps it.
                int iPort = TcpUtil.getPort(sProxyScheme, iProxyPort);

                if (!TcpUtil.isDefaultPort(sProxyScheme, iPort))
                {
                    responseUri.setPort(iPort);
                }
            }
        }

        if (0 != (iWorkingFlags & BASEURL_WEBAPP))
        {
            // The context components are added as an absolute path; with BASEURL_A_TO_TENANTID,
            // context [osp] and tenant t1 the path becomes osp, a, t1.
            responseUri.appendPath(cContextComponents);
            responseUri.setPathAbsolute();
        }

        if (0 != (iWorkingFlags & BASEURL_SERVLET_A))
        {
            responseUri.appendPathComponents("a");
        }
        else if (0 != (iWorkingFlags & BASEURL_SERVLET_S))
        {
            responseUri.appendPathComponents("s");
        }
        else if (0 != (iWorkingFlags & BASEURL_SERVLET_M))
        {
            responseUri.appendPathComponents("m");
        }
        else if (0 != (iWorkingFlags & BASEURL_SERVLET_H))
        {
            responseUri.appendPathComponents("h");
        }

        // Tenant and service ids are appended only when defined, so a missing service simply ends
        // the path at the tenant.
        if ((0 != (iWorkingFlags & BASEURL_TENANTID)) && StringUtil.isDefined(sTenantId))
        {
            responseUri.appendPathComponents(sTenantId);
        }

        if ((0 != (iWorkingFlags & BASEURL_SERVICEID)) && StringUtil.isDefined(sServiceId))
        {
            responseUri.appendPathComponents(sServiceId);
        }

        return (responseUri);
    }

    public UriConstructor getRequestInterfaceBaseUrl(int iFlags)
    {
        return (getRequestInterfaceBaseUrl(getRequestInterface(), iFlags));
    }

    public void putServiceObject(String sKey, Object oObject)
    {
        // Overwrites any object already stored under the key; ServiceObjectState uses this map for
        // nesting.
        m_hmServiceProperties.put(sKey, oObject);
    }

    public Object removeServiceObject(String sKey)
    {
        return (m_hmServiceProperties.remove(sKey));
    }

    @SuppressWarnings("unchecked")
    public <T> T getServiceObject(String sKey, Class<?> clazz)
    {
        // Returns null when the key is absent or the stored object is not an instance of clazz.
        // The cast to T is unchecked, so T must be compatible with clazz.
        Object oTemp, oReturn;

        oReturn = null;
        oTemp = m_hmServiceProperties.get(sKey);

        if (null != oTemp)
        {
            if (clazz.isAssignableFrom(oTemp.getClass()))
            {
                oReturn = oTemp;
            }
        }

        return ((T)oReturn);
    }

    public boolean containsServiceObject(String sKey)
    {
        return (m_hmServiceProperties.containsKey(sKey));
    }

    /**
     *
     *
     *     try (OSPRequestContext.ServiceObjectState state = OSPRequestContext.pushServiceObject("key", object))
     *     {
     *          // Where in the stack hierarchy the "object" can be retreived using "key".
     *     }
     *
     *
     */

    public static ServiceObjectState pushServiceObject(String sKey, Object oObject)
    {
        // Nested pushes with the same key keep the outermost object: the first push stores it at
        // depth 1, inner pushes only raise the depth, and each close lowers it, removing the key
        // when it reaches 0. Without a thread-bound context push and close do nothing.
        return (new ServiceObjectState(sKey, oObject));
    }

    public String getParameter(String sParameter)
    {
        return (getParameter(sParameter, false));
    }

    public int getIntegerParameter(String sParameter, int iDefaultValue)
    {
        // An undefined or unparseable value such as "12x" yields the default.
        try
        {
            String sValue = getParameter(sParameter, false);

            if (!StringUtil.isDefined(sValue))
            {
                return (iDefaultValue);
            }

            return (Integer.parseInt(sValue));
        }
        catch (Exception euError)
        {
            return (iDefaultValue);
        }
    }

    public boolean getBooleanParameter(String sParameter, boolean bDefaultValue)
    {
        // A defined value is judged against StringUtil.TRUE_POSSIBILITIES; the default is returned
        // only when the parameter is undefined.
        String sValue = getParameter(sParameter, false);

        if (StringUtil.isDefined(sValue))
        {
            return(StringUtil.parseBoolean(sValue, StringUtil.TRUE_POSSIBILITIES));
        }

        return (bDefaultValue);
    }

    public String getParameter(Collection<? extends String> cParameterNames, boolean bIncludeAttributes)
    {
        // Names are tried in iteration order and the first non-null value wins.
        for (String sParameter : cParameterNames)
        {
            String sValue = getParameter(sParameter, bIncludeAttributes);

            if (null != sValue)
            {
                return (sValue);
            }
        }

        return (null);
    }

    public String getParameter(String sParameter, boolean bIncludeAttributes)
    {
        // Lookup order: override parameters, request parameters, re-posted parameters, the body
        // read as form data (plain name, then re-posted name), then request attributes when
        // bIncludeAttributes is true. The first hit is returned.
        Object oAttribute;
        String sValue;

        // An override hides the request value even when its collection is empty.
        if ((null != m_overrideParameters) && m_overrideParameters.containsKey(sParameter))
        {
            Collection<? extends String> values = m_overrideParameters.get(sParameter);
            return (CollectionUtil.getFirst(values));
        }

        sValue = m_request.getParameter(sParameter);

        if (null != sValue)
        {
            return (sValue);
        }

        sValue = getRePostedParameter(sParameter);

        if (null != sValue)
        {
            return (sValue);
        }

        if (null == getParsedFormData())
        {
            // The body hasn't been checked yet. If it doesn't look like XML, try to read it as
            // form-urlencoded data.

            if (existsContentData() && (null == getParsedContentDataDocument()))
            {
                // Form data is parsed from the body at most once per context, on the first lookup
                // that reaches this point.
                try
                {
                    String sBody;

                    sBody = getContentDataString();

                    // The body is tried as form data only when it contains no '<', '>' or space,
                    // so "a=1&b=2" is parsed while an XML body or text with spaces is not.
                    if ((-1 == sBody.indexOf("<")) && (-1 == sBody.indexOf(">")) && (-1 == sBody.indexOf(" ")))
                    {
                        FormUrlEncodedResponseReader reader = new FormUrlEncodedResponseReader();
                        Map<? extends String, ? extends Collection<? extends String>> hmFormData = reader.constructResponse(getContentDataInputStream(), StringUtil.UTF_8);

                        setParsedFormData(hmFormData);
                    }
                }
                catch (Exception euError)
                {
                    // Means that there wasn't anything readable in the body. Just continue on...
                }
            }

            if (null == getParsedFormData())
            {
                // Nothing parsed from the body; use an empty map so it isn't checked again.

                setParsedFormData(new HashMap<String, Collection<? extends String>>());
            }
        }

        // Within the form data the plain name is tried before the prefixed re-posted name; for a
        // repeated parameter only the first value is returned.
        if (0 != getParsedFormData().size())
        {
            Collection<? extends String> cValue = getParsedFormData().get(sParameter);

            if (null != cValue)
            {
                return (CollectionUtil.getFirst(cValue));
            }

            String sPostedParameter = buildRePostedParameterName(sParameter);
            cValue = getParsedFormData().get(sPostedParameter);

            if (null != cValue)
            {
                return (CollectionUtil.getFirst(cValue));
            }
        }

        if (bIncludeAttributes)
        {
            // Only String attributes count; other attribute types are ignored.
            oAttribute = m_request.getAttribute(sParameter);

            if (oAttribute instanceof String)
            {
                return ((String) oAttribute);
            }

            oAttribute = m_request.getAttribute(buildRePostedParameterName(sParameter));

            if (oAttribute instanceof String)
            {
                return ((String) oAttribute);
            }
        }

        return (null);
    }

    public boolean isRePostedParameter(String sName, String sBase64Value)
    {
        boolean bIsRePostedParameter;

        // Requires a defined name carrying the re-post prefix and a non-null value that passes the
        // standard Base64 check.
        bIsRePostedParameter =
                (StringUtil.isDefined(sName) &&
                 sName.startsWith(REPOSTED_OSP_DATA_PREFIX) &&
                 (null != sBase64Value) &&
                 Base64Util.isBase64(sBase64Value, Base64Util.EncoderType.Basic));

        return (bIsRePostedParameter);
    }

    /**
     * Returns the RePostedParameterName that corresponds with the specified sName. If the sName
     * already starts with the REPOSTED_OSP_DATA_PREFIX, sName is used as is.
     */

    public String buildRePostedParameterName(String sName)
    {
        String sRePostedParameterName;

        // Examples: "code" becomes "OSPRePostedDataPrefixcode"; a name that already has the prefix
        // is returned unchanged, as are null and empty names.
        sRePostedParameterName = sName;

        if (StringUtil.isDefined(sName) && !sName.startsWith(REPOSTED_OSP_DATA_PREFIX))
        {
            sRePostedParameterName = REPOSTED_OSP_DATA_PREFIX + sName;
        }

        return (sRePostedParameterName);
    }

    /**
     * Returns the base 64 representation of sValue suitable for use as a re-posted form parameter.
     */

    public String buildRePostedParameterValue(String sValue)
    {
        // A defined value that is not Base64 is encoded from its UTF-8 bytes; a value Base64Util
        // already accepts as Base64 is returned unchanged, and null or empty gives "".
        String sReowrittenParameterValue;

        if (StringUtil.isDefined(sValue))
        {
            if (!Base64Util.isBase64(sValue, Base64Util.EncoderType.Basic))
            {
                byte[] baValue = StringUtil.toUTF8Bytes(sValue);
                sReowrittenParameterValue = Base64Util.encode(baValue);
            }
            else
            {
                sReowrittenParameterValue = sValue;
            }
        }
        else
        {
            sReowrittenParameterValue = "";
        }

        return (sReowrittenParameterValue);
    }

    /**
     * Returns the decoded value of a parameter that was re-posted by the client in base 64 form,
     * or null if it is missing or not valid base 64.
     *
     * Note that the sName is the parameter name WITHOUT the REPOSTED_OSP_DATA_PREFIX string.
     */

    public String getRePostedParameter(String sName)
    {
        String sRetVal;

        // Reads the prefixed parameter from the servlet request: an empty value returns "", a
        // value that is not valid Base64 returns null, and a valid one is decoded as UTF-8.
        if (StringUtil.isDefined(sName))
        {
            String sPostedName = buildRePostedParameterName(sName);
            String sBase64Value = m_request.getParameter(sPostedName);

            if (null != sBase64Value)
            {
                if (0 == sBase64Value.length())
                {
                    return ("");
                }

                try
                {
                    if (!isRePostedParameter(sPostedName, sBase64Value))
                    {
                        return (null);
                    }

                    // decode the base64 and return it as a UTF-8 string
                    byte[] baBase64Value = Base64Util.decode(sBase64Value);
                    sRetVal = StringUtil.toUTF8String(baBase64Value);
                }
                catch (Throwable thrThrown)
                {
                    sRetVal = null;
                }
            }
            else
            {
                sRetVal = null;
            }
        }
        else
        {
            sRetVal = null;
        }

        return (sRetVal);
    }

    public void setOverrideParameter(String sName, String sValue)
    {
        // A null value stores an empty collection, which still hides the request parameter of that
        // name.
        setOverrideParameter(sName, ((null != sValue) ? Collections.singleton(sValue) : null));
    }

    public void setOverrideParameter(String sName, Collection<? extends String> cValue)
    {
        // Undefined names are ignored; a later call for the same name replaces the earlier values.
        if (StringUtil.isDefined(sName))
        {
            if (null == m_overrideParameters)
            {
                m_overrideParameters = new HashMap<String, Collection<? extends String>>();
            }

            m_overrideParameters.put(sName, ((null != cValue) ? cValue : Collections.<String>emptyList()));
        }
    }

    private byte[] loadContentData(HttpServletRequest request) throws CoreRequestException
    {
        MediaType contentType;
        byte[] baInputBytes;

        // Runs during construction, before the tenant is known. A form-urlencoded POST is left to
        // the request's parameter handling; other requests with a positive content length have
        // their whole body buffered.
        contentType = MediaType.fromString(request.getContentType());
        baInputBytes = null;

        if ((contentType == MediaType.APPLICATION_FORM_URLENCODED) && (getRequestType() == HttpUtil.HttpMethod.POST))
        {
            // A posted form is read through the request parameters, so the body is not kept.

            request.getParameterNames();
        }
        else if (0 < request.getContentLength())
        {
            // The buffer is sized from the declared length; an unknown length (-1) or 0 skips
            // reading, so such a body is not buffered.
            try (MemoryOutputStream mos = new MemoryOutputStream(request.getContentLength()))
            {
                try (ServletInputStream sis = request.getInputStream())
                {
                    FileUtil.readAll(mos, sis);
                }

                baInputBytes = mos.toByteArray();
            }
            catch (IOException ioeError)
            {
                // I/O failures surface as CoreRequestException, which makes the constructor fail.
                throw new CoreRequestException(ioeError);
            }
        }

        return (baInputBytes);
    }

    private void parsePath(String sPath)
    {
        // Example, with t1 a known tenant and s1 one of its services: "/v2/t1/s1/login" gives API
        // version 2, tenant t1, service s1 and path [login]. "/v2/unknown/x" finds no tenant,
        // steps back, and keeps [unknown, x]. "/t1/login" with no service "login" keeps [login].
        // "/v2" alone leaves an empty path.
        m_alPath.clear();

        if (StringUtil.isDefined(sPath))
        {
            ListIterator<String> iter;
            GenericURI uri;
            String sPathElement;

            uri = new GenericURI();
            uri.appendPath(sPath);
            iter = uri.getPathComponents().listIterator();

            if (iter.hasNext())
            {
                int iApiVersion;

                sPathElement = iter.next();

                m_apiVersion = 1;

                // An element such as "v0" fails the pattern and is then treated as a possible
                // tenant id.
                if (API_VERSION_PATTERN.matcher(sPathElement).matches())
                {
                    String sVersion = sPathElement.substring(1);
                    // The current value 1 is passed as the fallback for digits that cannot be
                    // parsed.
                    iApiVersion = NumberUtil.parseInt(sVersion, m_apiVersion);
                    m_apiVersion = iApiVersion;

                    if (iter.hasNext())
                    {
                        sPathElement = iter.next();
                    }
                    else
                    {
                        sPathElement = null;
                    }
                }

                if (StringUtil.isDefined(sPathElement))
                {
                    // If there is a tenant in the path, find it.  If there is a service in the path, find it.
                    // Otherwise, the tenant and the service may be set externally from the path.

                    if (null == m_tenant)
                    {
                        // Only the first element after the version is looked up as a tenant.
                        m_tenant = OSPContext.getOSPContext().getTenant(sPathElement);
                    }

                    if (null != m_tenant)
                    {
                        if (iter.hasNext())
                        {
                            if (null == m_service)
                            {
                                m_service = getTenant().getService(iter.next());
                            }

                            if (null == m_service)
                            {
                                // The element was not a service, so the iterator steps back and
                                // the element stays in the path.
                                iter.previous();
                            }
                        }
                    }
                    else
                    {
                        // No tenant matched, so the element is put back and kept as an ordinary
                        // path element.
                        iter.previous();
                    }
                }

                while (iter.hasNext())
                {
                    m_alPath.add(iter.next());
                }
            }
        }
    }

    private ObfuscatedString buildTenantAndServiceUniqueId(OSPTenant tenant, OSPService<?> service)
    {
        String sUniqueId, sServiceId;

        // Concatenates the tenant id, its sub id when defined, and a service id with no
        // separators, e.g. tenant "t1", sub id "x" and service id "s1" give "t1xs1". With a
        // tenant, the service id comes from tenant.getSessionServiceId(service) rather than from
        // the service itself.
        sUniqueId = "";

        if (null != tenant)
        {
            sUniqueId += tenant.getId();

            if (StringUtil.isDefined(tenant.getSubId()))
            {
                sUniqueId += tenant.getSubId();
            }
        }

        sServiceId = null;

        if (null != service)
        {
            sServiceId = service.getId();
        }

        if (tenant != null) sServiceId = tenant.getSessionServiceId(service);

        if (sServiceId != null)
        {
            sUniqueId += sServiceId;
        }

        if (StringUtil.isDefined(sUniqueId))
        {
            return (ObfuscatedString.fromClearText(sUniqueId, TENANT_SERVICE_ID_SALT));
        }
        else
        {
            return (ObfuscatedString.fromClearText(""));
        }
    }

    public static void setXFrameOptionsHeader(HttpServletResponse response)
    {
        // DENY is the default option.
        setXFrameOptionsHeader(response, XFrameOption.DENY);
    }

    public static void setXFrameOptionsHeader(HttpServletResponse response, XFrameOption eOption)
    {
        // With a thread-bound context that has a service, the service writes the header. Otherwise
        // the header is set only when not already present, and the NONE, INVALID and ALLOW_FROM
        // options, or a null option, write nothing.
        OSPRequestContext orcContext = getThreadLocal();

        if ((null != orcContext) && (null != orcContext.getService()))
        {
            orcContext.getService().setXFrameOptionsHeader(response, eOption);
        }
        else
        {
            String sOption = null;

            if (!response.containsHeader("X-Frame-Options") && (null != eOption))
            {
                switch (eOption)
                {
                    case NONE:
                    case INVALID:
                    case ALLOW_FROM:
                        break;

                    default:
                        sOption = eOption.getValue();
                        break;
                }

                if (null != sOption)
                {
                    response.setHeader("X-Frame-Options", sOption);
                }
            }
        }
    }

    public void log(String sMessage)
    {
        // Text collected here is passed to the response logger by logResponse.
        if (null == m_sbLogging)
        {
            m_sbLogging = new StringBuilder(512);
        }

        m_sbLogging.append(sMessage);
    }

    public void logRequest()
    {
        if (null != getRequest())
        {
            // The request logger comes from the factory chosen at construction and is numbered
            // with this request's number, so request and response lines can be matched.
            HttpRequestLogger requestLogger = getRequestLoggerFactory().newInstance(getRequest(), getRequestNumber());

            if (null != getRequestInterface())
            {
                try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, requestLogger.getLogger()))
                {
                    // Verbose logging prints the whole mapped interface; otherwise an abbreviated
                    // form is logged.
                    if (lmb.isLoggableVerbose())
                    {
                        StringUtil.labelTerse(lmb, "Mapped tenant HTTP interface", 0);
                        StringUtil.toStringVerbose(lmb, getRequestInterface(), 1);
                    }
                    else
                    {
                        StringUtil.toStringAbbreviatedTerse(lmb, "Mapped tenant HTTP interface", getRequestInterface(), 1);
                    }
                }
            }

            requestLogger.log();
        }
    }

    public void logResponse()
    {
        if (null != getResponse())
        {
            HttpResponseLogger responseLogger;

            // Log through the tenant's logging when the request logger factory came from the tenant.

            if ((null != getTenant()) && (getTenant().getRequestLoggerFactory() == getRequestLoggerFactory()))
            {
                responseLogger = new HttpResponseLogger(getTenant().getLogging(), getResponse(), getRequestNumber(), getStartTime());
            }
            else
            {
                responseLogger = new HttpResponseLogger(OSPLogging.getLogger(), getResponse(), getRequestNumber(), getStartTime());
            }

            responseLogger.setUriLogger(getUriLogger());
            responseLogger.log(m_sbLogging);
        }
    }

    public X509TrustManager getTrustManager()
    {
        // The tenant's key material is used when a tenant exists; otherwise the global trust store
        // from OSPContext.
        if (getTenant() != null)
        {
            return (getTenant().getKeys().getTrustManager());
        }
        else
        {
            return (OSPContext.getOSPContext().getTrust().getTrustManager());
        }
    }

    public SSLSocketFactory getSocketFactory()
    {
        if (getTenant() != null)
        {
            return (getTenant().getKeys().getSocketFactory());
        }
        else
        {
            return (OSPContext.getOSPContext().getTrust().getSocketFactory());
        }
    }

    public Collection<? extends MediaType> getAcceptTypes()
    {
        return (getAcceptTypes(false, null));
    }

    public Collection<? extends MediaType> getAcceptTypes(MediaType defaultMediaType)
    {
        return (getAcceptTypes(false, defaultMediaType));
    }

    public Collection<? extends MediaType> getAcceptTypes(MediaType defaultMediaType, Collection<? extends MediaType> allowedTypes) throws CoreRequestException
    {
        return (getAcceptTypes(false, defaultMediaType, allowedTypes, null));
    }

    public Collection<? extends MediaType> getAcceptTypes(boolean ignoreQueryParameter, MediaType defaultMediaType)
    {
        // A null allowed-types argument means the 406 check below does not run.
        try
        {
            return (getAcceptTypes(ignoreQueryParameter, defaultMediaType, null, null));
        }
        catch (CoreRequestException creError)
        {
            // Not going to be thrown because we have the allowed types parameter set to a null filter.
            throw new IllegalStateException(creError);
        }
    }

    /**
     * Case-insensitive, so "JSON" and "json" both map to application/json.
     */
    private final static Map<? extends String, ? extends MediaType> OUTPUT_TO_MEDIA_TYPE = CollectionUtil.finalTreeMap(
            StringUtil.CASE_IGNORE_COMPARATOR,
            CollectionUtil.<String, MediaType>newEntry("xml", MediaType.APPLICATION_XML),
            CollectionUtil.<String, MediaType>newEntry("json", MediaType.APPLICATION_JSON),
            CollectionUtil.<String, MediaType>newEntry("text", MediaType.TEXT_PLAIN),
            CollectionUtil.<String, MediaType>newEntry("html", MediaType.TEXT_HTML),
            CollectionUtil.<String, MediaType>newEntry("zip", MediaType.APPLICATION_ZIP),
            CollectionUtil.<String, MediaType>newEntry("jar", MediaType.APPLICATION_X_JAR));

    public Collection<? extends MediaType> getAcceptTypes(boolean ignoreQueryParameter, MediaType defaultMediaType, Collection<? extends MediaType> allowedTypes, Map<? extends String, ? extends MediaType> outputToMediaTypeMapping) throws CoreRequestException
    {
        // Precedence: the "output" parameter, then the Accept headers, then defaultMediaType;
        // then, when allowedTypes is given, a 406 is raised if none of the accepted types is
        // allowed.
        Collection<? extends MediaType> cAcceptTypes;

        cAcceptTypes = null;

        // An output parameter in the request takes precedence over the Accept headers.

        if (!ignoreQueryParameter)
        {
            if (null == outputToMediaTypeMapping)
            {
                outputToMediaTypeMapping = OUTPUT_TO_MEDIA_TYPE;
            }

            String sOutput = getParameter("output");

            if (StringUtil.isDefined(sOutput))
            {
                // For "?output=json" the result is a single application/json entry and the Accept
                // header is not read; an output name found neither in the map nor by MediaType is
                // ignored.
                MediaType mediaTypeOutput = outputToMediaTypeMapping.get(sOutput);

                if (null == mediaTypeOutput)
                {
                    mediaTypeOutput = MediaType.UNSUPPORTED.fromXml(sOutput);

                    if (mediaTypeOutput == MediaType.UNSUPPORTED)
                    {
                        mediaTypeOutput = null;
                    }
                }

                if (null != mediaTypeOutput)
                {
                    cAcceptTypes = Collections.singleton(mediaTypeOutput);
                }
            }
        }

        // If there wasn't an explicit acceptable type from the output parameter, then
        // we try the Accept header.

        if (CollectionUtil.isEmpty(cAcceptTypes))
        {
            cAcceptTypes = HttpUtil.getAcceptTypes(getRequest().getHeaders("Accept"));
        }

        // Finally, if there wasn't anything specified, the default type set by the caller is accepted.

        if (CollectionUtil.isEmpty(cAcceptTypes) && (null != defaultMediaType))
        {
            cAcceptTypes = Collections.singleton(defaultMediaType);
        }

        // If there is an allowed types set, and there are accepted types on the request, and the
        // intersection of those two sets is empty, then no requested type can be supplied.

        if (!CollectionUtil.isEmpty(cAcceptTypes) && !CollectionUtil.isEmpty(allowedTypes) && !CollectionUtil.isAnyObjectIn(cAcceptTypes, allowedTypes))
        {
            throw new CoreRequestException("Cannot supply any requested content type", XdasOutcome.XDAS_OUT_INVALID_INPUT, 406);
        }

        return (cAcceptTypes);
    }

    public MediaType getContentType()
    {
        return (getContentType(null));
    }

    public MediaType getContentType(MediaType defaultMediaType)
    {
        String sContentType = getRequest().getHeader("Content-Type");
        // An unrecognized or missing Content-Type yields defaultMediaType, which is null for the
        // no-argument overload.
        MediaType mediaType = MediaType.UNSUPPORTED.fromXml(sContentType);

        if (MediaType.UNSUPPORTED == mediaType)
        {
            mediaType = defaultMediaType;
        }

        return (mediaType);
    }

    public Charset getContentCharset()
    {
        String sContentType = getRequest().getHeader("Content-Type");
        Charset content = HttpUtil.getContentCharset(sContentType);
        return (content);
    }

    public Collection<? extends OSPRole> getEndpointAuthorizationRoles()
    {
        // An empty list stands in for roles that were never set.
        return ((null == m_endpointAuthzRoles) ? Collections.<OSPRole>emptyList() : m_endpointAuthzRoles);
    }

    public void setEndpointAuthorizationRoles(Collection<? extends OSPRole> roles)
    {
        m_endpointAuthzRoles = roles;
    }

    public boolean isRequestorSysAdmin()
    {
        // True when the endpoint's authorization roles include the system-administrator role.
        return (CollectionUtil.isAnyObjectIn(getEndpointAuthorizationRoles(), HasRequiredAuthorization.SYSTEM_ADMINISTRATOR));
    }


    @Override
    public String getHeader(String sName)
    {
        // Reads request headers; the header setters below write to the UIResponder instead.
        return (null != getRequest()) ? getRequest().getHeader(sName) : null;
    }

    @Override
    public Collection<? extends String> getHeaders(String sName)
    {
        if (null != getRequest())
        {
            Enumeration<String> eHeaders = getRequest().getHeaders(sName);

            if ((null != eHeaders) && eHeaders.hasMoreElements())
            {
                return (Collections.list(eHeaders));
            }
        }

        return (Collections.<String>emptyList());
    }

    @Override
    public HasHttpResponseHeaders addHeader(String sName, String sValue)
    {
        // Goes through getUIResponder, so this creates the responder if needed, after which
        // setUIResponderErrorIfNeeded does nothing.
        getUIResponder().addHeader(sName, sValue);
        return (this);
    }

    @Override
    public HasHttpResponseHeaders setHeader(String sName, String sValue)
    {
        getUIResponder().setHeader(sName, sValue);
        return (this);
    }

    @Override
    public HasHttpResponseHeaders setHeader(String sName, Iterable<? extends String> iterValue)
    {
        getUIResponder().setHeader(sName, iterValue);
        return (this);
    }

    @Override
    public boolean containsHeader(String sName)
    {
        return (getUIResponder().containsHeader(sName));
    }

    protected Deque<LoggerElement> getLoggerStack()
    {
        return (m_loggerStack);
    }

    /**
     * Scoped registration of a service object on the thread-bound context, for use in
     * try-with-resources; the depth counter lets nested scopes share one key.
     */
    public static class ServiceObjectState implements Closeable
    {
        private final String m_key;
        private final String m_depthKey;

        private ServiceObjectState(String sKey, Object oObject)
        {
            m_key = sKey;
            // The counter is stored as a separate service object under a derived key, e.g.
            // "token-{$depth}" for key "token".
            m_depthKey = m_key + "-{$depth}";

            OSPRequestContext orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                Integer iDepth = orcContext.getServiceObject(getDepthKey(), Integer.class);

                if (null == iDepth)
                {
                    iDepth = Integer.valueOf(1);
                    // Only the outermost push stores the object; inner pushes just raise the
                    // depth.
                    orcContext.putServiceObject(getKey(), oObject);
                }
                else
                {
                    iDepth += 1;
                }

                orcContext.putServiceObject(getDepthKey(), iDepth);
            }
        }

        protected String getKey()
        {
            return (m_key);
        }

        protected String getDepthKey()
        {
            return (m_depthKey);
        }

        @Override
        @SuppressWarnings({"unused", "synthetic-access"})
        public void close()
        {
            OSPRequestContext orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                Integer iDepth = orcContext.getServiceObject(getDepthKey(), Integer.class);

                if (null != iDepth)
                {
                    iDepth -= 1;

                    // At depth 0 both the object and its counter are removed; otherwise the
                    // lowered depth is stored back.
                    if (0 >= iDepth)
                    {
                        orcContext.removeServiceObject(getKey());
                        orcContext.removeServiceObject(getDepthKey());
                    }
                    else
                    {
                        orcContext.putServiceObject(getDepthKey(), iDepth);
                    }
                }
            }
        }
    }

    @Override
    public StringBuilder buildString(StringBuilder sbResponse, int iIndent)
    {
        // Lists the request type, endpoint, request number, body size, tenant, service, path
        // elements and locale; the response object is noted only as existing.
        StringUtil.toStringSimpleClass(sbResponse, this, iIndent);

        if (null != getResponse())
        {
            sbResponse.append(StringUtil.getSpaces(1 + iIndent)).append("HttpServletResponse exists.\n");
        }

        StringUtil.toString(sbResponse, "Http request type", getRequestType().toString(), 1 + iIndent);

        if (getEndpoint().getTaxonomy() != XdasTaxonomy.XDAS_UNKNOWN)
        {
            StringUtil.toString(sbResponse, getEndpoint(), 1 + iIndent);
        }

        StringUtil.toString(sbResponse, "Request number", getRequestNumber(), 1 + iIndent);

        if (null != m_contentData)
        {
            StringUtil.toString(sbResponse, "Content byte count", m_contentData.length, 1 + iIndent);
        }

        StringUtil.toStringAbbreviated(sbResponse, "Tenant", getTenant(), 1 + iIndent);
        StringUtil.toStringAbbreviated(sbResponse, "Service", getService(), 1 + iIndent);

        if (null != m_alPath)
        {
            StringUtil.toString(sbResponse, "Path element count", m_alPath.size(), 1 + iIndent);

            for (String sPathElement : m_alPath)
            {
                StringUtil.toString(sbResponse, "Element", sPathElement, 2 + iIndent);
            }
        }

        StringUtil.toString(sbResponse, "Override locale", getLocale(), 1 + iIndent);

        return (sbResponse);
    }

    public final String toString(int iIndent)
    {
        return (buildString(new StringBuilder(128), iIndent).toString());
    }

    /**
     * Returns the user's network address: when the request interface is behind a reverse proxy,
     * the X-Forwarded-For entry appended by that proxy (the last one) if that header is present,
     * otherwise the request's remote address, or an empty string if neither exists.
     */
    public String readUserNetworkAddress()
    {
        // Example behind a reverse proxy: "X-Forwarded-For: x, y" gives "y", the last entry. The
        // remote address is added as a second candidate, and the first candidate in the list is
        // returned.
        List<String> addresses = new ArrayList<>();
        String userNetworkAddress = "";
        String beforeUserIPAddress = "";
        String xForwardedForHeader = getHeader("X-Forwarded-For");
        if (StringUtil.isDefined(xForwardedForHeader) && (null != getRequestInterface()) && getRequestInterface().isReverseProxy())
        {
            String[] forwardedAddresses = xForwardedForHeader.split(",");

            if (0 < forwardedAddresses.length)
            {
                String lastForwardedAddress = forwardedAddresses[forwardedAddresses.length - 1].trim();

                if (StringUtil.isDefined(lastForwardedAddress))
                {
                    addresses.add(lastForwardedAddress);
                }
            }
        }
        beforeUserIPAddress = getRequest().getRemoteAddr();
        if (StringUtil.isDefined(beforeUserIPAddress))
        {
            addresses.add(beforeUserIPAddress);
        }
        Iterator<String> addressesIter = addresses.iterator();
        if (addressesIter.hasNext())
        {
            userNetworkAddress = addressesIter.next().trim();
        }
        return (userNetworkAddress);
    }

    @Override
    public final String toString()
    {
        return (toString(0));
    }

    /**
     * Returned by pushAtomizedStrings; close pops whatever entry is on top of the stack, so scopes
     * must close in reverse order of their pushes.
     */
    public class AtomizedStringsState implements AutoCloseable
    {
        @Override
        public void close()
        {
            if ((null != m_atomizedStringsStack) && !m_atomizedStringsStack.isEmpty())
            {
                m_atomizedStringsStack.pop();
            }
        }
    }

    /**
     * Orders the AuditEvents via a multi-tiered order metric. Events are first ordered by XDAS
     * taxonomy, then by event name. If the event name is not specified, the event name derived from
     * the XDAS taxonomy is used. If the ordering is still undecided, the target service components
     * are compared. If there are still no differences, the outcomes are compared, but any two
     * non-success outcomes are treated as equal.
     */

    private static class AuditEventComparator implements Comparator<AuditEvent>
    {
        /**
         * Because non-success outcomes compare as equal, the TreeSet keeps the first failure for a
         * given taxonomy, event name and target component and drops later ones, while a success
         * and a failure are both kept.
         */
        @Override
        @SuppressWarnings("synthetic-access")
        public int compare(AuditEvent aeA, AuditEvent aeB)
        {
            int iComparison;

            iComparison = aeA.getXdasTaxonomy().compareTo(aeB.getXdasTaxonomy());

            if (0 == iComparison)
            {
                String sEventNameA, sEventNameB;

                sEventNameA = aeA.getEventName();
                sEventNameB = aeB.getEventName();

                if (null == sEventNameA)
                {
                    // An event without a name is compared by the name derived from its taxonomy,
                    // so an unnamed event and one explicitly given that derived name are equal
                    // here.
                    sEventNameA = OSPLogging.getEventName(aeA.getXdasTaxonomy());
                }

                if (null == sEventNameB)
                {
                    sEventNameB = OSPLogging.getEventName(aeB.getXdasTaxonomy());
                }

                iComparison = sEventNameA.compareTo(sEventNameB);

                if (0 == iComparison)
                {
                    // Compares the target components through StringUtil.compareReferences, which
                    // is passed values that may be null.
                    iComparison = StringUtil.compareReferences(aeA.getTargetSvcComp(), aeB.getTargetSvcComp());

                    if (0 == iComparison)
                    {
                        iComparison = aeA.getXdasOutcome().compareTo(aeB.getXdasOutcome());

                        // All non-success outcomes compare as equal.

                        if ((0 != iComparison) && !aeA.getXdasOutcome().isSuccess() && !aeB.getXdasOutcome().isSuccess())
                        {
                            iComparison = 0;
                        }
                    }
                }
            }

            return (iComparison);
        }
    }

    /**
     * One logger frame: the builder and the indent its messages use.
     */
    private static class LoggerElement
    {
        private final LogMessageBuilder m_logger;
        private final int m_indent;

        private LoggerElement(LogMessageBuilder logger, int iIndent)
        {
            m_logger = logger;
            m_indent = iIndent;
        }

        public LogMessageBuilder getLogger()
        {
            return (m_logger);
        }

        public int getIndent()
        {
            return (m_indent);
        }
    }

    /**
     * Keeps LogMessageBuilder's logger stack on the context bound to the current thread. Without a
     * bound context, pushes are dropped, getCurrentLogger returns null and getCurrentIndent
     * returns 0.
     */
    private static class LoggerRegistrar implements LogMessageBuilder.ThreadLoggerRegistrar
    {
        @SuppressWarnings("synthetic-access")
        @Override
        public LogMessageBuilder.LoggerState pushLogger(LogMessageBuilder logger, int iIndent)
        {
            if (null == logger)
            {
                throw new IllegalArgumentException("Logger may not be null.");
            }

            OSPRequestContext orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                orcContext.getLoggerStack().push(new LoggerElement(logger, iIndent));
            }

            // The same shared state object is returned for every push; the stack lives in the
            // context.
            return (LogMessageBuilder.SINGLETON_STATE);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void popLogger()
        {
            OSPRequestContext orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                try
                {
                    // Popping an empty ArrayDeque throws; that is caught and logged so an
                    // unmatched pop does not break the request.
                    orcContext.getLoggerStack().pop();
                }
                catch (Throwable thrThrown)
                {
                    StackUtil.logThrowable("Unexpected error popping logger state", thrThrown, orcContext.tenantExists() ? orcContext.getTenant().getLogging() : OSPLogging.getLogger());
                }
            }
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public LogMessageBuilder getCurrentLogger()
        {
            OSPRequestContext orcContext;

            orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                LoggerElement elCurrent = orcContext.getLoggerStack().peek();
                return ((null != elCurrent) ? elCurrent.getLogger() : null);
            }

            return (null);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public int getCurrentIndent()
        {
            OSPRequestContext orcContext;

            orcContext = OSPRequestContext.getThreadLocal();

            if (null != orcContext)
            {
                LoggerElement elCurrent = orcContext.getLoggerStack().peek();
                return ((null != elCurrent) ? elCurrent.getIndent() : 0);
            }

            return (0);
        }
    }

    public void addCsp(HttpContentSecurityPolicy csp)
    {
        // Null is ignored. The first policy goes through the HttpContentSecurityPolicy
        // constructor, and later ones are merged into that instance.
        if (null != csp)
        {
            if (null != m_csp)
            {
                m_csp.merge(csp);
            }
            else
            {
                m_csp = new HttpContentSecurityPolicy(csp);
            }
        }
    }

    public HttpContentSecurityPolicy getAdditionalCsp()
    {
        // Null until addCsp receives a policy.
        return (m_csp);
    }
}
