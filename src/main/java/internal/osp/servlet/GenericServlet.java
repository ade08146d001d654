/*
 * Base servlet that stores the configuration passed to init so that getServletConfig can return
 * it; subclasses implement service and may override the empty destroy and the blank servlet info.
 */
package internal.osp.servlet;

import java.io.IOException;

/**
 * Base servlet that keeps the ServletConfig it is initialized with
 *
 * @see javax.servlet.GenericServlet
 */
public abstract class GenericServlet implements Servlet
{
    private ServletConfig m_config;

    @Override
    public void init(final ServletConfig config) throws ServletException
    {
        // Subclasses that override init must call this method, or getServletConfig returns null.
        m_config = config;
    }

    @Override
    public ServletConfig getServletConfig()
    {
        return m_config;
    }

    @Override
    public String getServletInfo()
    {
        return "";
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public abstract void service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException;

}
