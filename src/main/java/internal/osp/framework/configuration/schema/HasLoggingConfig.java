package internal.osp.framework.configuration.schema;

import internal.osp.framework.configuration.schema.logging.CFGOLogger;

import java.util.Collection;

/**
 * Any object that can have loggers attached to it.
 *
 */
public interface HasLoggingConfig
{
	/**
	 * The current loggers (if any) attached to this logging config
	 * @return the loggers
	 */
	public Collection<? extends CFGOLogger> getLoggers();
}
