package internal.atlaslite.jcce.exception;

/**
 * Signals that a loaded class is not assignable to the type that was required.
 */
public class CoreClassAssignmentException extends CoreReflectionException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, with no cause.
     */
    public CoreClassAssignmentException(final String message)
    {
        super(message);
    }
}
