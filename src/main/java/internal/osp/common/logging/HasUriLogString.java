package internal.osp.common.logging;

/**
 * Turns a URI into the form that may be written to the log (for instance with sensitive query items masked).
 */
public interface HasUriLogString
{
    /**
     * @param uri The URI as sent (e.g. a Location header value).
     * @return The URI as it may be logged.
     */
    String uriToLogString(String uri);
}
