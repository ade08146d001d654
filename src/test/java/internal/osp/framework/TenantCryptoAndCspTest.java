/*
 * Tests tenant t1 of the example webapp. Before the start, t1 is edited to add a FileStorage
 * provider writing into the temporary directory and to enable a Content-Security-Policy, while the
 * system's ospcfg.xml disables the policy. The storage's crypto manager encrypts values as
 * dot-separated tokens, refuses a changed token, and reports whether keys were rolled since its
 * marker was made. The xmlsec test checks that the tenant's key resolver maps each form of KeyInfo
 * for the encryption certificate to its private key. All tests share one webapp started once, so
 * keys rolled in one test stay rolled for the rest of the run.
 */
package internal.osp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.jwa.JWDecryptionException;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.common.xml.w3c.XmlSecUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore.KeyStoreUse;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.persistence.PersistentStorageCryptoManager;
import internal.osp.framework.servlet.EmbeddedWebapp;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.EnumSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tenant t1 of the started example webapp: its keys encrypt the values of a storage plug-in (FileStorage) and resolve
 * its private key for xmlsec; its HTML answers carry the Content-Security-Policy of its configuration.
 */
class TenantCryptoAndCspTest
{
    private static final String CSP = "Content-Security-Policy";

    @TempDir
    static Path s_dir;

    private static EmbeddedWebapp s_webapp;

    @BeforeAll
    static void start() throws Exception
    {
        s_webapp = EmbeddedWebapp.start(s_dir, webapp -> {
            final Path tenantcfg = webapp.resolve("WEB-INF/conf/current/t1/tenantcfg.xml");
            // Both elements are inserted just before the closing Tenant tag, and the store file
            // lies in the shared temporary directory.
            EmbeddedWebapp.edit(tenantcfg, "</ospcfg:Tenant>", "<ospcfg:FileStorage id=\"store\" file=\""
                + s_dir.resolve("store.properties") + "\"/><ospcfg:ContentSecurityPolicy enabled=\"true\"/></ospcfg:Tenant>");
            final Path ospcfg = webapp.resolve("WEB-INF/conf/current/ospcfg.xml");
            // The system-wide policy is disabled so that the last check can tell system and tenant
            // answers apart.
            EmbeddedWebapp.edit(ospcfg, "</ospcfg:OSP>", "<ospcfg:ContentSecurityPolicy enabled=\"false\"/></ospcfg:OSP>");
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_webapp.close();
    }

    private static OSPTenant t1()
    {
        return OSPContext.getOSPContext().getTenant("t1");
    }

    private static PersistentStorageCryptoManager crypto() throws Exception
    {
        // Looked up anew on each call, so after a restart the manager reflects the tenant's new
        // keys.
        return t1().getStorageCryptoManager(t1().getStorageProvider("store"));
    }

    @Test
    void storedValuesAreEncryptedWithTheTenantKeysAndAKeyRollIsDetected() throws Exception
    {
        final PersistentStorageCryptoManager before = crypto();
        assertEquals(TernaryValue.FALSE, before.didKeysRoll());
        // Non-ASCII text checks that the round trip keeps characters intact.
        final String jwe = before.encryptValue("s\u00e9cret");
        assertEquals("s\u00e9cret", before.decryptValue(jwe));

        // KeyManager -rollkeys on the tenant's keystore, then a restart: the marker made with the old key tells.
        s_webapp.getContext().stop();
        // The context is stopped while the keystore changes, and the finally block starts it again
        // even if the roll fails.
        try (PasswordHolder password = new PasswordHolder("changeit".toCharArray()))
        {
            // Uses the tenant's PKCS12 keystore in WEB-INF/certs, opened for both signing and
            // encrypting keys.
            final OSPKeyManager manager = new OSPKeyManager("t1", s_webapp.getWebapp().resolve("WEB-INF/certs/t1-keys.p12")
                .toString(), "PKCS12", null, password, password, EnumSet.of(KeyStoreUse.SIGNING, KeyStoreUse.ENCRYPTING),
                new ConsoleCommonLogger(false));
            manager.execute(OSPKeyManager.Command.ROLLKEYS);
            manager.close();
        }
        finally
        {
            s_webapp.getContext().start();
        }
        final PersistentStorageCryptoManager after = crypto();
        // After the roll the manager reports TRUE, yet a token made with the old key still
        // decrypts.
        assertEquals(TernaryValue.TRUE, after.didKeysRoll());
        assertEquals("s\u00e9cret", after.decryptValue(jwe));
    }

    @Test
    void aTamperedTokenIsRefused() throws Exception
    {
        // Limit -1 keeps trailing empty parts, so join rebuilds the same number of segments.
        final String[] parts = crypto().encryptValue("s\u00e9cret").split("\\.", -1);
        // In JWE compact form, part 3 is the ciphertext; its first character is switched between A
        // and B so that it always differs from the original.
        parts[3] = (parts[3].charAt(0) == 'A' ? "B" : "A") + parts[3].substring(1);
        final String tampered = String.join(".", parts);
        // The CryptoException carries the JWE decryption failure as its cause.
        final Throwable cause = assertThrows(CryptoException.class, () -> crypto().decryptValue(tampered)).getCause();
        assertTrue(cause instanceof JWDecryptionException, cause + "");
    }

    @Test
    void xmlsecFindsTheTenantPrivateKeyThroughTheTenantResolver() throws Exception
    {
        // Initialises the xmlsec library before KeyInfo is used.
        org.apache.xml.security.Init.init();
        final KeyLibrary keys = t1().getKeyLibrary();
        final X509Certificate cert = (X509Certificate) keys.getCertificate("internal.osp.framework.enc-cert");
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Each of the three ways of naming the certificate must lead the resolver to the same
        // private key.
        for (final XmlKeyIdentification method : new XmlKeyIdentification[] { XmlKeyIdentification.X509_CERTIFICATE,
            XmlKeyIdentification.X509_ISSUER_SERIAL, XmlKeyIdentification.X509_SKI })
        {
            final KeyInfo keyInfo = new KeyInfo(factory.newDocumentBuilder().newDocument());
            XmlSecUtil.setKeyInfo(keyInfo, cert, method, null);
            // The tenant publishes its resolver as a security property; registering it on this
            // KeyInfo lets getPrivateKey look the key up in the tenant's key library.
            keyInfo.registerInternalKeyResolver(
                (KeyResolverSpi) t1().getSecurityProperties().get("internal.osp.framework.library-key-resolver"));
            assertEquals(keys.getKey("internal.osp.framework.enc-pk"), keyInfo.getPrivateKey(), method.name());
        }
    }

    @Test
    void htmlAnswersCarryTheContentSecurityPolicyOfTheirConfiguration() throws Exception
    {
        final HttpResponse<String> tenant = s_webapp.get("/heartbeat/t1");
        // The nonce is taken from the body and must then appear in both script-src and style-src
        // of the header.
        final String nonce = tenant.body().replaceFirst("(?s).*nonce=\"([^\"]+)\".*", "$1");
        assertEquals("default-src 'self'; script-src 'self' 'nonce-" + nonce + "'; style-src 'self' 'nonce-" + nonce
            + "'; base-uri 'none'", tenant.headers().firstValue(CSP).orElse(null));
        // A request for an unknown service under /main answers 404 and still carries the policy
        // header.
        final HttpResponse<String> jsp = s_webapp.get("/main/t1/nosuchservice", "User-Agent", "Mozilla/5.0 Chrome/120.0");
        assertEquals(404, jsp.statusCode());
        assertTrue(jsp.headers().firstValue(CSP).isPresent());
        // The system's answer follows ospcfg.xml (enabled="false"), not the tenant whose heartbeat it includes.
        assertTrue(s_webapp.get("/heartbeat").headers().firstValue(CSP).isEmpty());
    }
}
