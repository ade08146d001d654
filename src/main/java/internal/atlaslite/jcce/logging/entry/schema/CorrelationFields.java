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
 * Correlation ids of an entry.
 */
public enum CorrelationFields implements IField
{
    FIELD_TRANSACTIONID(new FieldIdentifiers("transactionId", "Transaction Id", "TxnId", "TransactionId", "transactionId", "transactionid"), String.class);

    private final FieldMetadata m_metadata;

    CorrelationFields(final FieldIdentifiers identifiers, final Class<?> type)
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
        return CorrelationFieldsGroup.getInstance();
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
     * The group of all CorrelationFields.
     */
    public static final class CorrelationFieldsGroup implements IFieldGroup
    {
        private static final CorrelationFieldsGroup INSTANCE = new CorrelationFieldsGroup();

        private final FieldIdentifiers m_identifiers =
            new FieldIdentifiers("CorrelationFieldsGroup", "Correlation", "Correlation", "CorrelationFieldsGroup", "correlation", "correlation");

        private CorrelationFieldsGroup()
        {
        }

        public static CorrelationFieldsGroup getInstance()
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
