package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.statistics.events.MonitoredEvent.SystemEventLevel;
import internal.osp.common.statistics.events.MonitoredEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Manager of OSP system events.
 *
 * Only one instance of this class is managed for the entire framework. This ensures
 * that events are shared throughout the framework runtime.
 *
 */
public class MonitorSystemEvents implements HasBuildString
{
    /**
     * Default maximum number of events to accumulate.
     */
    private static final int MAXIMUM_EVENT_COUNT_DEFAULT = 50;
    /**
     * Single instance.
     */
    private static final MonitorSystemEvents
            INSTANCE = new MonitorSystemEvents();

    /**
     * The lock.
     */
    private final ReadWriteLock
            m_lock = new ReadWriteLock();
    /**
     * Mapping from component name to monitored events.
     */
    private Map<String, MonitoredEvents>
            m_events = new HashMap<>();
    /**
     * The maximum number of events to accumulate per component.
     */
    private int m_maxEventCount = MAXIMUM_EVENT_COUNT_DEFAULT;
    /**
     * A startup error has occurred.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_START_UP_ERROR = "osp.startup.error";
    /**
     * Configuration name not found.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_CONFIG_NAMED_NOT_FOUND =
            "osp.configuration.named.not.found";
    /**
     * XML configuration failure.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_CONFIG_XML_FAILURE =
            "osp.configuration.named.xml.failure";
    /**
     * Configuration validation failure.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_CONFIG_NAMED_VALIDATION =
            "osp.configuration.named.validation.failure";
    /**
     * Bootstrap Loading failure.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_BOOTSTRAP_LOAD_FAILURE =
            "osp.configuration.bootstrap.load.failure";
    /**
     * Configuration write failure.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_CONFIG_WRITE_FAILURE =
            "osp.configuration.write.failure";
    /**
     * Tenant Loading failure.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_TENANT_LOAD_FAILURE =
            "osp.configuration.tenant.load.failure";
    /**
     * A system event on the validation of the OSP configuration.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_OSP_CONFIG_VALIDATION =
            "osp.config.validation";
    /**
     * A system event on the validation of a tenant configuration.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_TENANT_CONFIG_VALIDATION =
            "tenant.config.validation";
    /**
     * A tenant is configured to use a network interface that isn't available in the machine.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_TENANT_UNKNOWN_INTERFACE =
            "osp.tenant.unknown.network.interface";
    /**
     * OSP unable to start at least one tenant service port.
     */
    public static final String
            OSP_SYSTEM_EVENT_TYPE_TENANT_SERVICE_STARTUP_ERROR =
            "osp.tenant.service.startup.error";

    /**
     * Construct an instance.
     */
    private MonitorSystemEvents()
    {
        super();
    }

    /**
     * @return the instance of this monitor.
     */
    public static MonitorSystemEvents
            getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the lock used for system events within a system.
     */
    protected ReadWriteLock
            getLock()
    {
        return m_lock;
    }

    /**
     * Set the maximum number of events to store.
     *
     * @param maxEventCount the maximum number of events to store.
     *
     */
    public void
            setMaximumEventCount(
                    final int maxEventCount)
    {
        // Takes the write lock so readers of the cap never see it change mid-read. The value is
        // not range-checked here.
        try (ReadWriteLock.LockState writeLock = getLock().lockForWrite()) {
            m_maxEventCount = maxEventCount;
        }
    }

    /**
     * @return the maximum number of events to accumulate;
     */
    public int
            getMaximumEventCount()
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            return m_maxEventCount;
        }
    }

    /**
     * For all component events.
     *
     * @return the number of accumulated events.
     */
    public int
            size()
    {
        int result = 0;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            // Total across all components. The sum is taken under one read lock, so no component
            // is added or removed while counting.
            for (MonitoredEvents events : m_events.values()) {
                result += events.size();
            }
        }
        return result;
    }
    /**
     * For a single component's events.
     *
     * @param component the component whose events are to be tested.
     *
     * @return the number of accumulated events - zero if the specified component has no
     * events.
     */
    public int
            size(
                    final String component)
    {
        MonitoredEvents events;
        // The lock guards only the map lookup. Calls on the MonitoredEvents found happen after
        // release and rely on that class for their own consistency, which is the pattern every
        // per-component method here follows.
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        return events != null ? events.size() : 0;
    }

    /**
     * Provide access to monitored events for the specified component.
     *
     * @param component the component whose events are to be extracted.
     *
     * @return the events of the specified component - an empty collection if there are none.
     */
    public Collection<? extends MonitoredEvent>
            getEvents(
                    final String component)
    {
        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        return events != null ? events.getEvents() : Collections.emptyList();
    }

    /**
     * Test if there are any monitored events for this component.
     * @param component the component to test for events.
     *
     * @return true if the specified component has any events.
     */
    public boolean
            anyEvents(
                    final String component)
    {
        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        return events != null ? events.anyEvents() : false;
    }

    /**
     * Provide access to monitored events for all components with the specified prefix.
     *
     * @param prefix the component name prefix whose events are to be extracted.
     *
     * @return the Map component name to collection of MonitoredEvents; an empty map
     * if no events occurred or the prefix is not defined.
     */
    public Map<? extends String, ? extends Collection<? extends MonitoredEvent>>
            getEventsByPrefix(
                    final String prefix)
    {
        // A prefix that StringUtil.isDefined rejects yields an empty map rather than matching
        // every component.
        if (!StringUtil.isDefined(prefix)) {
            return Collections.emptyMap();
        }
        // The map is created lazily, so nothing is allocated when no key matches. Callers get an
        // immutable empty map when nothing matches, but a fresh HashMap otherwise.
        Map map = null;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            for (Entry<String, MonitoredEvents> entry : m_events.entrySet()) {
                // Plain case-sensitive startsWith: prefix "osp." matches "osp.config" and
                // "osp.tenant" but not "tenant.osp".
                if (entry.getKey().startsWith(prefix)) {
                    if (null == map) {
                        map = new HashMap();
                    }
                    Collection events = (Collection) map.get(entry.getKey());
                    if (null == events) {
                        events = new ArrayList();
                        map.put(entry.getKey(), events);
                    }

                    events.addAll(entry.getValue().getEvents());
                }
            }
        }
        if (CollectionUtil.isEmpty(map)) {
            return Collections.emptyMap();
        }
        return map;
    }

    /**
     * Test if there are any monitored events for all components with the specified prefix.
     *
     * @param prefix the prefix of the component(s) for which events are being checked -
     * if not defined, false is returned.
     *
     * @return true if any component with the prefix has events.
     */
    public boolean
            anyEventsForPrefix(
                    final String prefix)
    {
        if (!StringUtil.isDefined(prefix)) {
            return false;
        }
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            for (Entry<String, MonitoredEvents> entry : m_events.entrySet()) {
                // A matching component whose event collection is empty does not count. The search
                // stops at the first component with events.
                if (entry.getKey().startsWith(prefix)
                        && entry.getValue().anyEvents()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the accumulated events.
     */
    public Collection<? extends Entry<? extends String, ? extends MonitoredEvents>>
            getEvents()
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            // Returns a shared empty list when no component has ever added an event or after
            // reset().
            if (m_events.isEmpty()) {
                return Collections.emptyList();
            }
            final Collection<Entry<? extends String, ? extends MonitoredEvents>>
                    result = new ArrayList<>(m_events.size());
            for (Entry<String, MonitoredEvents> entry : m_events.entrySet()) {
                // Each entry holds a new MonitoredEvents built from the stored one rather than the
                // map's own instance. The result can then be iterated after the lock is released,
                // as buildString does.
                result.add(CollectionUtil.newEntry(entry.getKey(),
                        new MonitoredEvents(entry.getValue())));
            }
            return Collections.unmodifiableCollection(result);
        }
    }

    /**
     * Increment the occurrence count of the most recent event of a type for a
     * particular component.
     *
     * @param component    the component whose event is incremented.
     * @param eventType    the type of the event.
     *
     * @return the event for which the count of occurances was incremented - null if
     * the component wasn't found or the event doesn't exist.
     */
    public MonitoredEvent
            incLastOccurrenceOfLastEventOfType(
                    final String component,
                    final String eventType)
    {
        MonitoredEvents monitoredEvents;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            monitoredEvents = m_events.get(component);
        }

        // An unknown component gives null without creating an entry for it, unlike the add
        // methods.
        if (null != monitoredEvents) {
            return monitoredEvents.incOccurranceOfMostRecentEventOfType(
                    eventType);
        }
        return null;
    }

    /**
     * Resolve the most recent event of a type for a particular component.
     *
     * @param component   the component whose event is resolved.
     * @param eventType   the type of the event.
     * @param eventLevel  the level of the event.
     * @param description the description of the event.
     *
     * @return the resolved event - null if the component wasn't found.
     */
    public MonitoredEvent
            resolveLastEventOfType(
                    final String component,
                    final String eventType,
                    final SystemEventLevel eventLevel,
                    final String description)
    {
        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        // Like the other lookups, this never creates a component, so resolving on an unknown
        // component returns null.
        if (null != events) {
            return events.resolveMostRecentEventOfType(
                    eventType, eventLevel, description);
        }
        return null;
    }

    /**
     * Remove all events of a particular type.
     *
     * @param component the component for which events will be removed.
     * @param eventType the type of events whose entries will be removed.
     *
     * @return true if any were removed - false if either no events were removed or
     * there was a problem.
     */
    public boolean
            removeAllEventsOfType(
                    final String component,
                    final String eventType)
    {
        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        // An unknown component reports false, the same as a component with no events of that type.
        return events != null ? events.removeAllEventsOfType(eventType) : false;
    }

    /**
     * Add system event information for a particular component.
     *
     * @param component    the component for which the event is being created.
     * @param eventType    the type of the event.
     * @param descriptions the descriptions of the event.
     */
    public void
            addInformation(
                    final String component,
                    final String eventType,
                    final Collection<? extends String> descriptions)
    {
        // All add methods funnel through getOrCreateMonitoredEvents, so the first event of any
        // level creates the component entry.
        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(SystemEventLevel.INFORMATION,
                        eventType, descriptions));
    }

    /**
     * Add system warning event information for a particular component.
     *
     * @param component        the component for which the event is being created.
     * @param eventType        the type of the event.
     * @param warningComment the warning message (may be null).
     */
    public void
            addWarning(
                    final String component,
                    final String eventType,
                    final String warningComment)
    {
        // A null comment becomes an empty list, so the event never receives a null description
        // collection from this overload.
        addWarning(
                component,
                eventType,
                warningComment != null ? Collections.singletonList(
                warningComment) : Collections.<String>emptyList());
    }

    /**
     * Add system warning event information for a particular component.
     *
     * @param component     the component for which the event is being created.
     * @param eventType     the type of the event.
     * @param warningMessages the warning messages.
     */
    public void
            addWarning(
                    final String component,
                    final String eventType,
                    final Collection<? extends String> warningMessages)
    {
        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(SystemEventLevel.WARNING,
                        eventType, warningMessages));
    }

    /**
     * Add system functional loss event information for a particular component.
     *
     * @param component        the component for which the event is being created.
     * @param eventType        the type of the event.
     * @param functionalDamage the warning message (may be null).
     */
    public void
            addFunctionalLoss(
                    final String component,
                    final String eventType,
                    final String functionalDamage)
    {
        addFunctionalLoss(
                component,
                eventType,
                functionalDamage != null ? Collections.singletonList(
                functionalDamage) : Collections.<String>emptyList());
    }

    /**
     * Add system functional loss event information for a particular component.
     *
     * @param component        the component for which the event is being created.
     * @param eventType        the type of the event.
     * @param functionalDamage the warning messages.
     */
    public void
            addFunctionalLoss(
                    final String component,
                    final String eventType,
                    final Collection<? extends String> functionalDamage)
    {
        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(SystemEventLevel.FUNCTIONAL_LOSS,
                        eventType, functionalDamage));
    }

    /**
     * Add system functional loss event information for a particular component.
     *
     * @param component        the component for which the event is being created.
     * @param eventType        the type of the event.
     * @param functionalDamage the warning messages (may be null).
     * @param throwable        the exception whose details are appended (may be null).
     */
    public void
            addFunctionalLoss(
                    final String component,
                    final String eventType,
                    final Collection<? extends String> functionalDamage,
                    final Throwable throwable)
    {
        // Defaulting to an empty list means the exception details always land in a new, non-null
        // collection.
        final Collection<? extends String>
                usedFunctionalDamage = functionalDamage != null ? functionalDamage : Collections.
                        <String>emptyList();

        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(SystemEventLevel.FUNCTIONAL_LOSS,
                        eventType, appendExceptionComments(
                        usedFunctionalDamage, throwable)));
    }

    /**
     * Add system event information for a particular component.
     *
     * @param component    the component for which the event is being created.
     * @param level        the level of the event.
     * @param eventType    the type of the event.
     * @param descriptions the descriptions of the event.
     */
    public void
            add(
                    final String component,
                    final SystemEventLevel level,
                    final String eventType,
                    final Collection<? extends String> descriptions)
    {
        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(level, eventType, descriptions));
    }

    /**
     * Add system event information for a particular component.
     *
     * @param component    the component for which the event is being created.
     * @param level        the level of the event.
     * @param eventType    the type of the event.
     * @param structuredData the parameterized data as structured event data; may be null
     * or empty.
     * @param descriptions the descriptions of the event.
     */
    public void
            add(
                    final String component,
                    final SystemEventLevel level,
                    final String eventType,
                    final Map<? extends String, ? extends Object> structuredData,
                    final Collection<? extends String> descriptions)
    {
        getOrCreateMonitoredEvents(component).add(
                new MonitoredEvent(level, eventType,
                        structuredData, descriptions));
    }

    /**
     * Add system event information for a particular component.
     *
     * @param component    the component for which the event is being created.
     * @param level        the level of the event.
     * @param eventType    the type of the event.
     * @param description  the description of the event.
     * @param descriptions the descriptions of the event.
     */
    public void
            add(
                    final String component,
                    final SystemEventLevel level,
                    final String eventType,
                    final String description,
                    final String... descriptions)
    {
        final Collection<? extends String> descriptionsCollection;
        // An explicit null varargs array still records the leading description on its own.
        // Otherwise the first description comes first: add(c, l, t, "a", "b", "c") gives ["a",
        // "b", "c"] with capacity 2 + 1 = 3. A null description is kept as an element.
        if (null != descriptions) {
            final Collection<String>
                    temp = new ArrayList<>(descriptions.length + 1);
            temp.add(description);
            for (String moreDescription : descriptions) {
                temp.add(moreDescription);
            }
            descriptionsCollection = temp;
        }
        else {
            descriptionsCollection = Collections.singleton(description);
        }

        add(component, level, eventType, descriptionsCollection);
    }

    /**
     * Add system event information for a particular component.
     *
     * @param component  the component for which the event is being created.
     * @param level      the level of the event.
     * @param eventType  the type of the event.
     * @param parameters the event parameters to be set in the fields of the
     *                   newly created event.
     */
    public void
            add(
                    final String component,
                    final SystemEventLevel level,
                    final String eventType,
                    final MonitoredEventParameters parameters)
    {
        if (null == parameters) {
            // The cast picks the Collection overload; a bare null would match several add
            // overloads and not compile. With no parameters the event gets a null description
            // collection.
            add(component, level, eventType, (Collection<String>) null);
        }
        else {
            add(component, level, eventType,
                    parameters.getStructuredData(), parameters.getDescriptions());
        }
    }

    /**
     * Remove all event information.
     */
    public void
            reset()
    {
        try (ReadWriteLock.LockState writeLock = getLock().lockForWrite()) {
            // Drops every component entry. The next add for a component creates it again with the
            // current maximum.
            m_events.clear();
        }
    }

    /**
     * Remove all event information for a component.
     */
    public void
            reset(
                    final String component)
    {
        try (ReadWriteLock.LockState writeLock = getLock().lockForWrite()) {
            // A later add for this component re-creates it using the current maximum, not the one
            // in force before.
            m_events.remove(component);
        }
    }

    /**
     * Append a human readable form of these events.
     *
     * @param collector the destination of the human readable string.
     * @param indents   the number of left most tab characters to add to the
     *                  information (if positive)
     *
     * @return a reference to collector.
     */
    @Override
    public StringBuilder
            buildString(
                    final StringBuilder collector,
                    final int indents)
    {
        StringUtil.label(collector, "Monitored system events", indents);

        // Iterates the list returned by getEvents(), so no lock is held while text is appended.
        for (Entry<? extends String, ? extends MonitoredEvents> entry : getEvents()) {
            StringUtil.toString(collector, "Component", entry.getKey(), indents
                    + 1);
            StringUtil.toString(collector, entry.getValue(), indents + 2);
        }

        return collector;
    }

    /**
     * Log these events.
     *
     * @param component    	the component for which events are added to the builder.
     * @param messageBuilder the collector of events - no effect if null (no component
     *                       name is logged).
     * @param indents   	the number of left most tab characters to add to the
     * information (if positive)
     */
    public void
            logEvents(
                    final String component,
                    final LogMessageBuilder messageBuilder,
                    final int indents)
    {
        // Returns before taking any lock. An unknown component adds nothing to the builder, not
        // even the header.
        if (null == messageBuilder) {
            return;
        }

        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        if (events != null) {
            StringUtil.toString(messageBuilder, "Monitored system events; Component", component, indents);
            StringUtil.toString(messageBuilder, events, indents + 1);
        }
    }

    /**
     * To the default standard string.
     *
     * @return the human readable string (same as {@link #buildString(java.lang.StringBuilder, int) }
     * with zero indents added.
     */
    @Override
    public final String
            toString()
    {
        // Builds the full dump across all components starting at zero indents.
        return buildString(new StringBuilder(512), 0).toString();
    }

    /**
     * Converts this monitor to a human readable format for a specific component.
     *
     * @param component the name of the component for which events are being
     *                  converted to a string.
     * @param indents   the number of left most tab characters to add to all of the
     *                  information of this component (if positive)
     *
     * @return the string corresponding to these events for the specified component.
     */
    public String
            toString(
                    final String component,
                    final int indents)
    {
        final StringBuilder result = new StringBuilder(512);
        StringUtil.toString(result, "Monitored system events: Component",
                component, indents);

        MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }

        // The header is written even for an unknown component, followed by a notice that it has no
        // events.
        if (null == events) {
            StringUtil.message(result,
                    "There are no events for this component", indents + 1);
            return result.toString();
        }

        StringUtil.toString(result, events, indents + 1);
        return result.toString();
    }

    /**
     * Test for the existence of a type among all OSP monitored events.
     *
     * @param eventType the type whose existence is being tested.
     *
     * @return true if the event type exists; false, otherwise.
     */
    public synchronized boolean
            typeExists(
                    final String eventType)
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            for (MonitoredEvents events : m_events.values()) {
                if (events.typeExists(eventType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test for the existence of a type.
     *
     * @param component not used; all components are searched.
     * @param eventType the type whose existence is being tested.
     *
     * @return true if the event type exists for any component; false,
     * otherwise.
     */
    public boolean
            typeExists(
                    final String component,
                    final String eventType)
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead())
        {
            // The component argument plays no part; every component is searched, exactly as in
            // typeExists(String).
            for (MonitoredEvents monitoredEvents : m_events.values()) {
                if (monitoredEvents.typeExists(eventType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extract the most recent event of the specified type.
     *
     * @param component the component for which events of a particular type are being
     *                  extracted.
     * @param eventType the type of events from which the singular most recent
     *                  event is being chosen.
     *
     * @return the singular most recent event - null if there is no event of this
     * type available.
     */
    public MonitoredEvent
            getLastEventOfType(
                    final String component,
                    final String eventType)
    {
        final MonitoredEvents events;
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            events = m_events.get(component);
        }
        return events != null ? events.getMostRecentEventOfType(eventType)
                : null;
    }

    /**
     * @return the monitored events for a component - if none exist one is created,
     * stored, and returned.
     */
    private MonitoredEvents
            getOrCreateMonitoredEvents(
                    final String component)
    {
        MonitoredEvents result;
        // Fast path: the read lock lets concurrent adders share an existing component without
        // blocking one another. The write lock is taken only when the component is missing.
        try (ReadWriteLock.LockState readLock = getLock().lockForRead()) {
            result = m_events.get(component);
        }

        if (null == result) {
            try (ReadWriteLock.LockState writeLock = getLock().lockForWrite()) {
                // Re-read under the write lock because another thread may have created the entry
                // after the read lock was released. Without this check, a second MonitoredEvents
                // would replace the first and the events already added to it would be lost.
                result = m_events.get(component);
                if (null == result) {
                    // The cap is read once, when the component is first created. A later
                    // setMaximumEventCount never changes components that already exist; it applies
                    // only to components created afterwards, including one re-created after
                    // reset(component).
                    result = new MonitoredEvents(m_maxEventCount);
                    m_events.put(component, result);
                }
            }
        }

        return result;
    }

    /**
     * Append a human readable string representation of a potential exception to an
     * exsting collection of comments, building a new collection.
     *
     * @param comments the comments to which exception comments are being added
     *                 (may be null).
     * @param t        the exception - if null, no action is taken.
     *
     * @return the new collection (if new comments were added from the exception) -
     * otherwise the input comments collection are returned unmodified.
     */
    private static Collection<? extends String>
            appendExceptionComments(
                    final Collection<? extends String> comments,
                    final Throwable t)
    {
        final Collection<? extends String> result;
        if (null == t) {
            // With no throwable the caller's collection is returned as is, and may be null.
            // addFunctionalLoss never passes null here.
            result = comments;
        }
        else {
            // The resulting comments are, in order: the caller's comments, the exception class
            // name, the message (when it differs from the class name), then one entry per stack
            // trace line. The capacity reserves two slots for the name and message.
            final String[] exceptionComments = StackUtil.getStackTrace(t);
            final Collection<String> commentsBuilder =
                    new ArrayList<>((comments != null ? comments.size() : 0) + 2
                            + exceptionComments.length);
            if (null != comments) {
                commentsBuilder.addAll(comments);
            }
            commentsBuilder.add(t.getClass().getName());
            String message = t.getLocalizedMessage();
            if (null == message) {
                message = t.getMessage();
            }
            if (null == message) {
                message = t.toString();
            }
            // Throwable.toString() yields only the class name when there is no message, so this
            // check avoids listing the name twice. For example, new IllegalStateException() adds
            // "java.lang.IllegalStateException" once, while one built with "bad" adds the name and
            // then "bad".
            if (null != message && !message.equals(t.getClass().getName())) {
                commentsBuilder.add(message);
            }
            for (String exceptionComment : exceptionComments) {
                commentsBuilder.add(exceptionComment);
            }
            result = commentsBuilder;
        }
        return result;
    }
}
