package internal.atlaslite.jcce.logging.entry.schema;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Who caused the event (e.g. the HTTP client).
 */
public enum InitiatorFields implements IField
{
    FIELD_INITIATORNAME(new FieldIdentifiers("initiatorName", "Initiator Name", "InitName", "InitiatorName", "initiatorName", "initiatorname"), String.class),
    FIELD_INITIATORSYSADDR(new FieldIdentifiers("initiatorSysAddr", "Initiator System Address", "InitAddr", "InitiatorSysAddr", "initiatorSysAddr", "initiatorsysaddr"), String.class),
    FIELD_INITIATORSYSNAME(new FieldIdentifiers("initiatorSysName", "Initiator System Name", "InitSys", "InitiatorSysName", "initiatorSysName", "initiatorsysname"), String.class),
    FIELD_INITIATORDOMAIN(new FieldIdentifiers("initiatorDomain", "Initiator Domain", "InitDom", "InitiatorDomain", "initiatorDomain", "initiatordomain"), String.class),
    FIELD_INITIATORPORT(new FieldIdentifiers("initiatorPort", "Initiator Port", "InitPort", "InitiatorPort", "initiatorPort", "initiatorport"), Integer.class),
    FIELD_INITIATORSVCNAME(new FieldIdentifiers("initiatorSvcName", "Initiator Service Name", "InitSvc", "InitiatorSvcName", "initiatorSvcName", "initiatorsvcname"), String.class),
    FIELD_INITIATORSVCCOMP(new FieldIdentifiers("initiatorSvcComp", "Initiator Service Component", "InitComp", "InitiatorSvcComp", "initiatorSvcComp", "initiatorsvccomp"), String.class);

    private final FieldMetadata m_metadata;

    InitiatorFields(final FieldIdentifiers identifiers, final Class<?> type)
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
        return InitiatorFieldsGroup.getInstance();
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
     * The group of all InitiatorFields.
     */
    public static final class InitiatorFieldsGroup implements IFieldGroup
    {
        private static final InitiatorFieldsGroup INSTANCE = new InitiatorFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("InitiatorFieldsGroup", "Initiator", "Initiator", "InitiatorFieldsGroup", "initiator", "initiator");

        private InitiatorFieldsGroup()
        {
        }

        public static InitiatorFieldsGroup getInstance()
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
