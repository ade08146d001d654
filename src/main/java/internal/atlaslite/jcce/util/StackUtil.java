package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Helpers for throwables and the call stack.
 */
public final class StackUtil
{
    /**
     * A frame of the call stack.
     */
    public static class CallerInfo
    {
        private final String m_className;
        private final String m_methodName;
        private final int m_lineNumber;

        CallerInfo(final StackTraceElement e)
        {
            m_className = e.getClassName();
            m_methodName = e.getMethodName();
            m_lineNumber = e.getLineNumber();
        }

        public String getClassName()
        {
            return m_className;
        }

        /**
         * @return The package of the class, e.g. "java.util"; "" for the unnamed package.
         */
        public String getPackageName()
        {
            int dot = m_className.lastIndexOf('.');
            return (dot < 0) ? "" : m_className.substring(0, dot);
        }

        public String getMethodName()
        {
            return m_methodName;
        }

        /**
         * @return The line number, or a negative number if it is unknown.
         */
        public int getLineNumber()
        {
            return m_lineNumber;
        }

        @Override
        public String toString()
        {
            return m_className + '.' + m_methodName + ':' + m_lineNumber;
        }
    }

    private StackUtil()
    {
    }

    /**
     * Logs a message and a throwable, with its stack trace, at SEVERE.
     */
    public static void logThrowable(final String message, final Throwable t, final CommonLogger logger)
    {
        // A null logger, or one not loggable at SEVERE, makes this do nothing.
        if ((logger != null) && logger.isLoggable(Level.SEVERE))
        {
            logger.log(Level.SEVERE, message, t);
        }
    }

    /**
     * Writes a label line, then the throwable and its causes one level deeper; the stack traces too when the
     * builder is loggable at its verbose level.
     */
    public static void logThrowable(final LogMessageBuilder lmb, final String label, final Throwable t,
                                    final int indent)
    {
        if (lmb.isLoggable())
        {
            StringBuilder sb = lmb.getStringBuilder();
            StringUtil.label(sb, label, indent);
            if (lmb.isLoggableVerbose())
            {
                for (String line : getStackTrace(t))
                {
                    // Frame lines ("at ..." and "... n more") go two levels below the label; the
                    // throwable and "Caused by" lines go one level below.
                    StringUtil.message(sb, line, indent + (line.startsWith("at ") || line.startsWith("...") ? 2 : 1));
                }
            }
            else
            {
                writeCauses(sb, t, indent + 1);
            }
        }
    }

    /**
     * Writes a line for the throwable and each of its causes, when the builder is loggable at its terse level.
     */
    public static void logThrowableTerse(final LogMessageBuilder lmb, final Throwable t, final int indent)
    {
        if (lmb.isLoggableTerse())
        {
            writeCauses(lmb.getStringBuilder(), t, indent);
        }
    }

    /**
     * @return The messages of the throwable and its causes, one a line.
     */
    public static String extractMessages(final Throwable t)
    {
        return extractMessages(t, "\n");
    }

    /**
     * @return The messages of the throwable and its causes (the class name where there is none), joined with
     *         {@code sep}.
     */
    public static String extractMessages(final Throwable t, final String sep)
    {
        StringBuilder sb = new StringBuilder();
        for (Throwable c : causes(t))
        {
            if (sb.length() > 0)
            {
                sb.append(sep);
            }
            // A null or empty message is replaced by the class name, so every cause gives a
            // non-empty part.
            sb.append(StringUtil.isDefined(c.getMessage()) ? c.getMessage() : c.getClass().getName());
        }
        return sb.toString();
    }

    /**
     * @return The lines of the printed stack trace of {@code t} (causes included), trimmed.
     */
    public static String[] getStackTrace(final Throwable t)
    {
        if (t == null)
        {
            return new String[0];
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw))
        {
            // Closing the PrintWriter flushes it into sw before the text is read.
            t.printStackTrace(pw);
        }
        List<String> lines = new ArrayList<>();
        // Splits on both \n and \r\n. Blank lines are dropped and the rest trimmed, so frame lines
        // start with "at ".
        for (String line : sw.toString().split("\r?\n"))
        {
            if (!line.trim().isEmpty())
            {
                lines.add(line.trim());
            }
        }
        return lines.toArray(new String[0]);
    }

    /**
     * @return The top frame of the stack of {@code t}, as text, or null if it has none.
     */
    public static String getTopOfStack(final Throwable t)
    {
        StackTraceElement[] frames = (t == null) ? null : t.getStackTrace();
        // A throwable can have an empty stack trace, e.g. when it was made with writableStackTrace
        // false.
        return ((frames == null) || (frames.length == 0)) ? null : frames[0].toString();
    }

    /**
     * @param className The class whose caller is wanted.
     * @return The first frame of the current stack that is outside this class and {@code className}, below a frame
     *         of {@code className}; or else the first frame outside both; null if there is none.
     */
    public static CallerInfo getCallerInformation(final String className)
    {
        StackTraceElement first = null;
        boolean seen = false;
        // The walk goes from the innermost frame outward, skipping Thread.getStackTrace and this
        // class. With frames Thread, StackUtil, L, L, App, where L is className, the App frame is
        // returned.
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
        {
            String name = e.getClassName();
            if (name.equals(Thread.class.getName()) || name.equals(StackUtil.class.getName()))
            {
                continue;
            }
            if (name.equals(className))
            {
                seen = true;
                continue;
            }
            if (seen)
            {
                return new CallerInfo(e);
            }
            // Kept for when className never appears; then the direct caller of this method is
            // returned.
            if (first == null)
            {
                first = e;
            }
        }
        return (first == null) ? null : new CallerInfo(first);
    }

    private static void writeCauses(final StringBuilder sb, final Throwable t, final int indent)
    {
        boolean first = true;
        for (Throwable c : causes(t))
        {
            // Each line is the throwable's toString: class name and message.
            StringUtil.message(sb, (first ? "" : "Caused by: ") + c, indent);
            first = false;
        }
    }

    /**
     * @return The throwable and its causes, in order; a cause met a second time (a cycle) ends the list.
     */
    public static List<Throwable> causes(final Throwable t)
    {
        List<Throwable> list = new ArrayList<>();
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        // Identity, not equals, marks a visit, so distinct throwables that compare equal are all
        // listed. put returning non-null stops a cycle. A null t gives an empty list.
        for (Throwable c = t; (c != null) && (seen.put(c, Boolean.TRUE) == null); c = c.getCause())
        {
            list.add(c);
        }
        return list;
    }
}
