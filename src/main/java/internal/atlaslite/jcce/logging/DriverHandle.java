package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.driver.ILoggingDriverEx;

/**
 * Refers to one driver registered in a DriverSet; a shared driver has one handle whose usage count says how
 * many registrations use it.
 */
public final class DriverHandle
{
    private final String m_id;
    private final ILoggingDriverEx m_driver;
    private final String m_driverClassName;
    private final boolean m_audit;
    /**
     * The count starts at 1 for the registration that created the handle.
     */
    private int m_usageCount = 1;

    DriverHandle(final String id, final ILoggingDriverEx driver, final String driverClassName, final boolean audit)
    {
        m_id = id;
        m_driver = driver;
        m_driverClassName = driverClassName;
        m_audit = audit;
    }

    public String getId()
    {
        return m_id;
    }

    /**
     * @return the number of registrations that share the driver (1 = not shared)
     */
    public synchronized int getUsageCount()
    {
        return m_usageCount;
    }

    synchronized int changeUsageCount(final int delta)
    {
        // The count is clamped at 0: from 1, a delta of -2 gives 0, not -1. DriverSet closes the
        // driver when 0 is reached.
        m_usageCount = Math.max(0, m_usageCount + delta);
        return m_usageCount;
    }

    ILoggingDriverEx getDriver()
    {
        return m_driver;
    }

    String getDriverClassName()
    {
        return m_driverClassName;
    }

    /**
     * @return true for an audit driver, false for a log driver
     */
    public boolean isAudit()
    {
        return m_audit;
    }

    @Override
    public String toString()
    {
        // This takes the handle lock through getUsageCount.
        return m_id + " (" + m_driverClassName + (m_audit ? ", audit" : ", log") + ", used " + getUsageCount() + ")";
    }
}
