package internal.atlaslite.jcce.logging;

import java.util.ArrayList;

/**
 * Field entries to put into a log entry in one call; null elements are skipped.
 */
public class LogEntryFieldEntryList extends ArrayList<LogEntryFieldEntry>
{
    /**
     * Fixed serial version; the class adds no state to ArrayList.
     */
    private static final long serialVersionUID = 1L;
}
