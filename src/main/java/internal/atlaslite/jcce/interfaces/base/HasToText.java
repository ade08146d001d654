package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a plain-text rendering.
 */
public interface HasToText
{
    /**
     * @return The plain-text form of this object.
     */
    String toText();
}
