package internal.osp.framework.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.servlet.EmbeddedWebapp;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two cluster nodes of tenant t1 with the same tenant keys: this JVM and a second JVM (ClusterNode), on a multicast
 * channel of the loopback interface. Send address ::1: every datagram on loopback comes from 127.0.0.1, which a node
 * with send address 127.0.0.1 drops as its own; on loopback a node also hears (and answers) its own messages.
 */
class ClusterMessagingTest
{
    private static final String GROUP = "239.14.4.3";

    @TempDir
    static Path s_dir;

    private static EmbeddedWebapp s_node;

    private static Process s_other;

    private static int s_port;

    @BeforeAll
    static void start() throws Exception
    {
        // Binding port 0 and closing the socket finds a free UDP port for the channel. Another
        // process could take it before the nodes bind.
        try (DatagramSocket socket = new DatagramSocket(0))
        {
            s_port = socket.getLocalPort();
        }
        // A null keystore lets this node create t1's keys; the second node then gets a copy of
        // that file.
        s_node = ClusterNode.start(s_dir.resolve("a"), null, GROUP, s_port);
        final Path out = s_dir.resolve("b.out");
        // The second JVM uses this test's class path. Its output goes to b.out, which the wait
        // below reads.
        s_other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), ClusterNode.class.getName(), s_dir.resolve("b").toString(),
            s_node.getWebapp().resolve("WEB-INF/certs/t1-keys.p12").toString(), GROUP, Integer.toString(s_port))
            .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Waits up to 60 s for "started" or for the process to exit; the assertion below reports
        // which happened.
        await(60, () -> Files.readString(out).contains("started") || !s_other.isAlive());
        assertTrue(s_other.isAlive(), Files.readString(out));
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (s_other != null)
        {
            // Closing its standard input ends the node's read loop, so it can shut down by itself.
            s_other.getOutputStream().close();
            // Killed only if it has not ended within 10 s.
            if (!s_other.waitFor(10, TimeUnit.SECONDS))
                s_other.destroy();
        }
        s_node.close();
    }

    private static void await(final int seconds, final Callable<Boolean> condition) throws Exception
    {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // On timeout the wait simply returns, so each caller asserts the condition afterwards.
        while (!condition.call() && System.nanoTime() < end)
            Thread.sleep(100);
    }

    private static String otherLog() throws Exception
    {
        return Files.readString(s_dir.resolve("b/logs/osp.log"));
    }

    private static long acknowledgements()
    {
        // Sums the acknowledgement counts of t1 across all entries of that subtype.
        return ClusterMessagingManager.getInstance().getMessageCounts("t1").stream()
            .filter(count -> count.getSubtype() == ClusterUpdateAcknowledgeMessage.subtype()).mapToLong(ClusterMessageCount::getCount).sum();
    }

    @Test
    void otherNodeAcknowledgesTheUpdateRequest() throws Exception
    {
        // a second user of the tenant's channel unregisters: the channel stays open for the tenant
        ClusterMessagingManager.getInstance().registerChannel(InetAddress.getByName(GROUP), s_port, null, 0).unregister();
        // The request goes out on t1's channel, which must still be open after the unregister
        // above.
        OSPContext.getOSPContext().getTenant("t1").requestClusterUpdate();

        // this node's own acknowledgement and the other node's
        await(5, () -> acknowledgements() == 2);
        assertEquals(2, acknowledgements(), ClusterMessagingManager.getInstance().getMessageCounts("t1").toString());
        assertTrue(otherLog().contains("Send cluster update message task starting.."), otherLog());
    }

    @Test
    void requestSignedWithAnotherKeyIsRefused() throws Exception
    {
        final OSPTenant tenant = OSPContext.getOSPContext().getTenant("t1");
        // a request of tenant t1 whose MAC and encryption key is one generated here, sent on this node's channel
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 256-bit AES key that the other node does not hold.
        generator.init(256);
        final Object key = generator.generateKey();
        // Every method of the proxy returns the same key, whatever is asked of it.
        final CryptoProvider otherKeys = new CryptoProvider((KeyLibrary)Proxy.newProxyInstance(KeyLibrary.class.getClassLoader(),
            new Class<?>[] { KeyLibrary.class }, (proxy, method, args) -> key));
        final ClusterMessage forged = new ClusterMessage(ClusterMessage.TYPE_REQUEST_UPDATE, ClusterUpdateRequestMessage.subtype(), "t1",
            System.currentTimeMillis() + 60000L, tenant.getClusterCryptoParams(), otherKeys)
        {
            @Override
            protected void serializeSpecificData(final BinaryOutputStream bos, final InputStream tag)
            {
                // a request has no data of its own
            }
        };
        ClusterMessagingManager.getInstance().sendMessage(tenant.getClusterChannelHandle(), forged);

        // The other node must reject the forged request at MAC validation.
        await(5, () -> otherLog().contains("MAC validation failed"));
        assertTrue(otherLog().contains("Unexpected error de-serializing message: " + ClusterMessageCryptoException.class.getName()
            + ": MAC validation failed"), otherLog());
    }
}
