/*
 * Holds the optional FieldNameFormat of a driver and hands it to formatting and to monitoring.
 */
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.entry.FieldNameFormat;

import java.util.List;
import java.util.Map;

/**
 * How a driver labels field values (no label in text output when not given).
 */
public class FieldNameFormatConfiguration
{
    private final FieldNameFormat m_format;

    public FieldNameFormatConfiguration(final FieldNameFormat format)
    {
        m_format = format;
    }

    public FieldNameFormat getFieldNameFormat()
    {
        return m_format;
    }

    public void getFieldFormattingObjects(final List<Object> dest)
    {
        // A null format adds nothing, so the formatting objects carry no labelling choice;
        // monitoring then reports an empty string.
        if (null != m_format)
        {
            dest.add(m_format);
        }
    }

    public void populateMonitorData(final Map<String, Object> data)
    {
        data.put("FieldNameFormat", (null != m_format) ? m_format.name() : "");
    }
}
