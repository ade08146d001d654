package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.exception.CoreLimitExceededException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Makes 16-byte RFC 4122 UUIDs: version 4 (random) or version 1 (time, clock sequence and node). A
 * version 1 factory makes at most 10000 UUIDs per millisecond and can save its state as a string to be
 * resumed later.
 */
public abstract class UUIDFactory
{
    /** 100 ns ticks from 1582-10-15 (the Gregorian reform) to 1970-01-01. */
    private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;
    /**
     * 10000 ticks of 100 ns make one millisecond, so a V1 factory can make at most 10000 UUIDs per
     * millisecond.
     */
    private static final int TICKS_PER_MILLI = 10000;
    private static final int NODE_BYTES = 6;
    private static final SecureRandom s_random = new SecureRandom();
    private static final UUIDFactory s_v4 = new RandomUUIDFactory();

    protected UUIDFactory()
    {
    }

    /**
     * @param version V4 (a shared factory) or V1 (a new factory with a random multicast node)
     * @return the factory
     * @throws UnsupportedOperationException for other versions
     */
    public static UUIDFactory getInstance(final UUIDVersion version)
    {
        // Each call makes a new factory with its own random node and clock sequence.
        if (version == UUIDVersion.V1)
        {
            byte[] node = new byte[NODE_BYTES];
            s_random.nextBytes(node);
            // Setting the multicast bit of the first byte keeps a random node from equalling a
            // real hardware address.
            node[0] |= 0x01;
            // The clock sequence is a random 14-bit value. A last time of 0 means no UUID has been
            // made yet.
            return new TimeUUIDFactory(node, s_random.nextInt() & 0x3fff, 0);
        }
        if (version == UUIDVersion.V4)
        {
            // One shared instance serves every caller, because it keeps no state.
            return s_v4;
        }
        // A null version also ends up here, and is reported as "null".
        throw new UnsupportedOperationException("UUID version " + (version != null ? version.toXml() : null)
            + " is not supported");
    }

    /**
     * @param version the version; the hardware address is used only by V1
     * @param hardwareAddress the 6-byte node of V1 UUIDs
     * @return the factory
     * @throws IllegalArgumentException if the hardware address is not 6 bytes
     * @throws UnsupportedOperationException for versions other than V1 and V4
     */
    public static UUIDFactory getInstance(final UUIDVersion version, final byte[] hardwareAddress)
    {
        // Other versions ignore the address and do not check it.
        if (version != UUIDVersion.V1)
        {
            return getInstance(version);
        }
        validateHardwareAddress(hardwareAddress);
        // The array is copied, so later changes to the caller's array do not alter the node.
        return new TimeUUIDFactory(hardwareAddress.clone(), s_random.nextInt() & 0x3fff, 0);
    }

    /**
     * @param state a state string from {@link #getState()}
     * @return a factory that resumes from the state
     * @throws IllegalArgumentException if the state is malformed
     */
    public static UUIDFactory getInstance(final String state)
    {
        // The format is "1:<12 hex digits of node>:<clock sequence>:<last ticks>". A null or empty
        // state fails the part count and is rejected.
        String[] parts = state != null ? state.split(":") : new String[0];
        if (parts.length != 4 || !UUIDVersion.V1.toXml().equals(parts[0]) || parts[1].length() != 2 * NODE_BYTES)
        {
            throw new IllegalArgumentException("Invalid UUID factory state \"" + state + "\"");
        }
        try
        {
            byte[] node = new byte[NODE_BYTES];
            for (int i = 0; i < NODE_BYTES; i++)
            {
                node[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
            }
            int clockSeq = Integer.parseInt(parts[2]);
            long last = Long.parseLong(parts[3]);
            if (clockSeq < 0 || clockSeq > 0x3fff)
            {
                throw new IllegalArgumentException("Invalid clock sequence in UUID factory state \"" + state + "\"");
            }
            // A clock at or behind the saved time could repeat old UUIDs. The clock sequence
            // therefore advances (0x3fff wraps to 0), and the saved time is dropped so the first
            // new UUID does not count as a step back.
            if (currentTicks() <= last)
            {
                // RFC 4122 section 4.2.1: the clock is behind the saved time
                clockSeq = (clockSeq + 1) & 0x3fff;
                last = 0;
            }
            return new TimeUUIDFactory(node, clockSeq, last);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Invalid UUID factory state \"" + state + "\"", e);
        }
    }

    /**
     * @return true if factories of the version have state to save (V1 only)
     */
    public static boolean doesVersionRequireState(final UUIDVersion version)
    {
        return version == UUIDVersion.V1;
    }

    /**
     * @param address a hardware (MAC) address
     * @throws IllegalArgumentException if the address is not 6 bytes long
     */
    public static void validateHardwareAddress(final byte[] address)
    {
        if (address == null || address.length != NODE_BYTES)
        {
            throw new IllegalArgumentException("A UUID hardware address must be " + NODE_BYTES + " bytes (48 bits); found "
                + (address == null ? "none" : address.length + " bytes"));
        }
    }

    /**
     * @param uuid the 16 bytes of a UUID
     * @return the UUID as {@link UUID}
     * @throws IllegalArgumentException if uuid is not 16 bytes
     */
    public static UUID toJava(final byte[] uuid)
    {
        if (uuid == null || uuid.length != 16)
        {
            throw new IllegalArgumentException("A UUID has 16 bytes");
        }
        ByteBuffer bb = ByteBuffer.wrap(uuid);
        // The bytes are read big-endian: the first 8 become the most significant half.
        return new UUID(bb.getLong(), bb.getLong());
    }

    /**
     * @return a new UUID of 16 bytes
     * @throws CoreLimitExceededException if too many UUIDs were asked for in this millisecond; retry later
     */
    public abstract byte[] newUUID() throws CoreLimitExceededException;

    /**
     * @return the state to resume from with {@link #getInstance(String)}, or null when the version has none
     */
    public String getState()
    {
        return null;
    }

    /**
     * Ticks only have millisecond precision, so the last four decimal digits are always 0. newUUID
     * fills them by counting up.
     */
    private static long currentTicks()
    {
        return System.currentTimeMillis() * TICKS_PER_MILLI + GREGORIAN_OFFSET;
    }

    /** Version 4: random. */
    private static final class RandomUUIDFactory extends UUIDFactory
    {
        @Override
        public byte[] newUUID()
        {
            byte[] b = new byte[16];
            s_random.nextBytes(b);
            // Byte 6 gets version nibble 4 and byte 8 gets variant bits 10. The other 122 bits
            // stay random.
            b[6] = (byte) ((b[6] & 0x0f) | 0x40);
            b[8] = (byte) ((b[8] & 0x3f) | 0x80);
            return b;
        }
    }

    /** Version 1: time, clock sequence and node. */
    private static final class TimeUUIDFactory extends UUIDFactory
    {
        private final byte[] m_node;
        private int m_clockSeq;
        private long m_last;

        TimeUUIDFactory(final byte[] node, final int clockSeq, final long last)
        {
            m_node = node;
            m_clockSeq = clockSeq;
            m_last = last;
        }

        /**
         * Synchronized, so that reading and updating m_last and m_clockSeq is one step across
         * threads.
         */
        @Override
        public synchronized byte[] newUUID() throws CoreLimitExceededException
        {
            long now = currentTicks();
            long ts = now;
            if (now <= m_last)
            {
                // In the same millisecond as the last UUID, the time steps one tick past the last
                // one. If the clock went back to an earlier millisecond, the time stays behind and
                // the bumped clock sequence keeps the UUIDs distinct.
                if (now / TICKS_PER_MILLI == m_last / TICKS_PER_MILLI)
                {
                    ts = m_last + 1;
                    // The 10001st UUID in a millisecond would spill into the next millisecond. It
                    // is refused and m_last is left unchanged, so the caller can retry.
                    if (ts / TICKS_PER_MILLI != now / TICKS_PER_MILLI)
                    {
                        throw new CoreLimitExceededException("More than " + TICKS_PER_MILLI
                            + " UUIDs requested in one millisecond");
                    }
                }
                else
                {
                    // the clock went back
                    m_clockSeq = (m_clockSeq + 1) & 0x3fff;
                }
            }
            // The time is stored even when it is behind the old value, so after a clock step back,
            // later calls compare against the new time.
            m_last = ts;
            ByteBuffer bb = ByteBuffer.allocate(16);
            // Layout: the low 32 bits of time, the middle 16, then the top 12 under version nibble
            // 1.
            bb.putInt((int) ts);
            bb.putShort((short) (ts >>> 32));
            bb.putShort((short) (((ts >>> 48) & 0x0fff) | 0x1000));
            // Variant bits 10 sit above the 14-bit clock sequence, then the 6-byte node follows,
            // making 16 bytes in all.
            bb.put((byte) (0x80 | (m_clockSeq >>> 8)));
            bb.put((byte) m_clockSeq);
            bb.put(m_node);
            return bb.array();
        }

        /**
         * Synchronized, so the clock sequence and last time come from the same moment.
         */
        @Override
        public synchronized String getState()
        {
            StringBuilder sb = new StringBuilder(UUIDVersion.V1.toXml()).append(':');
            for (byte b : m_node)
            {
                // Each byte becomes two lowercase hex digits; for example 0x0A gives "0a", which
                // getInstance(String) reads back.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.append(':').append(m_clockSeq).append(':').append(m_last).toString();
        }
    }
}
