package internal.atlaslite.jcce.enumerations;

/**
 * How often a child element may occur.
 */
public enum Cardinality
{
    ONE(1, 1),
    ZEROORONE(0, 1),
    /**
     * Integer.MAX_VALUE stands for no upper bound.
     */
    ZEROORMORE(0, Integer.MAX_VALUE),
    ONEORMORE(1, Integer.MAX_VALUE);

    private final int m_min;
    private final int m_max;

    Cardinality(final int min, final int max)
    {
        m_min = min;
        m_max = max;
    }

    /**
     * @param count the number of occurrences
     * @return true when count is allowed
     */
    public boolean allows(final int count)
    {
        // A negative count is never allowed.
        return count >= m_min && count <= m_max;
    }

    @Override
    public String toString()
    {
        // ONE gives "exactly 1", ZEROORONE gives "0 or 1", ONEORMORE gives "1 or more".
        return m_max == Integer.MAX_VALUE ? m_min + " or more" : (m_min == m_max ? "exactly " + m_min : m_min + " or " + m_max);
    }
}
