package internal.osp.common.statistics.events;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  Maintains a collection of current events that are monitored.  These events
 *  are held in a sorted set (rather than a bucket) so that the oldest events 
 *  are all together at the end and easiest to remove when retirement is needed.
 */
public class MonitoredEvents implements HasBuildString {

    //  Minimum maximum number of events
    private static final int MAX_EVENTS_MINIMUM = 5;
    //  Lock
    private final ReadWriteLock m_lock = new ReadWriteLock();
    //  Configuration
    private final int m_maxEvents;
    //  Monitored events; ordered by most recent first
    private final SortedSet<MonitoredEvent> m_events = new TreeSet<>();
    //  Monitored events that have been retired; maintained as counts only
    private long m_monitoredRetiredCount;
    private long m_informationRetiredCount;
    private long m_warningRetiredCount;
    private long m_functionalLossRetiredCount;

    /**
     *  Create a new monitor.
     *  @param maxEvents The maximum number of events to maintain before the
     *      oldest events are retired.
     */
    public MonitoredEvents(int maxEvents) {
        // Values below the minimum are raised to it; for example, 0 gives 5 and 10 stays 10.
        m_maxEvents = maxEvents < MAX_EVENTS_MINIMUM ? MAX_EVENTS_MINIMUM : maxEvents;
                }
    
    /**
     *  Copy constructor.
     *  @param copy The monitored events to be copied.
     */
    public MonitoredEvents(MonitoredEvents copy) {
        // The limit is final, so it is read before taking the source lock.
        m_maxEvents = copy.getMaxEvents();
        //  Lock the source for read while copying
        try (ReadWriteLock.LockState state = copy.getLock().lockForRead()) {
            // The read lock on the source keeps its counts and events consistent with each other
            // while they are copied.
            m_monitoredRetiredCount = copy.m_monitoredRetiredCount;
            m_informationRetiredCount = copy.m_informationRetiredCount;
            m_warningRetiredCount = copy.m_warningRetiredCount;
            m_functionalLossRetiredCount = copy.m_functionalLossRetiredCount;
            //  Copy the existing events
            for (MonitoredEvent event : copy.m_events) {
                // Each copy compares equal to its source, so the new set keeps the same order and
                // size.
                m_events.add(new MonitoredEvent(event));
    }
        }
        }
        
    /**
     *  Get the lock.
     *  @return The lock.
     */
    protected ReadWriteLock getLock() {
        return m_lock;
        }
        
    /**
     *  Add an event.  Once the resource is full, the oldest
     *  event is retired.
     *  @param event The event to be added.  Ignored if <tt>null</tt>.
     */
    @SuppressWarnings("resource")
    public void add(MonitoredEvent event) {
        if (null != event) {   
            //  Obtain an exclusive write lock
            try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
                // If the event compares equal to one already held, the set leaves the existing
                // entry in place and drops this one.
                m_events.add(event);
                // Must run while the write lock is still held, so no reader sees the set above the
                // limit.
                retire();  
                }
            }
        }
        
    /**
     *  @return A new copy of the current collection of events.
     */
    public Collection<? extends MonitoredEvent> getEvents() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            // The copy is taken under the read lock, so callers can iterate it without locking; it
            // keeps the most-recent-first order.
            return new ArrayList<>(m_events);
            }
        }
        
    /**
     *  @return <tt>true</tt> if there are any events; <tt>false</tt> otherwise.
     */
    @SuppressWarnings("resource")
    public boolean anyEvents() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return !m_events.isEmpty();
                }
            }

    /**
     *  Get the most recent event of a specific type.
     *  @param type The type to get.
     *  @return The event of the most recent occurrence of the specified type,
     *      or <tt>null</tt> if not found.
     */
    @SuppressWarnings("resource")
    public MonitoredEvent getMostRecentEventOfType(String type) {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            // Iteration follows the sorted order, so the first match is the most recent.
            for (MonitoredEvent event : m_events) {
                if (StringUtil.areReferencesEqual(type, event.getType())) {
                    return event;
                        }
                    }
            return null;
            }
        }

    /**
     *  Remove the most recent event of a specific type.
     *  @param type The type to get.
     *  @return The event of the most recent occurrence of the specified type
     *      that was removed, or <tt>null</tt> if not found.
     */
    private MonitoredEvent removeMostRecentEventOfType(String type) {
        // The caller must hold the write lock. Only the first match, which is the most recent, is
        // removed.
        Iterator<MonitoredEvent> iterator = m_events.iterator();
        while (iterator.hasNext()) {
            MonitoredEvent event = iterator.next();
            if (StringUtil.areReferencesEqual(type, event.getType())) {
                iterator.remove();
                return event;
                }
            }
        return null;
        }

    /**
     *  Increment the last occurrence of the most recent event that occurred 
     *  for a specified event type.  The stored event is not updated, a new
     *  stored event replaces the existing one.
     *  @param type The type of event to update.
     *  @return The event returned by {@link #getMostRecentEventOfType(String)}
     *      prior to the update, which represents the event that was occurred
     *      and was updated.  If no event occurred, <tt>null</tt> is returned
     *      and no event is recorded.
     */
    @SuppressWarnings("resource")
    public MonitoredEvent incOccurranceOfMostRecentEventOfType(String type) {
        //  Get an exclusive write lock
        try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
            //  Get/remove the most recent event of the specified type
            MonitoredEvent event = removeMostRecentEventOfType(type);
            // The old entry must be removed before the re-add, because its position depends on the
            // last occurrence time; otherwise both versions would remain in the set.
            if (null != event) {
                //  Add this event again but with an updated last occurrence time
                m_events.add(new MonitoredEvent(event.getLevel(), event.getType(), event.getCreationTime(), 
                    System.currentTimeMillis(), event.getOccurrenceCount() + 1, event.isResolved(), event.getStructuredData(),
                    event.getComments()));
                //  Retiring here is not needed because we're only adding back the 
                //  previously existing event that we just removed.
                }   
            // Returns the version from before the update, not the one now stored.
            return event;
        }
    }
    
    /**
     *  Resolve the most recent event, which means to mark it as resolved.  The
     *  stored event is not updated, a new stored event replaces the existing
     *  one.  The new resolved event is added with the same creation time but
     *  a new last occurrence time that reflects the resolution time.
     *  @param type The event type to resolve/update.
     *  @param level Currently unused.
     *  @param metadata Currently unused.
     *  @return The event returned by {@link #getMostRecentEventOfType(String)}
     *      prior to the update, which represents the event that was resolved
     *      and added to the list.  If no event was resolved, <tt>null</tt> is 
     *      returned and no event is recorded.
     */
    @SuppressWarnings("resource")
    public MonitoredEvent resolveMostRecentEventOfType(String type, MonitoredEvent.SystemEventLevel level, String metadata) {
        //  Get an exclusive write lock
        try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
            //  Get/remove the most recent event of the specified type
            MonitoredEvent event = removeMostRecentEventOfType(type);
            // The occurrence count is kept as it was, and only the resolved flag and the last
            // occurrence time change.
            if (null != event) {
                //  Add this event again but as resolved with same creation 
                //  time but a new last occurrence time that reflects end 
                //  of the resolved condition duration.
                m_events.add(new MonitoredEvent(event.getLevel(), event.getType(), event.getCreationTime(),
                        System.currentTimeMillis(), event.getOccurrenceCount(), true, event.getStructuredData(), 
                        event.getComments()));
                //  Retiring here is not needed because we just exactly created 
                //  (as a resolution) a previously removed event which ensures 
                //  the resource count doesn't increase.
                }
            // As with the increment, the caller receives the unresolved version that was removed.
            return event;
            }
        }

    /**
     *  Remove all events of the specified type.  This would be reserved for
     *  use in situations where the event type tracks an ongoing transient
     *  condition.  For example, an event that tracks if a user's account is 
     *  locked; once the account is unlock it becomes of interest to remove 
     *  all records of the event so that memory is not wasted by events that
     *  are no longer of interest.
     *  @param type The event type to be removed.
     *  @return <tt>true</tt> if at least one event of the specified type was
     *      removed; <tt>false</tt> if no events were removed.
     */
    @SuppressWarnings("resource")
    public boolean removeAllEventsOfType(String type) {
        // Unlike the single removal above, this removes every match.
        boolean removed = false;
        //  Get an exclusive write lock
        try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
            Iterator<MonitoredEvent> iterator = m_events.iterator();
            while (iterator.hasNext()) {
                // Removal goes through the iterator, because removing from the set directly during
                // iteration would fail the iterator.
                if (StringUtil.areReferencesEqual(iterator.next().getType(), type)) {
                    iterator.remove();
                    removed = true;
                    }
                }
            }
        return removed;
        }

    /**
     *  Get the current collection size.  Note that this is volatile and 
     *  for debugging/curiosity purposes only; do not use this value for size
     *  limiting algorithms as it could change to exceed the limit at any time.
     *  @return The size of the current collection.
     */
    @SuppressWarnings("resource")
    public int size() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return m_events.size();
            }
        }
        
    /**
     *  Get the number of retired entries for a specific level.
     *  @param level The level.
     *  @return The cumulative number of events of the specified level that have
     *      been retired.
     */
    public long getRetiredCount(MonitoredEvent.SystemEventLevel level) {
        // Retired counts are only ever set under the write lock, and each getter takes the read
        // lock itself.
        switch (level) {
            case MONITORED:         return getMonitoredRetiredCount();
            case INFORMATION:       return getInformationRetiredCount();
            case FUNCTIONAL_LOSS:   return getFunctionalLossRetiredCount();
            case WARNING:           return getWarningRetiredCount();
            default:                return 0;
            }
        }
        
    /**
     *  Get the maximum number of events.
     *  @return The maximum number of events.
     */
    public int getMaxEvents() {
        // The limit is final, so no lock is needed.
        return m_maxEvents;
        }
        
    /**
     *  @return The number of monitored events that were retired.
     */
    @SuppressWarnings("resource")
    public long getMonitoredRetiredCount() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return m_monitoredRetiredCount;
            }
        }

    /**
     *  @return The number of information events that were retired.
     */
    @SuppressWarnings("resource")
    public long getInformationRetiredCount() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return m_informationRetiredCount;
            }
        }

    /**
     *  @return The number of warning events that were retired.
     */
    @SuppressWarnings("resource")
    public long getWarningRetiredCount() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return m_warningRetiredCount;
            }
        }

    /**
     *  @return The number of functional loss events that were retired.
     */
    @SuppressWarnings("resource")
    public long getFunctionalLossRetiredCount() {
        //  Obtain a shared lock for reading
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return m_functionalLossRetiredCount;
            }
        }

    /**
     *  Reset all events and counters to zero.
     */
    @SuppressWarnings("resource")
    public void reset() {
        //  Get an exclusive write lock
        try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
            // Retired counters are cleared together with the events under one lock, so readers
            // never see one without the other.
            m_events.clear();
            m_monitoredRetiredCount = 0;
            m_informationRetiredCount = 0;
            m_warningRetiredCount = 0;
            m_functionalLossRetiredCount = 0;
            }
        }

    /**
     *  Build an identifying string for this object.
     *  @param builder String builder.
     *  @param indentLevel Indent level.
     *  @return The provided string builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.label(builder,"Monitored events", indentLevel);
        // getEvents takes its own read lock, so the lock is not held while the output is
        // formatted.
        Collection<?> events = getEvents();
        if (CollectionUtil.isEmpty(events)) {
            StringUtil.message(builder, "There are no events", indentLevel+1);
        } else {
            StringUtil.toString(builder, events, indentLevel+1);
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

    /**
     *  Get a string representation of this object.
     *  @param indentLevel The indent level.
     *  @return The string representation.
     */    
    public String toString(int indentLevel) {
        return buildString(new StringBuilder(256), indentLevel).toString();
    }
    
    /**
     *  Determines if an event of a specific type exists.
     *  @param type The type to check for.
     *  @return <tt>true</tt> if an event of the specified type exists; 
     *      <tt>false</tt> if not.
     */
    @SuppressWarnings("resource")
    public boolean typeExists(String type) {
        // The placeholder type is never reported as existing, even when stored events carry it.
        if (!MonitoredEvent.EVENT_TYPE_UNKNOWN.equals(type)) {
            //  Obtain a shared lock for reading
            try (ReadWriteLock.LockState state = getLock().lockForRead()) {
                for (MonitoredEvent event : m_events) {
                    // An event's type is never null, so calling equals on it is safe.
                    if (event.getType().equals(type)) {
                        return true;
                        }
                    }
                }
            }
        return false;
        }
        
    /**
     *  Retire excess events, an action that's taken whenever the resource is full 
     *  and new events are added.  The caller must hold the write lock.
     */
    private void retire() {
        //  Remove and retire the required number of events, i.e. the oldest
        //  events; recall this is a sorted set with the most recent event at
        //  the head.  Therefore, the oldest event is the last in the set and
        //  easy to extract without searching through the entire list.
        while (m_events.size() > m_maxEvents) {
            //  Obtain and remove the last event; this is the oldest
            MonitoredEvent event = m_events.last();
            // The set is ordered most recent first, so last() is the oldest entry and each pass
            // removes exactly one.
            m_events.remove(event);
            //  Update the retired counts
            if (event.isMonitoredLevel()) {
                m_monitoredRetiredCount += 1;
            } else if (event.isInformationLevel()) {
                m_informationRetiredCount += 1;
            } else if (event.isWarningLevel()) {
                m_warningRetiredCount += 1;
            } else if (event.isFunctionalLossLevel()) {
                m_functionalLossRetiredCount += 1;
                }
            }
        }
        
    }
