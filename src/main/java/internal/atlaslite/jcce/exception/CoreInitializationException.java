/*
 * A Core exception for components that fail to initialize; it only forwards a message and optional
 * cause to the parent.
 */
package internal.atlaslite.jcce.exception;

/**
 * Signals that a component failed to initialize.
 */
public class CoreInitializationException extends CoreException
{
    private static final long serialVersionUID = 1L;

    public CoreInitializationException(final String message)
    {
        super(message);
    }

    public CoreInitializationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
