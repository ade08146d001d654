package internal.atlaslite.jcce.net;

/**
 * An object that carries an HTTP status code.
 */
public interface HasHttpStatus
{
    /**
     * @return The HTTP status code.
     */
    int getHttpStatus();
}
