package internal.atlaslite.jcce.net;

/**
 * A settable set of HTTP response headers.
 */
public interface HasHttpResponseHeaders
{
    /**
     * Adds a value to a header.
     *
     * @return This object.
     */
    HasHttpResponseHeaders addHeader(String name, String value);

    /**
     * Sets a header to one value, replacing any values it had.
     *
     * @return This object.
     */
    HasHttpResponseHeaders setHeader(String name, String value);

    /**
     * Sets a header to the given values, replacing any values it had.
     *
     * @return This object.
     */
    HasHttpResponseHeaders setHeader(String name, Iterable<? extends String> values);

    /**
     * @return True if the header has been set.
     */
    boolean containsHeader(String name);
}
