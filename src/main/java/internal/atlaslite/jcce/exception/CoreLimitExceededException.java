package internal.atlaslite.jcce.exception;

/**
 * Signals that a rate or capacity limit was exceeded; the operation may succeed when retried later.
 */
public class CoreLimitExceededException extends CoreException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, and it is logged at SEVERE.
     */
    public CoreLimitExceededException(final String message)
    {
        super(message);
    }
}
