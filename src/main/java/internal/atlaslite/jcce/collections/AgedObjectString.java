package internal.atlaslite.jcce.collections;

/**
 * A keyed string value that records when it was made, so that its age can be reported.
 */
public class AgedObjectString
{
    private final String m_key;
    private final String m_value;
    private final long m_creationTime;

    public AgedObjectString(final String key, final String value)
    {
        m_key = key;
        m_value = value;
        // Wall-clock time, so a clock set back can make getAge negative.
        m_creationTime = System.currentTimeMillis();
    }

    public String getKey()
    {
        return m_key;
    }

    public String getValue()
    {
        return m_value;
    }

    /**
     * @return When this object was made, in milliseconds since the epoch.
     */
    public long getCreationTime()
    {
        return m_creationTime;
    }

    /**
     * @return The milliseconds since this object was made.
     */
    public long getAge()
    {
        // Computed on every call, so the age grows while the object is held.
        return System.currentTimeMillis() - m_creationTime;
    }

    @Override
    public String toString()
    {
        return m_key + '=' + m_value;
    }
}
