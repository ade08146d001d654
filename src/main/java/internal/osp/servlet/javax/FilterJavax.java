/*
 * Lets an OSP Filter be installed in a javax container. The container drives init, doFilter and
 * destroy. Each call converts the javax arguments into OSP wrappers, runs the OSP filter and turns
 * an OSP ServletException into a javax one. Built only through wrap, which maps null to null.
 */
package internal.osp.servlet.javax;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapter of an OSP Filter to javax.servlet.Filter
 */
public class FilterJavax implements Filter
{
    private final internal.osp.servlet.Filter m_delegate;

    public static Filter wrap(final internal.osp.servlet.Filter delegate)
    {
        if (delegate != null)
        {
            return new FilterJavax(delegate);
        }
        return null;
    }

    private FilterJavax(final internal.osp.servlet.Filter delegate)
    {
        m_delegate = delegate;
    }

    protected internal.osp.servlet.Filter getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void init(final FilterConfig config) throws ServletException
    {
        try
        {
            getDelegate().init(internal.osp.servlet.FilterConfig.wrap(config));
        }
        catch (internal.osp.servlet.ServletException e)
        {
            // The OSP exception is kept as cause so the container reports the original failure.
            throw new ServletException(e);
        }
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException
    {
        try
        {
            // Request and response are checked separately: an HttpServletRequest gets the HTTP
            // wrapper so the OSP filter receives its HTTP methods, and anything else gets the
            // plain wrapper; for example, an HTTP request with a non-HTTP response yields one of
            // each.
            getDelegate().doFilter(
                    request instanceof HttpServletRequest
                            ? internal.osp.servlet.http.HttpServletRequest.wrap((HttpServletRequest) request)
                            : internal.osp.servlet.ServletRequest.wrap(request),
                    response instanceof HttpServletResponse
                            ? internal.osp.servlet.http.HttpServletResponse.wrap((HttpServletResponse) response)
                            : internal.osp.servlet.ServletResponse.wrap(response),
                    internal.osp.servlet.FilterChain.wrap(chain));
        }
        catch (internal.osp.servlet.ServletException e)
        {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy()
    {
        getDelegate().destroy();
    }

}
