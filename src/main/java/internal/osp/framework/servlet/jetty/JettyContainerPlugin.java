package internal.osp.framework.servlet.jetty;

import internal.osp.framework.servlet.ContainerPlugin;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.jakarta.ServletContextJakarta;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Organization Service Platform
 * Container plugin for Jetty 11 (jakarta.servlet 5). The webapp must see Jetty's server classes
 * (<code>org.eclipse.jetty.server.</code>, <code>.servlet.</code>, <code>.util.resource.</code>: the webapp's WEB-INF/jetty-web.xml).
 */
public class JettyContainerPlugin implements ContainerPlugin
{
    @Override
    public ExternalResourcesSupport getPlugin(final ServletContext servletContext)
    {
        final String serverInfo = servletContext.getServerInfo();

        // Null means this plugin does not apply. That is the case when the server info does not
        // start with "jetty/", or when the context is not the jakarta wrapper that unwrap below
        // needs.
        if ((serverInfo == null) || !serverInfo.startsWith("jetty/") || !(servletContext instanceof ServletContextJakarta))
            return null;
        return new JettyExternalResourcesSupport(ContextHandler.getContextHandler(ServletContextJakarta.unwrap(servletContext)));
    }
}
