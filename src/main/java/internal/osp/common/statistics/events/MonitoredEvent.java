package internal.osp.common.statistics.events;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Defines a monitored event.  <b>Thread safety:</b> This class is immutable
 *  and is inherently thread-safe.
 */
public class MonitoredEvent implements Comparable<MonitoredEvent>, HasBuildString {

    /**
     *  Define system event levels
     */
    public enum SystemEventLevel implements HasDisplayName {
        /**
         * Severity values drive the tie-break in compareTo, where a higher value sorts first.
         */
        MONITORED("Monitored", 0),
        INFORMATION("Information", 1),
        WARNING("Warning", 2),
        FUNCTIONAL_LOSS("Functional Loss", 3),
        ;
        private final String m_displayName;
        private final int m_severity;  //  Severity (greater value is more severe)
        private SystemEventLevel(String displayName, int severity) {
            m_displayName = displayName;
            m_severity = severity;
        }
        /**
         *  @return The display name.
         */
        @Override
        public String getDisplayName() {
            return m_displayName;
        }
        /**
         *  @return The relative event severity (greater value is more severe).
         */
        public int getSeverity() {
            return m_severity;
        }
    }
    //  System event type that signifies indeterminate type
    public static final String EVENT_TYPE_UNKNOWN = "#unk#";

    //  Members
    private final SystemEventLevel m_level;
    private final String m_type;
    private final Collection<String> m_comments;  //  Collection of string comments
    /**
     * The stored map and collection are private unmodifiable copies, so callers cannot alter an
     * event after construction.
     */
    private final Map<? extends String, ? extends Object> m_structuredData;  //  Optional structured data
    private final long m_creationTime;
    private final long m_occurrenceCount;
    private final long m_lastOccurrenceTime;
    private final boolean m_resolved;
    
    /**
     *  Create a new event.
     *  @param level Event level.
     *  @param type Event type.
     *  @param comments Collection of string comments.
     */
    public MonitoredEvent(SystemEventLevel level, String type, Collection<? extends String> comments) {
        // Zeros and false select the constructor defaults: creation now, last occurrence equal to
        // creation, and a count of 1.
        this(level, type, 0, 0, 0, false, null, comments);
    }
    
    /**
     *  Create a new event.
     *  @param level Event level.
     *  @param type Event type.
     *  @param data Optional structured data.
     *  @param comments Collection of string comments.
     */
    public MonitoredEvent(SystemEventLevel level, String type, Map<? extends String, ? extends Object> data,
            Collection<? extends String> comments) {
        this(level, type, 0, 0, 0, false, data, comments);
    }

    /**
     *  Copy constructor.
     *  @param copy Existing event.
     */
    public MonitoredEvent(MonitoredEvent copy) {
        // The copied times and count are already normalized and positive, so they pass through
        // unchanged and the copy compares equal to the source.
        this(copy.getLevel(), copy.getType(), copy.getCreationTime(), copy.getLastOccurrenceTime(), 
            copy.getOccurrenceCount(), copy.isResolved(), copy.getStructuredData(), copy.getComments());
    }

    /**
     *  Create a new event.
     *  @param level Event level; or <tt>null</tt> for monitored.
     *  @param type Event type.
     *  @param creationTime The time the event was created; or 0 for now.
     *  @param lastOccurrenceTime The last time the event occurred; or 0 for same as creation time
     *  @param occurrenceCount The count of times this event has occurred; or 0 for 1
     *  @param resolved <tt>true</tt> if the condition has been resolved; <tt>false</tt> otherwise.
     *  @param data Optional structured data.
     *  @param comments Collection of string comments.
     */
    MonitoredEvent(SystemEventLevel level, String type, long creationTime, long lastOccurrenceTime, 
            long occurrenceCount, boolean resolved, Map<? extends String, ? extends Object> data, 
            Collection<? extends String> comments) {
        // A null level becomes MONITORED and an undefined type becomes the unknown marker, so
        // getLevel and getType never return null.
        m_level = null != level ? level : SystemEventLevel.MONITORED;
        m_type = StringUtil.isDefined(type) ? type : EVENT_TYPE_UNKNOWN;
        // Any non-positive creation time means "now".
        m_creationTime = creationTime > 0 ? creationTime : System.currentTimeMillis();
        // Defaults to the normalized creation time, which is why this assignment must follow the
        // previous one.
        m_lastOccurrenceTime = lastOccurrenceTime > 0 ? lastOccurrenceTime : m_creationTime;
        // Any count below 2 becomes 1; for example, 0 or -3 gives 1.
        m_occurrenceCount = occurrenceCount > 1 ? occurrenceCount : 1;
        m_resolved = resolved;
        // Copying into a LinkedHashMap keeps the caller's entry order, and an empty or null map
        // becomes the shared empty map.
        if (!CollectionUtil.isEmpty(data)) {
            m_structuredData = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        } else {
            m_structuredData = Collections.emptyMap();
        }
        if (!CollectionUtil.isEmpty(comments)) {
            // An empty or null comment collection becomes the shared empty list.
            m_comments = Collections.unmodifiableCollection(new ArrayList<>(comments));
        } else {
            m_comments = Collections.emptyList();
        }
    }

    /**
     *  @return The event level.
     */
    public SystemEventLevel getLevel() {
        return m_level;
    }
    
    /**
     *  @return The display name of the event level.
     */
    public String getLevelDisplayName() {
        // Never null, because the constructor always assigns a level.
        return getLevel().getDisplayName();
        }
    
    /**
     *  @return <tt>true</tt> if the event level is monitored; <tt>false</tt> otherwise.
     */
    public boolean isMonitoredLevel() {
        return getLevel() == SystemEventLevel.MONITORED;
    }
    
    /**
     *  @return <tt>true</tt> if the event level is information; <tt>false</tt> otherwise.
     */
    public boolean isInformationLevel() {
        return getLevel() == SystemEventLevel.INFORMATION;
    }
    
    /**
     *  @return <tt>true</tt> if the event level is warning; <tt>false</tt> otherwise.
     */
    public boolean isWarningLevel() {
        return getLevel() == SystemEventLevel.WARNING;
    }

    /**
     *  @return <tt>true</tt> if the event level is functional loss; <tt>false</tt> otherwise.
     */
    public boolean isFunctionalLossLevel() {
        return getLevel() == SystemEventLevel.FUNCTIONAL_LOSS;
    }

    /**
     *  @return The event type.
     */
    public String getType() {
        return m_type;
    }
    
    /**
     *  @return The time the event was created.
     */
    public long getCreationTime() {
        return m_creationTime;
    }
    
    /**
     *  @return The last time the event occurred.
     */
    public long getLastOccurrenceTime() {
        return m_lastOccurrenceTime;
    }
    
    /**
     *  @return The count of times this event has occurred.
     */
    public long getOccurrenceCount() {
        return m_occurrenceCount;
    }
    
    /**
     *  @return <tt>true</tt> if the condition has been resolved; <tt>false</tt> otherwise.
     */
    public boolean isResolved() {
        return m_resolved;
        }
    
    /**
     *  @return Event comments.
     */
    public Collection<? extends String> getComments() {
        return m_comments;
        }
    
    /**
     *  @return Structured data. 
     */
    public Map<? extends String, ? extends Object> getStructuredData() {
        return m_structuredData;
    }
    
    /**
     *  Compare two events for the purpose of sorting by recency.
     *  @param event The other event.
     *  @return -1 if this event is less than the other event.  Zero if they are
     *      equal.  1 if this event is greater than the other event.
     */
    @Override
    public int compareTo(MonitoredEvent event) {
        //  Note that this is sorted by descending order.
        //  The event with the minimum comparison (at the head of a sorted container such as TreeSet) 
        //  will be the most recent event followed by decreasingly earlier events.
        //  See the retire method for the rationale of why this is done this way.
        long compare = event.getLastOccurrenceTime() - getLastOccurrenceTime();
        // A later last occurrence gives a negative value, so it sorts first; for example, if this
        // event is at 2000 and the other at 1000, then 1000 - 2000 = -1000, which yields -1.
        if (compare == 0) {
            // On equal times, the event with more occurrences sorts first.
            compare = event.getOccurrenceCount() - getOccurrenceCount();
            if (compare == 0) {
                // Then the more severe level sorts first.
                compare = event.getLevel().getSeverity() - getLevel().getSeverity();
                if (compare == 0) {
                    // Then types compare in ascending order, with the operands in the opposite
                    // order from the fields above.
                    compare = StringUtil.compareReferences(getType(), event.getType());
                    if (compare == 0) {
                        // Creation time, resolved state and structured data take no part in the
                        // comparison. A TreeSet therefore treats two events that differ only in
                        // those as the same entry and keeps just one of them.
                        compare = CollectionUtil.compareTo(getComments(), event.getComments());
                    }
                }
            }
        }
        // The long difference is reduced to -1, 0 or 1 to fit the int result.
        return compare > 0 ? 1 : (compare < 0 ? -1 : 0);
    }
    
    /**
     *  Build an identifying string for this object.
     *  @param builder String builder.
     *  @param indentLevel Indent level.
     *  @return The provided string builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.label(builder, "Monitored event", indentLevel);
        StringUtil.toString(builder, "Level", getLevelDisplayName(), indentLevel+1);
        // The placeholder type is left out of the output rather than printed.
        if (!EVENT_TYPE_UNKNOWN.equals(getType())) {
            StringUtil.toString(builder, "Type", getType(), indentLevel+1);
            }
        StringUtil.toStringLogDate(builder, "Creation time", getCreationTime(), indentLevel+1);
        StringUtil.toString(builder, "Occurrence count", getOccurrenceCount(), 1L, indentLevel+1);
        StringUtil.toStringLogDate(builder, "Last occurrence time", getLastOccurrenceTime(), indentLevel+1);
        StringUtil.toString(builder, "Resolved", isResolved(), false, indentLevel+1);
        StringUtil.toStringLabeled(builder, "Comments", getComments(), indentLevel+1);
        if (!CollectionUtil.isEmpty(getStructuredData())) {
            StringUtil.label(builder, "Structured data", indentLevel+1);
            for (Map.Entry<? extends String, ? extends Object> entry : getStructuredData().entrySet()) {
                builder.append(StringUtil.getIndent(indentLevel+2));
                builder.append(entry.getKey()).append('=');
                // Values that provide a loggable name use it; any other value goes through
                // toStringEllipsis with a limit of 64.
                if (entry.getValue() instanceof HasLoggableName) {
                    builder.append(((HasLoggableName)entry.getValue()).getLoggableName());
                } else {
                    StringUtil.toStringEllipsis(builder, entry.getValue(), 64);
                }
                builder.append('\n');
            }
        }
        return builder;
    }

    /**
     *  Get a string representation of this object.
     *  @return The string representation.
     */
    @Override
    public final String toString() {
        return buildString(new StringBuilder(256), 0).toString();
    }
    
}
