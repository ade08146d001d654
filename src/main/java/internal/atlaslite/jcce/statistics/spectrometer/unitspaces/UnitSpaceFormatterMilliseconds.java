package internal.atlaslite.jcce.statistics.spectrometer.unitspaces;

/**
 * Names the value ranges (unit spaces) of a spectrometer in milliseconds, e.g. "10-100ms" or "10000ms+".
 */
public class UnitSpaceFormatterMilliseconds
{
    /**
     * @param lowerBound the least value of the range
     * @param upperBound the first value above the range; Long.MAX_VALUE for an open range
     * @return the name of the range
     */
    public String format(final long lowerBound, final long upperBound)
    {
        // (10, 100) gives "10-100ms"; (10000, Long.MAX_VALUE) gives "10000ms+".
        return (Long.MAX_VALUE == upperBound) ? lowerBound + "ms+" : lowerBound + "-" + upperBound + "ms";
    }
}
