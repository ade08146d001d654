package internal.osp.framework.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The default configuration properties loader: it reads a properties text file. It is used when a bootstrap
 * configuration or a tenant reference names a properties file but no properties loader class.
 */
public class PropertiesFileLoader
{
    /**
     * Default constructor (the loader is created reflectively).
     */
    public PropertiesFileLoader()
    {
    }

    /**
     * Reads the properties file.
     *
     * @param file The properties file (java.util.Properties text format).
     * @return The properties of the file.
     * @throws IOException If the file cannot be read.
     */
    public Properties getProperties(final File file) throws IOException
    {
        // A new Properties object on each call, so entries from an earlier file are never mixed
        // in.
        final Properties props = new Properties();

        // The stream is closed even when loading fails. Properties.load reads the bytes as ISO
        // 8859-1 with escapes.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            props.load(in);
        }
        return props;
    }
}
