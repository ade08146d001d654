package internal.atlaslite.jcce.logging.entry;

import java.util.List;

/**
 * A field that formats its own value.
 */
public interface IFormattableField extends IField
{
    /**
     * @param dest appended to
     * @param value the value of the field
     * @param formattingObjects the driver's formatting objects (time formatter, FieldNameFormat, output format)
     * @return true if the field appended its value; false to let the field metadata format it
     */
    boolean format(StringBuilder dest, Object value, List<Object> formattingObjects);
}
