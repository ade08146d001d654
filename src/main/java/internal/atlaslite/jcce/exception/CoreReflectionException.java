package internal.atlaslite.jcce.exception;

/**
 * Signals that a class could not be loaded, resolved or used through reflection.
 */
public class CoreReflectionException extends CoreException
{
    private static final long serialVersionUID = 1L;

    public CoreReflectionException(final String message)
    {
        super(message);
    }

    /**
     * The cause is kept for getCause(); the message is logged at SEVERE.
     */
    public CoreReflectionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
