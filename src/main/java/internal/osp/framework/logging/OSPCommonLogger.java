/*
 * Declares a logger contract that joins CommonLogger, AuditSink and LoggingSink and adds a level
 * query. It also adds overloads that build configuration log entries from exceptions, messages or
 * levels, plus methods that log resource-keyed messages and build audit events.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.Locale;
import java.util.logging.Level;

public interface OSPCommonLogger extends CommonLogger, AuditSink, LoggingSink
{
    Level getLevel();

    @Override
    void log(LogEntry entry);

    LogEntry buildConfigurationLog(CoreException exception, Locale locale, String message, Level level);

    LogEntry buildConfigurationLog(CoreException exception, Level level);

    LogEntry buildConfigurationLog(LoggableMessage message);

    LogEntry buildConfigurationLog(String message, Level level);

    LogEntry buildConfigurationLog(Level level);

    LogEntry buildConfigurationLog(String message, Throwable throwable, Level level);

    /**
     * Unlike the build methods, both logResourceLog overloads return void. They differ only in
     * their first parameter type, and both take trailing varargs after the level.
     */
    void logResourceLog(IResourceKeyResolver resolver, String key, String defaultMessage, Level level, Object... args);

    void logResourceLog(ResDesc resource, String key, String defaultMessage, Level level, Object... args);

    AuditEvent buildConfigurationAudit(XdasTaxonomy taxonomy, Level level);
}
