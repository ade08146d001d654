package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

/**
 * The parameters for loading a key store file: its path, password, type and provider.
 */
public class LoadKeyStoreParams
{
    /**
     * Compared with the first four bytes of the file, read big-endian by DataInputStream.readInt.
     */
    private static final int MAGIC_JKS = 0xFEEDFEED;
    private static final int MAGIC_JCEKS = 0xCECECECE;

    private final String m_path;
    private final PasswordHolder m_storePass;
    private final String m_type;
    private final String m_provider;

    /**
     * @param path      The path of the key store file.
     * @param storePass The store password; may be null.
     * @param type      The key store type; null to infer it from the file.
     * @param provider  The name of the security provider; null for the default.
     */
    public LoadKeyStoreParams(final String path, final PasswordHolder storePass, final String type,
                              final String provider)
    {
        m_path = path;
        m_storePass = storePass;
        m_type = StringUtil.notEmpty(type);
        m_provider = StringUtil.notEmpty(provider);
    }

    public String getPath()
    {
        return m_path;
    }

    /**
     * @return The key store type: the given one, or else the one inferred from the file.
     */
    public String getType()
    {
        // Without a given type, each call infers it again and may read the file.
        return (m_type != null) ? m_type : inferType(new File(m_path), KeyStore.getDefaultType());
    }

    /**
     * Loads the key store.
     *
     * @return The loaded key store.
     * @throws GeneralSecurityException If the type or provider is unknown, or the store cannot be decoded.
     * @throws IOException              If the file cannot be read or the password is wrong.
     */
    public KeyStore getKeyStore() throws GeneralSecurityException, IOException
    {
        // A missing path fails here, before the type is inferred or the file opened.
        if (!StringUtil.isDefined(m_path))
        {
            throw new IOException("No key store path given");
        }
        String type = getType();
        // An unknown type or provider throws a GeneralSecurityException before the file is opened.
        KeyStore ks = (m_provider != null) ? KeyStore.getInstance(type, m_provider) : KeyStore.getInstance(type);
        try (InputStream in = new BufferedInputStream(new FileInputStream(m_path)))
        {
            ks.load(in, (m_storePass != null) ? m_storePass.getPassword() : null);
        }
        return ks;
    }

    /**
     * Infers the type of a key store file from its extension, or else from its first bytes.
     *
     * @param f    The key store file.
     * @param dflt The type to return when none can be inferred.
     * @return "PKCS12", "JKS", "JCEKS", "BCFKS" or {@code dflt}.
     */
    public static String inferType(final File f, final String dflt)
    {
        if (f == null)
        {
            return dflt;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        // The extension is checked first, ignoring case, so "store.P12" is PKCS12 whatever the
        // file holds.
        if (name.endsWith(".p12") || name.endsWith(".pfx") || name.endsWith(".pkcs12"))
        {
            return "PKCS12";
        }
        if (name.endsWith(".jks"))
        {
            return "JKS";
        }
        if (name.endsWith(".jceks"))
        {
            return "JCEKS";
        }
        if (name.endsWith(".bcfks"))
        {
            return "BCFKS";
        }
        // Only JKS and JCEKS are recognised by content; a missing file, a directory or any other
        // content gives dflt.
        if (f.isFile())
        {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
            {
                int magic = in.readInt();
                if (magic == MAGIC_JKS)
                {
                    return "JKS";
                }
                if (magic == MAGIC_JCEKS)
                {
                    return "JCEKS";
                }
            }
            catch (IOException e)
            {
                // A file shorter than four bytes makes readInt throw an EOFException, which also
                // gives dflt.
                return dflt;
            }
        }
        return dflt;
    }
}
