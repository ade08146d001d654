package internal.atlaslite.jcce.exception;

import java.io.IOException;

/**
 * Carries a validation failure through parsing code that may only throw IOException; getCause() is the
 * validation exception.
 */
public class ParsingValidationException extends IOException
{
    private static final long serialVersionUID = 1L;

    public ParsingValidationException(final Exception cause)
    {
        // Copies the cause's message so IOException handlers can report it. A null cause gives a
        // null message.
        super((null != cause) ? cause.getMessage() : null, cause);
    }
}
