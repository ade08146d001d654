/*
 * Runs an internal Servlet inside a javax container, the reverse of the other adapters, which wrap
 * container objects for internal code. The container calls this javax.servlet.Servlet, and it
 * wraps the javax config, request and response into internal types before calling the delegate.
 * Internal ServletExceptions thrown by the delegate are rethrown as javax ones with the original
 * as cause.
 */
package internal.osp.servlet.javax;

import java.io.IOException;

import javax.servlet.ServletConfig;

public class ServletJavax implements javax.servlet.Servlet
{
    /**
     * The internal servlet that receives every lifecycle and service call the container makes.
     */
    private final internal.osp.servlet.Servlet m_delegate;

    public static javax.servlet.Servlet wrap(internal.osp.servlet.Servlet delegate)
    {
        if (delegate != null)
        {
            return new ServletJavax(delegate);
        }
        return null;
    }

    private ServletJavax(internal.osp.servlet.Servlet delegate)
    {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.Servlet getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void init(ServletConfig config) throws javax.servlet.ServletException
    {
        try
        {
            // The container config is wrapped before init, so the delegate only ever sees the
            // internal API.
            getDelegate().init(internal.osp.servlet.ServletConfig.wrap(config));
        }
        catch (internal.osp.servlet.ServletException e)
        {
            throw new javax.servlet.ServletException(e);
        }
    }

    @Override
    public ServletConfig getServletConfig()
    {
        // The delegate's config must be a ServletConfigJavax, because it is cast to reach the
        // javax original. Another implementation throws ClassCastException, and a null config
        // throws NullPointerException.
        return ((ServletConfigJavax) getDelegate().getServletConfig()).getDelegate();
    }

    @Override
    public void service(javax.servlet.ServletRequest req,
            javax.servlet.ServletResponse res) throws javax.servlet.ServletException,
            IOException
    {
        try
        {
            // HTTP requests get the HTTP wrapper so the delegate can treat them as internal
            // HttpServletRequest, while other requests get the generic wrapper. For example, a
            // javax HttpServletRequest takes the first branch; the response is chosen the same
            // way.
            internal.osp.servlet.ServletRequest request = (req instanceof javax.servlet.http.HttpServletRequest)
                    ? (internal.osp.servlet.http.HttpServletRequest.wrap((javax.servlet.http.HttpServletRequest) req))
                    : (internal.osp.servlet.ServletRequest.wrap(req));
            internal.osp.servlet.ServletResponse response = (res instanceof javax.servlet.http.HttpServletResponse)
                    ? (internal.osp.servlet.http.HttpServletResponse.wrap((javax.servlet.http.HttpServletResponse) res))
                    : (internal.osp.servlet.ServletResponse.wrap(res));
            getDelegate().service(request, response);
        }
        catch (internal.osp.servlet.ServletException e)
        {
            throw new javax.servlet.ServletException(e);
        }
    }

    @Override
    public String getServletInfo()
    {
        return getDelegate().getServletInfo();
    }

    @Override
    public void destroy()
    {
        getDelegate().destroy();
    }

}
