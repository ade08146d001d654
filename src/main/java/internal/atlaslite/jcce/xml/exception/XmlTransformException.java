package internal.atlaslite.jcce.xml.exception;

/**
 * An XML document could not be serialized.
 */
public class XmlTransformException extends XmlException
{
    private static final long serialVersionUID = 1L;

    public XmlTransformException(final String message, final Throwable cause)
    {
        // There is no message-only constructor; callers pass the underlying failure along.
        super(message, cause);
    }
}
