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
 * Who observed and recorded the event (this server).
 */
public enum ObserverFields implements IField
{
    FIELD_OBSERVERID(new FieldIdentifiers("observerId", "Observer Id", "ObsId", "ObserverId", "observerId", "observerid"), String.class),
    FIELD_OBSERVERSVCNAME(new FieldIdentifiers("observerSvcName", "Observer Service Name", "ObsSvc", "ObserverSvcName", "observerSvcName", "observersvcname"), String.class),
    FIELD_OBSERVERTENANTNAME(new FieldIdentifiers("observerTenantName", "Observer Tenant Name", "ObsTen", "ObserverTenantName", "observerTenantName", "observertenantname"), String.class),
    FIELD_OBSERVERSYSADDR(new FieldIdentifiers("observerSysAddr", "Observer System Address", "ObsAddr", "ObserverSysAddr", "observerSysAddr", "observersysaddr"), String.class),
    FIELD_OBSERVERSYSNAME(new FieldIdentifiers("observerSysName", "Observer System Name", "ObsSys", "ObserverSysName", "observerSysName", "observersysname"), String.class),
    FIELD_OBSERVERDOMAIN(new FieldIdentifiers("observerDomain", "Observer Domain", "ObsDom", "ObserverDomain", "observerDomain", "observerdomain"), String.class),
    FIELD_OBSERVERSVCCOMP(new FieldIdentifiers("observerSvcComp", "Observer Service Component", "ObsComp", "ObserverSvcComp", "observerSvcComp", "observersvccomp"), String.class);

    private final FieldMetadata m_metadata;

    ObserverFields(final FieldIdentifiers identifiers, final Class<?> type)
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
        return ObserverFieldsGroup.getInstance();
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
     * The group of all ObserverFields.
     */
    public static final class ObserverFieldsGroup implements IFieldGroup
    {
        private static final ObserverFieldsGroup INSTANCE = new ObserverFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("ObserverFieldsGroup", "Observer", "Observer", "ObserverFieldsGroup", "observer", "observer");

        private ObserverFieldsGroup()
        {
        }

        public static ObserverFieldsGroup getInstance()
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
