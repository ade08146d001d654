package internal.osp.framework.cluster;

import internal.osp.framework.servlet.EmbeddedWebapp;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A cluster node for ClusterMessagingTest: the example webapp whose tenant t1 has its cluster enabled on a multicast
 * channel of the loopback interface. {@code main(base, keystore, group, port)} starts the second node in its own JVM
 * with a copy of the first node's tenant keystore, prints "started" and runs until its standard input closes.
 */
public final class ClusterNode
{
    static EmbeddedWebapp start(final Path base, final Path keystore, final String group, final int port) throws Exception
    {
        return EmbeddedWebapp.start(base, webapp -> {
            final Path tenantcfg = webapp.resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
            // sendAddress ::1 keeps the node from dropping the other node's datagrams on loopback
            // as its own.
            EmbeddedWebapp.edit(tenantcfg, "</ospcfg:Tenant>",
                "<ospcfg:Cluster enabled=\"true\"><ospcfg:MulticastChannel groupAddress=\"" + group + "\" port=\"" + port
                    + "\" sendAddress=\"::1\"/></ospcfg:Cluster></ospcfg:Tenant>");
            // The copy happens before the start, so both nodes use the same tenant keys.
            if (keystore != null)
                Files.copy(keystore, webapp.resolve("WEB-INF/certs/t1-keys.p12"));
        });
    }

    public static void main(final String[] args) throws Exception
    {
        try (EmbeddedWebapp node = start(Path.of(args[0]), Path.of(args[1]), args[2], Integer.parseInt(args[3])))
        {
            System.out.println("started");
            System.out.flush();
            // read returns -1 only when the input is closed.
            while (System.in.read() >= 0)
            {
                // runs until the test closes the input
            }
        }
    }
}
