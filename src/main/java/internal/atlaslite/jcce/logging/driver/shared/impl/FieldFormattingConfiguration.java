package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.FieldResolvableId;
import internal.atlaslite.jcce.logging.entry.IField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The ordered ids of the fields and field groups a driver writes. Ids are resolved against the fields of the
 * entries as they come, since fields are defined by many enums.
 */
public class FieldFormattingConfiguration
{
    private final List<FieldResolvableId> m_fields;

    public FieldFormattingConfiguration(final List<String> ids)
    {
        final List<FieldResolvableId> fields = new ArrayList<>();
        if (null != ids)
        {
            for (String id : ids)
            {
                // Null and blank ids are skipped; duplicates are kept.
                if (null != id && !id.trim().isEmpty())
                {
                    fields.add(new FieldResolvableId(id));
                }
            }
        }
        m_fields = Collections.unmodifiableList(fields);
    }

    /**
     * Resolves the ids still unresolved against the fields of entry (and their groups).
     */
    public synchronized void resolveFields(final LogEntry entry)
    {
        // Runs under this object's lock, as populateMonitorData() does, so ids are not listed
        // while being resolved.
        for (FieldResolvableId id : m_fields)
        {
            // Only unresolved ids are tried, so the work shrinks as entries bring the missing
            // fields.
            if (!id.isResolved())
            {
                for (IField f : entry.getValues().keySet())
                {
                    // Stop at the first field the id resolves against.
                    if (id.resolve(f))
                    {
                        break;
                    }
                }
            }
        }
    }

    public List<FieldResolvableId> getFields()
    {
        return m_fields;
    }

    public synchronized void populateMonitorData(final Map<String, Object> data)
    {
        final List<String> unresolved = new ArrayList<>();
        for (FieldResolvableId id : m_fields)
        {
            if (!id.isResolved())
            {
                // Ids that no entry so far has resolved, such as a misspelled configured id.
                unresolved.add(id.getId());
            }
        }
        data.put("FieldFormat", m_fields.toString());
        data.put("FieldFormatUnresolved", unresolved.toString());
    }
}
