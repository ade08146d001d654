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
 * Leading fields of every entry: preamble, tracking id, thread and call site.
 */
public enum PreambleFields implements IField
{
    FIELD_PREAMBLE(new FieldIdentifiers("preamble", "Preamble", "Pre", "Preamble", "preamble", "preamble"), String.class),
    FIELD_AUTH_TRACKING(new FieldIdentifiers("authTracking", "Authentication Tracking Id", "AuthTrk", "AuthTrackingId", "authTracking", "authtracking"), String.class),
    FIELD_THREAD(new FieldIdentifiers("thread", "Thread", "Thr", "Thread", "thread", "thread"), String.class),
    FIELD_SOURCE_CLASS(new FieldIdentifiers("sourceClass", "Source Class", "SrcCls", "SourceClass", "sourceClass", "sourceclass"), String.class),
    FIELD_SOURCE_METHOD(new FieldIdentifiers("sourceMethod", "Source Method", "SrcMth", "SourceMethod", "sourceMethod", "sourcemethod"), String.class);

    private final FieldMetadata m_metadata;

    PreambleFields(final FieldIdentifiers identifiers, final Class<?> type)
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
        return PreambleFieldsGroup.getInstance();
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
     * The group of all PreambleFields.
     */
    public static final class PreambleFieldsGroup implements IFieldGroup
    {
        private static final PreambleFieldsGroup INSTANCE = new PreambleFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("PreambleFieldsGroup", "Preamble", "Preamble", "PreambleFieldsGroup", "preamble", "preamble");

        private PreambleFieldsGroup()
        {
        }

        public static PreambleFieldsGroup getInstance()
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
