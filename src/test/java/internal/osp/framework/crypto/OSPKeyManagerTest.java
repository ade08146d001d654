/*
 * Builds an empty in-memory PKCS12 keystore, gives OSPKeyManager two client secrets and a list of
 * algorithms, runs the OAUTHCLIENTKEYS command, and reads the derived keys back by alias.
 */
package internal.osp.framework.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.osp.framework.OSPKeys;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Makes OAuth client keys from client secrets the way the key tool's -clientkeys does, into a keystore.
 */
class OSPKeyManagerTest
{
    private static final char[] PASS = "changeit".toCharArray();

    private KeyStore m_ks;

    private byte[] key(final String alg, final String client) throws Exception
    {
        // The alias joins the algorithm, app name "app" (as given to the manager), "auth",
        // "oauth2" and the client.
        return m_ks.getKey(OSPKeys.constructKeyAlias(alg, "app", "auth", "oauth2", client), PASS).getEncoded();
    }

    @Test
    void clientkeysSizesTheKeyPerAlgorithmFamilyAndSkipsASecretTooShort() throws Exception
    {
        m_ks = KeyStore.getInstance("PKCS12");
        m_ks.load(null, null);
        final OSPKeyManager manager = new OSPKeyManager("app", m_ks, null, new PasswordHolder(PASS), null,
            NullCommonLogger.INSTANCE);
        // A list that contains RSA-OAEP is refused as a whole with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.setClientAlgs("HS256,RSA-OAEP"));
        // Spaces after commas are accepted in the list.
        manager.setClientAlgs("HS256, HS512,A128KW,A192KW,A256GCMKW");
        // 64 ASCII characters give 64 UTF-8 bytes, enough for HS512.
        final String longSecret = "0123456789abcdef".repeat(4);
        // Each é is two UTF-8 bytes, so 20 of them make 40 bytes: at least 32 for HS256, but under
        // 64 for HS512.
        final String shortSecret = "\u00e9".repeat(20);
        manager.addClientSecret("long", longSecret);
        manager.addClientSecret("short", shortSecret);
        manager.execute(OSPKeyManager.Command.OAUTHCLIENTKEYS);

        // HS*: the secret's UTF-8 octets, at least the hash size; 20 two-byte characters pass HS256 only.
        assertArrayEquals(longSecret.getBytes(StandardCharsets.UTF_8), key("HS512", "long"));
        assertEquals(40, key("HS256", "short").length);
        assertFalse(m_ks.containsAlias(OSPKeys.constructKeyAlias("HS512", "app", "auth", "oauth2", "short")));
        // A*KW and A*GCMKW: the left-most bits of SHA-256 of the secret, at the algorithm's key size.
        final byte[] sha = MessageDigest.getInstance("SHA-256").digest(shortSecret.getBytes(StandardCharsets.UTF_8));
        // 16 bytes are 128 bits, the first bytes of the SHA-256 digest.
        assertArrayEquals(Arrays.copyOf(sha, 16), key("A128KW", "short"));
        assertEquals(24, key("A192KW", "long").length);
        assertEquals(32, key("A256GCMKW", "short").length);
        // 5 algorithms times 2 clients give 10 keys, minus the skipped HS512 key for "short",
        // which leaves 9.
        assertEquals(9, m_ks.size());
    }
}
