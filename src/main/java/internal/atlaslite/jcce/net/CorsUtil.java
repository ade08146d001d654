package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.osp.common.net.HasRequestData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CORS (Fetch standard) request and response header helpers, over an object that gives the request headers and
 * takes the response headers.
 */
public final class CorsUtil
{
    private static final String ORIGIN = "Origin";
    private static final String HOST = "Host";

    private CorsUtil()
    {
    }

    /**
     * @return True if the request has an Origin header that does not name the host the request was sent to.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> boolean isCorsRequest(final R rc)
    {
        String originValue = rc.getHeader(ORIGIN);
        if (!StringUtil.isDefined(originValue))
        {
            return false;
        }
        String hostValue = rc.getHeader(HOST);
        if (!StringUtil.isDefined(hostValue))
        {
            // Without a Host header the target cannot be compared, so any Origin counts as
            // cross-origin.
            return true;
        }
        try
        {
            Origin origin = new Origin(originValue);
            GenericURI.Authority host = new GenericURI.Authority(hostValue);
            // Host carries no scheme, so its port goes through TcpUtil.getPort with the origin's
            // scheme before it is compared with the origin's effective port.
            return !GenericURI.areHostsEqual(origin.getHost(), host.getHost())
                   || (origin.getEffectivePort() != TcpUtil.getPort(origin.getScheme(), host.getPort()));
        }
        catch (IllegalArgumentException e)
        {
            // An Origin or Host that does not parse counts as cross-origin, never as same-origin.
            return true;
        }
    }

    /**
     * @return True if the request is a CORS preflight: OPTIONS with Origin and Access-Control-Request-Method headers.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> boolean isPreflightRequest(
        final HttpUtil.HttpMethod method, final R rc)
    {
        // Both headers must be defined. An OPTIONS request without Access-Control-Request-Method
        // is an ordinary OPTIONS request, not a preflight.
        return (method == HttpUtil.HttpMethod.OPTIONS) && StringUtil.isDefined(rc.getHeader(ORIGIN))
               && StringUtil.isDefined(rc.getHeader("Access-Control-Request-Method"));
    }

    /**
     * @return The parsed Origin header, or null if it is missing or not a serialised origin.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> Origin getOrigin(final R rc)
    {
        String value = rc.getHeader(ORIGIN);
        if (!StringUtil.isDefined(value))
        {
            return null;
        }
        try
        {
            return new Origin(value);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return The method of the Access-Control-Request-Method header, or null if it is missing or unknown.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> HttpUtil.HttpMethod getRequestMethod(final R rc)
    {
        String value = rc.getHeader("Access-Control-Request-Method");
        try
        {
            // The value is trimmed first. A missing header, or a method that fromRequest rejects,
            // gives null instead of an exception.
            return (value == null) ? null : HttpUtil.HttpMethod.fromRequest(value.trim());
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * @return The header names of the Access-Control-Request-Headers headers.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> Collection<String> getRequestedHeaders(
        final R rc)
    {
        List<String> names = new ArrayList<>();
        // The header may appear several times. Each value is split on commas, and all names are
        // kept in order, duplicates included. A missing header gives an empty list.
        Collection<? extends String> values = rc.getHeaders("Access-Control-Request-Headers");
        if (values != null)
        {
            for (String value : values)
            {
                names.addAll(StringUtil.fromSingleString(value, ","));
            }
        }
        return names;
    }

    /**
     * Sets Access-Control-Allow-Origin to the origin, and adds "Vary: Origin".
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setAllowOrigin(final R rc, final Origin o)
    {
        rc.setHeader("Access-Control-Allow-Origin", o.toString());
        // The allowed origin echoes the request, so caches must key on Origin. Vary is added, not
        // set, so earlier Vary values stay; each call adds another "Origin" value.
        rc.addHeader("Vary", ORIGIN);
    }

    /**
     * Sets "Access-Control-Allow-Origin: *".
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setAllowOriginAll(final R rc)
    {
        // No Vary is added, since "*" does not depend on the request's Origin.
        rc.setHeader("Access-Control-Allow-Origin", "*");
    }

    /**
     * Sets "Access-Control-Allow-Credentials: true".
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setAllowCredentials(final R rc)
    {
        rc.setHeader("Access-Control-Allow-Credentials", "true");
    }

    /**
     * Sets Access-Control-Allow-Methods.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setAllowedMethods(
        final R rc, final Collection<? extends HttpUtil.HttpMethod> methods)
    {
        // With no methods, any existing Access-Control-Allow-Methods header is left as it is.
        if (!CollectionUtil.isEmpty(methods))
        {
            List<String> names = new ArrayList<>(methods.size());
            for (HttpUtil.HttpMethod m : methods)
            {
                names.add(m.toXml());
            }
            rc.setHeader("Access-Control-Allow-Methods", StringUtil.toSingleString(names, ", "));
        }
    }

    /**
     * Sets Access-Control-Allow-Headers, unless there are none.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setAllowedHeaders(
        final R rc, final Collection<? extends String> headers)
    {
        if (!CollectionUtil.isEmpty(headers))
        {
            rc.setHeader("Access-Control-Allow-Headers", StringUtil.toSingleString(headers, ", "));
        }
    }

    /**
     * Sets Access-Control-Max-Age.
     */
    public static <R extends HasRequestData & HasHttpResponseHeaders> void setMaxAge(final R rc, final int seconds)
    {
        // The value is written as given; it is not range-checked.
        rc.setHeader("Access-Control-Max-Age", Integer.toString(seconds));
    }
}
