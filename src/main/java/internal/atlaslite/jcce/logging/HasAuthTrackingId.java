package internal.atlaslite.jcce.logging;

/**
 * Supplies the authentication tracking id of the current work, put into every log entry.
 */
public interface HasAuthTrackingId
{
    /**
     * @return the id; may be null
     */
    String getAuthTrackingId();
}
