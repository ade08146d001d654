package internal.osp.framework.servlet;

import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPContext;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.jakarta.ServletContextJakarta;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Organization Service Platform
 * Start of the framework in a jakarta servlet container: creates the {@link OSPServletContext}, publishes it as the
 * servlet-context attribute {@link OSPConstants#APP_CONTEXT} and registers the framework's servlets.
 */
public class OSPServletContextListener implements ServletContextListener
{
    @Override
    public void contextInitialized(final ServletContextEvent event)
    {
        final ServletContext sc = ServletContextJakarta.wrap(event.getServletContext());
        final OSPServletContext osp;

        try
        {
            osp = new OSPServletContext(sc, null);
        }
        catch (final Exception e)
        {
            // Rethrown unchecked because contextInitialized declares no checked exception. The
            // servlets below are then never registered.
            throw new IllegalStateException("OSP framework start failed.", e);
        }
        // The context is published before any of the framework's servlets is added.
        sc.setAttribute(OSPConstants.APP_CONTEXT, osp);

        for (final OSPServlet servlet : new OSPServlet[] { new HeartbeatServlet(), new MainServlet() })
        {
            // Each servlet is registered under its default name with its own mapping.
            sc.addServlet(servlet.getDefaultServletName(), servlet).addMapping(servlet.getServletMapping());
        }
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event)
    {
        // Shuts down through a new wrapper of the same servlet context.
        OSPContext.shutdownContext(ServletContextJakarta.wrap(event.getServletContext()), true);
    }
}
