package internal.atlaslite.jcce.jw;

/**
 * A JOSE object or one of its fields failed validation.
 */
public class JWValidationException extends Exception
{
    /**
     * Checked, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public JWValidationException(final String message)
    {
        super(message);
    }

    public JWValidationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
