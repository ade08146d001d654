/*
 * A Core exception for invalid input data; both constructors pass the message and optional cause
 * straight to the parent.
 */
package internal.atlaslite.jcce.exception;

/**
 * Signals invalid input data.
 */
public class CoreInvalidDataException extends CoreException
{
    private static final long serialVersionUID = 1L;

    public CoreInvalidDataException(final String message)
    {
        super(message);
    }

    public CoreInvalidDataException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
