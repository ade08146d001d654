package internal.atlaslite.jcce.logging.entry.schema;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;
import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Severity and time of an entry.
 */
public enum LevelFields implements IField
{
    FIELD_LEVEL(new FieldIdentifiers("level", "Level", "Lvl", "Level", "level", "level"), Level.class),
    FIELD_TIMESTAMP(new FieldIdentifiers("timestamp", "Time Stamp", "Time", "TimeStamp", "timestamp", "timestamp"), Instant.class);

    private final FieldMetadata m_metadata;

    LevelFields(final FieldIdentifiers identifiers, final Class<?> type)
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
        return LevelFieldsGroup.getInstance();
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
     * The group of all LevelFields.
     */
    public static final class LevelFieldsGroup implements IFieldGroup
    {
        private static final LevelFieldsGroup INSTANCE = new LevelFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("LevelFieldsGroup", "Level", "Level", "LevelFieldsGroup", "level", "level");

        private LevelFieldsGroup()
        {
        }

        public static LevelFieldsGroup getInstance()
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
