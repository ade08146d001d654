package internal.osp.framework.servlet;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogDataStorage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.net.CorsUtil;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HtmlUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.ncac.NcacFault;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.exception.OSPServiceNotFoundException;
import internal.osp.framework.exception.OSPTenantNotFoundException;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.framework.handler.CanModifySysConfig;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.logging.HasOSPCommonLogging;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.SystemHandlerUtil;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.http.HttpServlet;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Abstract base servlet type, from which OSP servlets are derived.
 */
public abstract class OSPServlet extends HttpServlet {
    /** Taxonomies for which the generic success audit of a request is skipped. */
    private static final Collection<? extends XdasTaxonomy> AUTH_EVENTS =
        CollectionUtil.finalHashSet(new XdasTaxonomy[] { XdasTaxonomy.XDAS_AE_CREATE_SESSION,
            XdasTaxonomy.XDAS_AE_TERMINATE_SESSION, XdasTaxonomy.XDAS_AE_QUERY_SESSION,
            XdasTaxonomy.XDAS_AE_MODIFY_SESSION, XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT,
            XdasTaxonomy.XDAS_AE_PRIV_ESCALATE });

    /**
     * Taxonomies of request audit events that do not replace the generic success audit; any other
     * request audit event suppresses it.
     */
    private static final Collection<? extends XdasTaxonomy> BACKGROUND_EVENTS =
        CollectionUtil.finalHashSet(new XdasTaxonomy[] { XdasTaxonomy.XDAS_AE_CREATE_SESSION,
            XdasTaxonomy.XDAS_AE_TERMINATE_SESSION, XdasTaxonomy.XDAS_AE_QUERY_SESSION,
            XdasTaxonomy.XDAS_AE_MODIFY_SESSION, XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT,
            XdasTaxonomy.XDAS_AE_PRIV_ESCALATE, XdasTaxonomy.XDAS_AE_ASSOC_TRUST,
            XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC, XdasTaxonomy.XDAS_AE_TERMINATE_PEER_ASSOC,
            XdasTaxonomy.XDAS_AE_QUERY_ASSOC_CONTEXT, XdasTaxonomy.XDAS_AE_MODIFY_ASSOC_CONTEXT,
            XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC, XdasTaxonomy.XDAS_AE_SEND_DATA_VIA_ASSOC });

    /** audit event name for a request to a closed entry point. */
    private static final String EVENT_NAME_REQUEST_DENIED = "RequestDenied";

    private static final String MSG_REQUEST_CLOSED_TEMPLATE =
        "Incoming request for closed entry point \"{0}\" denied.";

    /** audit event name for a not found. */
    private static final String EVENT_NAME_ENDPOINT_NOT_FOUND = "EndpointNotFound";

    private static final String TEMPLATE_NOT_FOUND_DESC =
        "Request for \"{0}\" failed because the URL path does not exist.";

    /** audit event name for an internal error. */
    private static final String EVENT_NAME_INTERNAL_ERROR = "InternalError";

    private static final String TEMPLATE_INTERNAL_ERROR_DESC =
        "Request for \"{0}\" failed because of an internal error: {1}";

    /**
     * Override-able method to find the right type of {@link OSPHandler} for this request.
     * 
     * @return The handler to process the request; should be built with the current active request.
     * @throws CoreRequestException If there is no such handler because of a serious error.
     */
    protected abstract OSPHandler getHandler()
        throws CoreRequestException;

    /**
     * Generates a name for this servlet, <code>OSP<i>entryPointName</i>Servlet</code>. <i>entryPointName</i> is
     * replaced with the value returned from {@link #getEntryPointName()}.
     */
    public String getDefaultServletName() {
        // For entry point "restapi" this gives "OSPrestapiServlet".
        return buildDefaultServletName(getEntryPointName());
    }

    /**
     * Builds the default name for this servlet using the given entry point name.
     * 
     * @param entryPointName The entry point name.
     * @return The default servlet name.
     */
    protected String buildDefaultServletName(String entryPointName) {
        StringBuilder b = new StringBuilder();
        b.append("OSP").append(entryPointName).append("Servlet");
        return b.toString();
    }

    /** Gets the name of the entry point this servlet is used to implement. */
    public abstract String getEntryPointName();

    /**
     * Returns the servlet mapping for this servlet (e.g., <code>/<i>entryPointName</i>/*</code>).
     */
    public abstract String getServletMapping();

    /**
     * Builds a servlet mapping wildcard using the given entry point name. Builds a value like "/restapi/*", where the
     * provided name is the entry point name.
     * 
     * @param entryPointName The entry point name variable component of the servlet mapping.
     * @return The servlet mapping.
     */
    protected String buildServletMapping(String entryPointName) {
        StringBuilder b = new StringBuilder();
        b.append('/').append(entryPointName).append("/*");
        return b.toString();
    }

    /** Handler for HTTP POST requests. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        process(request, response, HttpUtil.HttpMethod.POST);
    }

    /** Handler for HTTP PUT requests. */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        process(request, response, HttpUtil.HttpMethod.PUT);
    }

    /** Handler for HTTP DELETE requests. */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
        process(request, response, HttpUtil.HttpMethod.DELETE);
    }

    /** Handler for HTTP GET requests. */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        process(request, response, HttpUtil.HttpMethod.GET);
    }

    /** Implementation of {@link internal.osp.servlet.http.HttpServlet#doOptions(HttpServletRequest, HttpServletResponse)}. */
    @Override
    protected void doOptions(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        process(request, response, HttpUtil.HttpMethod.OPTIONS);
    }

    /** Implementation of {@link internal.osp.servlet.http.HttpServlet#doHead(HttpServletRequest, HttpServletResponse)}. */
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        process(request, response, HttpUtil.HttpMethod.HEAD);
    }

    /**
     * Common processing for all HTTP requests.  Ensures processing is consistent across all HTTP methods.
     * @param request The servlet request.
     * @param response The servlet response.
     * @param method The HTTP method of the request.
     */
    private void process(HttpServletRequest request, HttpServletResponse response, HttpUtil.HttpMethod method) {
        try {
            // The request character encoding only takes effect before any parameter or body is
            // read, so it must be set before the request context parses the request.
            request.setCharacterEncoding(StringUtil.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        OSPContext context = OSPContext.getOSPContext();

        // Monitor request:  Start
        long t0 = System.currentTimeMillis();
        context.monitorRequestIn(request);
        // Begin try-finally for request context thread local.  Finally is after endpoint handling and failure handling
        OSPRequestContext rc = null;
        EndpointData data = null;
        try {
            // This check runs before a request context exists, so a failure here reaches the
            // outermost catch with no request context. errorResponse then builds its own responder
            // and falls back to the request locale, and resolveLogger uses the general OSP logger.
            if (context.getState() != OSPContext.OSPComponentState.STATE_STARTED) {
                throw new CoreRequestException("System not in a fully started state "
                        + "(perhaps starting, shutting down, refreshing configuration, or restarting).",
                    XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
            }

            rc = new OSPRequestContext(this, request, response, method);
            // Begin try for handling not-found and other request failures
            try {
                // Begin try for converting unexpected failures
                try {
                    // Make the request context available as a request attribute
                    request.setAttribute("OSPRequestContext", rc);
                    // Handling for the general request
                    rc.logRequest();

                    // Detailed request dump at finest level
                    OSPLogging.logFinest("\n" + rc.toString(1));

                    // Determine the endpoint handler to use for this request path or throw a not found exception
                    if (context.isEntryPointClosed(getEntryPointName())) {
                        // The closed entry point is then reported as not found. Because data is
                        // still null, the generic catch also audits it as EndpointNotFound, so
                        // such a request yields two audit events.
                        auditClosedEntryPoint();
                        throw new OSPNotFoundException(getEntryPointName() + " Not found.");
                    }
                    OSPHandler endPointHandler = getHandler();
                    // Begin try for endpoint handler close
                    try {
                        data = endPointHandler.getEndpointData();
                        rc.setEndpoint(data);
                        // This comes before authorization, so a preflight answered here is never
                        // authorized, and a disallowed method fails with 405 before any
                        // authorization challenge.
                        if (handleMethodAndCORS(data, method))
                            return;

                        // Start: Controlled entry-point authentication/authorization
                        if (context.isEntryPointControlled(getEntryPointName()))
                            authorizeEndpoint(data);

                        // Send request to handler
                        endPointHandler.handleRequest();

                        // Do post processing logging
                        auditSuccessfulRequest(data);

                    } // End try for endpoint handler close
                    catch (CoreRequestException e) {
                        // Endpoint handling failed
                        auditFailedRequest(e, request, data);

                        // This will give user an error page, if configured, or error response
                        errorResponse(e, request, response);
                        return;
                    } finally {
                        // This runs on every exit of the endpoint try, including the early return
                        // after a handled preflight and the return after an error response.
                        endPointHandler.close();
                    }
                } // End try for converting unexpected failures
                catch (CoreRequestException e) {
                    // CoreRequestException subclasses are rethrown unchanged so the
                    // service-not-found and tenant-not-found catches below still see their own
                    // types. Any other Throwable is wrapped so the generic catch handles it.
                    throw e;
                } catch (Throwable t) {
                    throw new CoreRequestException(t);
                }
            } // End try for handling not-found and other request failures
            catch (OSPServiceNotFoundException e) {
                handleApparentServiceNotFound(e, data);
                return;
            } catch (OSPTenantNotFoundException e) {
                handleApparentTenantNotFound(e, data);
                return;
            } catch (CoreRequestException e) {
                // Only failures that escaped the endpoint handler's try pass through here. This
                // includes wrapped unexpected Throwables, whose cause is logged when the status is
                // 500.
                logInternalError(e);
                auditFailedRequest(e, request, data);
                errorResponse(e, request, response);
                return;
            }

        } // End try for request context cleanup.
        catch (CoreRequestException e) {
            auditFailedRequest(e, request, data);
            errorResponse(e, request, response);
            return;
        } finally {
            context.monitorRequestOut();

            // Monitor request:  End
            if (context.getAllowMonitorRequestsPerPath() && null != rc) {
                // The path segments are joined with "/". A request context here is guaranteed by
                // the null check.
                context.monitorRequestByPath(StringUtil.toSingleString(OSPRequestContext.getThreadLocal().getPath(), "/"),
                    System.currentTimeMillis() - t0);
            }


            if (null != rc) {
                // This runs on every exit once the request context exists, including early returns
                // and error responses.
                rc.logResponse();
                rc.removeThreadLocal();
            }
        }
    }

    /**
     * Determines if this request is a <i>user request</i>.
     * @param data The endpoint data.
     * @return <code>true</code> iff this request is a <i>user request</i>
     */
    protected boolean isUserRequest(EndpointData data) {
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        // CORS requests never count as user requests, even from a browser or to a user endpoint.
        return !CorsUtil.isCorsRequest(rc) && ((data != null && data.isUserRequest()) || rc.getBrowser().isBrowser());
    }

    /**
     * Handles an apparent service not found.  It may actually be the case that the service
     * was not found because the tenant was not found.
     * The handling here depends on whether or not this is a user request.
     * @param e The service not found exception.
     * @param data The endpoint data describing the endpoint type.
     */
    protected void handleApparentServiceNotFound(OSPServiceNotFoundException e, EndpointData data) {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        logInternalError(e);
        auditFailedRequest(e, ctx.getRequest(), data);

        // When a service of that name is configured in the tenant, its display name and ID fill
        // the message. Otherwise only a sanitized warning is logged and the page shows no message.
        if (isUserRequest(data) && ctx != null && ctx.tenantExists()) {
            // User request to service in known tenant
            CFGOService service = ctx.getTenant().getTenantConfiguration().getService(e.getName());
            // It is an error to display untrusted input without sanitizing it
            if (service != null) {
                handleUnitNotFound(e, "OSPENDUSER.117", service, data);
            } else {
                // The identifier comes from the request, so only the HTML-escaped form is written
                // to the log when escaping changes it.
                String sanitized = HtmlUtil.stringToHTMLString(e.getName());
                if (!e.getName().equals(sanitized))
                    OSPLogging.log(Level.WARNING, "No service with identifier (HTML sanitized) '" + sanitized + "'.");
                else
                    OSPLogging.log(Level.WARNING, "No service with identifier '" + e.getName() + "'.");
                // The empty placeholder is never read, because a null key skips the message
                // lookup.
                handleUnitNotFound(e, null, new UnitPlaceholder(""), data);
            }
        } else {
            // Not a user request or no tenant: plain error response
            errorResponse(e, ctx.getRequest(), ctx.getResponse());
        }
    }

    /**
     * Handles an apparent tenant not found.  It may actually be the case that the tenant
     * was not found because the container was not found.
     * The handling here depends on whether or not this is a user request.
     * @param e The tenant not found exception.
     * @param data The endpoint data describing the endpoint type.
     */
    protected void handleApparentTenantNotFound(OSPTenantNotFoundException e, EndpointData data) {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        logInternalError(e);
        auditFailedRequest(e, ctx.getRequest(), data);

        if (isUserRequest(data)) {
            // The tenant is looked up in the global configuration, since the request could not
            // resolve it itself.
            CFGOTenant tenant = OSPContext.getOSPContext().getConfig().getTenant(e.getName());
            // It is an error to display untrusted input without sanitizing it
            if (tenant != null) {
                handleUnitNotFound(e, "OSPENDUSER.119", tenant, data);
            } else {
                String sanitized = HtmlUtil.stringToHTMLString(e.getName());
                if (!e.getName().equals(sanitized))
                    OSPLogging.log(Level.WARNING, "No tenant with identifier (HTML sanitized) '" + sanitized + "'.");
                else
                    OSPLogging.log(Level.WARNING, "No tenant with identifier '" + e.getName() + "'.");
                handleUnitNotFound(e, null, new UnitPlaceholder(""), data);
            }
        } else {
            // Not a user request: plain error response
            errorResponse(e, ctx.getRequest(), ctx.getResponse());
        }
    }

    /**
     * Handles the case in which a unit desired of being accessed is not found.
     * @param <T> The type of unit which cannot be found.
     * @param e The unit not found exception.
     * @param errorKey The resource bundle key of the message to show, or <code>null</code> for no message.
     * @param unit The unit which cannot be found.
     * @param data The endpoint data describing the endpoint type.
     */
    protected <T extends HasId & HasDisplayName> void handleUnitNotFound(OSPNotFoundException e, String errorKey,
            T unit, EndpointData data) {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        String message = "";
        // Without a key the stored message is empty, but the unit 404 page is still shown.
        if (StringUtil.isDefined(errorKey)) {
            message =
                ResourceManager.getInstance().getString(OSPContext.getOSPContext()
                    .getOSPResourceManager().getEndUserResDesc(), errorKey, ctx.getLocale(),
                    unit.getDisplayName(), unit.getId());
        }
        ctx.putServiceObject("404.unit-not-found", message);
        ctx.getUIResponder().setPageToShow("error_unit_404", HttpServletResponse.SC_NOT_FOUND);
        ctx.commitUIResponder();
    }

    /**
     * Sends the error response for the specified exception: a JSON fault for non-user endpoints, otherwise an error
     * page (the tenant's, if a tenant is known) with the user message, correlation IDs and system IDs set as request
     * attributes.
     *
     * @param e The exception that caused this response.
     * @param req The servlet request.
     * @param res The servlet response.
     */
    protected void errorResponse(CoreRequestException e, HttpServletRequest req, HttpServletResponse res) {
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        // A missing request context or endpoint counts as a non-user endpoint, so the response is
        // a JSON fault.
        boolean isUserEndpoint = rc != null && rc.getEndpoint() != null && rc.getEndpoint().isUserRequest();
        UIResponder responder =
            (rc != null) ? rc.getUIResponder() : new UIResponder(req, res, OSPContext.getOSPContext().isDebug());
        Locale locale = (rc != null) ? rc.getLocale() : req.getLocale();

        NcacFault fault = new NcacFault(locale, e);
        // Log the exception's loggable data at severe level
        OSPCommonLogger l = resolveLogger();
        // Logging happens only when severe is enabled and the exception carries data loggable at
        // the logger's level.
        if (l.isLoggableSevere() && e.anyLoggableData(l.getLevel())) {
            l.log(OSPLogging.buildRequestLog(e, Level.SEVERE));
        }

        // HTTP spec requires this information
        if (e instanceof OSPUnauthorizedException) {
            ((OSPUnauthorizedException) e).setChallenges(res);
        }
        if (e instanceof OSPMethodNotAllowedException) {
            ((OSPMethodNotAllowedException) e).setMethods(res);
        }

        int status = fault.getHttpStatus();
        if (!isUserEndpoint) {
            responder.setResponse(fault, status, MediaType.APPLICATION_JSON);
        } else {
            // Set error message content on request
            req.setAttribute("usermessage",
                    e.resolveLocalizableMessage(OSPContext.getOSPContext(), req.getLocale(), "<br>"));
            String corrIds = StringUtil.toSingleString(e.getCorrelationIds(null), "<br>");
            // The attribute is set only when there is at least one ID, so the page can test for
            // its presence.
            if (StringUtil.isDefined(corrIds))
                req.setAttribute("correlation", corrIds);
            String sysIds = StringUtil.toSingleString(e.getSystemIds(null), "<br>");
            if (StringUtil.isDefined(sysIds))
                req.setAttribute("systemids", sysIds);
            if (rc != null && rc.tenantExists()) {
                rc.getTenant().errorPage(responder, fault);
            } else {
                responder.setResponse(fault, status, MediaType.TEXT_HTML);
            }
        }
        // The responder is committed once, after all headers and content have been set.
        UIResponder.commit(responder);
    }

    /**
     * Handles the implied CORS processing.  Implied CORS assumes the <i>default</i> handling unless
     * otherwise specified in the EndpointData.
     * @param data The endpoint data describing the endpoint.
     * @param method The HTTP method of the current request.
     * @return True iff the request has been handled such that no further processing should occur.
     * @throws CoreRequestException If the method is not allowed and it is not a handled CORS preflight request.
     */
    protected boolean handleMethodAndCORS(EndpointData data, HttpUtil.HttpMethod method)
        throws CoreRequestException {
        // With no allowed methods configured, every method passes and no CORS headers are added
        // here; the handler must do both itself.
        if (CollectionUtil.isEmpty(data.getAllowedMethods()))
            return false;

        // Check for a method allowed, if not, see if it is a preflight OPTIONS request we can handle
        if (!data.getAllowedMethods().contains(method)) {
            OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            // For CORS handling other than the two default kinds, a preflight for a disallowed
            // method is rejected with 405 like any other request.
            if (!CorsUtil.isPreflightRequest(method, rc)
                    || ((data.getCorsHandling() != EndpointData.CorsHandling.DEFAULT)
                        && (data.getCorsHandling() != EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED))) {
                throw new OSPMethodNotAllowedException(data.getAllowedMethods());
            }
            // The general case of the preflight request can be handled
            else {
                handleGenericCorsPreflight(data);
                return true;
            }
        }
        // Check for proper generic CORS handling
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        // For handling other than the two default kinds, no CORS headers are set here for
        // non-preflight requests.
        if (CorsUtil.isCorsRequest(rc)) {
            if ((data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT)
                    || (data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)) {
                handleGenericCors(data);
            }
        }
        return false;
    }

    /**
     * Determines if the specified origin is allowed. If a service is associated to the current request, only that
     * service decides; otherwise the services of the current tenant, if any, and then the services of all tenants are
     * checked.
     *
     * @param origin The origin to check.
     * @return <code>true</code> iff a checked service allows CORS from the specified origin.
     */
    protected boolean isOriginAllowed(Origin origin) {
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        // A request with a service gets that service's answer only. Otherwise a tenant miss falls
        // through to the loop over all tenants, so an origin allowed by any service of any tenant
        // passes.
        if (rc.serviceExists()) {
            return rc.getService().isOriginAllowed(origin);
        } else if (rc.tenantExists()) {
            for (OSPService service : rc.getTenant().getServices()) {
                if (service.isOriginAllowed(origin))
                    return true;
            }
        }
        for (OSPTenant tenant : OSPContext.getOSPContext().getTenants()) {
            for (OSPService svc : tenant.getServices()) {
                if (svc.isOriginAllowed(origin))
                    return true;
            }
        }
        return false;
    }

    /**
     * Handles generic CORS access based on the specified endpoint data.  The request origin will be handled
     * if the handling is either <i>default</i> or <i>default and origin restricted</i>.
     *
     * @param data The endpoint data.
     * @throws CoreRequestException If CORS handling fails.
     **/
    protected void handleGenericCors(EndpointData data)
        throws CoreRequestException {
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        Origin origin = CorsUtil.getOrigin(rc);
        if (origin != null) {
            if (data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT) {
                // The wildcard origin is used only when the endpoint needs no authorization. This
                // keeps it apart from the credentials header, which browsers reject alongside a
                // wildcard.
                if (data.getRequiredAuthorization().isEmpty() && !data.hasOtherAuthorization()) {
                    CorsUtil.setAllowOriginAll(rc);
                } else if (isOriginAllowed(origin)) {
                    CorsUtil.setAllowOrigin(rc, origin);
                }
            } else if (data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED) {
                if (isOriginAllowed(origin))
                    CorsUtil.setAllowOrigin(rc, origin);
            } else {
                return;
            }
            // The credentials header depends only on the endpoint requiring authorization, not on
            // whether an origin was echoed.
            if (!data.getRequiredAuthorization().isEmpty() || data.hasOtherAuthorization())
                CorsUtil.setAllowCredentials(rc);
        }
    }

    /**
     * Handles a generic CORS preflight request based on the specified endpoint data, then responds OK with an Allow
     * header listing the allowed methods and OPTIONS.
     * 
     * @param data The endpoint data.
     * @throws CoreRequestException If CORS preflight handling fails.
     */
    protected void handleGenericCorsPreflight(EndpointData data)
        throws CoreRequestException {
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();
        Origin origin = CorsUtil.getOrigin(rc);
        if (origin != null) {
            HttpUtil.HttpMethod method = CorsUtil.getRequestMethod(rc);
            // The method named in the preflight's requested-method header, not the OPTIONS method
            // itself, must be among the allowed methods.
            if (data.getAllowedMethods().contains(method) && ((data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT)
                    || (data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED))) {
                boolean allow = false;
                if (data.getCorsHandling() == EndpointData.CorsHandling.DEFAULT) {
                    if (data.getRequiredAuthorization().isEmpty() && !data.hasOtherAuthorization()) {
                        allow = true;
                        CorsUtil.setAllowOriginAll(rc);
                    } else if (isOriginAllowed(origin)) {
                        allow = true;
                        CorsUtil.setAllowOrigin(rc, origin);
                    }
                } else {
                    if (isOriginAllowed(origin)) {
                        allow = true;
                        CorsUtil.setAllowOrigin(rc, origin);
                    }
                }

                // When the origin or requested method is refused, no CORS headers are set, and the
                // denial shows only as their absence in an otherwise OK response.
                if (allow) {
                    CorsUtil.setAllowedMethods(rc, data.getAllowedMethods());
                    if (!data.getRequiredAuthorization().isEmpty() || data.hasOtherAuthorization())
                        CorsUtil.setAllowCredentials(rc);
                    // This is 31,536,000 seconds, or 365 days, and fits in an int.
                    CorsUtil.setMaxAge(rc, 60 * 60 * 24 * 365);
                    // The requested headers are echoed back without filtering.
                    CorsUtil.setAllowedHeaders(rc, CorsUtil.getRequestedHeaders(rc));
                }
            }
        }
        // Respond OK with an Allow header, whether or not the origin is allowed
        ServletHttpUtil.addAllow(rc.getResponse(),
                CollectionUtil.aggregate(data.getAllowedMethods(), Collections.singleton(HttpUtil.HttpMethod.OPTIONS)));
        UIResponder.okResponse();
    }

    /**
     * Authorizes access to the endpoint by the requestor, if the endpoint requires authorization. Only a system
     * administrator may modify the system configuration of a tenant that supplies system administrators.
     *
     * @param data The endpoint data.
     * @throws CoreRequestException If the requestor was not properly authorized to access the endpoint.
     */
    protected void authorizeEndpoint(EndpointData data)
        throws CoreRequestException {
        Collection flows = data.getRequiredAuthorization();
        // Endpoints without required authorization flows skip both authorization and the system
        // configuration check below.
        if (!CollectionUtil.isEmpty(flows)) {
            OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            // The roles returned by the authorization are kept on the request context for later
            // use by the request.
            rc.setEndpointAuthorizationRoles(OSPContext.getOSPContext().authorize(rc.getChallengeRealm(),
                    flows));

            // This check applies only after authorization succeeded and only when a tenant was
            // resolved for the request.
            if (data instanceof CanModifySysConfig
                    && ((CanModifySysConfig) data).isModifiesSysConfig()
                    && rc.tenantExists()
                    && SystemHandlerUtil.isTenantSysAdminSupplier(OSPContext.getOSPContext().getConfig(),
                            rc.getTenant())
                    && !rc.isRequestorSysAdmin()) {
                throw new OSPForbiddenException(
                        "Only a system administrator may modify a tenant that supplies system administrators.");
            }
        }
    }

    /** Audits the case of an attempt to access a closed entry point. */
    protected void auditClosedEntryPoint() {
        OSPCommonLogger l = resolveLogger();
        if (l.isAuditable(XdasTaxonomy.XDAS_AE_IDS_SUSPICIOUS, Level.WARNING) || l.isLoggable(Level.WARNING)) {
            AuditEvent evt = OSPLogging.buildRequestAuditEvent(XdasTaxonomy.XDAS_AE_IDS_SUSPICIOUS, Level.WARNING);
            evt.xdasOutcome(XdasOutcome.XDAS_OUT_DENIAL).eventLogData(EVENT_NAME_REQUEST_DENIED)
                    .eventDescription(MessageFormat.format(MSG_REQUEST_CLOSED_TEMPLATE, getEntryPointName()));

            l.audit(evt);
            l.log(evt);
        }
    }

    /**
     * Resolves the logger that should be used for <i>request</i> related logging. When a tenant exists, the active
     * service, if <i>has OSP Common logging</i>, is of highest priority, followed by the active tenant; otherwise the
     * general OSP logger is used.
     * 
     * @return The logger.
     */
    public static OSPCommonLogger resolveLogger() {
        OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
        OSPCommonLogger logging = null;
        if (ctx != null && ctx.tenantExists()) {
            // The service's logger is only considered when a tenant exists. A missing service
            // fails instanceof and falls back to the tenant's logger.
            if (ctx.getService() instanceof HasOSPCommonLogging) {
                logging = ((HasOSPCommonLogging) ctx.getService()).getLogging();
            } else {
                logging = ctx.getTenant().getLogging();
            }
        } else {
            logging = OSPLogging.getLogger();
        }
        return logging;
    }

    /**
     * If the exception indicates an internal server error and there is a cause specified to the exception, logs the
     * cause.
     * @param e The exception to check and log.
     */
    protected void logInternalError(CoreRequestException e) {
        // Only 500 failures with a cause are logged. Others are reported by the audit and the
        // error response alone.
        if (e.getHttpStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            Throwable t = e.getCause();
            if (t != null)
                StackUtil.logThrowable("An unexpected error occurred while processing an HTTP request", t, OSPLogging.getLogger());
        }
    }

    /**
     * Audits a successful request with the endpoint's taxonomy, unless that taxonomy is an auth taxonomy or the
     * request already recorded an audit event outside of the background taxonomies.
     */
    protected void auditSuccessfulRequest(EndpointData data) {
        try {
            XdasTaxonomy taxonomy = data.getTaxonomy();
            // Auth taxonomies are expected to be audited by the code that performs the
            // authentication.
            if (AUTH_EVENTS.contains(taxonomy))
                return;

            OSPCommonLogger logging = resolveLogger();
            if (!logging.isAuditable(taxonomy, Level.INFO))
                return;

            // A more specific audit event of the request replaces the generic one
            OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            // An empty list of request audit events leads to the generic audit. Any event outside
            // the background taxonomies suppresses it.
            for (AuditEvent outgoing : rc.getAuditEvents()) {
                if (!BACKGROUND_EVENTS.contains(outgoing.getXdasTaxonomy())) {
                    return;
                }
            }
            AuditEvent evt = OSPLogging.buildRequestAuditEvent(taxonomy, Level.INFO);
            evt.eventLogData(data.getEventName()).eventDescription(data.getEventDescription()).xdasOutcome(XdasOutcome.XDAS_OUT_SUCCESS);
            logging.audit(evt);

        } catch (Throwable e) {
            OSPLogging.log(Level.SEVERE, "Unexpected error while attempting to audit successful HTTP request.", e);
        }
    }

    /**
     * Audits and logs a failed request, using the endpoint's event data, or a not found or internal error event when
     * no endpoint is known.
     */
    protected void auditFailedRequest(CoreRequestException ex, HttpServletRequest request, EndpointData data) {
        try {
            OSPCommonLogger l = resolveLogger();
            XdasTaxonomy taxonomy;
            String eventName;
            String eventDescription;
            // Without endpoint data the request is audited as suspicious. A 404 becomes
            // EndpointNotFound, and anything else becomes InternalError with the cause's text or
            // "Unknown".
            if (data == null) {
                taxonomy = XdasTaxonomy.XDAS_AE_IDS_SUSPICIOUS;
                if (ex.getHttpStatus() != HttpServletResponse.SC_NOT_FOUND) {
                    eventName = EVENT_NAME_INTERNAL_ERROR;
                    String reason = (ex.getCause() != null) ? ex.getCause().toString() : "Unknown";
                    // With URI "/a" and cause text "X", this gives: Request for "/a" failed
                    // because of an internal error: X. MessageFormat treats single quotes
                    // specially, so the templates must not contain them.
                    eventDescription = MessageFormat.format(TEMPLATE_INTERNAL_ERROR_DESC, request.getRequestURI(), reason);
                } else {
                    eventName = EVENT_NAME_ENDPOINT_NOT_FOUND;
                    eventDescription = MessageFormat.format(TEMPLATE_NOT_FOUND_DESC, request.getRequestURI());
                }
            } else {
                taxonomy = data.getTaxonomy();
                eventName = data.getEventName();
                eventDescription = data.getEventDescription();
            }
            if (l.isAuditable(taxonomy, Level.WARNING) || l.isLoggable(Level.WARNING)) {
                AuditEvent evt = OSPLogging.buildRequestAuditEvent(taxonomy, Level.WARNING);
                // The audit outcome comes from the exception's reason, not from its HTTP status.
                evt.xdasOutcome(ex.getReason()).eventLogData(eventName).eventDescription(eventDescription);

                l.audit(evt);
                l.log(evt);
            }
        } catch (Throwable e) {
            OSPLogging.log(Level.SEVERE, "Unexpected error while attempting to audit failed HTTP request.", e);
        }
    }

    /**
     * Rejects a request.
     * @param time The time to delay.
     * @param msg The message for the throw exception.
     * @throws CoreRequestException Always.
     */
    public static void rejectRequest(long time, LocalizableMessage msg, LogMessageBuilder sb, int depth)
        throws CoreRequestException {
        // A zero or negative time skips the delay. The 503 threshold exception is thrown in every
        // case.
        if (time > 0L)
            delayRequest(time, sb, depth);
        throw new CoreRequestException(msg, (LoggableMessage) null, XdasOutcome.XDAS_OUT_THRESHOLD_EXCEEDED,
                HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }

    /**
     * Delays the request by blocking the request-processing thread.
     * @param time The time to delay.
     */
    public static void delayRequest(long time, LogMessageBuilder sb, int depth) {
        if (0L < time) {
            // The delay is recorded in the log builder before sleeping, so it appears even if the
            // sleep ends early.
            StringUtil.labelTerse(sb, "Delay request due to throttle", depth);
            StringUtil.toStringLogDateTerse(sb, "Start time", System.currentTimeMillis(), depth + 1);
            StringUtil.toStringPeriodTerse(sb, "Duration", time, depth + 1);
            try { // Sleeps the current thread for the specified time.
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // An interruption ends the delay early and the flag is cleared, so callers cannot
                // see it.
                Thread.interrupted(); // Clears the interrupted state.
            } catch (Throwable e) {
                // Ignored; the request goes on
            }

        }
    }

    /**
     * Logging audit data fields for a request.
     */
    public static class RequestAuditData implements LogDataStorage {
        /**
         * The map never holds null values, because putValue removes the field instead.
         */
        private final Map<IField, Object> values = new HashMap<>();

        @Override
        public Map<IField, Object> getValues() {
            // The live map is returned, so changes through it affect this object.
            return values;
        }

        @Override
        public void copyFrom(LogDataStorage values) {
            // Fields of the source overwrite matching fields here; fields only present here are
            // kept.
            this.getValues().putAll(values.getValues());
        }

        /**
         * Gets the value of the specified field.
         *
         * @param field The field to get the value for.
         * @return The field's value, or <code>null</code> if no value.
         */
        public Object getValue(IField field) {
            return this.getValues().get(field);
        }

        /**
         * Puts the value of the field. If the value is <code>null</code>, will clear the field value.
         *
         * @param field The field to set.
         * @param value The field's value.
         **/
        public void putValue(IField field, Object value) {
            if (value != null) {
                this.getValues().put(field, value);
            } else {
                this.clearValue(field);
            }
        }

        /**
         * Clears the specified field value.
         *
         * @param field The field to clear.
         **/
        public void clearValue(IField field) {
            this.getValues().remove(field);
        }
    }

    /** Placeholder for a unit which cannot be found, for which display and IDs are unknown. */
    private static class UnitPlaceholder implements HasId, HasDisplayName {
        /**
         * The same value serves as both ID and display name.
         */
        private final String m_name;

        /**
         * Constructor.
         *
         * @param name The value to use for both the name (ID) and the display name.
         **/
        private UnitPlaceholder(String name) {
            m_name = name;
        }

        @Override
        public String getDisplayName() {
            return m_name;
        }

        @Override
        public String getId() {
            return m_name;
        }
    }
}
