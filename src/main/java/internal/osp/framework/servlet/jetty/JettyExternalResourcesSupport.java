/*
 * Gives the framework Jetty-specific access to directories, connectors and the container's own
 * servlets. registerDefaultServlet and registerJspServlet both go through registerLike, which
 * copies the init parameters of Jetty's servlet of the same role. Before the context starts,
 * registerLike adds the servlet through the servlet context; after it starts, it adds the servlet
 * through Jetty's servlet handler. TenantDefaultServlet serves files from an ordered list of
 * directory roots. The configuration and log directories derive from the jetty.base system
 * property, and connectors become CFGOHTTPInterface entries.
 */
package internal.osp.framework.servlet.jetty;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.ServletConfig;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.jakarta.ServletContextJakarta;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.Source;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Organization Service Platform
 * External resources support of Jetty 11: its directories (<code>${jetty.base}/etc</code> and
 * <code>${jetty.base}/logs</code>), its connectors and its own "default" and "jsp" servlets.
 */
public class JettyExternalResourcesSupport implements ExternalResourcesSupport
{
    /** Jetty's base directory property. */
    private static final String PROP_JETTY_BASE = "jetty.base";

    /** Attribute of a request's TLS client certificates. */
    private static final String ATTR_CLIENT_CERTIFICATES = "jakarta.servlet.request.X509Certificate";

    /**
     * Used only to reach the Jetty Server for the common class loader.
     */
    private final ContextHandler m_context;

    /**
     * Constructor
     *
     * @param context  Jetty's handler of the webapp's context
     */
    public JettyExternalResourcesSupport(final ContextHandler context)
    {
        m_context = context;
    }

    @Override
    public ServletConfig processServletConfig(final ServletConfig config, final Collection<? extends ResourceDescriptor> resources)
    {
        // The configuration is returned unchanged, and the resources are not used.
        return config;
    }

    @Override
    public ServletRegistration.Dynamic registerDefaultServlet(final String servletName, final ServletContext servletContext,
                                                              final Collection<? extends ResourceDescriptor> resources)
    {
        // Roots keep the descriptors' order, which decides which directory wins when several hold
        // the same file.
        final List<File> roots = new ArrayList<>();

        for (final ResourceDescriptor resource : resources)
            roots.addAll(resource.getDirectoryRoots());

        final ServletRegistration.Dynamic registration = registerLike("default", servletName, servletContext,
            new TenantDefaultServlet(roots));

        // Set after registerLike has copied the template's init parameters; pathInfoOnly makes
        // Jetty's default servlet resolve files from the request's path info alone.
        registration.setInitParameter("pathInfoOnly", "true");
        return registration;
    }

    @Override
    public ServletRegistration.Dynamic registerJspServlet(final String servletName, final ServletContext servletContext,
                                                          final Collection<? extends ResourceDescriptor> resources)
    {
        // With a null servlet, registerLike registers the class name of Jetty's "jsp" servlet.
        return registerLike("jsp", servletName, servletContext, null);
    }

    /**
     * Registers a servlet (the given one, else one of the container servlet's class) with the init parameters of one
     * of the container's servlets.
     */
    private static ServletRegistration.Dynamic registerLike(final String containerServlet, final String servletName,
                                                           final ServletContext servletContext,
                                                           final jakarta.servlet.Servlet servlet)
    {
        // The container's servlet of that name supplies the class name and the init parameters for
        // the new registration.
        final ServletRegistration template = servletContext.getServletRegistration(containerServlet);

        if (template == null)
            throw new IllegalStateException("The container has no \"" + containerServlet + "\" servlet.");

        final ServletRegistration.Dynamic registration;
        final jakarta.servlet.ServletContext context = ServletContextJakarta.unwrap(servletContext);
        final ContextHandler handler = ContextHandler.getContextHandler(context);

        if (handler.isStarted()) // a tenant started later: the servlet context takes no servlet now, Jetty's handler does
        {
            // The holder is built by hand with the servlet instance or the template's class name,
            // because the servlet context cannot take it at this point.
            final ServletHolder holder = new ServletHolder(Source.JAVAX_API);

            holder.setName(servletName);
            if (servlet != null)
                holder.setServlet(servlet);
            else
                holder.setClassName(template.getClassName());
            // addMapping maps each pattern directly on Jetty's servlet handler, which needs the
            // context handler to be a ServletContextHandler. It returns an empty set, so it never
            // reports a conflicting pattern.
            registration = ServletRegistration.Dynamic.wrap(holder.new Registration()
            {
                @Override
                public Set<String> addMapping(final String... urlPatterns)
                {
                    for (final String urlPattern : urlPatterns)
                        ((ServletContextHandler)handler).getServletHandler().addServletWithMapping(holder, urlPattern);
                    return Collections.emptySet();
                }
            });
        }
        else
        {
            // Before start, the standard servlet-context API adds either the given instance or the
            // template's class.
            final jakarta.servlet.ServletRegistration.Dynamic added = (servlet != null)
                ? context.addServlet(servletName, servlet) : context.addServlet(servletName, template.getClassName());

            if (added == null) // the wrapper of a refused registration is never null
                throw new IllegalStateException("Servlet \"" + servletName + "\" is already registered.");
            registration = ServletRegistration.Dynamic.wrap(added);
        }
        // Both branches copy the template's init parameters; under the Registration contract,
        // names already set are left unchanged.
        registration.setInitParameters(template.getInitParameters());
        return registration;
    }

    /**
     * Jetty's default servlet over a tenant's resource directories: <code>/&lt;tenant&gt;/x</code> is the file x of
     * the first directory that holds it (as the image pool builds a tenant's image URLs).
     */
    private static class TenantDefaultServlet extends DefaultServlet
    {
        /**
         * Ordered roots; earlier entries take precedence.
         */
        private final List<File> m_roots;

        TenantDefaultServlet(final List<File> roots)
        {
            m_roots = roots;
        }

        @Override
        public Resource getResource(final String pathInContext)
        {
            // The first root that holds the file wins. Example: with roots [A, B] and x present
            // only in B, the servlet serves B/x.
            for (final File root : m_roots)
            {
                final File file = new File(root, pathInContext);
                if (file.exists())
                    return Resource.newResource(file);
            }
            // When no root holds the file, the servlet returns a resource under the first root
            // that does not exist; an empty root list makes get(0) throw
            // IndexOutOfBoundsException.
            return Resource.newResource(new File(m_roots.get(0), pathInContext));
        }
    }

    @Override
    public ClassLoader getCommonClassLoader()
    {
        // The loader of Jetty's Server class, that is, the loader of the container's classes.
        return m_context.getServer().getClass().getClassLoader();
    }

    @Override
    public X509Certificate[] getTLSClientCertificates(final HttpServletRequest request)
    {
        // The container sets this attribute on TLS requests that carry client certificates;
        // otherwise the method returns null.
        return (X509Certificate[])request.getAttribute(ATTR_CLIENT_CERTIFICATES);
    }

    @Override
    public File getConfDir()
    {
        return getJettyBaseDir("etc");
    }

    @Override
    public File getLogDir()
    {
        return getJettyBaseDir("logs");
    }

    private static File getJettyBaseDir(final String name)
    {
        // Without the jetty.base property, both the configuration and log directories are null.
        final String base = System.getProperty(PROP_JETTY_BASE);

        return (base != null) ? new File(base, name) : null;
    }

    @Override
    public Collection<? extends CFGOHTTPInterface> getContainerInterfaces(final ServletContext servletContext)
    {
        final List<CFGOHTTPInterface> interfaces = new ArrayList<>();

        // Only network connectors are considered; other connectors are skipped.
        for (final Connector connector : ContextHandler.getContextHandler(ServletContextJakarta.unwrap(servletContext)).getServer().getConnectors())
        {
            if (connector instanceof NetworkConnector)
            {
                final String host = ((NetworkConnector)connector).getHost();
                final boolean any = (host == null) || host.isEmpty() || "0.0.0.0".equals(host);
                // A connector counts as TLS when it has an SSL connection factory.
                final boolean tls = connector.getConnectionFactory(SslConnectionFactory.class) != null;

                try
                {
                    for (final CFGOHTTPInterface httpInterface : CFGOHTTPInterface.fromInetAddress(
                        InetAddress.getByName(any ? "0.0.0.0" : host), ((NetworkConnector)connector).getPort(), tls,
                        "jetty-{0}-{1}", "{1}:{2}"))
                    {
                        // Every interface built from a wildcard connector is flagged as listening
                        // on any local address.
                        httpInterface.setAnyLocalInterface(any);
                        interfaces.add(httpInterface);
                    }
                }
                catch (final IOException e)
                {
                    // One unresolvable host aborts the whole list with an unchecked exception.
                    throw new IllegalStateException("Cannot resolve connector host " + host, e);
                }
            }
        }
        return interfaces;
    }

    @Override
    public void reloadWebappContext(final ContextReloadParameters parameters)
    {
        // Always throws, whatever the parameters.
        throw new UnsupportedOperationException("Jetty context reload is not supported.");
    }
}
