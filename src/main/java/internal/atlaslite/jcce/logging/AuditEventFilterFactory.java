/*
 * Hands out two shared, stateless filters: one that accepts every taxonomy and one that accepts
 * none. Each call returns the same instance.
 */
package internal.atlaslite.jcce.logging;

/**
 * The standard audit event filters.
 */
public final class AuditEventFilterFactory
{
    private static final AuditEventFilter ALLOW_ALL = taxonomy -> true;
    private static final AuditEventFilter ALLOW_NONE = taxonomy -> false;

    private AuditEventFilterFactory()
    {
    }

    public static AuditEventFilter newAllowAllFilter()
    {
        return ALLOW_ALL;
    }

    public static AuditEventFilter newAllowNoneFilter()
    {
        return ALLOW_NONE;
    }
}
