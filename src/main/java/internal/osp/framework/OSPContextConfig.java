package internal.osp.framework;

import internal.atlaslite.jcce.util.NumberUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOThrottleByRequest;
import internal.osp.framework.configuration.schema.CFGOThrottleBySystemMemory;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Process-wide settings of the OSP context: the version from the application's manifest, the device (instance)
 * identifier, initialization parameters, the TCP/LDAP timeouts and the request and free-memory throttles.
 */
public abstract class OSPContextConfig
{
    /**
     * Static, so shared by every context. Volatile so threads see the latest value set.
     */
    private static volatile int s_tcpTimeoutLDAP;
    private static volatile int s_ldapReadTimeout;
    private static volatile int s_tcpTimeoutREQUEST;

    private String m_serviceVersion;
    private String m_deviceId;

    private volatile long m_perRequestThrottle;
    private volatile int m_memPercentThreshold;
    private volatile boolean m_memPercentRejectNewRequests;
    private volatile long m_memPercentThrottle;
    /**
     * Starts at 100 so memory does not count as low before the first sample.
     */
    private volatile int m_currentFreeMemPercent = 100;
    private ScheduledExecutorService m_memoryChecker;

    protected OSPContextConfig()
    {
    }

    /**
     * Early initialization: reads the version from the manifest and creates the device identifier.
     *
     * @param mf The manifest of the application (may be empty).
     */
    protected void init(final Manifest mf)
    {
        final Attributes main = (mf != null) ? mf.getMainAttributes() : null;
        // Implementation-Version is preferred, Specification-Version is the fallback, and
        // "unknown" is used when neither exists.
        String version = (main != null) ? main.getValue(Attributes.Name.IMPLEMENTATION_VERSION) : null;
        if (version == null && main != null)
        {
            version = main.getValue(Attributes.Name.SPECIFICATION_VERSION);
        }
        m_serviceVersion = (version != null) ? version : "unknown";
        // A new random UUID on every init, so the identifier changes on each start.
        m_deviceId = UUID.randomUUID().toString();
    }

    /**
     * @return The version of the OSP application, from its manifest; "unknown" if the manifest has none.
     */
    public String getServiceVersion()
    {
        return m_serviceVersion;
    }

    /**
     * @return The identifier of this OSP instance, created at initialization.
     */
    public String getDeviceId()
    {
        return m_deviceId;
    }

    /**
     * @return The WEB-INF directory of the application.
     */
    public abstract File getWebInfDirectory();

    /**
     * @param name The name of an initialization parameter.
     *
     * @return The value of the parameter, or null if it is not defined.
     */
    public abstract String getInitParameter(String name);

    /**
     * @param name     The name of an initialization parameter.
     * @param defValue The value when the parameter is not defined.
     *
     * @return The parameter parsed as a boolean, or the default.
     */
    public boolean getInitParameterBool(final String name, final boolean defValue)
    {
        final String value = getInitParameter(name);

        // Only a non-blank value is parsed. Boolean.parseBoolean is true only for "true" in any
        // case, so "yes" or "1" give false, not the default.
        return ((value != null) && !value.trim().isEmpty()) ? Boolean.parseBoolean(value.trim()) : defValue;
    }

    /**
     * @param name          The name of an initialization parameter.
     * @param defaultReturn The value when the parameter is not defined or not an integer.
     *
     * @return The parameter parsed as an integer, or the default.
     */
    public int getInitParameterInt(final String name, final int defaultReturn)
    {
        return NumberUtil.parseInt(getInitParameter(name), defaultReturn);
    }

    /*
     * ***********************************************************************
     * Timeouts (milliseconds; 0 means none)
     * ***********************************************************************
     */
    public static int getLdapBindTimeoutMillis()
    {
        return s_tcpTimeoutLDAP;
    }

    public static int getTCPTimeoutREQUESTMillis()
    {
        return s_tcpTimeoutREQUEST;
    }

    protected static void setTCPTimeoutLDAP(final int millis)
    {
        // Negative values are clamped to 0, which means no timeout.
        s_tcpTimeoutLDAP = Math.max(millis, 0);
    }

    protected static void setLdapReadTimeout(final int millis)
    {
        s_ldapReadTimeout = Math.max(millis, 0);
    }

    protected static void setTCPTimeoutREQUEST(final int millis)
    {
        s_tcpTimeoutREQUEST = Math.max(millis, 0);
    }

    /*
     * ***********************************************************************
     * Throttles
     * ***********************************************************************
     */
    /**
     * Applies the throttle settings of the system configuration. When the free-memory throttle is enabled, the free
     * memory is sampled every {@link CFGOThrottleBySystemMemory#SYSTEM_MEMORY_CHECK_PERIOD} milliseconds.
     *
     * @param cfg The system configuration.
     */
    protected synchronized void loadThrottleSettings(final CFGOOSP cfg)
    {
        final CFGOThrottleByRequest byRequest = cfg.getThrottleByRequest();
        // A missing or disabled request throttle gives 0, no delay.
        m_perRequestThrottle = ((byRequest != null) && byRequest.isEnabled()) ? byRequest.getThrottle() : 0L;

        final CFGOThrottleBySystemMemory byMemory = cfg.getThrottleBySystemMemory();
        // A threshold not above THRESHOLD_NONE counts as disabled even when the throttle is
        // enabled.
        if ((byMemory != null) && byMemory.isEnabled() && (byMemory.getThreshold() > CFGOThrottleBySystemMemory.THRESHOLD_NONE))
        {
            m_memPercentRejectNewRequests = byMemory.getRejectNewRequests();
            m_memPercentThrottle = byMemory.getThrottle();
            m_memPercentThreshold = byMemory.getThreshold();
            // Sample at once so the current percentage is valid before the first scheduled run.
            checkFreeMemory();
            // Only one checker is created. A reload with the throttle still enabled keeps the
            // running schedule and only replaces the settings above.
            if (m_memoryChecker == null)
            {
                m_memoryChecker = Executors.newSingleThreadScheduledExecutor(r ->
                {
                    final Thread t = new Thread(r, "OSP free memory check");
                    // Daemon, so the sampling thread does not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                });
                // checkFreeMemory runs on the checker thread without this lock. It only writes the
                // volatile m_currentFreeMemPercent.
                m_memoryChecker.scheduleAtFixedRate(this::checkFreeMemory, CFGOThrottleBySystemMemory.SYSTEM_MEMORY_CHECK_PERIOD,
                    CFGOThrottleBySystemMemory.SYSTEM_MEMORY_CHECK_PERIOD, TimeUnit.MILLISECONDS);
            }
        }
        else
        {
            m_memPercentThreshold = CFGOThrottleBySystemMemory.THRESHOLD_NONE;
            m_memPercentRejectNewRequests = false;
            m_memPercentThrottle = 0L;
            stopMemoryChecker();
        }
    }

    /**
     * Stops the free-memory sampling and turns the throttles off.
     */
    protected synchronized void shutdownThrottle()
    {
        stopMemoryChecker();
        m_perRequestThrottle = 0L;
        m_memPercentThreshold = CFGOThrottleBySystemMemory.THRESHOLD_NONE;
        m_memPercentRejectNewRequests = false;
        m_memPercentThrottle = 0L;
    }

    /**
     * @return The delay in milliseconds applied to every request; 0 for none.
     */
    public long getPerRequestThrottle()
    {
        return m_perRequestThrottle;
    }

    /**
     * @return The free-memory percentage at or below which requests are throttled or rejected; 0 for none.
     */
    public int getMemPercentThreshold()
    {
        return m_memPercentThreshold;
    }

    /**
     * @return The free heap (unused plus not yet allocated) as a percentage of the maximum heap, as last sampled.
     */
    public int getCurrentFreeMemPercent()
    {
        return m_currentFreeMemPercent;
    }

    /**
     * @return True to reject new requests while free memory is at or below the threshold.
     */
    public boolean getMemPercentRejectNewRequests()
    {
        return m_memPercentRejectNewRequests;
    }

    /**
     * @return The delay in milliseconds applied to requests while free memory is at or below the threshold.
     */
    public long getMemPercentThrottle()
    {
        return m_memPercentThrottle;
    }

    private void checkFreeMemory()
    {
        final Runtime rt = Runtime.getRuntime();
        final long max = rt.maxMemory();
        final long used = rt.totalMemory() - rt.freeMemory();

        // Used is total heap minus its free part. Example: max 1000 MB, total 600, free 200 gives
        // used 400 and (1000 - 400) * 100 / 1000 = 60; fractions are truncated. The max > 0 check
        // avoids division by zero.
        m_currentFreeMemPercent = (max > 0) ? (int) ((max - used) * 100.0 / max) : 100;
    }

    private void stopMemoryChecker()
    {
        if (m_memoryChecker != null)
        {
            // Cleared after shutdownNow so a later enabling load creates a new executor.
            m_memoryChecker.shutdownNow();
            m_memoryChecker = null;
        }
    }
}
