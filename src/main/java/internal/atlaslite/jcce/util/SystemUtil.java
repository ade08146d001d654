package internal.atlaslite.jcce.util;

/**
 * Facts about the running JVM.
 */
public final class SystemUtil
{
    private SystemUtil()
    {
    }

    /**
     * @return The percentage of the maximum heap that is not in use.
     */
    public static int getFreeMemoryPercentage()
    {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        // Heap the JVM has not yet reserved counts as free. With max 1000 MB and 250 MB used, this
        // gives 75.
        return (int) (((max - used) * 100L) / max);
    }
}
