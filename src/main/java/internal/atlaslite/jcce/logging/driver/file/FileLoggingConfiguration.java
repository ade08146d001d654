package internal.atlaslite.jcce.logging.driver.file;

import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * The configuration of a {@link FileLoggingDriver}: a plain bean, built in code or filled from the XML
 * configuration (which may also implement ConfigFileLoggingDriver itself). A relative file name is resolved against the default log directory of the driver context.
 * By default it writes INFO and above, as text lines with the time, level, preamble, observer, thread, calling
 * site, event fields and message, to "&lt;id&gt;.log", as a log (FILE) driver.
 */
public class FileLoggingConfiguration implements ConfigFileLoggingDriver
{
    /** the fields written when no field list is set */
    public static final List<String> DEFAULT_FIELD_FORMAT_IDS = Collections.unmodifiableList(Arrays.asList(
        "timestamp", "level", "preamble", "observerTenantName", "observerSvcComp", "thread", "sourceClass",
        "sourceMethod", "authTracking", "transactionId", "taxonomy", "outcome", "eventName", "eventDescription",
        "logData", "elapsedTime", "exception"));

    private String m_id;
    private String m_displayName;
    private Level m_level = Level.INFO;
    private String m_fileName;
    private String m_stackFilter;
    private String m_fieldFilter;
    private List<String> m_fieldFormatIds = DEFAULT_FIELD_FORMAT_IDS;
    private String m_outputFormat = "TEXT";
    private FieldNameFormat m_fieldNameFormat;
    private String m_timeFormat;
    private LoggingType m_driverType = LoggingType.FILE;

    public FileLoggingConfiguration()
    {
    }

    public FileLoggingConfiguration(final String id, final String fileName, final Level level)
    {
        m_id = id;
        m_fileName = fileName;
        m_level = level;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    public void setId(final String id)
    {
        m_id = id;
    }

    @Override
    public String getDisplayName()
    {
        return (null != m_displayName) ? m_displayName : m_id;
    }

    public void setDisplayName(final String displayName)
    {
        m_displayName = displayName;
    }

    @Override
    public Level getLevel()
    {
        return m_level;
    }

    public void setLevel(final Level level)
    {
        m_level = level;
    }

    /**
     * @return the file name; "&lt;id&gt;.log" when none is set
     */
    @Override
    public String getFileName()
    {
        return (null != m_fileName && !m_fileName.isEmpty()) ? m_fileName : ((null != m_id) ? m_id : "osp") + ".log";
    }

    public void setFileName(final String fileName)
    {
        m_fileName = fileName;
    }

    @Override
    public String getStackFilter()
    {
        return m_stackFilter;
    }

    public void setStackFilter(final String stackFilter)
    {
        m_stackFilter = stackFilter;
    }

    @Override
    public String getFieldFilter()
    {
        return m_fieldFilter;
    }

    public void setFieldFilter(final String fieldFilter)
    {
        m_fieldFilter = fieldFilter;
    }

    @Override
    public List<String> getFieldFormatIds()
    {
        return m_fieldFormatIds;
    }

    /**
     * @param ids the fields and field groups to write, in order; null or empty restores the default list
     */
    public void setFieldFormatIds(final List<String> ids)
    {
        m_fieldFormatIds = (null != ids && !ids.isEmpty())
            ? Collections.unmodifiableList(new ArrayList<>(ids)) : DEFAULT_FIELD_FORMAT_IDS;
    }

    @Override
    public String getOutputFormat()
    {
        return m_outputFormat;
    }

    public void setOutputFormat(final String outputFormat)
    {
        m_outputFormat = outputFormat;
    }

    @Override
    public FieldNameFormat getFieldNameFormat()
    {
        return m_fieldNameFormat;
    }

    public void setFieldNameFormat(final FieldNameFormat fieldNameFormat)
    {
        m_fieldNameFormat = fieldNameFormat;
    }

    @Override
    public String getTimeFormat()
    {
        return m_timeFormat;
    }

    public void setTimeFormat(final String timeFormat)
    {
        m_timeFormat = timeFormat;
    }

    @Override
    public LoggingType getDriverType()
    {
        return m_driverType;
    }

    /**
     * @param driverType FILE to receive log entries, AUDIT to receive audit events; null means FILE
     */
    public void setDriverType(final LoggingType driverType)
    {
        m_driverType = (null != driverType) ? driverType : LoggingType.FILE;
    }

    /**
     * @return true if other is a file configuration that writes the same file in the same way
     */
    @Override
    public boolean configEquals(final ConfigDriver other)
    {
        if (!(other instanceof ConfigFileLoggingDriver))
        {
            return false;
        }
        final ConfigFileLoggingDriver o = (ConfigFileLoggingDriver) other;
        return Objects.equals(getFileName(), o.getFileName()) && Objects.equals(getLevel(), o.getLevel())
               && Objects.equals(getStackFilter(), o.getStackFilter())
               && Objects.equals(getFieldFilter(), o.getFieldFilter())
               && Objects.equals(getFieldFormatIds(), o.getFieldFormatIds())
               && Objects.equals(getOutputFormat(), o.getOutputFormat())
               && getFieldNameFormat() == o.getFieldNameFormat() && Objects.equals(getTimeFormat(), o.getTimeFormat())
               && getDriverType() == o.getDriverType();
    }
}
