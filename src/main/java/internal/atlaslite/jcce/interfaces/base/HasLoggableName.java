package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a short name for log lines.
 */
public interface HasLoggableName
{
    /**
     * @return A short name of this object, for logs.
     */
    String getLoggableName();
}
