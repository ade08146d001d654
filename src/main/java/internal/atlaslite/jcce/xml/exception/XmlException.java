package internal.atlaslite.jcce.xml.exception;

/**
 * Base of the XML parsing and transformation failures.
 */
public class XmlException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XmlException(final String message)
    {
        super(message);
    }

    /**
     * The cause keeps the underlying parser or transformer failure in the stack trace.
     */
    public XmlException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
