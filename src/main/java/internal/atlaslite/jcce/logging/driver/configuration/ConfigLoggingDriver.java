package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.logging.entry.FieldNameFormat;

import java.util.List;
import java.util.logging.Level;

/**
 * The configuration of a driver that formats entries as text lines.
 */
public interface ConfigLoggingDriver extends ConfigDriver
{
    /**
     * Named in error messages, such as a file driver with no file name.
     */
    String getId();

    String getDisplayName();

    /**
     * @return the least level written; null writes nothing
     */
    Level getLevel();

    /**
     * @return true if a driver made for this configuration can also serve other (same destination and format)
     */
    boolean configEquals(ConfigDriver other);

    /**
     * @return comma-separated class or package name prefixes, one of which must be on the call stack of a
     *         logged entry; null or empty accepts all
     */
    String getStackFilter();

    /**
     * @return conditions on field values, "fieldId=value" or "fieldId!=value", separated by ';' or ',', that
     *         must all hold; null or empty accepts all
     */
    String getFieldFilter();

    /**
     * @return the ids of the fields and field groups to write, in order
     */
    List<String> getFieldFormatIds();

    /**
     * @return "TEXT", "XML" or "JSON"
     */
    String getOutputFormat();

    /**
     * @return how values are labelled; null writes no labels in text output
     */
    FieldNameFormat getFieldNameFormat();

    /**
     * @return a DateTimeFormatter pattern for time values; null or empty for ISO-8601
     */
    String getTimeFormat();
}
