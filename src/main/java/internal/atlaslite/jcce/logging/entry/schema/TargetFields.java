/*
 * Declares the target-side log entry fields as enum constants, each built from its identifiers and
 * a value type. The constructor hands these to FieldMetadataFactory and keeps the result, and the
 * accessors delegate to that metadata. Every constant reports the one shared TargetFieldsGroup as
 * its group, and that group lists all constants in declaration order.
 */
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
import java.util.Map;

/**
 * What the event acted upon.
 */
public enum TargetFields implements IField
{
    FIELD_TARGETSYSADDR(new FieldIdentifiers("targetSysAddr", "Target System Address", "TgtAddr", "TargetSysAddr", "targetSysAddr", "targetsysaddr"), String.class),
    FIELD_TARGETSYSNAME(new FieldIdentifiers("targetSysName", "Target System Name", "TgtSys", "TargetSysName", "targetSysName", "targetsysname"), String.class),
    FIELD_TARGETDOMAIN(new FieldIdentifiers("targetDomain", "Target Domain", "TgtDom", "TargetDomain", "targetDomain", "targetdomain"), String.class),
    /**
     * targetPort is the only Integer-typed field and targetData the only Map-typed one; the rest
     * hold Strings.
     */
    FIELD_TARGETPORT(new FieldIdentifiers("targetPort", "Target Port", "TgtPort", "TargetPort", "targetPort", "targetport"), Integer.class),
    FIELD_TARGETSVCNAME(new FieldIdentifiers("targetSvcName", "Target Service Name", "TgtSvc", "TargetSvcName", "targetSvcName", "targetsvcname"), String.class),
    FIELD_TARGETSVCCOMP(new FieldIdentifiers("targetSvcComp", "Target Service Component", "TgtComp", "TargetSvcComp", "targetSvcComp", "targetsvccomp"), String.class),
    FIELD_TARGETDATA(new FieldIdentifiers("targetData", "Target Data", "TgtData", "TargetData", "targetData", "targetdata"), Map.class);

    private final FieldMetadata m_metadata;

    TargetFields(final FieldIdentifiers identifiers, final Class<?> type)
    {
        // The factory receives this constant while its metadata field is still unset.
        m_metadata = FieldMetadataFactory.create(this, identifiers, type);
        // A null result means the factory rejected the type; throwing here fails enum
        // initialization, so the error appears at first use of TargetFields.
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
        // Every constant returns the same singleton instance.
        return TargetFieldsGroup.getInstance();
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
     * The group of all TargetFields.
     */
    public static final class TargetFieldsGroup implements IFieldGroup
    {
        /**
         * Created eagerly when the nested class is initialized, so getInstance never returns null.
         */
        private static final TargetFieldsGroup INSTANCE = new TargetFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("TargetFieldsGroup", "Target", "Target", "TargetFieldsGroup", "target", "target");

        private TargetFieldsGroup()
        {
        }

        public static TargetFieldsGroup getInstance()
        {
            return INSTANCE;
        }

        @Override
        public String getIdentifier(final FieldNameFormat format)
        {
            // The group's own names come from its fixed FieldIdentifiers, not from any member
            // field.
            return m_identifiers.get(format);
        }

        @Override
        public Collection<IField> getGroupMembers()
        {
            // values() yields a fresh array on each call, so each call wraps a new read-only list
            // that callers cannot modify.
            return Collections.unmodifiableList(Arrays.<IField>asList(values()));
        }
    }
}
