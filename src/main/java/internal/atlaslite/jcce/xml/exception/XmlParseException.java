/*
 * Signals that an XML document could not be read. The cause-only constructor uses the cause's
 * string form as the message, or "null" when the cause is null.
 */
package internal.atlaslite.jcce.xml.exception;

/**
 * An XML document could not be read.
 */
public class XmlParseException extends XmlException
{
    private static final long serialVersionUID = 1L;

    public XmlParseException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    public XmlParseException(final Throwable cause)
    {
        super(String.valueOf(cause), cause);
    }
}
