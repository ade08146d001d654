package internal.osp.framework.handler;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

/**
 * Abstract base class for all classes that support dispatching a single OSP API request (or similar) from start to finish.  It is mainly
 * used as the base class for {@link OSPHandler} and other request handler subclasses.
 *
 */
public abstract class OSPRequest<T extends OSPService<?>> implements HasBuildString, HasLoggableName {

    /**
     * The service is fixed at construction. The request and response are not stored; they are read
     * from the thread-local context on each call.
     */
    private final T m_service;

    /**
     * Creates a request object.
     */
    protected OSPRequest(T service){
        m_service = service;
    }

    /**
     * Returns the servlet request
     *
     * @return The servlet request.
     */
    public HttpServletRequest getRequest() {
        // This is null when no request context is bound to the current thread.
        return OSPRequestContext.getThreadLocal() != null ? OSPRequestContext.getThreadLocal().getRequest() : null;
    }

    /**
     * Returns the servlet response for the request.
     *
     * @return The servlet response
     */
    public HttpServletResponse getResponse() {
        return OSPRequestContext.getThreadLocal() != null ? OSPRequestContext.getThreadLocal().getResponse() : null;
    }

    /**
     * Returns the OSP service associated with this request.
     *
     * @return The OSP service associated with this request.
     */
    public T getService() {
        return m_service;
    }

    @Override
    public String getLoggableName() {
        // It gives "unknown" when called outside a request context.
        return getRequest() != null ? getRequest().getRequestURI() : "unknown";
    }

    @Override
    public StringBuilder buildString(StringBuilder buffer, int indent) {
        StringUtil.toStringSimpleClass(buffer, this, indent);
        StringUtil.toStringAbbreviated(buffer, "Service", getService(), indent+1);
        StringUtil.toString(buffer, "Request", getRequest() != null ? getRequest().getRequestURI() : "unknown", indent+1);
        return buffer;
    }

    /**
     * This is final, so subclasses change the output only through buildString.
     */
    public final String toString(int indent){
        return buildString(new StringBuilder(1024), indent).toString();
    }

    @Override
    public final String toString() {
        return toString(0);
    }
}
