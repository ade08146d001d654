/*
 * Runs the key tool's main in a child JVM with this JVM's java binary and class path, captures its
 * merged output and exit status, then opens the keystore it left in this JVM and checks aliases,
 * entry kinds and key sizes. target builds the shared keystore options for a file in the test's
 * own directory and adds the provider options for BCFKS. cmd puts the tool's command first. The
 * BCFIPS provider is registered once here so that load can open BCFKS stores.
 */
package internal.osp.oidp.utilities.keys.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reloc.org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Runs the key material tool as a user does (its main in a new JVM) and checks the keystore it leaves.
 */
class KeyManagerTest
{
    /**
     * Passed as -application and used again to build every alias the tests expect through
     * constructKeyAlias.
     */
    private static final String APP = "app";
    /**
     * The child JVM gets the provider on its command line, because registering it in provider()
     * only affects this JVM.
     */
    private static final String[] BCFIPS = {
        "-providerclass", "reloc.org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider", "-providername", "BCFIPS" };

    /**
     * Not static, so each test gets a fresh directory and its keystores never collide.
     */
    @TempDir
    Path m_dir;

    /**
     * The child's exit status and its combined stdout and stderr.
     */
    record Run(int exit, String out) { }

    @BeforeAll
    static void provider()
    {
        Security.addProvider(new BouncyCastleFipsProvider());
    }

    static Run run(final String... args) throws Exception
    {
        final List<String> cmd = new ArrayList<>(Arrays.asList(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), KeyManager.class.getName()));
        Collections.addAll(cmd, args);
        // stderr is merged so error messages can be asserted. Reading all output before waitFor
        // keeps the child from blocking on a full pipe.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    private String[] target(final String file, final String type, final String... more)
    {
        // The order of options is fixed: index 5 holds the store password. The error test relies
        // on this when it swaps that value.
        final List<String> a = new ArrayList<>(List.of("-keystore", m_dir.resolve(file).toString(),
            "-storetype", type, "-storepass", "changeit", "-application", APP));
        // Only BCFKS needs the provider class and name; PKCS12 and JKS use the JVM's defaults.
        if ("BCFKS".equals(type))
            Collections.addAll(a, BCFIPS);
        Collections.addAll(a, more);
        return a.toArray(new String[0]);
    }

    private static String[] cmd(final String command, final String... rest)
    {
        // For example, cmd("-genkeys", "-keystore", "k") gives ["-genkeys", "-keystore", "k"].
        final String[] a = new String[rest.length + 1];
        a[0] = command;
        System.arraycopy(rest, 0, a, 1, rest.length);
        return a;
    }

    private KeyStore load(final String file, final String type) throws Exception
    {
        // BCFKS has to be opened through the BCFIPS provider; the other types use the default
        // lookup.
        final KeyStore ks = "BCFKS".equals(type) ? KeyStore.getInstance(type, "BCFIPS") : KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(m_dir.resolve(file).toFile()))
        {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    private static int bits(final KeyStore ks, final String alias) throws Exception
    {
        final Key key = ks.getKey(alias, "changeit".toCharArray());
        assertTrue(key instanceof SecretKey, alias);
        // The size in bits is the encoded length in bytes times 8; for example, a 32-byte AES key
        // gives 256.
        return key.getEncoded().length * 8;
    }

    private static Run ok(final Run r)
    {
        // On failure, the message shows the child's output.
        assertEquals(0, r.exit(), r.out());
        return r;
    }

    /** A key pair made with keytool, the way a user brings one to -transferkeys. */
    private Path sourcePair() throws Exception
    {
        final Path src = m_dir.resolve("src.p12");
        // Uses keytool from the same Java home to make a self-signed RSA key pair under the alias
        // "pair" as the source for -transferkeys.
        final Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "pair", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=osp",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", src.toString(), "-storepass", "changeit")
            .redirectErrorStream(true).start();
        // Drains keytool's output so the process can finish before waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return src;
    }

    @Test
    void genkeysWritesTheReservedSymmetricKeysPkcs12AndBcfks() throws Exception
    {
        for (final String type : List.of("PKCS12", "BCFKS"))
        {
            final String file = "gen." + type;
            ok(run(cmd("-genkeys", target(file, type))));
            final KeyStore ks = load(file, type);
            // Both store types must hold the same 26 aliases after -genkeys.
            assertEquals(26, Collections.list(ks.aliases()).size(), type);
            assertEquals(128, bits(ks, OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_128BIT)));
            assertEquals(256, bits(ks, OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_TLS_256BIT)));
            assertEquals(512, bits(ks, OSPKeys.constructKeyAlias("HmacSHA512", APP, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_512BIT)));
        }
    }

    @Test
    void transferkeysCopiesThePairAndTheKeysDerivedFromIt() throws Exception
    {
        final Path src = sourcePair();
        ok(run(cmd("-transferkeys", target("t.p12", "PKCS12",
            "-srckeystore", src.toString(), "-srcstorepass", "changeit", "-srcstoretype", "PKCS12"))));
        final KeyStore ks = load("t.p12", "PKCS12");
        // The pair arrives as a private key entry that still has its certificate.
        assertTrue(ks.isKeyEntry("pair") && ks.getCertificate("pair") != null);
        // Besides the pair, the keystore gets symmetric keys such as the 192-bit encryption key.
        assertEquals(192, bits(ks, OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_192BIT)));
        assertTrue(Collections.list(ks.aliases()).size() > 1);

        // a keystore for TLS only gets the TLS keys, and no encryption keys
        ok(run(cmd("-transferkeys", target("tls.p12", "PKCS12", "-use", "tls",
            "-srckeystore", src.toString(), "-srcstorepass", "changeit", "-srcstoretype", "PKCS12"))));
        final KeyStore tls = load("tls.p12", "PKCS12");
        assertEquals(192, bits(tls, OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_TLS_192BIT)));
        assertFalse(tls.containsAlias(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_192BIT)));
    }

    @Test
    void rollkeysAgesThePairAndKeysThenDeleterolledkeysRemovesThem() throws Exception
    {
        final Path src = sourcePair();
        ok(run(cmd("-transferkeys", target("r.p12", "PKCS12",
            "-srckeystore", src.toString(), "-srcstorepass", "changeit"))));
        // -genkeys on the same file adds the reserved symmetric keys next to the transferred pair.
        ok(run(cmd("-genkeys", target("r.p12", "PKCS12"))));
        final KeyStore before = load("r.p12", "PKCS12");
        // Kept so that after rolling it can be found under the aged identifier.
        final Key aes = before.getKey(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT), "changeit".toCharArray());

        // Rolling keeps the old pair as "pair-aged" and makes a new one under "pair". The old AES
        // key moves to the aged identifier, and a different key takes the reserved one.
        ok(run(cmd("-rollkeys", target("r.p12", "PKCS12", "-alias", "pair"))));
        KeyStore ks = load("r.p12", "PKCS12");
        assertTrue(ks.isKeyEntry("pair-aged"));
        assertNotEquals(before.getCertificate("pair").getPublicKey(), ks.getCertificate("pair").getPublicKey());
        assertEquals(aes, ks.getKey(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_256BIT), "changeit".toCharArray()));
        assertNotEquals(aes, ks.getKey(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT), "changeit".toCharArray()));

        // Removes only the aged entries; the current pair and the reserved keys remain.
        ok(run(cmd("-deleterolledkeys", target("r.p12", "PKCS12"))));
        ks = load("r.p12", "PKCS12");
        assertFalse(ks.containsAlias("pair-aged"));
        assertFalse(ks.containsAlias(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_256BIT)));
        assertTrue(ks.isKeyEntry("pair") && ks.containsAlias(OSPKeys.constructKeyAlias("AES", APP, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_256BIT)));
    }

    @Test
    void clientkeysMakesAKeyPerAlgorithmFromEachSecret() throws Exception
    {
        final File csv = m_dir.resolve("secrets.csv").toFile();
        // One CSV line gives a client name and its secret.
        Files.writeString(csv.toPath(), "web,0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef\n");
        // -client adds a second client as name#secret. Two clients times two algorithms gives the
        // four aliases asserted below.
        ok(run(cmd("-clientkeys", target("c.p12", "PKCS12", "-clientsecrets", csv.getPath(),
            "-client", "cli#fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210",
            "-clientalgs", "HS256,A128KW"))));
        final KeyStore ks = load("c.p12", "PKCS12");
        assertEquals(4, Collections.list(ks.aliases()).size());
        // The alias joins the algorithm, the application, "auth", "oauth2" and the client name;
        // A128KW gives a 128-bit key.
        assertEquals(128, bits(ks, OSPKeys.constructKeyAlias("A128KW", APP, "auth", "oauth2", "cli")));
        assertTrue(ks.containsAlias(OSPKeys.constructKeyAlias("HS256", APP, "auth", "oauth2", "web")));
    }

    @Test
    void usageAndErrorsGiveTheirAnswerAndExitStatus() throws Exception
    {
        // With no arguments at all, the tool prints its usage and exits with 1.
        Run r = run();
        assertEquals(1, r.exit());
        assertTrue(r.out().contains("usage: KeyManager"), r.out());

        r = run("-nosuch");
        assertEquals(1, r.exit());
        assertTrue(r.out().startsWith("Invalid command."), r.out());

        // Without -storetype, -storepass and -application, the tool reports a missing required
        // option.
        r = run("-genkeys", "-keystore", "x.p12");
        assertEquals(1, r.exit());
        assertTrue(r.out().contains("Missing required option"), r.out());

        // JKS is refused before any key is written.
        r = run(cmd("-genkeys", target("j.jks", "JKS")));
        assertEquals(1, r.exit());
        assertTrue(r.out().contains("JKS keystores cannot store secret keys."), r.out());

        ok(run(cmd("-genkeys", target("w.p12", "PKCS12"))));
        final String[] wrong = target("w.p12", "PKCS12");
        // Replaces the store password with a wrong one for the existing w.p12; the tool fails and
        // its output names an IOException.
        wrong[5] = "wrong";
        r = run(cmd("-genkeys", wrong));
        assertEquals(1, r.exit());
        assertTrue(r.out().contains("IOException"), r.out());

        // With neither client option, the tool fails and the asserts below check that it left no
        // keystore file behind.
        r = run(cmd("-clientkeys", target("n.p12", "PKCS12")));
        assertEquals(1, r.exit());
        assertTrue(r.out().contains("Must specify either of both of -clientsecrets or -client"), r.out());
        assertFalse(m_dir.resolve("n.p12").toFile().exists());
    }
}
