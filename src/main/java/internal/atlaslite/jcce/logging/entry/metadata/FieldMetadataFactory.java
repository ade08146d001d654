package internal.atlaslite.jcce.logging.entry.metadata;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.IField;

import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

/**
 * Creates the FieldMetadata of a field from its value type.
 */
public final class FieldMetadataFactory
{
    private FieldMetadataFactory()
    {
    }

    /**
     * @param field the field (may still be under construction: it is not called)
     * @param identifiers its names
     * @param type its value type: String, Number, Boolean, Level, an enum, Map, Instant or Date
     * @return the metadata, or null for an unsupported type
     */
    public static FieldMetadata create(final IField field, final FieldIdentifiers identifiers, final Class<?> type)
    {
        if (null == identifiers || null == type)
        {
            return null;
        }
        if (String.class == type || Number.class.isAssignableFrom(type) || Boolean.class == type
            || Level.class == type || type.isEnum() || Map.class.isAssignableFrom(type) || Instant.class == type
            || Date.class == type)
        {
            return new BasicFieldMetadata(field, identifiers, type);
        }
        return null;
    }

    private static final class BasicFieldMetadata extends FieldMetadata
    {
        BasicFieldMetadata(final IField field, final FieldIdentifiers identifiers, final Class<?> type)
        {
            super(field, identifiers, type);
        }
    }
}
