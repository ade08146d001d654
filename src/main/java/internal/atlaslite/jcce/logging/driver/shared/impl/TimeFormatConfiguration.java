package internal.atlaslite.jcce.logging.driver.shared.impl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * How a driver writes time values: a DateTimeFormatter pattern in the local time zone, ISO-8601 with offset
 * when not given.
 */
public class TimeFormatConfiguration
{
    private final String m_pattern;
    private final DateTimeFormatter m_formatter;

    /**
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public TimeFormatConfiguration(final String pattern)
    {
        m_pattern = (null != pattern) ? pattern.trim() : "";
        m_formatter = (m_pattern.isEmpty() ? DateTimeFormatter.ISO_OFFSET_DATE_TIME
                                           : DateTimeFormatter.ofPattern(m_pattern)).withZone(ZoneId.systemDefault());
    }

    public void getFieldFormattingObjects(final List<Object> dest)
    {
        dest.add(m_formatter);
    }

    public void populateMonitorData(final Map<String, Object> data)
    {
        data.put("TimeFormat", m_pattern);
    }
}
