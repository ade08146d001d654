/*
 * Adapts a container's javax.servlet.RequestDispatcher to the internal RequestDispatcher. Before
 * forwarding or including, it unwraps the internal request and response to their javax delegates,
 * and it turns javax ServletExceptions into internal ones.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.RequestDispatcher;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;

public class RequestDispatcherJavax implements RequestDispatcher
{
    private final javax.servlet.RequestDispatcher m_delegate;

    public static RequestDispatcher wrap(javax.servlet.RequestDispatcher delegate)
    {
        if (delegate != null)
        {
            return new RequestDispatcherJavax(delegate);
        }
        return null;
    }

    private RequestDispatcherJavax(javax.servlet.RequestDispatcher delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.RequestDispatcher getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void forward(ServletRequest request, ServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            // Both arguments must be ServletRequestJavax and ServletResponseJavax instances,
            // because they are cast to reach the container objects; any other implementation
            // throws ClassCastException.
            getDelegate().forward(((ServletRequestJavax) request).getDelegate(),
                    ((ServletResponseJavax) response).getDelegate());
        }
        catch (javax.servlet.ServletException e)
        {
            // The javax exception becomes the cause of the internal one, while IOException passes
            // through unchanged.
            throw new ServletException(e);
        }
    }

    @Override
    public void include(ServletRequest request, ServletResponse response)
            throws ServletException, IOException
    {
        try
        {
            // Same casting precondition and exception translation as forward; only the container
            // call differs.
            getDelegate().include(((ServletRequestJavax) request).getDelegate(),
                    ((ServletResponseJavax) response).getDelegate());
        }
        catch (javax.servlet.ServletException e)
        {
            throw new ServletException(e);
        }
    }

}
