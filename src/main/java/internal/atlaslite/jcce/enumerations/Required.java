package internal.atlaslite.jcce.enumerations;

/**
 * Whether an attribute must be present.
 */
public enum Required
{
    /**
     * Two states only; an attribute with no stated requirement has no third value here.
     */
    REQUIRED,
    OPTIONAL
}
