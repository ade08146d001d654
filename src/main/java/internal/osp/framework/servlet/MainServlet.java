/*
 * Routes main entry-point requests to the handler that the resolved tenant supplies for its
 * resolved service. MainHandler reads the thread-local OSPRequestContext in resolveHandler and
 * throws a not-found exception when the tenant or the service is missing.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPRequestContext;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.exception.OSPServiceNotFoundException;
import internal.osp.framework.exception.OSPTenantNotFoundException;
import internal.osp.framework.handler.HasRequestHandler;
import internal.osp.framework.handler.OSPHandler;

import java.util.List;

/**
 * Organization Service Platform
 * Servlet of the Main entry point: <code>/main/&lt;tenant&gt;/&lt;service&gt;/...</code> is handed to the tenant's
 * service through {@link internal.osp.framework.OSPTenant#getHandler}.
 */
public class MainServlet extends OSPServlet
{
    @Override
    protected OSPHandler getHandler() throws CoreRequestException
    {
        return new MainHandler();
    }

    @Override
    public String getEntryPointName()
    {
        return "Main";
    }

    @Override
    public String getServletMapping()
    {
        return buildServletMapping("main");
    }

    /**
     * Hands the request to the service of the tenant that the path names.
     */
    private static class MainHandler extends OSPHandler
    {
        MainHandler() throws CoreRequestException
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
        protected HasRequestHandler resolveHandler() throws CoreRequestException
        {
            final OSPRequestContext rc = OSPRequestContext.getThreadLocal();
            final List<String> path = rc.getPath();
            // The first path element, or an empty string for an empty path, only serves as the
            // detail of the not-found exceptions; both exceptions get the same name.
            final String name = path.isEmpty() ? "" : path.get(0);

            // The tenant is checked first, so a request lacking both is reported as a missing
            // tenant.
            if (rc.getTenant() == null)
                throw new OSPTenantNotFoundException("Tenant not found.", name);
            if (rc.getService() == null)
                throw new OSPServiceNotFoundException("Service not found.", name);
            // The tenant supplies the handler for its own service.
            return rc.getTenant().getHandler(rc.getService());
        }
    }
}
