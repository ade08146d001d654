/*
 * Serves heartbeat requests and picks the system, tenant or tenant-service heartbeat from the
 * request context and path. HeartbeatServlet creates a HeartbeatHandler, whose resolveHandler
 * returns a HeartbeatRequest. That request reads the thread-local OSPRequestContext when it is
 * constructed and again in handleRequest. A tenant or service already resolved in the context
 * wins; otherwise the leading path elements name them.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.OSPRequest;
import internal.osp.framework.OSPService;

import java.util.List;

/**
 * Organization Service Platform
 * Servlet of the Heartbeat entry point: <code>/heartbeat[/&lt;tenant&gt;[/&lt;service&gt;]]</code>.
 */
public class HeartbeatServlet extends OSPServlet
{
    @Override
    protected OSPHandler getHandler() throws CoreRequestException
    {
        return new HeartbeatHandler();
    }

    @Override
    public String getEntryPointName()
    {
        return "Heartbeat";
    }

    @Override
    public String getServletMapping()
    {
        return buildServletMapping("heartbeat");
    }

    /**
     * Answers with the heartbeat of the system, of a tenant or of a service of a tenant.
     */
    private static class HeartbeatHandler extends OSPHandler
    {
        HeartbeatHandler() throws CoreRequestException
        {
        }

        @Override
        protected MediaType getDefaultContentType()
        {
            return MediaType.TEXT_HTML;
        }

        @Override
        public int getMaxVersion()
        {
            return 1;
        }

        @Override
        protected HasRequestHandler resolveHandler()
        {
            return new HeartbeatRequest();
        }
    }

    /**
     * The heartbeat request itself (the handler's delegate).
     */
    private static class HeartbeatRequest extends OSPRequest<OSPService<?>> implements HasRequestHandler
    {
        HeartbeatRequest()
        {
            // The service comes from the thread-local context, so the request must be built on the
            // thread serving the call; it is null when the context resolved no service.
            super(OSPRequestContext.getThreadLocal().getService());
        }

        @Override
        public EndpointData getEndpointData()
        {
            // Only GET and HEAD are allowed on this endpoint.
            return new EndpointData(new EndpointDataSpecifier().setName("heartbeat")
                .setTaxonomy(XdasTaxonomy.XDAS_AE_INVOKE_SERVICE).setEventName("Heartbeat")
                .setEventDescription("Heartbeat of the system, a tenant or a service.").setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.HEAD));
        }

        @Override
        public void handleRequest() throws CoreRequestException
        {
            final OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            final List<String> path = rc.getPath();
            // With no tenant in the context, path element 0 names the tenant, so the service name
            // sits at index 1. Example: no tenant and path [a, b] gives tenant a and service b.
            // With a resolved tenant and path [b], the service is b.
            final int first = (rc.getTenant() != null) ? 0 : 1;
            final String tenant = (rc.getTenant() != null) ? rc.getTenant().getId() : elementAt(path, 0);
            final String service = (rc.getService() != null) ? rc.getService().getId() : elementAt(path, first);

            // A null tenant (no context tenant and an empty path) selects the system heartbeat. A
            // tenant without a service selects the tenant heartbeat, and both select the service
            // heartbeat.
            if (tenant == null)
                OSPContext.getOSPContext().heartbeat();
            else if (service == null)
                OSPContext.getOSPContext().heartbeat(tenant);
            else
                OSPContext.getOSPContext().heartbeat(tenant, service);
        }

        /**
         * The request holds nothing that needs releasing.
         */
        @Override
        public void close()
        {
        }

        private static String elementAt(final List<String> path, final int index)
        {
            // Returns null instead of throwing when the path is too short, and that null drives
            // the choice of heartbeat level.
            return (path.size() > index) ? path.get(index) : null;
        }
    }
}
