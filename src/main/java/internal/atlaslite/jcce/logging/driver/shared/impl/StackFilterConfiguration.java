package internal.atlaslite.jcce.logging.driver.shared.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stack filter of a driver: comma-separated class or package name prefixes, one of which must be on the
 * current call stack for an entry to be logged. An empty filter accepts everything.
 */
public class StackFilterConfiguration
{
    private final String m_spec;
    private final List<String> m_prefixes;
    private final AtomicLong m_evaluated = new AtomicLong();
    private final AtomicLong m_rejected = new AtomicLong();

    public StackFilterConfiguration(final String spec)
    {
        m_spec = (null != spec) ? spec.trim() : "";
        final List<String> prefixes = new ArrayList<>();
        // Only ',' separates here, unlike the field filter, which also takes ';'.
        for (String s : m_spec.split(","))
        {
            if (!s.trim().isEmpty())
            {
                prefixes.add(s.trim());
            }
        }
        m_prefixes = Collections.unmodifiableList(prefixes);
    }

    /**
     * @return true if logging may go on from the current call stack
     */
    public boolean evaluate()
    {
        // An empty filter returns before walking the stack or counting.
        if (m_prefixes.isEmpty())
        {
            return true;
        }
        m_evaluated.incrementAndGet();
        // A plain prefix match, so "com.a" also matches "com.ab.X"; end a package prefix with '.'
        // to avoid that. The walk includes this class and its callers, so a prefix matching the
        // logging library itself passes every entry.
        final boolean zPass = StackWalker.getInstance().walk(
            frames -> frames.anyMatch(f -> m_prefixes.stream().anyMatch(p -> f.getClassName().startsWith(p))));
        if (!zPass)
        {
            m_rejected.incrementAndGet();
        }
        return zPass;
    }

    public void populateMonitorData(final Map<String, Object> data)
    {
        data.put("StackFilter", m_spec);
        data.put("StackFilterEvaluated", m_evaluated.get());
        data.put("StackFilterRejected", m_rejected.get());
    }
}
