/*
 * Starts one embedded webapp for all tests, whose setup writes a PKCS12 truststore holding a
 * trusted and an already-expired self-signed certificate and registers it in ospcfg.xml as the
 * tlsTrust keystore. The tests check three things: tenant t1's keystore is generated and then
 * reloaded, a wrong tenant keystore password is handled under mitigation and under strict
 * validation, and TLS connections go through OSP_SSLSocketFactory to short-lived local servers.
 * Tests that change configuration go through restartWith and undo their edits in finally blocks,
 * so the shared webapp is back in its starting configuration for the next test.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.framework.crypto.SelfSignedKeyPairFactory;
import internal.osp.framework.crypto.SelfSignedKeyPairFactory.KeyCertData;
import internal.osp.framework.servlet.EmbeddedWebapp;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tenant keys and system trust through the web start: the tenant keystore created, then loaded, a wrong keystore
 * password; the system truststore of ospcfg.xml behind OSP_SSLSocketFactory and its certificate-expiry check.
 */
class TenantKeysAndTrustTest
{
    /**
     * One password for the truststore written at start, the tenant keystore read back in the first
     * test, and the throwaway server key entries in connect; the tlsTrust element names the same
     * value.
     */
    private static final char[] PW = "changeit".toCharArray();

    /**
     * Valid for 30 days and stored in the truststore, so a server presenting it passes the
     * handshake.
     */
    private static final KeyCertData TRUSTED = pair("CN=trusted", 30);

    /**
     * A validity of -1 days gives a certificate that has already expired, as the
     * CertificateExpiredException in the expiry test shows. It is still in the truststore, so only
     * the expiry check refuses it.
     */
    private static final KeyCertData EXPIRED = pair("CN=expired", -1);

    /**
     * A static TempDir is shared by every test of the class and exists before the BeforeAll method
     * runs.
     */
    @TempDir
    static Path s_dir;

    private static EmbeddedWebapp s_webapp;

    @BeforeAll
    static void start() throws Exception
    {
        // The trust test finds trust.p12 without any restart, so these file edits are in place
        // when the framework starts.
        s_webapp = EmbeddedWebapp.start(s_dir, webapp -> {
            final KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with null initializes an empty keystore; entries cannot be set before this
            // call.
            trust.load(null, null);
            trust.setCertificateEntry("trusted", TRUSTED.getCertificate());
            trust.setCertificateEntry("expired", EXPIRED.getCertificate());
            try (OutputStream out = Files.newOutputStream(webapp.resolve("WEB-INF/certs/trust.p12")))
            {
                trust.store(out, PW);
            }
            final Path ospcfg = webapp.resolve("WEB-INF/conf/current/ospcfg.xml");
            // Replaces the text "<ospcfg:Reference" with the KeyStore element followed by that
            // same text, so the Reference element stays and the trust entry sits just before it.
            EmbeddedWebapp.edit(ospcfg, "<ospcfg:Reference", "<ospcfg:KeyStore use=\"tlsTrust\" "
                + "keyStore=\"trust.p12\" type=\"PKCS12\" keyStorePassword=\"changeit\"/><ospcfg:Reference");
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_webapp.close();
    }

    @Test
    void tenantKeystoreIsCreatedWithASelfSignedPairAndKeysThenLoaded() throws Exception
    {
        // The tenant's keys are the standard implementation, which keeps them in t1-keys.p12 under
        // the certs folder.
        assertInstanceOf(StandardKeysImpl.class, OSPContext.getOSPContext().getTenant("t1").getKeys());
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(s_webapp.getWebapp().resolve("WEB-INF/certs/t1-keys.p12")))
        {
            // Loading with PW succeeds only if the framework wrote the tenant keystore with that
            // same password.
            keys.load(in, PW);
        }
        final X509Certificate cert = (X509Certificate)keys.getCertificate("t1");
        // Verifying the certificate with its own public key passes only for a self-signed
        // certificate.
        cert.verify(cert.getPublicKey());
        assertTrue(keys.containsAlias("t1.SymmetricKey-AES-121") && keys.containsAlias("t1.SymmetricKey-HmacSHA512-114"));
        // The first start generated the symmetric keys, since no tenant keystore existed yet.
        assertTrue(s_webapp.readLog().contains("Generating new symmetric keys for application t1."));

        // With both from and to empty, the call serves as a plain restart, and the log it returns
        // covers only that stop and start.
        final String log = restartWith("ospcfg.xml", "", "");
        // The second start finds the keystore and loads it, so nothing is generated again.
        assertTrue(log.contains("Loaded keystore:\n  Keystore: t1-keys.p12") && !log.contains("Generating"), log);
        // The signing certificate alias of the tenant's key library resolves to the same
        // certificate that was read from the file.
        assertEquals(cert, OSPContext.getOSPContext().getTenant("t1").getKeyLibrary().getCertificate("internal.osp.framework.signing-cert"));
    }

    @Test
    void wrongTenantKeystorePasswordFallsBackToDefaultKeysOrFailsTheTenant() throws Exception
    {
        // The strict replacement adds mitigateValidationErrors="false" to the root OSP element.
        final String wrong = "keyStorePassword=\"wrong\"", strict = "<ospcfg:OSP mitigateValidationErrors=\"false\" ";
        try
        {
            // Under the default mitigation, the tenant still starts with a warning and falls back
            // to a generated default keystore.
            String log = restartWith("t1/tenantcfg.xml", "keyStorePassword=\"changeit\"", wrong);
            assertTrue(log.contains("handleRequiredKeystore Loading configured keystore for signing keys failed\n  internal.osp.framework."
                + "exception.OSPKeyStoreUnavailableException: Unable to read key store: t1-keys.p12\n  Caused by: java.io.IOException: "
                + "keystore password was incorrect") && log.contains("WARNING [Tenant t1]"), log);
            assertTrue(Files.isRegularFile(s_webapp.getWebapp().resolve("WEB-INF/certs/t1-tenant-default-keys.pkcs12")));
            HttpResponse<String> heartbeat = s_webapp.get("/heartbeat/t1");
            // The heartbeat reports 504 even though the tenant started, because the keystore
            // failure is recorded as a tenant load failure.
            assertEquals(504, heartbeat.statusCode());
            assertTrue(heartbeat.body().contains("started: true") && heartbeat.body().contains("osp.configuration.tenant.load.failure")
                && heartbeat.body().contains("Loading configured keystore for signing keys failed."), heartbeat.body());

            // With mitigation off, the same failure stops tenant t1 from starting, so the context
            // has no tenant of that id.
            log = restartWith("ospcfg.xml", "<ospcfg:OSP ", strict);
            assertTrue(log.contains("OSPContext startSequential Tenant \"t1\" failed to start."), log);
            assertNull(OSPContext.getOSPContext().getTenant("t1"));
            heartbeat = s_webapp.get("/heartbeat/t1");
            assertTrue(heartbeat.statusCode() == 504 && heartbeat.body().contains("started: false; ")
                && heartbeat.body().contains("message: Unable to read key store: t1-keys.p12"), heartbeat.body());
        }
        finally
        {
            // Undoes both edits in a single restart, each triplet reversing an earlier one. Being
            // in finally, it runs even when an assertion fails, so later tests start from the
            // original configuration.
            restartWith("ospcfg.xml", strict, "<ospcfg:OSP ", "t1/tenantcfg.xml", wrong, "keyStorePassword=\"changeit\"");
        }
    }

    @Test
    void systemTrustConnectsToATrustedTlsPeerOnly() throws Exception
    {
        assertInstanceOf(SystemStandardTrustImpl.class, OSPContext.getOSPContext().getTrust());
        // The system trust keeps the truststore that the setup registered in ospcfg.xml.
        assertEquals("trust.p12", OSPContext.getOSPContext().getTrust().getTruststore().getFileName());
        connect(TRUSTED);
        // A freshly generated pair is not in the truststore, so path building fails during the
        // handshake.
        final SSLHandshakeException untrusted = assertThrows(SSLHandshakeException.class, () -> connect(pair("CN=other", 30)));
        assertTrue(untrusted.getMessage().contains("PKIX path building failed"), untrusted.getMessage());
    }

    @Test
    void expiredTrustedPeerIsRefusedUnlessTheExpiryCheckIsOff() throws Exception
    {
        // The expired certificate is in the truststore, yet the handshake fails, and its cause is
        // the expiry.
        assertInstanceOf(CertificateExpiredException.class, assertThrows(SSLHandshakeException.class, () -> connect(EXPIRED)).getCause());
        try
        {
            // Adds the attribute right after keyStore="trust.p12" on the tlsTrust element.
            restartWith("ospcfg.xml", "keyStore=\"trust.p12\"", "keyStore=\"trust.p12\" checkCertificateExpiration=\"false\"");
            connect(EXPIRED);
        }
        finally
        {
            // Removes the attribute together with its leading space, giving back the exact text
            // the setup wrote.
            restartWith("ospcfg.xml", " checkCertificateExpiration=\"false\"", "");
        }
    }

    /** Stops the framework, replaces (file, from, to) in the configuration files, starts it; gives the log of it. */
    private static String restartWith(final String... fileFromTo) throws Exception
    {
        // The log length is taken before stopping, so the returned substring holds the stop, the
        // edits' effects and the start.
        final int mark = s_webapp.readLog().length();
        s_webapp.getContext().stop();
        // Arguments are read in triplets (file, from, to), and every edit is made while the
        // framework is stopped.
        for (int i = 0; i < fileFromTo.length; i += 3)
        {
            EmbeddedWebapp.edit(s_webapp.getWebapp().resolve("WEB-INF/conf/current/" + fileFromTo[i]), fileFromTo[i + 1],
                fileFromTo[i + 2]);
        }
        s_webapp.getContext().start();
        return s_webapp.readLog().substring(mark);
    }

    /**
     * Makes a 256-bit EC pair with a SHA256withECDSA certificate valid for the given number of
     * days. Checked exceptions are wrapped so that the static field initializers and lambdas can
     * call it.
     */
    private static KeyCertData pair(final String dn, final int days)
    {
        try
        {
            return SelfSignedKeyPairFactory.getInstance().generateKeyPair(dn, "EC", 256, "SHA256withECDSA", days, 0, false);
        }
        catch (final Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a byte from a TLS server on 127.0.0.1 that presents {@code server}, through the system trust's socket factory. */
    private static void connect(final KeyCertData server) throws Exception
    {
        // An in-memory server keystore holding only the given pair under alias "server", protected
        // with PW.
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", server.getPrivateKey(), PW, new Certificate[] { server.getCertificate() });
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        final SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers are enough here, because only the client checks the peer.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, and a backlog of 1 fits the single connection made.
        try (SSLServerSocket listener = (SSLServerSocket)tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Accepts one connection and writes the byte 42. A failed client handshake also fails
            // here, which is why that exception is ignored.
            final Thread peer = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket)listener.accept())
                {
                    socket.getOutputStream().write(42);
                }
                catch (final Exception ignored)
                {
                }
            });
            peer.start();
            // The client socket comes from the system trust's factory, so the truststore and the
            // expiry setting decide the handshake. The handshake runs on the first read, which is
            // where SSLHandshakeException surfaces.
            try (SSLSocket client = (SSLSocket)OSP_SSLSocketFactory.getDefault().createSocket("127.0.0.1", listener.getLocalPort()))
            {
                assertEquals(42, client.getInputStream().read());
            }
            finally
            {
                // Waits at most 10 seconds for the server thread, so it does not outlive the
                // listener.
                peer.join(10000);
            }
        }
    }
}
