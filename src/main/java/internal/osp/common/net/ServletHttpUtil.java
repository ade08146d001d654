package internal.osp.common.net;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * HTTP header helpers over the OSP servlet request and response.
 */
public final class ServletHttpUtil
{
    private static final String HEADER_ALLOW = "Allow";
    private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_AUTHORIZATION = "Authorization";

    private ServletHttpUtil()
    {
    }

    /**
     * Sets the Allow header to the given methods (each named once, in the given order).
     *
     * @param response The response.
     * @param methods The allowed methods.
     */
    public static void addAllow(final HttpServletResponse response, final Iterable<? extends HttpUtil.HttpMethod> methods)
    {
        // LinkedHashSet drops repeated method names and keeps first-seen order, e.g. GET, POST,
        // GET gives "GET, POST".
        final Set<String> names = new LinkedHashSet<>();

        if (null != methods)
        {
            for (final HttpUtil.HttpMethod m : methods)
            {
                if (null != m)
                {
                    names.add(m.toXml());
                }
            }
        }
        // setHeader replaces any earlier Allow value. When methods is null, empty or all null, the
        // header is still set, to an empty string.
        response.setHeader(HEADER_ALLOW, String.join(", ", names));
    }

    /**
     * Adds a WWW-Authenticate header with the challenge.
     *
     * @param response The response.
     * @param challenge The challenge, e.g. {@code Bearer realm="x"}; nothing is added when null or empty.
     */
    public static void addAuthenticate(final HttpServletResponse response, final String challenge)
    {
        if (null != challenge && !challenge.isEmpty())
        {
            // addHeader rather than setHeader, so several challenges (e.g. Basic and Bearer) end
            // up as separate headers.
            response.addHeader(HEADER_WWW_AUTHENTICATE, challenge);
        }
    }

    /**
     * @param request The request.
     * @return The media types of the Accept headers in order of preference; empty when there are none.
     */
    public static Collection<? extends MediaType> getAcceptTypes(final HttpServletRequest request)
    {
        final Enumeration<String> headers = request.getHeaders(HEADER_ACCEPT);

        // Returns early so HttpUtil.getAcceptTypes is only handed an enumeration with at least one
        // value.
        if (null == headers || !headers.hasMoreElements())
        {
            return Collections.emptyList();
        }
        return HttpUtil.getAcceptTypes(headers);
    }

    /**
     * Parses the Authorization headers of the request. Headers that cannot be parsed are left out.
     *
     * @param request The request.
     * @return The parsed authorizations in header order.
     */
    public static Collection<? extends HttpUtil.HttpAuthorization> getAuthorizations(final HttpServletRequest request)
    {
        final Collection<HttpUtil.HttpAuthorization> ret = new ArrayList<>();
        final Enumeration<String> headers = request.getHeaders(HEADER_AUTHORIZATION);

        if (null != headers)
        {
            while (headers.hasMoreElements())
            {
                final String value = headers.nextElement();

                // Blank values are skipped without being parsed.
                if (null != value && !value.trim().isEmpty())
                {
                    try
                    {
                        // Only IllegalArgumentException is caught, so one malformed header is
                        // dropped without hiding the others; any other exception propagates.
                        ret.add(HttpUtil.newAuthorization(value));
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // not a usable Authorization value
                    }
                }
            }
        }
        return ret;
    }
}
