package internal.atlaslite.jcce.jw;

/**
 * A field of a JOSE body has an invalid value. Value parsers, which do not know the field name, throw
 * it without one; the body handler throws it again with the name.
 */
public class JWInvalidFieldValueException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    private final String m_fieldName;
    private final String m_fieldValueMsg;

    /**
     * @param fieldValueMsg what is wrong with the value
     */
    public JWInvalidFieldValueException(final String fieldValueMsg)
    {
        // Without a field name, the message starts "Invalid field value: ".
        this(null, fieldValueMsg, null);
    }

    /**
     * @param fieldName the name of the field (may be null)
     * @param fieldValueMsg what is wrong with the value
     * @param cause the cause (may be null)
     */
    public JWInvalidFieldValueException(final String fieldName, final String fieldValueMsg, final Throwable cause)
    {
        // With a name, e.g. "exp" and "not a number", the message reads "Invalid value for field
        // 'exp': not a number".
        super((fieldName != null ? "Invalid value for field '" + fieldName + "': " : "Invalid field value: ")
            + fieldValueMsg, cause);
        m_fieldName = fieldName;
        // Kept without the prefix so the body handler can throw again with the name without
        // repeating it.
        m_fieldValueMsg = fieldValueMsg;
    }

    /**
     * @return the name of the field, or null when unknown
     */
    public String getFieldName()
    {
        return m_fieldName;
    }

    /**
     * @return what is wrong with the value, without the field name
     */
    public String getFieldValueMsg()
    {
        return m_fieldValueMsg;
    }
}
