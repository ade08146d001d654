/*
 * Adapts a javax.servlet HTTP response to the internal HttpServletResponse interface by forwarding
 * each call to one wrapped container response. Headers, status, redirects, errors and URL encoding
 * pass straight through. Only cookies cross a type boundary, and they must arrive as CookieJavax
 * adapters so their container cookie can be handed on. Instances come only from wrap, and
 * HttpServletRequestJavax.authenticate reaches the same container response through
 * getHttpDelegate.
 */
package internal.osp.servlet.http.javax;

import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.javax.ServletResponseJavax;

import java.io.IOException;
import java.util.Collection;

/**
 * Adapter for HTTP responses
 * 
 * @see HttpServletResponse
 * @see javax.servlet.http.HttpServletResponse
 * 
 */
public class HttpServletResponseJavax extends ServletResponseJavax implements HttpServletResponse {
    /** The delegate object */
    private final javax.servlet.http.HttpServletResponse m_httpDelegate;

    /**
     * Create an adapter for the given object
     * @param delegate The object to delegate to
     * @return A newly created adapter
     */
    public static HttpServletResponse wrap( javax.servlet.http.HttpServletResponse delegate ) {
        // Null maps to null, so the private constructor never holds a null delegate.
        if( delegate != null ) {
            return new HttpServletResponseJavax( delegate );
        } else {
            return null;
        }
    }

    /**
     * Unwrap the response
     * @param response The response to unwrap
     * @return The wrapped response
     */
    public static javax.servlet.http.HttpServletResponse unwrap( HttpServletResponse response ) {
        // Null passes through, so wrap and unwrap round-trip both null and real responses.
        if( response == null ) {
            return null;
        }

        // Only this adapter can be unwrapped; any other HttpServletResponse implementation is
        // rejected with IllegalArgumentException.
        if( response instanceof HttpServletResponseJavax ) {
            return ((HttpServletResponseJavax)response).getHttpDelegate();
        }

        throw new IllegalArgumentException("Passed request does not wrap an instance of javax.servlet.http.HttpServletResponse");
    }

    /**
     * Create the adapter
     * @param delegate The object to delegate to
     */
    private HttpServletResponseJavax( javax.servlet.http.HttpServletResponse delegate ) {
        // The superclass holds the delegate for the generic response methods, and this field keeps
        // the same reference under its HTTP type for the HTTP-only calls below.
        super( delegate );
        m_httpDelegate = delegate;
    }

    /**
     * Get the HTTP delegate (e.g. type-safe)
     * @return The delegate instance
     */
    protected javax.servlet.http.HttpServletResponse getHttpDelegate() {
        return m_httpDelegate;
    }

    /** {@inheritDoc} */
    @Override
    public void addCookie( Cookie cookie ) {
        // The cookie must be a CookieJavax, because its container cookie is taken directly. Any
        // other Cookie implementation fails with ClassCastException, and a null cookie gets past
        // the cast and then fails with NullPointerException. The container receives the very
        // object the adapter wraps, so later changes made through that adapter reach the same
        // cookie.
        getHttpDelegate().addCookie(  ((CookieJavax)cookie).getDelegate() );
    }

    /** {@inheritDoc} */
    @Override
    public boolean containsHeader( String name ) {
        return getHttpDelegate().containsHeader( name );
    }

    /** {@inheritDoc} */
    @Override
    public String encodeURL( String url ) {
        return getHttpDelegate().encodeURL( url );
    }

    /** {@inheritDoc} */
    @Override
    public String encodeRedirectURL(String url) {
        return getHttpDelegate().encodeRedirectURL(url);
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public String encodeUrl(String url) {
        return getHttpDelegate().encodeUrl(url);
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public String encodeRedirectUrl(String url) {
        return getHttpDelegate().encodeRedirectUrl(url);
    }

    /** {@inheritDoc} */
    @Override
    public void sendError( int statusCode, String message ) throws IOException {
        // The container's IOException propagates unchanged; no translation happens at this layer.
        getHttpDelegate().sendError( statusCode, message );
    }

    /** {@inheritDoc} */
    @Override
    public void sendError( int statusCode ) throws IOException {
        getHttpDelegate().sendError( statusCode );
    }

    /** {@inheritDoc} */
    @Override
    public void sendRedirect( String location ) throws IOException {
        getHttpDelegate().sendRedirect( location );
    }

    /** {@inheritDoc} */
    @Override
    public void setDateHeader( String name, long value ) {
        getHttpDelegate().setDateHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void addDateHeader( String name, long value ) {
        getHttpDelegate().addDateHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void setHeader( String name, String value ) {
        getHttpDelegate().setHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void addHeader( String name, String value ) {
        getHttpDelegate().addHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void setIntHeader( String name, int value ) {
        getHttpDelegate().setIntHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void addIntHeader( String name, int value ) {
        getHttpDelegate().addIntHeader( name, value );
    }

    /** {@inheritDoc} */
    @Override
    public void setStatus( int statusCode ) {
        getHttpDelegate().setStatus( statusCode );
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public void setStatus( int statusCode, String message ) {
        getHttpDelegate().setStatus( statusCode, message );
    }

    /** {@inheritDoc} */
    @Override
    public int getStatus() {
        return getHttpDelegate().getStatus();
    }

    /** {@inheritDoc} */
    @Override
    public String getHeader( String name ) {
        return getHttpDelegate().getHeader( name );
    }

    /** {@inheritDoc}  */
    @Override
    public Collection<String> getHeaders( String name ) {
        // The collection is returned exactly as the container gives it; this layer neither copies
        // nor wraps it.
        return getHttpDelegate().getHeaders( name );
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> getHeaderNames() {
        return getHttpDelegate().getHeaderNames();
    }

}
