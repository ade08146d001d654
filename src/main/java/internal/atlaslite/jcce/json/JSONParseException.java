package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * JSON text is not well formed.
 */
public class JSONParseException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final long m_offset;

    public JSONParseException(final String message)
    {
        this(message, -1);
    }

    /**
     * @param message the message
     * @param offset the character offset of the error in the text
     */
    public JSONParseException(final String message, final long offset)
    {
        // The offset is added to the message only when known, e.g. ("Expected ':'", 12) gives
        // "Expected ':' at offset 12".
        super(offset >= 0 ? message + " at offset " + offset : message);
        m_offset = offset;
    }

    public JSONParseException(final String message, final Throwable cause)
    {
        super(message, cause);
        // A wrapped cause has no text position, so the offset is -1.
        m_offset = -1;
    }

    /**
     * @return the character offset of the error, or -1 when unknown
     */
    public long getOffset()
    {
        return m_offset;
    }
}
