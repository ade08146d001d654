package internal.osp.servlet.http;

import internal.osp.servlet.ServletResponse;
import internal.osp.servlet.http.jakarta.HttpServletResponseJakarta;
import internal.osp.servlet.http.javax.HttpServletResponseJavax;

import java.io.IOException;
import java.util.Collection;

/**
 * Wrapper for javax.servlet.http.HttpServletResponse and jakarta.servlet.http.HttpServletResponse, with the
 * HTTP status codes
 *
 * @see javax.servlet.http.HttpServletResponse
 */
public interface HttpServletResponse extends ServletResponse
{
    /** 100 Continue */
    public static final int SC_CONTINUE = 100;
    /** 200 OK */
    public static final int SC_OK = 200;
    /** 204 No Content */
    public static final int SC_NO_CONTENT = 204;
    /** 301 Moved Permanently */
    public static final int SC_MOVED_PERMANENTLY = 301;
    /** 302 Found (the old name) */
    public static final int SC_MOVED_TEMPORARILY = 302;
    /** 302 Found */
    public static final int SC_FOUND = 302;
    /** 303 See Other */
    public static final int SC_SEE_OTHER = 303;
    /** 304 Not Modified */
    public static final int SC_NOT_MODIFIED = 304;
    /** 305 Use Proxy */
    public static final int SC_USE_PROXY = 305;
    /** 307 Temporary Redirect */
    public static final int SC_TEMPORARY_REDIRECT = 307;
    /** 400 Bad Request */
    public static final int SC_BAD_REQUEST = 400;
    /** 401 Unauthorized */
    public static final int SC_UNAUTHORIZED = 401;
    /** 403 Forbidden */
    public static final int SC_FORBIDDEN = 403;
    /** 404 Not Found */
    public static final int SC_NOT_FOUND = 404;
    /** 405 Method Not Allowed */
    public static final int SC_METHOD_NOT_ALLOWED = 405;
    /** 500 Internal Server Error */
    public static final int SC_INTERNAL_SERVER_ERROR = 500;
    /** 503 Service Unavailable */
    public static final int SC_SERVICE_UNAVAILABLE = 503;

    /**
     * Resolve javax.servlet.http.HttpServletResponse to OSP HttpServletResponse
     *
     * @param response equivalent javax.servlet.http.HttpServletResponse interface
     * @return implementing HttpServletResponseJavax class, or null
     */
    public static HttpServletResponse wrap(final javax.servlet.http.HttpServletResponse response)
    {
        // The overload is picked at compile time from the static type of the argument, so only a
        // value typed as javax.servlet.http.HttpServletResponse reaches the javax adapter. A bare
        // null literal matches both overloads and will not compile; it needs a cast to one of the
        // two types. SC_FOUND and SC_MOVED_TEMPORARILY above share the value 302, so the two
        // cannot both label cases in one switch.
        return HttpServletResponseJavax.wrap(response);
    }

    /**
     * Resolve jakarta.servlet.http.HttpServletResponse to OSP HttpServletResponse
     *
     * @param response equivalent jakarta.servlet.http.HttpServletResponse interface
     * @return implementing HttpServletResponseJakarta class, or null
     */
    public static HttpServletResponse wrap(final jakarta.servlet.http.HttpServletResponse response)
    {
        // The jakarta counterpart of the overload above. It is chosen only when the argument's
        // static type is jakarta.servlet.http.HttpServletResponse. A response held as Object or as
        // a plain ServletResponse matches neither overload and needs a cast first. Code that
        // handles both APIs must keep the two wrap calls in separate branches, because the choice
        // cannot be made at run time from the value alone.
        return HttpServletResponseJakarta.wrap(response);
    }

    /** @param cookie Cookie to add */
    public void addCookie(final Cookie cookie);

    /**
     * @param name Header name
     * @return True if the header is set
     */
    public boolean containsHeader(final String name);

    /**
     * @param url URL to encode
     * @return URL with the session identifier, when needed
     */
    public String encodeURL(final String url);

    /**
     * @param url URL to encode for sendRedirect
     * @return URL with the session identifier, when needed
     */
    public String encodeRedirectURL(final String url);

    /**
     * @param url URL to encode
     * @return URL with the session identifier, when needed
     */
    @Deprecated
    public String encodeUrl(final String url);

    /**
     * @param url URL to encode for sendRedirect
     * @return URL with the session identifier, when needed
     */
    @Deprecated
    public String encodeRedirectUrl(final String url);

    /**
     * Send an error response and commit it
     *
     * @param statusCode Status code
     * @param message Message
     * @throws IOException If an IO error occurs
     */
    public void sendError(final int statusCode, final String message) throws IOException;

    /**
     * Send an error response and commit it
     *
     * @param statusCode Status code
     * @throws IOException If an IO error occurs
     */
    public void sendError(final int statusCode) throws IOException;

    /**
     * Send a temporary redirect (302) and commit it
     *
     * @param location Redirect location
     * @throws IOException If an IO error occurs
     */
    public void sendRedirect(final String location) throws IOException;

    /**
     * @param name Header name
     * @param date Milliseconds since the epoch
     */
    public void setDateHeader(final String name, final long date);

    /**
     * @param name Header name
     * @param date Milliseconds since the epoch
     */
    public void addDateHeader(final String name, final long date);

    /**
     * @param name Header name
     * @param value Header value
     */
    public void setHeader(final String name, final String value);

    /**
     * @param name Header name
     * @param value Header value
     */
    public void addHeader(final String name, final String value);

    /**
     * @param name Header name
     * @param value Header value
     */
    public void setIntHeader(final String name, final int value);

    /**
     * @param name Header name
     * @param value Header value
     */
    public void addIntHeader(final String name, final int value);

    /** @param statusCode Status code */
    public void setStatus(final int statusCode);

    /**
     * @param statusCode Status code
     * @param message Message
     */
    @Deprecated
    public void setStatus(final int statusCode, final String message);

    /** @return Status code */
    public int getStatus();

    /**
     * @param name Header name
     * @return First value of the header, or null
     */
    public String getHeader(final String name);

    /**
     * @param name Header name
     * @return Values of the header
     */
    public Collection<String> getHeaders(final String name);

    /** @return Names of the headers set */
    public Collection<String> getHeaderNames();

}
