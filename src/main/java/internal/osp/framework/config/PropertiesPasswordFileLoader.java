package internal.osp.framework.config;

import internal.osp.framework.configuration.PasswordLoader;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * A properties file loader that also serves passwords: a password reference <code>${name}</code> in a password
 * attribute is resolved with the property <code>name</code> of the same file when the password is needed.
 */
public class PropertiesPasswordFileLoader
extends PropertiesFileLoader
implements PasswordLoader
{
    /**
     * volatile, so a thread asking for a password sees the properties stored by the thread that
     * loaded the file.
     */
    private volatile Properties m_properties;

    /**
     * Default constructor (the loader is created reflectively).
     */
    public PropertiesPasswordFileLoader()
    {
    }

    @Override
    public Properties getProperties(final File file) throws IOException
    {
        final Properties props = super.getProperties(file);

        // Only the last file loaded serves passwords. An earlier file's properties are replaced.
        m_properties = props;
        return props;
    }

    /**
     * @param label The property name of the password.
     * @return The password, or null when the file has not been loaded or has no such property.
     */
    @Override
    public char[] getPassword(final String label)
    {
        // Read once into a local so the null check and the lookup use the same object.
        final Properties props = m_properties;
        final String value = (props != null && label != null) ? props.getProperty(label) : null;

        return value != null ? value.toCharArray() : null;
    }
}
