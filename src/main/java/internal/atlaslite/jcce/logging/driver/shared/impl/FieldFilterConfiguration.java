/*
 * Parses a field filter once into conditions and tests entries against them, counting the tests
 * run and the rejections. The constructor turns the text into triples of field id, value and
 * negation marker. evaluate() looks up each id among the entry's fields through findValue() and
 * stops at the first condition that fails. populateMonitorData() reports the filter text and both
 * counters.
 */
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * The field filter of a driver: conditions "fieldId=value" (the field has the value) or "fieldId!=value" (it
 * has not), separated by ';' or ','; all must hold. Field ids are the ID or PARSEABLE names, compared ignoring
 * case, as are the values. An empty filter accepts everything.
 */
public class FieldFilterConfiguration
{
    private final String m_spec;
    private final List<String[]> m_conditions;
    private final AtomicLong m_evaluated = new AtomicLong();
    private final AtomicLong m_rejected = new AtomicLong();

    /**
     * @throws IllegalArgumentException if a condition has no '='
     */
    public FieldFilterConfiguration(final String spec)
    {
        // A null spec becomes empty; splitting it yields one empty piece, which is skipped, so the
        // filter has no conditions.
        m_spec = (null != spec) ? spec.trim() : "";
        final List<String[]> conditions = new ArrayList<>();
        for (String s : m_spec.split("[;,]"))
        {
            final String condition = s.trim();
            if (condition.isEmpty())
            {
                continue;
            }
            final int iEq = condition.indexOf('=');
            // A condition starting with '=' has no field id and is rejected like one without '='.
            // Example: "a!=b" gives iEq 2 and '!' before it, so id "a", value "b", negated;
            // "x=y=z" splits at the first '=', giving value "y=z".
            if (iEq <= 0)
            {
                throw new IllegalArgumentException("Invalid field filter condition: " + condition);
            }
            final boolean zNot = '!' == condition.charAt(iEq - 1);
            conditions.add(new String[] {condition.substring(0, zNot ? iEq - 1 : iEq).trim(),
                                         condition.substring(iEq + 1).trim(), zNot ? "!" : ""});
        }
        m_conditions = Collections.unmodifiableList(conditions);
    }

    /**
     * @return true if the entry passes the filter
     */
    public boolean evaluate(final LogEntry entry)
    {
        // A filter without conditions passes every entry without counting it.
        if (m_conditions.isEmpty())
        {
            return true;
        }
        m_evaluated.incrementAndGet();
        for (String[] c : m_conditions)
        {
            final String value = findValue(entry, c[0]);
            final boolean zEqual = null != value && value.equalsIgnoreCase(c[1]);
            // A plain condition fails when the values differ, a negated one when they match. A
            // field absent from the entry counts as unequal, so "x=v" rejects the entry and "x!=v"
            // accepts it.
            if (zEqual == "!".equals(c[2]))
            {
                m_rejected.incrementAndGet();
                return false;
            }
        }
        return true;
    }

    private static String findValue(final LogEntry entry, final String id)
    {
        for (Map.Entry<IField, Object> e : entry.getValues().entrySet())
        {
            final IField f = e.getKey();
            // The first field whose ID or PARSEABLE name matches wins; the rest are not looked at.
            if (id.equalsIgnoreCase(f.getIdentifier(FieldNameFormat.ID))
                || id.equalsIgnoreCase(f.getIdentifier(FieldNameFormat.PARSEABLE)))
            {
                final Object v = e.getValue();
                // Levels compare by name, such as INFO, and other enums by constant name rather
                // than toString(); a null value becomes the text "null".
                if (v instanceof Level)
                {
                    return ((Level) v).getName();
                }
                return (v instanceof Enum) ? ((Enum<?>) v).name() : String.valueOf(v);
            }
        }
        return null;
    }

    public void populateMonitorData(final Map<String, Object> data)
    {
        data.put("FieldFilter", m_spec);
        data.put("FieldFilterEvaluated", m_evaluated.get());
        data.put("FieldFilterRejected", m_rejected.get());
    }
}
