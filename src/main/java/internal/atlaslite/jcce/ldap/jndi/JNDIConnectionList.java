package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * The JNDI directory connections that library code keeps open, so they can be closed at shutdown.
 */
public final class JNDIConnectionList
{
    /**
     * Insertion order is kept, so connections close in the order they registered.
     */
    private static final Set<DirContext> s_contexts = Collections.synchronizedSet(new LinkedHashSet<DirContext>());

    private JNDIConnectionList()
    {
    }

    public static void register(final DirContext context)
    {
        s_contexts.add(context);
    }

    public static void unregister(final DirContext context)
    {
        s_contexts.remove(context);
    }

    /**
     * Closes every registered connection; when some were closed, waits up to timeoutMillis so that
     * their reader threads can end.
     *
     * @param timeoutMillis the longest wait
     * @param lmb where to log
     * @param indent the log indentation
     */
    public static void cleanupIfNecessary(final long timeoutMillis, final LogMessageBuilder lmb, final int indent)
    {
        List<DirContext> contexts;
        // Copying iterates the synchronized set, which needs its lock. Clearing under the same
        // lock means a connection registered meanwhile stays for the next call and is not closed
        // twice.
        synchronized (s_contexts)
        {
            contexts = new ArrayList<>(s_contexts);
            s_contexts.clear();
        }
        if (contexts.isEmpty())
        {
            StringUtil.messageTerse(lmb, "No JNDI connections to clean up", indent);
            return;
        }
        StringUtil.messageTerse(lmb, "Closing " + contexts.size() + " JNDI connection(s)", indent);
        for (DirContext context : contexts)
        {
            try
            {
                // Each connection is closed on its own. A failure is logged and the rest still
                // close.
                context.close();
            }
            catch (NamingException e)
            {
                StringUtil.messageTerse(lmb, "Error closing JNDI connection: " + e.getMessage(), indent + 1);
            }
        }
        try
        {
            // This sleeps the full timeoutMillis, which must not be negative. An interrupt ends
            // the wait and sets the interrupt flag again for the caller.
            Thread.sleep(timeoutMillis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
