package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with an identifier.
 */
public interface HasId
{
    /**
     * @return The identifier of this object.
     */
    String getId();
}
