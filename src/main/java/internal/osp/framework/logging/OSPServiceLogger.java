package internal.osp.framework.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;

import java.util.logging.Level;

/**
 * The OSP logging implementation provides an extension of some abstract logging implements, plus
 * an ability to build Audit log messages.
 *
 */
public interface OSPServiceLogger extends OSPCommonLogger
   {
	
	/**
	 * Build an Audit/Auth log entry
	 * @param level Log level
	 * @return Built log entry
	 */
    public LogEntry buildAuthenticationLog(Level level);
    
    /**
     * Build an OSP Audit/Authentication log entry with a small bit of initial data.
	 * @param initialData Initial info to log
     * @param level Log level
	 * @return Built log entry
	 */
    public LogEntry buildAuthenticationLog(String initialData, Level level);

	/**
	 * Build an OSP Audit/Auth log entry for an exception.
	 * @param exception The exception being audited/logged
	 * @param message Resolver for the exception's message
	 * @param level Log level
	 * @return Built log entry
	 */
	public LogEntry buildAuthenticationLog(CoreException exception, IResourceKeyResolver message, Level level);
	
	/**
	 * Build an Audit/Auth log entry with a pre-built message
	 * @param message Standard message
	 * @return Built log entry
	 */
	public LogEntry buildAuthenticationLog(LoggableMessage message);

	/**
	 * Build an OSP Audit/Auth log entry, appending an exception
	 * @param data Other loggable info
	 * @param throwable The exception being audited/logged
	 * @param level Log level
	 * @return Built log entry
	 */
	public LogEntry buildAuthenticationLog(String data, Throwable throwable, Level level);

	/**
	 * Build an OSP Audit/Auth log entry, given a simple message and details
	 * @param plainMessage Message
	 * @param details Other loggable info
	 * @param level Log level
	 * @return Built log entry
	 */
	public LogEntry buildAuthenticationLog(String plainMessage, String details, Level level);

	/**
	 * Build an OSP Audit/Auth log entry from three pieces of string data
	 * @param messageKey Logging message
	 * @param data Other loggable info
	 * @param forwarding Additional string to log
	 * @param level Log level
	 * @return Built log entry
	 */
	public LogEntry buildAuthenticationLog(String messageKey, String data, String forwarding, Level level);
   }
