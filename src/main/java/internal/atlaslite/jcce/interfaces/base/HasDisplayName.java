package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a human-readable name.
 */
public interface HasDisplayName
{
    /**
     * @return The human-readable name of this object.
     */
    String getDisplayName();
}
