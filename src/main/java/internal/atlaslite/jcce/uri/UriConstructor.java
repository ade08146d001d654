package internal.atlaslite.jcce.uri;

import java.util.Collection;

/**
 * A URI being built. Path segments are kept decoded and percent-encoded on output.
 */
public interface UriConstructor
{
    /**
     * Appends the segments of a '/'-separated path; empty segments are left out.
     *
     * @return This constructor.
     */
    UriConstructor appendPath(String path);

    /**
     * Appends path segments.
     *
     * @return This constructor.
     */
    UriConstructor appendPath(Collection<? extends String> segments);

    /**
     * Appends one path segment, as it is.
     *
     * @return This constructor.
     */
    UriConstructor appendPathComponent(String segment);

    /**
     * @return The URI text.
     */
    @Override
    String toString();

    /**
     * @return The URI text for logs, with query values masked.
     */
    String toLogString();
}
