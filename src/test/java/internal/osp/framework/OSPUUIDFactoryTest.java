/*
 * Tests OSPUUIDFactory on a hand-built tenant whose configuration and storage provider come from
 * test fields, so each test controls the UUID version, the hardware address and whether any
 * storage exists. The first test draws 200000 version 1 UUIDs, checks their order and uniqueness,
 * and then checks that shutdown saves state which a new factory resumes from. The second checks
 * three things: a changed address discards the saved state, a state ahead of the clock changes the
 * clock sequence, and a tenant without storage cannot build a factory.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOUUIDFactory;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Makes tenant UUIDs as OSPTenant.startTenant does (new OSPUUIDFactory(tenant), then newUUID), with the factory state
 * kept in the tenant's storage provider across a restart.
 */
class OSPUUIDFactoryTest
{
    private static final byte[] NODE = { 0x02, 0x11, 0x22, 0x33, 0x44, 0x55 };

    /**
     * Backs the proxy storage; a restarted factory reads here what the previous one wrote.
     */
    private final Map<String, String> m_storage = new HashMap<>();
    private final CFGOUUIDFactory m_config = new CFGOUUIDFactory();
    /**
     * Set to false to make getStorageProvider return null.
     */
    private boolean m_hasStorage = true;

    /** A global tenant (no OSPContext) whose configuration holds m_config and whose storage provider is m_storage. */
    private OSPTenant tenant()
    {
        final CFGOTenant config = new CFGOTenant("t", "t");
        config.setUUIDFactoryConfig(m_config);
        // Dynamic proxy: setValue puts into m_storage, and any other method is answered as a
        // lookup of its first argument in m_storage.
        final PersistentStorage storage = (PersistentStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { PersistentStorage.class },
            (p, m, a) -> m.getName().equals("setValue") ? m_storage.put((String) a[0], (String) a[1])
                : m_storage.get(a[0]));
        // The anonymous subclass overrides only the configuration and storage lookups; the storage
        // name passed in is ignored.
        return new OSPTenant("t", true)
        {
            @Override
            public CFGOTenant getTenantConfiguration()
            {
                return config;
            }

            @Override
            public PersistentStorage getStorageProvider(final String name)
            {
                return m_hasStorage ? storage : null;
            }
        };
    }

    private static UUID uuid(final OSPUUIDFactory factory)
    {
        return UUIDFactory.toJava(factory.newUUID());
    }

    private static byte[] node(final UUID u)
    {
        // The node is the low 48 bits, that is bytes 2 to 8 of the eight bytes of the least
        // significant long.
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(u.getLeastSignificantBits()).array(), 2, 8);
    }

    @Test
    void version1UuidsAreOrderedAndARestartedFactoryResumesFromTheSavedState() throws Exception
    {
        m_config.setVersion(UUIDVersion.V1);
        m_config.setHardwareAddress(NODE);
        final OSPUUIDFactory first = new OSPUUIDFactory(tenant());
        final Set<UUID> seen = new HashSet<>();
        long last = 0;
        UUID u = null;
        // More than the 10000 a millisecond allowed: newUUID waits for the next millisecond.
        for (int i = 0; i < 200000; i++)
        {
            u = uuid(first);
            assertEquals(1, u.version());
            assertEquals(2, u.variant());
            assertArrayEquals(NODE, node(u));
            // The timestamp must rise strictly, so no two UUIDs share a time value, and seen.add
            // fails on any repeated UUID.
            assertTrue(u.timestamp() > last && seen.add(u), u.toString());
            last = u.timestamp();
        }
        first.shutdown();
        // The state is saved under uuid.version and uuid.factory.state, and the latter ends with
        // the last timestamp handed out.
        assertEquals("1", m_storage.get("uuid.version"));
        assertTrue(m_storage.get("uuid.factory.state").endsWith(":" + last), m_storage.toString());

        // The restarted factory keeps the clock sequence and goes on after the last saved time.
        Thread.sleep(2);
        final UUID resumed = uuid(new OSPUUIDFactory(tenant()));
        assertEquals(u.clockSequence(), resumed.clockSequence());
        assertTrue(resumed.timestamp() > last);

        // Version 4: random, no state.
        m_config.setVersion(UUIDVersion.V4);
        // Only version and variant are checked here, because java.util.UUID allows timestamp()
        // only on version 1.
        final UUID random = uuid(new OSPUUIDFactory(tenant()));
        assertEquals(4, random.version());
        assertEquals(2, random.variant());
    }

    @Test
    void savedStateIsDroppedForAnotherAddressAndAClockBehindBumpsTheSequence() throws Exception
    {
        m_config.setVersion(UUIDVersion.V1);
        m_config.setHardwareAddress(NODE);
        final OSPUUIDFactory first = new OSPUUIDFactory(tenant());
        // One UUID and then shutdown, so that state carrying the first address is saved.
        first.newUUID();
        first.shutdown();

        final byte[] other = NODE.clone();
        other[5] = 0x66;
        m_config.setHardwareAddress(other);
        // The new address appears in the UUID, which shows the state saved with the old address
        // was not taken over.
        assertArrayEquals(other, node(uuid(new OSPUUIDFactory(tenant()))));

        // A state saved ahead of the clock: RFC 4122 4.2.1, a new clock sequence.
        final long future = System.currentTimeMillis() * 10000 + 0x01B21DD213814000L + 600_000_000L;
        // The state string reads version:node:clock sequence:time; sequence 16383 bumped by one
        // wraps to 0 in 14 bits, and the new UUID takes the real clock, which is below the saved
        // time.
        final UUID behind = UUIDFactory.toJava(UUIDFactory.getInstance("1:021122334455:16383:" + future).newUUID());
        assertEquals(0, behind.clockSequence());
        assertTrue(behind.timestamp() < future);
        // A state string whose version is 4 is refused.
        assertThrows(IllegalArgumentException.class, () -> UUIDFactory.getInstance("4:021122334455:1:1"));

        m_hasStorage = false;
        // Without a storage provider the constructor throws rather than producing a factory.
        assertThrows(CoreInitializationException.class, () -> new OSPUUIDFactory(tenant()));
    }
}
