package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The bootstrap configuration: the document element <code>&lt;ospcfg:Bootstrap&gt;</code> of bootstrapcfg.xml. It is
 * read before the system configuration and tells how the configuration properties (the values of the
 * <code>${name}</code> references) and the passwords are obtained; its loggers are the early loggers and its named
 * values are base properties.
 * <pre>
 * &lt;ospcfg:Bootstrap xmlns:ospcfg="uri.osp.xml.config.05.2015" propertiesFile="osp.properties"
 *     propertiesLoaderClass="com.example.Loader" usePasswordLoader="true"&gt;
 *   ... loggers, &lt;ospcfg:NamedValues&gt; ...
 * &lt;/ospcfg:Bootstrap&gt;
 * </pre>
 * With a properties file and no loader class the file is read as a java.util.Properties text file.
 */
public class CFGOBootstrap
extends CFGOSystemBase
{
    private static final String TAG_NAME = "Bootstrap";

    /**
     * The attributes are read and written in no namespace, so they stay unprefixed on the
     * namespaced document element.
     */
    private static final String ATTR_PROPERTIES_LOADER_CLASS = "propertiesLoaderClass";
    private static final String ATTR_PROPERTIES_FILE = "propertiesFile";
    private static final String ATTR_USE_PASSWORD_LOADER = "usePasswordLoader";

    /**
     * Binds the Bootstrap tag in the configuration namespace to the private element constructor,
     * the only way an instance is made.
     */
    private static final XMLBaseFactory<CFGOBootstrap> FACTORY =
        new XMLBaseFactoryImpl<CFGOBootstrap>(CFGOConstants.CFGO_NS, TAG_NAME)
        {
            @Override
            public CFGOBootstrap newInstance(final Element element)
            {
                return new CFGOBootstrap(element);
            }
        };

    private String m_propertiesLoaderClassname;
    private String m_propertiesFilename;
    private boolean m_usePasswordLoader;

    /**
     * @return The factory of the element.
     */
    public static XMLBaseFactory<CFGOBootstrap> getFactory()
    {
        return FACTORY;
    }

    private CFGOBootstrap(final Element element)
    {
        super(element);
        setPropertiesLoaderClassname(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_LOADER_CLASS));
        setPropertiesFilename(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_FILE));
        // An absent attribute reads as false, the same default the validation definition and
        // createElement use, so a parse and write round trip keeps the value.
        setUsePasswordLoader(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_PASSWORD_LOADER, false));
    }

    /**
     * @return The class name of the properties loader (a class with a public no-argument constructor and a
     *         <code>Properties getProperties([File])</code> method), or null.
     */
    public String getPropertiesLoaderClassname()
    {
        return m_propertiesLoaderClassname;
    }

    private void setPropertiesLoaderClassname(final String classname)
    {
        // Stores the trimmed value, or null when the attribute is undefined, so callers test for
        // null only; " Loader " becomes "Loader".
        m_propertiesLoaderClassname = StringUtil.isDefined(classname) ? classname.trim() : null;
    }

    /**
     * @return The properties file name (absolute, or searched for in the configuration directory and then in the
     *         container configuration directory), or null.
     */
    public String getPropertiesFilename()
    {
        return m_propertiesFilename;
    }

    private void setPropertiesFilename(final String filename)
    {
        m_propertiesFilename = StringUtil.isDefined(filename) ? filename.trim() : null;
    }

    /**
     * @return Whether the password attributes are resolved through the properties loader when they are needed
     *         instead of being substituted while the configuration is read.
     */
    public boolean isUsePasswordLoader()
    {
        return m_usePasswordLoader;
    }

    private void setUsePasswordLoader(final boolean usePasswordLoader)
    {
        m_usePasswordLoader = usePasswordLoader;
    }

    /**
     * The document element always declares its namespace.
     */
    @Override
    public boolean getAutoAddNamespaceDeclaration()
    {
        return true;
    }

    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
        CollectionUtil.finalCollection(new AttrDefItem[] {
            new AttrDefString(ATTR_PROPERTIES_LOADER_CLASS),
            new AttrDefString(ATTR_PROPERTIES_FILE),
            new AttrDefBoolean(ATTR_USE_PASSWORD_LOADER).defaultValue(false) });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> validationItems)
    {
        final Collection<ValidationItem> items = super.getValidationItems(validationItems);

        // The superclass may return null; the collection then passes through without these
        // definitions.
        if (null != items)
        {
            items.addAll(VALIDATION_DEFINITIONS);
        }
        return items;
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element element = super.createElement(document);

        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_LOADER_CLASS, getPropertiesLoaderClassname());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROPERTIES_FILE, getPropertiesFilename());
        // False is given as the default here as it is when reading, so the written element parses
        // back to the same value.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_PASSWORD_LOADER, isUsePasswordLoader(), false);
        return element;
    }

    @Override
    public int hashCode()
    {
        // Loggers and named values take no part in the hash; equal objects still hash alike
        // because equals checks them in addition to these fields.
        int hash = super.hashCode();

        hash = HashCodeUtil.hash(hash, getPropertiesLoaderClassname());
        hash = HashCodeUtil.hash(hash, getPropertiesFilename());
        return HashCodeUtil.hash(hash, isUsePasswordLoader());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (super.equals(o) && o instanceof CFGOBootstrap)
        {
            final CFGOBootstrap other = (CFGOBootstrap)o;

            // Loggers and named values are compared ignoring order, so the same entries listed in
            // another order in the file count as equal.
            return StringUtil.areReferencesEqual(getPropertiesLoaderClassname(), other.getPropertiesLoaderClassname())
                && StringUtil.areReferencesEqual(getPropertiesFilename(), other.getPropertiesFilename())
                && isUsePasswordLoader() == other.isUsePasswordLoader()
                && CollectionUtil.equalsIgnoreOrder(getLoggers(), other.getLoggers())
                && CollectionUtil.equalsIgnoreOrder(getNamedValues().getNamedValues(), other.getNamedValues().getNamedValues());
        }
        return false;
    }

    @Override
    public StringBuilder buildString(final StringBuilder buffer, final int indent)
    {
        final StringBuilder sb = super.buildString(buffer, indent);

        StringUtil.toString(sb, "Properties loader class", getPropertiesLoaderClassname(), indent + 1);
        StringUtil.toString(sb, "Properties file", getPropertiesFilename(), indent + 1);
        StringUtil.toString(sb, "Use password loader", Boolean.valueOf(isUsePasswordLoader()), indent + 1);
        return sb;
    }
}
