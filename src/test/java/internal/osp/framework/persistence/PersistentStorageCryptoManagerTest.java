/*
 * Backs the key library and the storage with plain HashMaps through dynamic proxies and builds
 * managers for tenant "t" with a current and an optional previous AES key. The test encrypts and
 * decrypts, checks key-roll detection, re-encrypts an old value with the new key, and sorts
 * failures by the cause inside the CryptoException. m_storage is one map shared by every manager
 * in a test, so what the first manager stores is seen by the later ones.
 */
package internal.osp.framework.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWDecryptionException;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.persistence.PersistentStorage;

import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Encrypts and decrypts stored values as JWE "dir" A256GCM with the tenant's current and previous AES keys.
 */
class PersistentStorageCryptoManagerTest
{
    private final Map<String, Object> m_storage = new HashMap<>();

    /** A map as key library or storage: getKey/getStringValue read it, setValue writes it. */
    private static <T> T over(final Class<T> type, final Map<String, Object> map)
    {
        // Any method named setValue puts its first two arguments into the map; every other method
        // returns the map's value for its first argument.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> m.getName().equals("setValue") ? map.put((String) a[0], a[1]) : map.get(a[0])));
    }

    private PersistentStorageCryptoManager manager(final Object current, final Object previous) throws Exception
    {
        final Map<String, Object> keys = new HashMap<>();
        // The current key sits under the reserved strongest-encryption id, the previous one under
        // the aged id; a null previous key makes that lookup return null.
        keys.put(OSPKeys.constructKeyAlias("AES", "t", SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST), current);
        keys.put(OSPKeys.constructKeyAlias("AES", "t", SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST), previous);
        return PersistentStorageCryptoManager.newInstance("t", over(KeyLibrary.class, keys), new Properties(),
            over(PersistentStorage.class, m_storage));
    }

    private static SecretKeySpec aes()
    {
        final byte[] b = new byte[32];
        // 32 random bytes make a 256-bit key, the size A256GCM uses.
        new SecureRandom().nextBytes(b);
        return new SecretKeySpec(b, "AES");
    }

    @Test
    void valuesDecryptWithTheKeyTheyWereMadeWithAndBadTokensAreRefused() throws Exception
    {
        final SecretKeySpec old = aes();
        final PersistentStorageCryptoManager first = manager(old, null);
        // With no previous key there is no roll, so FALSE.
        assertEquals(TernaryValue.FALSE, first.didKeysRoll());
        final String jwe = first.encryptValue("s\u00e9cret");
        // A compact JWE has five dot-separated parts; the limit -1 keeps empty trailing parts so
        // the count is exact.
        assertEquals(5, jwe.split("\\.", -1).length);
        assertEquals("s\u00e9cret", first.decryptValue(jwe));

        // A malformed four-part token is refused as a validation failure, not as a failed
        // decryption.
        Throwable cause = assertThrows(CryptoException.class, () -> first.decryptValue("e30.x.y.z")).getCause();
        assertTrue(cause instanceof JWValidationException && !(cause instanceof JWDecryptionException), cause + "");

        // Rolled keys: the marker made with the old key tells so, and old values still decrypt.
        final SecretKeySpec now = aes();
        final PersistentStorageCryptoManager rolled = manager(now, old);
        assertEquals(TernaryValue.TRUE, rolled.didKeysRoll());
        assertEquals("s\u00e9cret", rolled.decryptValue(jwe));
        // Re-encrypts the value with the current key, so it no longer needs the previous one.
        final String updated = rolled.updateEncryptedValue(jwe);

        // Without the previous key, only the updated value decrypts; the old one fails to decrypt.
        final PersistentStorageCryptoManager current = manager(now, null);
        assertEquals("s\u00e9cret", current.decryptValue(updated));
        cause = assertThrows(CryptoException.class, () -> current.decryptValue(jwe)).getCause();
        // Made with the old key, the old value cannot be decrypted once only the new key is
        // present.
        assertTrue(cause instanceof JWDecryptionException, cause + "");
    }
}
