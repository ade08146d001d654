/*
 * Appends each log entry, and each audit event when used as an audit driver, as one UTF-8 line to
 * a file. The constructor resolves the file name, creates a missing parent directory and opens the
 * writer in append mode. output(), reached through the base class's log(), formats the fields,
 * wraps them for JSON or XML and flushes every line. close() closes the base first and then
 * releases the writer, after which output() writes nothing.
 */
package internal.atlaslite.jcce.logging.driver.file;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver;
import internal.atlaslite.jcce.logging.driver.shared.impl.ShareableLoggerBaseEx;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * A logging driver that appends one line per entry (UTF-8) to a file (see ConfigFileLoggingDriver). As an audit driver (configuration of type
 * AUDIT) it writes the audit events at or above its level the same way.
 */
public class FileLoggingDriver extends ShareableLoggerBaseEx<ConfigFileLoggingDriver>
{
    /** the fields written when the configuration sets no field list */
    public static final List<String> DEFAULT_FIELD_FORMAT_IDS = Collections.unmodifiableList(Arrays.asList(
        "timestamp", "level", "preamble", "observerTenantName", "observerSvcComp", "thread", "sourceClass",
        "sourceMethod", "authTracking", "transactionId", "taxonomy", "outcome", "eventName", "eventDescription",
        "logData", "elapsedTime", "exception"));

    private final File m_file;
    private Writer m_writer;
    /**
     * Set by a failed write and cleared by the next successful one, so a broken file gives one
     * warning rather than one per entry.
     */
    private boolean m_writeFailed;

    /**
     * Opens (creates) the file for appending.
     *
     * @throws CoreInitializationException if the file cannot be opened
     */
    public FileLoggingDriver(final ConfigFileLoggingDriver config, final DriverContext context)
        throws CoreInitializationException
    {
        super(config, context);
        // A missing or empty name fails construction at once, before any path is built.
        if (null == config.getFileName() || config.getFileName().isEmpty())
        {
            throw new CoreInitializationException("No log file name configured for " + config.getId());
        }
        File file = new File(config.getFileName());
        // A relative name goes under the context's default log directory when there is one;
        // otherwise getAbsoluteFile() resolves it against the working directory. Example:
        // "app.log" with default directory "logs" becomes logs/app.log under the working
        // directory.
        if (!file.isAbsolute() && null != context && null != context.getDefaultLogDir())
        {
            file = new File(context.getDefaultLogDir(), config.getFileName());
        }
        m_file = file.getAbsoluteFile();
        try
        {
            final File dir = m_file.getParentFile();
            // Only a missing parent is created; failing to create it ends in the same
            // initialization error as a failed open.
            if (null != dir && !dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot create directory " + dir);
            }
            // The true flag makes FileOutputStream append to existing content instead of
            // truncating the file.
            m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_file, true),
                                                                 StandardCharsets.UTF_8));
        }
        catch (IOException | SecurityException e)
        {
            // SecurityException is caught as well, so a denied file access also surfaces as an
            // initialization error.
            throw new CoreInitializationException("Unable to open log file " + m_file + ": " + e, e);
        }
    }

    public File getFile()
    {
        return m_file;
    }

    @Override
    protected String getDestinationIdentifier()
    {
        return m_file.getPath();
    }

    @Override
    public Level getLevel()
    {
        final ProcessedConfig config = getCurrentConfiguration();
        // Without a processed configuration or a configured level nothing is written, reported as
        // OFF; this replaces the interface default that probes isLoggable().
        return (null != config && null != config.getLevel()) ? config.getLevel() : Level.OFF;
    }

    /**
     * Called by log() under the driver lock.
     */
    @Override
    protected void output(final LogEntry entry)
    {
        // The writer is null after close(), so entries that arrive afterwards are dropped without
        // error.
        if (null == m_writer)
        {
            return;
        }
        final FieldMetadata.OutputFormat format = getCurrentConfiguration().getOutputFormatting().getOutputFormat();
        final StringBuilder sb = new StringBuilder(256);
        fieldFormat(sb, entry, getConfig().getFieldNameFormat());
        // drop the separator after the last field
        final char cSeparator = (FieldMetadata.OutputFormat.JSON == format) ? ',' : ' ';
        // At most one trailing character is removed, and only when it equals the separator of the
        // format: ',' for JSON, a space for TEXT and XML.
        if (sb.length() > 0 && cSeparator == sb.charAt(sb.length() - 1))
        {
            sb.setLength(sb.length() - 1);
        }
        // JSON lines become one object in braces, XML wraps audit events in an event element and
        // other entries in an entry element, and TEXT is left bare.
        if (FieldMetadata.OutputFormat.JSON == format)
        {
            sb.insert(0, '{').append('}');
        }
        else if (FieldMetadata.OutputFormat.XML == format)
        {
            sb.insert(0, (entry instanceof AuditEvent) ? "<event>" : "<entry>")
                .append((entry instanceof AuditEvent) ? "</event>" : "</entry>");
        }
        try
        {
            m_writer.write(sb.append(System.lineSeparator()).toString());
            // Flushing each line keeps the file current; the buffer batches only the pieces of a
            // single line.
            m_writer.flush();
            m_writeFailed = false;
        }
        catch (IOException e)
        {
            // Only the first failure in a row is reported, and only when the context has a logger.
            if (!m_writeFailed)
            {
                m_writeFailed = true;
                final CommonLogger logger = (null != getContext()) ? getContext().getLogger() : null;
                if (null != logger)
                {
                    logger.logWarning("Unable to write to log file " + m_file, e);
                }
            }
        }
    }

    /**
     * @return true if the event's level is loggable (only asked of audit drivers)
     */
    @Override
    public boolean isAuditable(final XdasTaxonomy taxonomy, final Level level)
    {
        // A null level is never auditable; otherwise the same level check as for ordinary entries
        // decides.
        return null != level && isLoggable(level);
    }

    @Override
    public void audit(final AuditEvent event)
    {
        // Audit events take the same log() path as entries, so they get the same formatting, and
        // output() picks the event element for them in XML.
        log(event);
    }

    @Override
    public synchronized void close() throws CoreException
    {
        super.close();
        if (null != m_writer)
        {
            try
            {
                m_writer.close();
            }
            catch (IOException e)
            {
                throw new CoreException("Unable to close log file " + m_file, e);
            }
            finally
            {
                // The writer is cleared even when closing it fails, so a second close() does
                // nothing and output() stops writing.
                m_writer = null;
            }
        }
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        super.buildString(sb, indent);
        // Adds the resolved file one indent level below the fields written by the base class.
        StringUtil.toString(sb, "File", m_file, indent + 1);
        return sb;
    }
}
