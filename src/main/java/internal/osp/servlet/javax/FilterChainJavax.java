/*
 * Lets OSP code continue a javax filter chain. doFilter unwraps the OSP request and response to
 * their javax objects, calls the container chain, and turns a javax ServletException into the OSP
 * one. wrap maps null to null.
 */
package internal.osp.servlet.javax;

import internal.osp.servlet.FilterChain;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.ServletResponse;

import java.io.IOException;

/**
 * Adapter of a javax.servlet.FilterChain to the OSP FilterChain
 */
public class FilterChainJavax implements FilterChain
{
    private final javax.servlet.FilterChain m_delegate;

    public static FilterChain wrap(final javax.servlet.FilterChain delegate)
    {
        if (delegate != null)
        {
            return new FilterChainJavax(delegate);
        }
        return null;
    }

    private FilterChainJavax(final javax.servlet.FilterChain delegate)
    {
        m_delegate = delegate;
    }

    protected javax.servlet.FilterChain getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response)
            throws IOException, ServletException
    {
        try
        {
            // Arguments must be ServletRequestJavax and ServletResponseJavax instances; others
            // throw ClassCastException.
            getDelegate().doFilter(((ServletRequestJavax) request).getDelegate(),
                    ((ServletResponseJavax) response).getDelegate());
        }
        catch (javax.servlet.ServletException e)
        {
            // The javax exception becomes the cause, so callers catch only the OSP type, while
            // IOException passes through unchanged.
            throw new ServletException(e);
        }
    }

}
