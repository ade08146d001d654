/*
 * Keeps a tenant's name/value strings in a Properties table that is loaded from the configured
 * file when the storage is built and written back in full after each change. The Factory maps the
 * FileStorage element of the configuration namespace to a Config, which holds the id and the file
 * path and names FileStorage as the class to create. The constructor then reads the file if it
 * exists. Reads and writes lock the instance, so a lookup never sees a table that a write is still
 * changing.
 */
package internal.osp.framework.servlet;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XmlHasIdImpl;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A test-only persistent storage plug-in: name/value pairs kept in a properties file. Its element in the tenant
 * configuration is <code>&lt;ospcfg:FileStorage id="store" file="/path/values.properties"/&gt;</code>, built by
 * {@link Factory} (registered for {@link PersistentStorageFactory} in META-INF/services).
 */
public class FileStorage implements PersistentStorage
{
    private final Config m_config;
    private final Properties m_values = new Properties();

    /** The constructor that OSPStorageProviders calls: (configuration, tenant). */
    public FileStorage(final Config config, final OSPTenant tenant) throws IOException
    {
        m_config = config;
        // A missing file is an empty store; the first setValue creates the file.
        if (Files.exists(file()))
            try (Reader in = Files.newBufferedReader(file()))
            {
                m_values.load(in);
            }
    }

    private Path file()
    {
        // The path is built from the file attribute on each call, so the load and every save use
        // the same location.
        return Path.of(m_config.m_file);
    }

    @Override
    public String getId()
    {
        return m_config.getId();
    }

    @Override
    public synchronized String getStringValue(final String name)
    {
        // Gives null for a name that was never set or has been removed.
        return m_values.getProperty(name);
    }

    @Override
    public synchronized void setValue(final String name, final String value) throws IOException
    {
        // A null value deletes the name, because Properties, a Hashtable, rejects null values.
        if (value == null)
            m_values.remove(name);
        else
            m_values.setProperty(name, value);
        // The whole table replaces the file's previous content. This runs under the lock, so two
        // concurrent setValue calls cannot interleave their writes.
        try (Writer out = Files.newBufferedWriter(file()))
        {
            m_values.store(out, null);
        }
    }

    /**
     * Nothing stays open, since each load and save opens and closes its own reader or writer.
     */
    @Override
    public void shutdown()
    {
    }

    /** The {@link PersistentStorageFactory} of {@link Config}; found by {@link java.util.ServiceLoader}. */
    public static class Factory extends ExecutableFactoryImpl<CFGOPersistentStorage> implements PersistentStorageFactory
    {
        public Factory()
        {
            // Binds the FileStorage element name in the CFGO namespace to Config, so the
            // configuration loader builds a Config for each such element.
            super(new XMLBaseFactoryImpl<Config>(CFGOConstants.CFGO_NS, "FileStorage")
            {
                @Override
                public Config newInstance(final Element element)
                {
                    return new Config(element);
                }
            });
        }
    }

    /** The configuration element: id and file. */
    public static class Config extends XMLBase implements CFGOPersistentStorage
    {
        private static final long serialVersionUID = 1L;
        private final XmlHasIdImpl m_idImpl;
        private final String m_file;

        Config(final Element element)
        {
            super(element);
            m_idImpl = new XmlHasIdImpl(this, element);
            m_file = element.getAttribute("file");
        }

        @Override
        public String getJavaClass()
        {
            // Tells the framework which class to create from this configuration; it must match the
            // (Config, OSPTenant) constructor above.
            return FileStorage.class.getName();
        }

        @Override
        public String getId()
        {
            return m_idImpl.getId();
        }

        @Override
        public String getDisplayName()
        {
            return m_idImpl.getDisplayName();
        }

        @Override
        public boolean isEnabled()
        {
            // Always enabled; the element has no attribute that turns it off.
            return true;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
        {
            // Chains the validation items: first the base element's, then the id and display name
            // items, then the file attribute as a string.
            final Collection<ValidationItem> ret = m_idImpl.getValidationItems(super.getValidationItems(items));
            ret.add(new AttrDefString("file"));
            return ret;
        }
    }
}
