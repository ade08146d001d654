package internal.atlaslite.jcce.uri;

import java.util.List;

/**
 * A read-only view of the parts of a parsed URI.
 */
public interface UriDeconstructor
{
    /**
     * @return The scheme, or null.
     */
    String getScheme();

    /**
     * @return The host (an IPv6 literal without brackets), or null.
     */
    String getHost();

    /**
     * @return The explicit port, or -1 if there is none.
     */
    int getPort();

    /**
     * @return The decoded path segments.
     */
    List<String> getPathComponents();
}
