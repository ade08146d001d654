/*
 * Adapts a javax.servlet HTTP request to the internal HttpServletRequest interface by forwarding
 * each call to one wrapped container request. Headers, paths and user data pass straight through.
 * Cookies, sessions and parts are rewrapped into internal types on the way out, and the response
 * given to authenticate is unwrapped on the way in. The container's ServletException is rethrown
 * as the internal ServletException, so callers only ever see internal types. Instances come only
 * from wrap, and unwrap gives back the container object.
 */
package internal.osp.servlet.http.javax;

import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;
import internal.osp.servlet.http.HttpSession;
import internal.osp.servlet.http.Part;
import internal.osp.servlet.javax.ServletRequestJavax;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Adapter for HTTP requests
 * 
 * @see HttpServletRequest
 * @see javax.servlet.http.HttpServletRequest
 * 
 */
public class HttpServletRequestJavax extends ServletRequestJavax implements HttpServletRequest {
    /** The delegate object */
    private final javax.servlet.http.HttpServletRequest m_httpDelegate;

    /**
     * Create an adapter for the given object
     * @param delegate The object to delegate to
     * @return A newly created adapter
     */
    public static HttpServletRequest wrap( javax.servlet.http.HttpServletRequest delegate ) {
        // A null container request maps to a null adapter, so the private constructor only ever
        // gets a non-null delegate and the forwarding methods can call it without a check.
        if( delegate != null ) {
            return new HttpServletRequestJavax( delegate );
        } else {
            return null;
        }
    }

    /**
     * Unwrap the request
     * @param request The request to unwrap
     * @return The wrapped request
     */
    public static javax.servlet.http.HttpServletRequest unwrap( HttpServletRequest request ) {
        // Null passes through, mirroring wrap, so wrap then unwrap round-trips both null and real
        // requests.
        if( request == null ) {
            return null;
        }

        // Only this adapter can yield a container request; any other HttpServletRequest
        // implementation is rejected with IllegalArgumentException.
        if( request instanceof HttpServletRequestJavax ) {
            return ((HttpServletRequestJavax)request).getHttpDelegate();
        }

        throw new IllegalArgumentException("Passed request does not wrap an instance of javax.servlet.http.HttpServletRequest");
    }

    /**
     * Create the adapter
     * @param delegate The object to delegate to
     */
    private HttpServletRequestJavax( javax.servlet.http.HttpServletRequest delegate ) {
        // The superclass keeps the delegate for the generic request methods, and the same object
        // is stored again under its HTTP type so the methods below need no cast.
        super( delegate );
        m_httpDelegate = delegate;
    }

    /**
     * Get the HTTP delegate type (e.g. so it is type safe)
     * @return The delegate instance
     */
    protected javax.servlet.http.HttpServletRequest getHttpDelegate() {
        return m_httpDelegate;
    }

    /** {@inheritDoc} */
    @Override
    public String getAuthType() {
        return getHttpDelegate().getAuthType();
    }

    /** {@inheritDoc} */
    @Override
    public Cookie[] getCookies() {
        // Each container cookie is passed through Cookie.wrap into a new array of the same length
        // at the same index, so the returned array is separate from the delegate's array.
        javax.servlet.http.Cookie[] cookies = getHttpDelegate().getCookies();
        // Whatever ArrayUtil.isEmpty reports as empty yields null rather than a zero-length array,
        // so callers must null-check, unlike getParts, which returns an empty list.
        if( ! ArrayUtil.isEmpty(cookies) ) {
            Cookie[] result = new Cookie[ cookies.length ];
            for( int i=0; i<cookies.length; i++ ) {
                result[i] = Cookie.wrap( cookies[i] );
            }
            
            return result;
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public long getDateHeader( String name ) {
        return getHttpDelegate().getDateHeader( name );
    }

    /** {@inheritDoc} */
    @Override
    public String getHeader( String name ) {
        return getHttpDelegate().getHeader( name );
    }

    /** {@inheritDoc} */
    @Override
    public Enumeration<String> getHeaders( String name ) {
        return getHttpDelegate().getHeaders( name );
    }

    /** {@inheritDoc} */
    @Override
    public Enumeration<String> getHeaderNames() {
        return getHttpDelegate().getHeaderNames();
    }

    /** {@inheritDoc} */
    @Override
    public int getIntHeader( String name ) {
        return getHttpDelegate().getIntHeader( name );
    }

    /** {@inheritDoc} */
    @Override
    public String getMethod() {
        return getHttpDelegate().getMethod();
    }

    /** {@inheritDoc} */
    @Override
    public String getPathInfo() {
        return getHttpDelegate().getPathInfo();
    }

    /** {@inheritDoc} */
    @Override
    public String getPathTranslated() {
        return getHttpDelegate().getPathTranslated();
    }

    /** {@inheritDoc} */
    @Override
    public String getContextPath() {
        return getHttpDelegate().getContextPath();
    }

    /** {@inheritDoc} */
    @Override
    public String getQueryString() {
        return getHttpDelegate().getQueryString();
    }

    /** {@inheritDoc} */
    @Override
    public String getRemoteUser() {
        return getHttpDelegate().getRemoteUser();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUserInRole( String role ) {
        return getHttpDelegate().isUserInRole( role );
    }

    /** {@inheritDoc} */
    @Override
    public Principal getUserPrincipal() {
        return getHttpDelegate().getUserPrincipal();
    }

    /** {@inheritDoc} */
    @Override
    public String getRequestedSessionId() {
        return getHttpDelegate().getRequestedSessionId();
    }

    /** {@inheritDoc} */
    @Override
    public String getRequestURI() {
        return getHttpDelegate().getRequestURI();
    }

    /** {@inheritDoc} */
    @Override
    public StringBuffer getRequestURL() {
        return getHttpDelegate().getRequestURL();
    }

    /** {@inheritDoc} */
    @Override
    public String getServletPath() {
        return getHttpDelegate().getServletPath();
    }

    /** {@inheritDoc} */
    @Override
    public HttpSession getSession( boolean create ) {
        // A new adapter is made on each call, so two calls give two wrapper objects around the
        // same container session; a null from the container is handed to HttpSession.wrap as is.
        return HttpSession.wrap( getHttpDelegate().getSession(create) );
    }

    /** {@inheritDoc} */
    @Override
    public HttpSession getSession() {
        return HttpSession.wrap( getHttpDelegate().getSession() );
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRequestedSessionIdValid() {
        return getHttpDelegate().isRequestedSessionIdValid();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return getHttpDelegate().isRequestedSessionIdFromCookie();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRequestedSessionIdFromURL() {
        return getHttpDelegate().isRequestedSessionIdFromURL();
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return getHttpDelegate().isRequestedSessionIdFromUrl();
    }

    /** {@inheritDoc} */
    @Override
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        try {
            // The response must be an HttpServletResponseJavax, because it is cast to reach its
            // container response; any other implementation fails with ClassCastException before
            // the container is called.
            return getHttpDelegate().authenticate(((HttpServletResponseJavax)response).getHttpDelegate());
        }
        catch( javax.servlet.ServletException ex ) {
            // Only the container's ServletException is translated; IOException and runtime
            // exceptions propagate unchanged.
            throw new ServletException( ex );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void login(String username, String password) throws ServletException {
        try {
            getHttpDelegate().login(username, password);
        }
        catch( javax.servlet.ServletException ex ) {
            throw new ServletException( ex );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void logout() throws ServletException {
        try {
            getHttpDelegate().logout();
        }
        catch( javax.servlet.ServletException ex ) {
            throw new ServletException( ex );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        try {
            Collection<javax.servlet.http.Part> javaxParts = getHttpDelegate().getParts();
            if( ! CollectionUtil.isEmpty(javaxParts) ) {
                // Sized from the container collection and filled in its iteration order, so three
                // uploaded parts give a list of three wrapped parts.
                Collection<Part> parts = new ArrayList<>( javaxParts.size() );
                for( javax.servlet.http.Part part : javaxParts ) {
                    parts.add( Part.wrap(part) );
                }

                return parts;
            } else {
                // An empty result is the shared immutable Collections.emptyList, so callers must
                // not add to it, whereas a non-empty result is a new mutable ArrayList.
                return Collections.emptyList();
            }
        }
        catch( javax.servlet.ServletException ex ) {
            throw new ServletException( ex );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Part getPart(String name) throws IOException, ServletException {
        try {
            // When no part has this name the container returns null, which goes to Part.wrap
            // unchanged.
            return Part.wrap( getHttpDelegate().getPart(name) );
        }
        catch( javax.servlet.ServletException ex ) {
            throw new ServletException( ex );
        }
    }
}
