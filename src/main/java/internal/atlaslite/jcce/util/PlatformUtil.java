package internal.atlaslite.jcce.util;

/**
 * Facts about the operating system.
 */
public final class PlatformUtil
{
    private PlatformUtil()
    {
    }

    /**
     * @return True if the operating system is Windows.
     */
    public static boolean isWindows()
    {
        // A missing property gives "", so false rather than a NullPointerException; the prefix
        // match is case-sensitive.
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
