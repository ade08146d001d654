package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class that defines the "parameters" for creating a {@link MonitoredEvent}:
 * structured data items and descriptions.
 * <p>
 * Structured data items are stored by name; adding an item with an existing name
 * replaces the previous value.
 * </p>
 *
 * @see MonitoredEvent
 * @see MonitorSystemEvents
 *
 */
public class MonitoredEventParameters implements HasBuildString
{
    /**
     * The structured data.
     */
    private final Map<String, Object>
            m_structuredData =
            new LinkedHashMap<>(CollectionUtil.getHashInitialCapacity(2));
    /**
     * The descriptions.
     */
    private final Collection<String>
            m_descriptions =
            new ArrayList<>(2);

    /**
     * @return the parameters data - an empty map if there are none.
     * <p>
     * The data is an un-modifiable collection.
     * </p>
     */
    public Map<? extends String, ? extends Object>
            getStructuredData()
    {
        // The read-only view reflects items added after it was obtained; it is not a snapshot.
        return Collections.unmodifiableMap(m_structuredData);
    }

    /**
     * Add an item to the structured data.
     *
     * @param name  the name of the data.
     * @param value the value of the data.
     *
     */
    public void
            addStructuredDataItem(
                    final String name,
                    final Object value)
    {
        // A name that StringUtil.isDefined rejects, or a null value, is ignored silently, so the
        // map never holds null values.
        if (StringUtil.isDefined(name) && value != null) {
            m_structuredData.put(name, value);
        }
    }

    /**
     * @return the parameters description data - an empty collection if there are none.
     * <p>
     * The data is an un-modifiable collection.
     * </p>
     */
    public Collection<? extends String>
            getDescriptions()
    {
        return Collections.unmodifiableCollection(m_descriptions);
    }

    /**
     * Add an item to the description collection.
     *
     * @param description the description to be added.
     */
    public void
            addDescription(
                    final String description)
    {
        // Rejected descriptions are dropped silently. Duplicates are kept, in the order added.
        if (StringUtil.isDefined(description)) {
            m_descriptions.add(description);
        }
    }

    /**
     * Append a human readable form of these parameters.
     *
     * @param collector the destination of the human readable string.
     * @param indents   the number of left most tab characters to add to the
     *                  information (if positive)
     *
     * @return a reference to collector.
     *
     * @see HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder
            buildString(
                    final StringBuilder collector,
                    final int indents)
    {
        // The structured data section is written only when there is data, but the descriptions
        // label is always written.
        if (!CollectionUtil.isEmpty(getStructuredData())) {
            StringUtil.label(collector, "Structured data", indents);
            StringUtil.toString(collector, getStructuredData(), indents + 1);
        }
        StringUtil.toStringLabeled(collector, "Descriptions", getDescriptions(), indents);
        return collector;
    }

    /**
     * To the default standard string.
     *
     * @see #buildString(java.lang.StringBuilder, int)
     * @see HasBuildString#buildString(java.lang.StringBuilder, int)
     * @return the human readable string.
     */
    @Override
    public final String
            toString()
    {
        return buildString(new StringBuilder(128), 0).toString();
    }
}
