package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that appends a multi-line description of itself to a StringBuilder, for debugging and logging.
 */
public interface HasBuildString
{
    /**
     * Appends a description of this object at nesting level {@code indent}.
     *
     * @param sb     The builder to append to.
     * @param indent The nesting level of the description.
     * @return {@code sb}.
     */
    StringBuilder buildString(StringBuilder sb, int indent);
}
