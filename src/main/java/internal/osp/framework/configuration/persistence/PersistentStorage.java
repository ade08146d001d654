package internal.osp.framework.configuration.persistence;

import java.io.IOException;

/**
 * A tenant's persistent name/value storage. Implementations are named by {@link CFGOPersistentStorage#getJavaClass()}
 * and need a public constructor taking their configuration and the tenant.
 */
public interface PersistentStorage
{
    /**
     * @return The identifier of the storage provider (that of its configuration).
     */
    String getId();

    /**
     * @param name The value name.
     * @return The stored value, or null when there is none.
     * @throws IOException If the storage cannot be read.
     */
    String getStringValue(String name) throws IOException;

    /**
     * @param name The value name.
     * @param value The value to store.
     * @throws IOException If the storage cannot be written.
     */
    void setValue(String name, String value) throws IOException;

    /**
     * Releases the resources of the storage.
     */
    void shutdown();
}
