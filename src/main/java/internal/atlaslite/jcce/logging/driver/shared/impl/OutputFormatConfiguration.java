/*
 * Turns the configured output format text into a FieldMetadata.OutputFormat once and hands it to
 * formatting and monitoring.
 */
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;

import java.util.List;
import java.util.Map;

/**
 * The output syntax of a driver (TEXT, XML or JSON; TEXT when not given).
 */
public class OutputFormatConfiguration
{
    private final FieldMetadata.OutputFormat m_format;

    public OutputFormatConfiguration(final String format)
    {
        // Parsing, including the choice when no format is given, is left to
        // OutputFormat.fromString.
        m_format = FieldMetadata.OutputFormat.fromString(format);
    }

    public FieldMetadata.OutputFormat getOutputFormat()
    {
        return m_format;
    }

    public void getFieldFormattingObjects(final List<Object> dest)
    {
        // Added without a null check, unlike the field name format, so the formatting objects
        // include the output format.
        dest.add(m_format);
    }

    public void populateMonitorData(final Map<String, Object> data)
    {
        data.put("OutputFormat", m_format.name());
    }
}
