package internal.osp.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes callers and throwables for display in diagnostics.
 */
public final class CallerDescriptor
{
    private CallerDescriptor()
    {
    }

    /**
     * @param t The throwable (may be null).
     * @return The full stack trace of the throwable, causes included, as display text; an empty string for null.
     */
    public static String stackTraceToDisplayString(final Throwable t)
    {
        if (null == t)
        {
            return "";
        }

        final StringWriter sw = new StringWriter(1024);

        try (PrintWriter pw = new PrintWriter(sw))
        {
            // printStackTrace also writes the causes. Closing the PrintWriter flushes it into sw
            // before toString is read.
            t.printStackTrace(pw);
        }
        return sw.toString();
    }
}
