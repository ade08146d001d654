package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Base class for request handlers.  A request handler is a class that processes a single request.  An {@code OSPHandler} subclass will
 * be instantiated early on to dispatch the actual handling; most implementations will handle the request directly, but some dispatch it
 * to other handlers that are specific to the actual methods.
 *
 */
public abstract class OSPHandler extends OSPRequest<OSPService<?>> implements HasRequestHandler {

    /**
     * This holds the same single role as HasRequiredAuthorization.SYSTEM_ADMINISTRATOR.
     */
    public static final Collection<? extends OSPRole> OSP_ADMINISTRATORS = Collections.singleton(OSPConstants.ROLE_IDP_ADMINISTRATOR);

    /**
     * @return The default content type for new OSPUIResponder objects created by this class.
     */
    protected abstract MediaType getDefaultContentType();

    /**
     * @return The maximum API version supported for this instance of the class.
     */
    public abstract int getMaxVersion();

    /**
     * This is set once in the constructor and may be this same instance.
     */
    private final HasRequestHandler m_handler;

    /**
     * Attempt to determine if a request is for a user-consumable result based on the accept headers.
     *
     * <p>Evaluation is done as follows:</p>
     * <ul>
     *     <li>Traverse the list of accept types.</li>
     *     <li>A Type of {@link MediaType.Type#TEXT}, meaning anything we treat as text,
     *     is considered a valid match.</li>
     *     <li>A Type of {@link MediaType.Type#HTML},
     *     matching only HTML, is considered a valid match.</li>
     *     <li>A Type of {@link MediaType.Type#JSON}
     *     or {@link MediaType.Type#XML} not matching the above is invalid.</li>
     *     <li>All invalid responses stop any further evaluation of accept types, returning {@code false}.</li>
     * </ul>
     *
     * @return Whether or not the request is a user request based on the accept headers
     */
    protected static boolean isUserRequestBasedOnAccept() {
        // The first TEXT or HTML type gives true, and the first JSON or XML type gives false;
        // other types are skipped. Order matters: accepting "application/json, text/html" gives
        // false. No accept types also gives false.
        boolean isUserRequest = false;
        for (MediaType type : ServletHttpUtil.getAcceptTypes(OSPRequestContext.getThreadLocal().getRequest())) {
            //Plain text is ok from the user's perspective
            if (type.getType() == MediaType.Type.TEXT || type.getType() == MediaType.Type.HTML) {
                isUserRequest = true;
                break;
            }
            if (type.getType() == MediaType.Type.JSON || type.getType() == MediaType.Type.XML) {
                break;
            }
        }
        return isUserRequest;
    }

    /**
     * Handler constructor.
     *
     * @throws CoreRequestException         If a problem occurs with the request.
     */
    protected OSPHandler() throws CoreRequestException {
        // The service comes from the thread-local context, so a handler can only be built on a
        // thread whose request context is set.
        super(OSPRequestContext.getThreadLocal().getService());

        // The version is checked before resolveHandler, so no delegate is created for an
        // unsupported version, and the request fails with 404. getMaxVersion runs during
        // construction, before subclass field initializers have run.
        if(OSPRequestContext.getThreadLocal().getApiVersion() > getMaxVersion()){
            throw new CoreRequestException("Unsupported API version v" + OSPRequestContext.getThreadLocal().getApiVersion(),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, 404);
        }
        // resolveHandler also runs from this constructor, so subclass instance fields are not yet
        // initialized when it executes.
        m_handler = resolveHandler();
    }

    /**
     * Resolve the request handler to use to actually handle the request.
     *
     * @return  The handler to use to actually handle the request; may be this instance itself.
     *
     * @throws CoreRequestException If a problem occurs with the request.
     */
    protected abstract HasRequestHandler resolveHandler() throws CoreRequestException;

    /**
     * Gets the handler to actually handle the request; this is the return value of {@link #resolveHandler()}.
     *
     * @return  The handler to actually handle the request.
     */
    protected HasRequestHandler getHandler() {
        return m_handler;
    }

    /**
     * Gets the Endpoint data for XDAS and security information
     *
     * @return The EndpointData for the request handler
     */
    @Override
    public EndpointData getEndpointData() throws CoreRequestException {
        return getHandler().getEndpointData();
    }

    /**
     * Handles the request.
     *
     * @throws CoreRequestException If a problem occurs with the request.
     */
    @Override
    public final void handleRequest() throws CoreRequestException {
        try {
            // Throttling runs before any delegate handling, so a delayed request waits and a
            // rejected request never reaches the delegate.
            checkThrottle();
            // When the handler is this, only throttling happens here. The guard also stops
            // handleRequest from calling itself without end.
            if (getHandler() != this) {
                getHandler().handleRequest();
            }
        }
        catch(CoreRequestException e){
            // CoreRequestException passes through unchanged to keep its status and outcome;
            // anything else, including Errors, becomes a 500.
            throw e;
        }
        catch(Throwable t){
            String message = "Unexpected error handling request";
            StackUtil.logThrowable(message, t, OSPServlet.resolveLogger());

            // The end user gets only a generic localized message; the cause goes only to the log
            // above.
            throw new CoreRequestException(new LocalizableMessage(OSPContext.getOSPContext().getOSPResourceManager().getEndUserResDesc(), "OSPENDUSER.114"),
                    new LoggableMessage(message, Level.SEVERE), XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
        }
    }

    @Override
    public void close() {
        try {
            // The guard skips this instance to avoid recursing into close. If the delegate's close
            // throws, the responder commit below is skipped.
            if (getHandler() != this) {
                getHandler().close();
            }
            // The context may already be gone, so the commit is skipped then.
            if(OSPRequestContext.getThreadLocal() != null) {
                OSPRequestContext.getThreadLocal().commitUIResponder();
            }
        }
        catch (Throwable t) {
            // Errors are logged and never propagated, so close never throws.
            OSPLogging.logSevere("Unexpected error committing response.", t);
        }
    }

    /**
     * Delays the request when throttling is configured or free memory is low, or rejects it when free memory is low and new requests are
     * to be rejected.
     *
     * @throws CoreRequestException If a problem occurs with the request.
     */
    private void checkThrottle() throws CoreRequestException {
        OSPContext context = OSPContext.getOSPContext();
        long perRequest = context.getPerRequestThrottle();
        long throttle = 0;
        boolean reject = false;
        // A threshold of 0 or less turns the memory check off. Free memory equal to the threshold
        // counts as low; for example, threshold 10 with 10% free triggers it.
        if ((context.getMemPercentThreshold() > 0) && (context.getCurrentFreeMemPercent() <= context.getMemPercentThreshold())) {
            reject = context.getMemPercentRejectNewRequests();
            throttle = context.getMemPercentThrottle();
        }
        // The delay adds both parts; for example, per-request 100 plus memory 250 gives 350, in
        // the units the context uses.
        long total = perRequest + throttle;
        // Rejection takes priority over delay, and nothing is logged or recorded when neither
        // applies.
        if ((total > 0) || reject) {
            try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger());) {
                if (reject) {
                    OSPContext.getOSPContext().getOSPThrottleMonitor().throttledDueToMemory(context.getCurrentFreeMemPercent());
                    LocalizableMessage msg =
                            new LocalizableMessage(OSPContext.getOSPContext(), "OSPENDUSER.NoMemory", getRequest().getLocale());
                    // The log detail is built only when terse logging is enabled.
                    if (builder.isLoggableTerse()) {
                        StringUtil.messageTerse(builder, "Rejecting request", 0);
                        StringUtil.toStringTerse(builder, "Reason", "memory usage too high", 1);
                        StringUtil.labelVerbose(builder, "Memory", 1);
                        StringUtil.toStringVerbose(builder, "Configured minimum free memory percentage", context.getMemPercentThreshold(), 2);
                        StringUtil.toStringVerbose(builder, "Current free memory percentage", context.getCurrentFreeMemPercent(), 2);
                    }
                    OSPServlet.rejectRequest(0L, msg, builder, 1);
                }
                else {
                    if (perRequest > 0) {
                        OSPContext.getOSPContext().getOSPThrottleMonitor().throttlePerRequest();
                    }
                    if (throttle > 0) {
                        OSPContext.getOSPContext().getOSPThrottleMonitor().throttledDueToMemory(context.getCurrentFreeMemPercent());
                    }
                    if (builder.isLoggableTerse()) {
                        StringBuilder reason = new StringBuilder();
                        if (perRequest > 0) {
                            reason.append("unconditional per-request");
                        }
                        if (throttle > 0) {
                            // With both causes the reason reads "unconditional per-request, memory
                            // usage too high".
                            if (reason.length() > 0) {
                                reason.append(", ");
                            }
                            reason.append("memory usage too high");
                        }
                        StringUtil.messageTerse(builder, "Throttling request", 0);
                        StringUtil.toStringTerse(builder, "Reason", reason.toString(), 1);
                        if (throttle > 0) {
                            StringUtil.labelVerbose(builder, "Memory", 1);
                            StringUtil.toStringVerbose(builder, "Configured minimum free memory percentage", context.getMemPercentThreshold(), 2);
                            StringUtil.toStringVerbose(builder, "Current free memory percentage", context.getCurrentFreeMemPercent(), 2);
                        }
                    }
                    OSPServlet.delayRequest(total, builder, 1);
                }
            }
        }
    }

    /**
     * Gets an error message string for the given resource description based upon the the user's locale.
     *
     * @param request The servlet request object where the information from the request is stored.
     * @param desc The resource description to use.
     * @param titleToUse The message title to use.
     *
     * @return The error messages for the given resource description.
     */
    protected String getErrorString(HttpServletRequest request, ResDesc desc, String titleToUse) {
        // The locale comes from the thread-local context.
        return ResourceManager.getInstance().getString(desc, titleToUse, OSPRequestContext.getThreadLocal().getLocale());
    }

    @Override
    public StringBuilder buildString(StringBuilder buffer, int indent) {
        StringBuilder result = super.buildString(buffer, indent);
        // A delegate's own description is nested one level deeper; a self-handler prints "this" so
        // it does not describe itself again.
        if(getHandler() != this) {
            StringUtil.toString(result, getHandler(), indent + 1);
        }
        else{
            StringUtil.toString(result, "Handler","this", indent+1);
        }
        return result;
    }
}
