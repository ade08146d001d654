package internal.osp.common.net;

import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Locale;

/**
 * Gives access to the request and response of one HTTP transaction.
 */
public interface HasRequestData
{
    /**
     * @return The HTTP request.
     */
    HttpServletRequest getRequest();

    /**
     * @return The HTTP response.
     */
    HttpServletResponse getResponse();

    /**
     * @return The locale to respond in.
     */
    Locale getLocale();

    /**
     * @param name The header name.
     * @return The first value of the request header, or null.
     */
    String getHeader(String name);

    /**
     * @param name The header name.
     * @return Every value of the request header; empty when there is none.
     */
    Collection<? extends String> getHeaders(String name);
}
