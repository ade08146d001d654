/*
 * Immutable key pairing a group address with a port: equality compares both values, and the hash
 * is computed once in the constructor because neither field can change afterwards.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HashCodeUtil;

import java.net.InetAddress;

class ChannelKey implements HasBuildString
{
    private final InetAddress m_groupAddress;
    private final int m_port;
    private final int m_hash;

    ChannelKey(final InetAddress groupAddress, final int port)
    {
        m_groupAddress = groupAddress;
        m_port = port;
        // Hash mixes the address first and then the port, starting from 0, so equal keys built
        // separately get equal hashes.
        m_hash = HashCodeUtil.hash(HashCodeUtil.hash(0, m_groupAddress), m_port);
    }

    public InetAddress getGroupAddress()
    {
        return m_groupAddress;
    }

    public int getPort()
    {
        return m_port;
    }

    @Override
    public int hashCode()
    {
        return m_hash;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) return true;
        if (obj instanceof ChannelKey)
            return getGroupAddress().equals(((ChannelKey)obj).getGroupAddress()) && getPort() == ((ChannelKey)obj).getPort();
        return false;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        // Writes the host address, a colon and the port on one line; the indent argument is not
        // used.
        sb.append(getGroupAddress().getHostAddress()).append(':').append(getPort());
        return sb;
    }

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(32), 0).toString();
    }
}
