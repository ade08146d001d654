/*
 * Stores the taxonomy and outcome in the entry's own fields when it is built, so they travel with
 * the other fields; the getters read values back with put/get keys. The taxonomy is also kept in a
 * member so it can be returned without a lookup.
 */
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * A log entry that is an XDAS audit record of a fixed taxonomy. Its outcome is XDAS_OUT_SUCCESS until set.
 */
public class AuditEvent extends LogEntry
{
    private final XdasTaxonomy m_taxonomy;

    public AuditEvent(final XdasTaxonomy taxonomy, final Level level)
    {
        super(level);
        // A null taxonomy becomes XDAS_UNKNOWN, which keeps getXdasTaxonomy non-null.
        m_taxonomy = (null != taxonomy) ? taxonomy : XdasTaxonomy.XDAS_UNKNOWN;
        put(EventFields.FIELD_TAXONOMY, m_taxonomy);
        put(EventFields.FIELD_OUTCOME, XdasOutcome.XDAS_OUT_SUCCESS);
    }

    /**
     * @return the taxonomy; never null
     */
    public XdasTaxonomy getXdasTaxonomy()
    {
        return m_taxonomy;
    }

    /**
     * @return the outcome; never null
     */
    public XdasOutcome getXdasOutcome()
    {
        final Object o = get(EventFields.FIELD_OUTCOME);
        // A missing outcome field, or one holding another type, reads as success.
        return (o instanceof XdasOutcome) ? (XdasOutcome) o : XdasOutcome.XDAS_OUT_SUCCESS;
    }

    public String getEventName()
    {
        // A non-String value under this field makes the cast throw ClassCastException.
        return (String) get(EventFields.FIELD_EVENTNAME);
    }

    public String getObserverName()
    {
        return (String) get(ObserverFields.FIELD_OBSERVERSVCNAME);
    }

    public String getTargetSvcComp()
    {
        return (String) get(TargetFields.FIELD_TARGETSVCCOMP);
    }
}
