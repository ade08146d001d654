package internal.osp.framework.servlet;

import internal.osp.servlet.ServletContext;

/**
 * Organization Service Platform
 * Servlet container plugin
 *
 * This plugin is used to fetch a plugin specific {@link ExternalResourcesSupport}.
 */

public interface  ContainerPlugin
{
    /**
     * Container version property.
     */
    static public final String PROP_CONTAINER_VERSION =
            "internal.osp.container.plugin.server-version";


    /**
     * Returns the plugin
     *
     * @param servletContext  servlet context
     *
     * @return plugin
     */
    public ExternalResourcesSupport  getPlugin(final ServletContext servletContext);
}
