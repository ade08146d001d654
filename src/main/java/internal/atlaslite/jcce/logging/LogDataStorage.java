package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.entry.IField;

import java.util.Map;

/**
 * Log field values keyed by field.
 */
public interface LogDataStorage
{
    /**
     * @return the live map of values
     */
    Map<IField, Object> getValues();

    /**
     * Copies (overwrites) all values of other into this storage.
     */
    void copyFrom(LogDataStorage other);
}
