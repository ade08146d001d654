package internal.osp.servlet.http;

import internal.osp.servlet.ServletException;
import internal.osp.servlet.ServletRequest;
import internal.osp.servlet.http.jakarta.HttpServletRequestJakarta;
import internal.osp.servlet.http.javax.HttpServletRequestJavax;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Wrapper for javax.servlet.http.HttpServletRequest and jakarta.servlet.http.HttpServletRequest
 *
 * @see javax.servlet.http.HttpServletRequest
 */
public interface HttpServletRequest extends ServletRequest
{
    /**
     * Resolve javax.servlet.http.HttpServletRequest to OSP HttpServletRequest
     *
     * @param request equivalent javax.servlet.http.HttpServletRequest interface
     * @return implementing HttpServletRequestJavax class, or null
     */
    public static HttpServletRequest wrap(final javax.servlet.http.HttpServletRequest request)
    {
        // Static interface methods are not inherited, so this wrap neither overloads nor hides any
        // wrap declared on ServletRequest. A call site must name HttpServletRequest to get the
        // HTTP view with headers, session and authentication. The overload is chosen from the
        // argument's compile-time type, so a request typed only as a plain servlet request cannot
        // reach this method without a cast.
        return HttpServletRequestJavax.wrap(request);
    }

    /**
     * Resolve jakarta.servlet.http.HttpServletRequest to OSP HttpServletRequest
     *
     * @param request equivalent jakarta.servlet.http.HttpServletRequest interface
     * @return implementing HttpServletRequestJakarta class, or null
     */
    public static HttpServletRequest wrap(final jakarta.servlet.http.HttpServletRequest request)
    {
        // getSession, getParts and getPart return OSP types and authenticate takes the OSP
        // HttpServletResponse, so HTTP code written against this interface needs no jakarta types.
        // A null literal argument matches both wrap overloads and needs a cast.
        return HttpServletRequestJakarta.wrap(request);
    }

    /** @return Authentication scheme (BASIC, FORM...), or null */
    public String getAuthType();

    /** @return Cookies sent with the request, or null */
    public Cookie[] getCookies();

    /**
     * @param name Header name
     * @return Date value of the header in milliseconds since the epoch, or -1 if absent
     */
    public long getDateHeader(final String name);

    /**
     * @param name Header name
     * @return First value of the header, or null
     */
    public String getHeader(final String name);

    /**
     * @param name Header name
     * @return Values of the header
     */
    public Enumeration<String> getHeaders(final String name);

    /** @return Header names, or null if the container does not allow access */
    public Enumeration<String> getHeaderNames();

    /**
     * @param name Header name
     * @return Integer value of the header, or -1 if absent
     */
    public int getIntHeader(final String name);

    /** @return HTTP method (GET, POST...) */
    public String getMethod();

    /** @return Extra path after the servlet path, or null */
    public String getPathInfo();

    /** @return Path info translated to a real path, or null */
    public String getPathTranslated();

    /** @return Context path of the request URI */
    public String getContextPath();

    /** @return Query string, or null */
    public String getQueryString();

    /** @return Login of the authenticated user, or null */
    public String getRemoteUser();

    /**
     * @param role Role name
     * @return True if the authenticated user has the role
     */
    public boolean isUserInRole(final String role);

    /** @return Authenticated user, or null */
    public Principal getUserPrincipal();

    /** @return Session identifier sent by the client, or null */
    public String getRequestedSessionId();

    /** @return Request URI, from the protocol name up to the query string */
    public String getRequestURI();

    /** @return URL the client used, without the query string */
    public StringBuffer getRequestURL();

    /** @return Servlet path of the request URI */
    public String getServletPath();

    /**
     * @param create Whether to create a session when there is none
     * @return Session, or null
     */
    public HttpSession getSession(final boolean create);

    /** @return Session, created if needed */
    public HttpSession getSession();

    /** @return True if the requested session identifier is valid */
    public boolean isRequestedSessionIdValid();

    /** @return True if the requested session identifier came in a cookie */
    public boolean isRequestedSessionIdFromCookie();

    /** @return True if the requested session identifier came in the URL */
    public boolean isRequestedSessionIdFromURL();

    /** @return True if the requested session identifier came in the URL */
    @Deprecated
    public boolean isRequestedSessionIdFromUrl();

    /**
     * Authenticate the user with the login mechanism of the container
     *
     * @param response Response of the request
     * @return True if authenticated
     * @throws IOException If an IO error occurs
     * @throws ServletException If the authentication fails
     */
    public boolean authenticate(final HttpServletResponse response) throws IOException, ServletException;

    /**
     * @param username User name
     * @param password Password
     * @throws ServletException If the login fails
     */
    public void login(final String username, final String password) throws ServletException;

    /**
     * @throws ServletException If the logout fails
     */
    public void logout() throws ServletException;

    /**
     * @return Parts of a multipart/form-data request
     * @throws IOException If an IO error occurs
     * @throws ServletException If the request is not multipart/form-data
     */
    public Collection<Part> getParts() throws IOException, ServletException;

    /**
     * @param name Part name
     * @return Part, or null
     * @throws IOException If an IO error occurs
     * @throws ServletException If the request is not multipart/form-data
     */
    public Part getPart(final String name) throws IOException, ServletException;

}
