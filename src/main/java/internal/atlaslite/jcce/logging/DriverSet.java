package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.driver.ILoggingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

/**
 * The logging and audit drivers of the system or of one tenant. A driver is loaded by class name and built with
 * its public (configuration, DriverContext) constructor; a running driver that says it can serve a new
 * configuration (isShareable) is shared instead. A configuration that is a {@link ConfigLogging} of type AUDIT
 * makes an audit driver, which receives audit events; every other driver is a log driver, which receives log
 * entries.
 */
public class DriverSet
{
    /**
     * Static, so handle ids are unique across every DriverSet of this class, not just within one
     * set.
     */
    private static final AtomicLong s_nextId = new AtomicLong(1);

    private final File m_defaultLogDir;
    /**
     * Copy-on-write lets log and audit iterate without locking while drivers are added or removed.
     * Changes happen under this list's monitor, so search-then-add and count-then-remove stay
     * atomic.
     */
    private final List<DriverHandle> m_handles = new CopyOnWriteArrayList<>();

    /**
     * @param defaultLogPath the directory of relative log files when a driver context has none; may be null
     */
    public DriverSet(final String defaultLogPath)
    {
        m_defaultLogDir = (null != defaultLogPath) ? new File(defaultLogPath) : null;
    }

    /**
     * Loads, builds and adds a driver, or shares a running one.
     *
     * @param loader loads the driver class; null for the loader of this class
     * @param driverClassName the driver class, an ILoggingDriverEx
     * @param config the driver configuration
     * @param context the driver environment; may be null
     * @return the handle of the driver
     * @throws CoreException if the driver cannot be loaded or built
     */
    public DriverHandle register(final ClassLoader loader, final String driverClassName, final ConfigDriver config,
                                 final DriverContext context) throws CoreException
    {
        if (null == driverClassName || driverClassName.isEmpty())
        {
            throw new CoreException("No logging driver class given");
        }
        // Only a ConfigLogging of type AUDIT makes an audit driver. A plain ConfigDriver, a null
        // configuration or the FILE type makes a log driver.
        final boolean zAudit = config instanceof ConfigLogging
            && ConfigLogging.LoggingType.AUDIT == ((ConfigLogging) config).getDriverType();
        // Search and add share one lock, so two threads registering the same configuration share
        // one driver instead of starting two. The new driver is also built under this lock, so a
        // slow constructor holds up other registrations and deregistrations.
        synchronized (m_handles)
        {
            for (DriverHandle h : m_handles)
            {
                // A driver is shared only with the same role and class name, and only when it
                // accepts the new configuration.
                if (h.isAudit() == zAudit && driverClassName.equals(h.getDriverClassName())
                    && h.getDriver().isShareable(config))
                {
                    h.changeUsageCount(1);
                    return h;
                }
            }
            final DriverHandle handle = new DriverHandle(String.valueOf(s_nextId.getAndIncrement()),
                newDriver(loader, driverClassName, config, context), driverClassName, zAudit);
            m_handles.add(handle);
            return handle;
        }
    }

    private ILoggingDriverEx newDriver(final ClassLoader loader, final String driverClassName,
                                       final ConfigDriver config, final DriverContext context) throws CoreException
    {
        try
        {
            // Initializing the class runs its static initializers here. Their failures arrive as
            // LinkageError and are wrapped below.
            final Class<?> cls = Class.forName(driverClassName, true,
                                               (null != loader) ? loader : DriverSet.class.getClassLoader());
            if (!ILoggingDriverEx.class.isAssignableFrom(cls))
            {
                throw new CoreException("Logging driver class " + driverClassName + " is not an "
                                        + ILoggingDriverEx.class.getName());
            }
            // getConstructors returns constructors in no defined order, so when several match,
            // which one runs is not fixed.
            for (Constructor<?> c : cls.getConstructors())
            {
                final Class<?>[] params = c.getParameterTypes();
                // The first parameter must accept this configuration object, so a null
                // configuration matches nothing. The second must take a DriverContext or a
                // supertype of it.
                if (2 == params.length && params[0].isInstance(config) && params[1].isAssignableFrom(DriverContext.class))
                {
                    // The context is always wrapped, even when null, so the driver never gets a
                    // null context and falls back to the set's directory.
                    return (ILoggingDriverEx) c.newInstance(config, new DefaultDirContext(context));
                }
            }
            throw new CoreException("Logging driver class " + driverClassName + " has no public constructor for a "
                                    + ((null != config) ? config.getClass().getName() : "null configuration")
                                    + " and a " + DriverContext.class.getName());
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping lets a CoreException from the driver reach the caller unchanged. Other
            // causes are wrapped with the driver name.
            final Throwable cause = (null != e.getCause()) ? e.getCause() : e;
            if (cause instanceof CoreException)
            {
                throw (CoreException) cause;
            }
            throw new CoreException("Unable to start logging driver " + driverClassName + ": " + cause, cause);
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e)
        {
            // InvocationTargetException is a ReflectiveOperationException, so its catch must stay
            // before this one.
            throw new CoreException("Unable to load logging driver " + driverClassName + ": " + e, e);
        }
    }

    /**
     * Ends registrations; a driver is closed when no registration uses it any more. All handles are processed;
     * the first failure is thrown afterwards.
     */
    public void deRegister(final Collection<? extends DriverHandle> handles) throws CoreException
    {
        if (null == handles)
        {
            return;
        }
        CoreException first = null;
        // Iterating a copy lets the caller's collection change meanwhile. A handle listed twice is
        // counted down twice.
        for (DriverHandle h : new ArrayList<>(handles))
        {
            synchronized (m_handles)
            {
                // Null and unknown handles are skipped. A handle still used by another
                // registration only loses one count.
                if (null == h || !m_handles.contains(h) || 0 < h.changeUsageCount(-1))
                {
                    continue;
                }
                // The handle is removed before closing, so new log and audit calls stop reaching
                // it. Calls already iterating a snapshot may still hit the closed driver, which
                // their catches absorb.
                m_handles.remove(h);
            }
            // Closing runs outside the lock, so a slow close does not block other registrations.
            try
            {
                h.getDriver().close();
            }
            catch (CoreException e)
            {
                // Only the first failure is kept; later ones are dropped.
                first = (null == first) ? e : first;
            }
            catch (RuntimeException e)
            {
                first = (null == first) ? new CoreException("Error closing logging driver " + h, e) : first;
            }
        }
        if (null != first)
        {
            throw first;
        }
    }

    /**
     * @return the handles of the log drivers
     */
    public Collection<? extends DriverHandle> getAllDriverHandles()
    {
        return handles(false);
    }

    /**
     * @return the handles of the audit drivers
     */
    public Collection<? extends DriverHandle> getAllAuditDriverHandles()
    {
        return handles(true);
    }

    private List<DriverHandle> handles(final boolean zAudit)
    {
        final List<DriverHandle> list = new ArrayList<>();
        for (DriverHandle h : m_handles)
        {
            if (h.isAudit() == zAudit)
            {
                list.add(h);
            }
        }
        return list;
    }

    /**
     * @return the most verbose level of the log drivers; OFF when there is none
     */
    public Level getLevel()
    {
        // Lower int values are more verbose: with drivers at FINE (500) and INFO (800), the result
        // is FINE.
        Level result = Level.OFF;
        for (DriverHandle h : handles(false))
        {
            final Level level = h.getDriver().getLevel();
            if (null != level && level.intValue() < result.intValue())
            {
                result = level;
            }
        }
        return result;
    }

    public void setLogLevel(final Level level)
    {
        // Audit drivers keep their level.
        for (DriverHandle h : handles(false))
        {
            h.getDriver().setLogLevel(level);
        }
    }

    public boolean isLoggable(final Level level)
    {
        if (null != level)
        {
            // Only log drivers count, and one that accepts the level is enough.
            for (DriverHandle h : m_handles)
            {
                if (!h.isAudit() && isLoggable(h.getDriver(), level))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the entry to every log driver (each one filters it); never throws.
     */
    public void log(final LogEntry entry)
    {
        if (null == entry)
        {
            return;
        }
        for (DriverHandle h : m_handles)
        {
            try
            {
                if (!h.isAudit())
                {
                    h.getDriver().log(entry);
                }
            }
            catch (RuntimeException e)
            {
                // a failing driver must not break the caller or the other drivers
            }
        }
    }

    /**
     * Returns true if at least one audit driver takes the taxonomy at this level. Unlike
     * isLoggable, a null level is passed on to the drivers.
     */
    public boolean isAuditable(final XdasTaxonomy taxonomy, final Level level)
    {
        for (DriverHandle h : m_handles)
        {
            try
            {
                if (h.isAudit() && h.getDriver().isAuditable(taxonomy, level))
                {
                    return true;
                }
            }
            catch (RuntimeException e)
            {
                // a driver closed meanwhile accepts nothing
            }
        }
        return false;
    }

    private static boolean isLoggable(final ILoggingDriverEx driver, final Level level)
    {
        try
        {
            return driver.isLoggable(level);
        }
        catch (RuntimeException e)
        {
            // a driver closed meanwhile accepts nothing
            return false;
        }
    }

    /**
     * Hands the event to every audit driver that accepts its taxonomy and level; never throws.
     */
    public void audit(final AuditEvent event)
    {
        if (null == event)
        {
            return;
        }
        for (DriverHandle h : m_handles)
        {
            try
            {
                // Each audit driver decides for itself, using the event's own taxonomy and level.
                if (h.isAudit() && h.getDriver().isAuditable(event.getXdasTaxonomy(), event.getLevel()))
                {
                    h.getDriver().audit(event);
                }
            }
            catch (RuntimeException e)
            {
                // a failing driver must not break the caller or the other drivers
            }
        }
    }

    /**
     * @return the driver's monitor data, with "id" and "displayName" and the handle number in place of
     *         "{$LOGGERNUMBER}"; empty for an unknown handle
     */
    public Map<String, Object> populateMonitorData(final DriverHandle handle)
    {
        final Map<String, Object> result = new HashMap<>();
        if (null == handle || !m_handles.contains(handle))
        {
            return result;
        }
        for (Map.Entry<String, Object> e : handle.getDriver().populateMonitorData().entrySet())
        {
            // The placeholder in every key is replaced by the handle id, so several drivers of one
            // class report distinct keys.
            result.put(e.getKey().replace("{$LOGGERNUMBER}", handle.getId()), e.getValue());
        }
        // "Id" and "DisplayName" are copied as strings to the lowercase keys only when the
        // lowercase key is missing and the value is not null.
        if (!result.containsKey("id") && null != result.get("Id"))
        {
            result.put("id", String.valueOf(result.get("Id")));
        }
        if (!result.containsKey("displayName") && null != result.get("DisplayName"))
        {
            result.put("displayName", String.valueOf(result.get("DisplayName")));
        }
        return result;
    }

    public void resetMonitorData()
    {
        // This reaches audit drivers too, as does setAllLoggersToMostVerboseLevel.
        for (DriverHandle h : m_handles)
        {
            h.getDriver().resetMonitorData();
        }
    }

    public void setAllLoggersToMostVerboseLevel()
    {
        for (DriverHandle h : m_handles)
        {
            h.getDriver().setMostVerboseLogLevel();
        }
    }

    /**
     * Reverts every driver; all are processed, the first failure is thrown afterwards.
     */
    public void revertAllLoggersToOriginalLevel() throws CoreException
    {
        CoreException first = null;
        // Only CoreException is collected; a RuntimeException ends the loop and propagates at
        // once.
        for (DriverHandle h : m_handles)
        {
            try
            {
                h.getDriver().revertLogLevel();
            }
            catch (CoreException e)
            {
                first = (null == first) ? e : first;
            }
        }
        if (null != first)
        {
            throw first;
        }
    }

    /**
     * Supplies the default log directory of the set when the given context has none.
     */
    private final class DefaultDirContext implements DriverContext
    {
        /**
         * With a null context there is no SSL socket factory, the set's directory is used and the
         * default console logger applies.
         */
        private final DriverContext m_context;

        DefaultDirContext(final DriverContext context)
        {
            m_context = context;
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory()
        {
            return (null != m_context) ? m_context.getSSLSocketFactory() : null;
        }

        @Override
        public File getDefaultLogDir()
        {
            final File dir = (null != m_context) ? m_context.getDefaultLogDir() : null;
            // The context's directory wins; the set's is used only when the context gives null.
            return (null != dir) ? dir : m_defaultLogDir;
        }

        @Override
        public CommonLogger getLogger()
        {
            return (null != m_context) ? m_context.getLogger() : DriverContext.super.getLogger();
        }
    }
}
