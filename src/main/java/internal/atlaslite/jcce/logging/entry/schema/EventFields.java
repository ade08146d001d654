package internal.atlaslite.jcce.logging.entry.schema;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The XDAS event part of an entry and its message.
 */
public enum EventFields implements IField
{
    FIELD_TAXONOMY(new FieldIdentifiers("taxonomy", "Taxonomy", "Tax", "Taxonomy", "taxonomy", "taxonomy"), XdasTaxonomy.class),
    FIELD_OUTCOME(new FieldIdentifiers("outcome", "Outcome", "Out", "Outcome", "outcome", "outcome"), XdasOutcome.class),
    FIELD_EVENTNAME(new FieldIdentifiers("eventName", "Event Name", "EvtName", "EventName", "eventName", "eventname"), String.class),
    FIELD_EVENTDESCRIPTION(new FieldIdentifiers("eventDescription", "Event Description", "EvtDesc", "EventDescription", "eventDescription", "eventdescription"), String.class),
    FIELD_LOGDATA(new FieldIdentifiers("logData", "Message", "Msg", "LogData", "logData", "logdata"), String.class),
    FIELD_ELAPSEDTIME(new FieldIdentifiers("elapsedTime", "Elapsed Time", "Elapsed", "ElapsedTime", "elapsedTime", "elapsedtime"), Long.class),
    FIELD_EXCEPTION(new FieldIdentifiers("exception", "Exception", "Exc", "Exception", "exception", "exception"), String.class),
    FIELD_EVENTDATA(new FieldIdentifiers("eventData", "Event Data", "EvtData", "EventData", "eventData", "eventdata"), Map.class);

    private final FieldMetadata m_metadata;

    EventFields(final FieldIdentifiers identifiers, final Class<?> type)
    {
        m_metadata = FieldMetadataFactory.create(this, identifiers, type);
        if (null == m_metadata)
        {
            throw new IllegalArgumentException("Invalid type specifier in constructor: " + type.getName());
        }
    }

    @Override
    public String getIdentifier(final FieldNameFormat format)
    {
        return m_metadata.getIdentifier(format);
    }

    @Override
    public IFieldGroup getGroup()
    {
        return EventFieldsGroup.getInstance();
    }

    @Override
    public Class<?> getType()
    {
        return m_metadata.getType();
    }

    @Override
    public FieldMetadata getMetadata()
    {
        return m_metadata;
    }

    /**
     * The group of all EventFields.
     */
    public static final class EventFieldsGroup implements IFieldGroup
    {
        private static final EventFieldsGroup INSTANCE = new EventFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("EventFieldsGroup", "Event", "Event", "EventFieldsGroup", "event", "event");

        private EventFieldsGroup()
        {
        }

        public static EventFieldsGroup getInstance()
        {
            return INSTANCE;
        }

        @Override
        public String getIdentifier(final FieldNameFormat format)
        {
            return m_identifiers.get(format);
        }

        @Override
        public Collection<IField> getGroupMembers()
        {
            return Collections.unmodifiableList(Arrays.<IField>asList(values()));
        }
    }
}
