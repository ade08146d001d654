package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriDeconstructor;
import internal.atlaslite.jcce.util.AggregateCollection;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.atlaslite.jcce.xml.w3c.XmlHasIdImpl;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalReference;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOCryptoAlgorithms;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUUIDFactory;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ConfigIdWithRefsAggregator;
import internal.osp.framework.configuration.schema.base.DelegatingReferenceResolver;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceManager;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.base.ReferenceUtil;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Configuration for one tenant, read from and written to the CFGO Tenant element. It holds
 * services, persistent storage providers, HTTP interfaces, native and external references, and
 * per-tenant settings. It also resolves tenant-local HTTP interface and storage ids, plus reserved
 * symmetric key ids, for reference validation.
 */
public class CFGOTenant
        extends CFGOSystemHasKeyStores
        implements HasId, HasDisplayName, HasReferenceValidation, ReferenceResolver, HasDebugSetting, HasExternalReference
{
    /**
     * The name of the system property indicating the name of the system configuration file.
     */
    public static final String NAME_CONFIG_FILE ="configFile";

    /**
     * The name of the system property indicating the configuration file directory.
     */
    public static final String NAME_CONFIG_DIR = "configDir";

    /**
     * The name of the system property indicating the name of the directory containing
     * customer extensions.
     */
    public static final String PROP_CUSTOM_RESOURCE_DIR = "internal.osp.framework.custom.resource.dir";

    /**
     * The name of the enviroment value indicating the name of the file containing the customer
     * extensions.
     */
    public static final String PROP_CUSTOM_RESOURCE_FILE = "internal.osp.framework.custom.resource.file";

    /**
     * Represents the default element (child of the configuration element).
     */
    private static final String ELEMENT_TENANT = "Tenant";

    /**
     * Provides a qualified name for the tenant information.
     */
    public static final QName QNAME_TENANT = new QName( ELEMENT_TENANT, CFGOConstants.CFGO_NS );


    private static final String SUBID_ATTRIBUTE = "subId";
    private static final String ATTR_BRANDING_INJECTION = "brandingInjection";
    private static final String ATTR_DEBUG = "debug";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String ATTR_BASE_URL = "baseUrl";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG_ADDITIONAL_HOSTS = "AdditionalHosts";
    private static final String TAG_HOST = "Host";

    private static final String HOSTS_XPATH_TEMPLATE = "{0}:{1}/{0}:{2}/text()";
    /**
     * The template's {0} becomes the CFGO namespace prefix. With prefix p, this yields
     * "p:AdditionalHosts/p:Host/text()", which is evaluated relative to the tenant element, so
     * only Host text under a direct AdditionalHosts child is picked up.
     */
    private static final String HOSTS_XPATH = MessageFormat.format( HOSTS_XPATH_TEMPLATE,
                                                                    CFGOConstants.CFGO_NS.getPrefix().getValue(),
                                                                    TAG_ADDITIONAL_HOSTS,
                                                                    TAG_HOST );

    /**
     * Designates the starting value for auto-generated {@link CFGOHTTPInterface}s.
     */
    private final static int CONSTRUCTED_INTERFACE_STARTING_ID = 1;

    /**
     * Indicates is HTML branding injection should be performed. By default branding injection
     * should not occur.
     */
    private static final TernaryValue BRANDING_INJECTION_DEFAULT = TernaryValue.UNDEFINED;

    /**
     * Constrain the use of reference.
     */
    private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES = CollectionUtil.finalCollection( new ReferenceType[]{ ReferenceType.SERVICE, ReferenceType.PERSISTENT_STORAGE } );

    /**
     * The system must reference distinct keystore instances for signing and encrypting operations.
     */
    private static final Collection<? extends CFGOKeyStore.KeyStoreUse> REQUIRED_KEYSTORE_USES = CollectionUtil.finalCollection( new CFGOKeyStore.KeyStoreUse[]{ CFGOKeyStore.KeyStoreUse.ENCRYPTING,
                                                                                                                                                               CFGOKeyStore.KeyStoreUse.SIGNING } );

    /**
     * Information used when building a tenant instance from an XML description.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(ELEMENT_TENANT, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /**
     * A {@link HasId} instance handling identification.
     */
    private final XmlHasIdImpl m_idImpl;
    /**
     * Null when no subId attribute was given.
     */
    private String m_strSubId;
    /**
     * Never null after construction, since every constructor passes through setDebug, which maps
     * null to UNDEFINED.
     */
    private TernaryValue m_debug;

    /**
     * Obtains the factory responsible for creating {@link CFGOTenant} instances.
     *
     * @return A non-{@code NULL} {@link XMLBaseFactory} instance.
     */
    public static XMLBaseFactory<CFGOTenant> getFactory( final HasTenantClassLoader loaderSupplier )
    {
        // Each instance created from XML receives the supplier, which chooses the tenant's class
        // loader by tenant id.
        return new XMLBaseFactoryImpl<CFGOTenant>( CFGOConstants.CFGO_NS, ELEMENT_TENANT )
        {
            @Override
            public CFGOTenant newInstance( Element element )
            {
                return new CFGOTenant( element, loaderSupplier );
            }
        };
    }


    /**
     * Indicates is HTML branding injection should be performed. By default branding injection
     * should not occur.
     */
    @Deprecated()
    private TernaryValue m_brandingInjection = BRANDING_INJECTION_DEFAULT;

    /**
     * Provides the properties needed by services for initialization.
     */
    private Properties m_properties;

    /**
     * Indicates the file that should be monitored to detect modification of properties.
     */
    private File m_propertiesFile;

    /**
     * A {@link ReferenceManager} instance designating the services by reference.
     */
    private final ReferenceManager m_references;

    /**
     * Contains external references.
     *
     * This is not to be serialized.
     */
    private final ReferenceManager mt_externalReferences;

    /**
     * A {@link Collection} of {@link CFGOHTTPInterface} instances designating the interfaces
     * available to accept HTTPS connections.
     */
    private final Collection<CFGOHTTPInterface> m_alHTTPInterfaces = new ArrayList<>();

    /**
     * A {@link ConfigIdAggregator} instance providing storage for {@link CFGOPersistentStorage}
     * instances.
     */
    private final ConfigIdAggregator<CFGOPersistentStorage> m_storageProviders;

    /**
     * A {@link ConfigIdWithRefsAggregator} instance providing indexed access to services.
     */
    private final ConfigIdWithRefsAggregator<CFGOService> m_services;

    /**
     * Indicates the cluster configuration, if any.
     */
    private CFGOCluster m_cluster;

    /**
     * Maintains the configuration for the TLS probe servlet.
     */
    private CFGOContainerTlsProbe m_tlsProbe;

    /**
     * Maintains the configuration for the health check servlet.
     */
    private CFGOHealthCheck m_healthCheck;

    /**
     * Maintains the configuration for cookie domains.
     */
    private CFGOCookies m_cookies;

    /**
     * Maintains the accepted and default cryptographic algorithms.
     */
    private CFGOCryptoAlgorithms m_cryptoAlgorithms;

    /**
     * Indicates the UUID factory configuration.
     */
    private CFGOUUIDFactory m_uuidFactory;

    /**
     * A {@link ClassLoader} for this tenant.
     *
     * This is not to be serialized.
     */
    private ClassLoader m_classLoader;

    /**
     * Flag indicating if service instances should be suppressed in {@link #toString()} generation.
     */
    private boolean m_suppressServicesToString;


    /**
     * Creates a new instance with the given id and display name.
     *
     * @param strId The tenant identifier.
     * @param strDisplayName The display name.
     */
    public CFGOTenant( final String strId, final String strDisplayName )
    {
        super( ELEMENT_TENANT );

        m_idImpl = new XmlHasIdImpl( this, strId, strDisplayName );
        m_references = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES );
        mt_externalReferences = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES );
        m_services = new ConfigIdWithRefsAggregator<>( this );
        m_storageProviders = new ConfigIdAggregator<>( this );

        // These setters turn null into defaults: debug UNDEFINED, a disabled TLS probe, and empty
        // cookie, UUID factory and cluster configurations. Health check and crypto algorithms are
        // left null.
        setDebug( null );

        setTlsProbe( null );

        setCookies( null );
        setUUIDFactoryConfig( null );

        setCluster( null );
    }


    /**
     * Copies the source data to the newly issued instance.
     *
     * @param source The non-{@code null} source.
     *
     * @throws IllegalStateException Thrown on copy failure.
     */
    public CFGOTenant( final CFGOTenant source )
    {
        // Copies everything from the source, keeping its id and display name.
        this( source.getId(), source.getDisplayName(), source );
    }

    /**
     * Creates the instance and initializes it from the provided.
     *
     * @param strId The new instance identifier.
     * @param strDisplayName The new instance name.
     * @param source The non-{@code null} source.
     *
     * @throws IllegalStateException Thrown on copy failure.
     */
    public CFGOTenant( String strId, String strDisplayName, final CFGOTenant source )
    {
        super( source );
        // An undefined id or display name falls back to the source's value, so the copy never ends
        // up without one.
        if ( !StringUtil.isDefined( strId ) )
        {
            strId = source.getId();
        }
        if ( !StringUtil.isDefined( strDisplayName ) )
        {
            strDisplayName = source.getDisplayName();
        }
        m_idImpl = new XmlHasIdImpl( this, strId, strDisplayName );
        m_references = new ReferenceManager( this, source.getReferences() );
        mt_externalReferences = new ReferenceManager(this, source.getExternalReferenceManager());
        m_services = new ConfigIdWithRefsAggregator<>( this );
        // Services and storage providers are deep-copied, so changing one in the copy leaves the
        // source unaffected.
        for ( CFGOService svc : source.getServices() )
        {
            addService( ConfigurationUtil.copyOf( svc ) );
        }
        m_storageProviders = new ConfigIdAggregator<>( this );
        for ( CFGOPersistentStorage svc : source.getStorageProviders() )
        {
            addStorageProvider( ConfigurationUtil.copyOf( svc ) );
        }
        setBrandingInjection( source.getBrandingInjection() );
        setDebug( source.getDebug() );
        for ( CFGOHTTPInterface iface : source.getHTTPInterfaces() )
        {
            addHTTPInterface( new CFGOHTTPInterface( iface ) );
        }
        // Health check and crypto algorithms may legitimately be null, so they are copied only
        // when present. The probe, cookies, UUID factory and cluster are always non-null by the
        // setter defaults and are copied unconditionally.
        if ( source.getHealthCheck() != null )
        {
            setHealthCheck( new CFGOHealthCheck( source.getHealthCheck() ) );
        }
        if ( source.getCryptoAlgorithms() != null )
        {
            setCryptoAlgorithms( new CFGOCryptoAlgorithms( source.getCryptoAlgorithms() ) );
        }
        setTlsProbe( new CFGOContainerTlsProbe( source.getTlsProbe() ) );
        setCookies( new CFGOCookies( source.getCookies() ) );
        setUUIDFactoryConfig( new CFGOUUIDFactory( source.getUUIDFactoryConfig() ) );
        setProperties( PropertiesUtil.copy( source.getProperties() ) );
        setPropertiesFile( source.getPropertiesFile() );
        if ( source.getXmlSource() != null )
        {
            // The try-with-resources closes the source's byte stream once the new input source is
            // built. An I/O failure is rethrown unchecked as IllegalStateException, as the
            // constructor contract states.
            try ( InputStream is = source.getXmlSource().getByteStream() )
            {
                setXmlSource( ConfigurationUtil.newInputSource( is ) );
            }
            catch ( IOException e )
            {
                throw new IllegalStateException( "Unexpected error copying XML source data", e );
            }
        }
        if ( source.getLocation() != null )
        {
            setLocation( new File( source.getLocation().getPath() ) );
        }
        setCluster( new CFGOCluster( source.getCluster() ) );
    }

    /**
     * Creates a new instance from the provided {@link Element} instance.
     *
     * @param elemTenant The non-{@code null} {@link Element} instance containing the
     *                       data used for creation..
     * @param classLoaderSupplier An instance providing a {@link ClassLoader} associated with this tenant.
     */
    protected CFGOTenant( final Element elemTenant, final HasTenantClassLoader classLoaderSupplier )
    {
        super( elemTenant );
        // Must be assigned before the next line, because getId() reads through m_idImpl.
        m_idImpl = new XmlHasIdImpl( this, elemTenant );
        // The loader is set before the try block, so getClassLoader() is already populated when it
        // is installed as context loader and passed to the service and storage factories.
        setClassLoader( classLoaderSupplier.getTenantClassLoader( getId() ) );

        // Ensure a thread context class loader does not skew setup operations.
        //
        final ClassLoader clOld = Thread.currentThread().getContextClassLoader();

        try
        {
            // The tenant loader stays installed for the whole parse, so any factory or
            // ServiceLoader lookup that falls back to the context loader finds tenant classes.
            // setupPasswordAttrs is one such fallback.
            Thread.currentThread().setContextClassLoader( getClassLoader() );

            setSubId( XMLUtil.getAttributeNS( elemTenant, Namespace.NULL, SUBID_ATTRIBUTE ) );
            m_references = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES, elemTenant );
            mt_externalReferences = new ReferenceManager( this, ALLOWED_REFERENCE_TYPES );
            m_services = new ConfigIdWithRefsAggregator<>( this, newServices( elemTenant, getClassLoader() ) );
            m_storageProviders = new ConfigIdAggregator<>( this, newStorageInstances( elemTenant, getClassLoader() ) );

            setBrandingInjection( XMLUtil.getEnumAttributeNS( elemTenant, Namespace.NULL, ATTR_BRANDING_INJECTION, BRANDING_INJECTION_DEFAULT ) );
            setDebug( XMLUtil.getEnumAttributeNS( elemTenant, Namespace.NULL, ATTR_DEBUG, TernaryValue.UNDEFINED ) );
            setHTTPInterfaces( newCollection( elemTenant, CFGOHTTPInterface.getFactory() ) );
            setHealthCheck( newInstance( elemTenant, CFGOHealthCheck.getFactory() ) );
            setCryptoAlgorithms( newInstance( elemTenant, CFGOCryptoAlgorithms.getFactory() ) );

            // If there are no HTTP interfaces, determine if a base URL and additional hosts have
            // been specified.
            //
            if ( getHTTPInterfaces().isEmpty() )
            {
                // DOM getAttributeNS returns an empty string, not null, for an absent attribute,
                // so isEmpty() covers the missing case.
                final String strBaseURL = elemTenant.getAttributeNS( null, ATTR_BASE_URL );
                if ( !strBaseURL.isEmpty() )
                {
                    // Generated interfaces get consecutive string ids starting at "1". For
                    // example, a base URL plus two Host entries produces interfaces "1", "2" and
                    // "3", in document order.
                    int iConstructedId = CONSTRUCTED_INTERFACE_STARTING_ID;
                    final GenericURI uri = new GenericURI( strBaseURL );
                    addHTTPInterface( constructInterface( uri, iConstructedId++ ) );

                    // Now look for additional hosts.
                    //
                    final XPath xpath = CFGOUtil.getCfgoXPath();

                    try
                    {
                        final XPathExpression expr = xpath.compile( HOSTS_XPATH );
                        final Collection<?> collTexts = XPathCollections.newCollection( elemTenant, expr );

                        if ( !collTexts.isEmpty() )
                        {
                            // The expression selects text() nodes, so every item is a DOM Text
                            // node. Each one yields its own interface.
                            for ( Text text : ( Collection<Text> ) collTexts )
                            {
                                // Each host gets a copy of the base URI, keeping its scheme, port
                                // and path while only the host is replaced. The base URI itself is
                                // left unmodified for the next iteration.
                                final GenericURI uriHost = new GenericURI( uri );
                                uriHost.setHost( text.getData() );
                                addHTTPInterface( constructInterface( uriHost, iConstructedId++ ) );
                            }
                        }
                    }
                    catch ( XPathExpressionException e )
                    {
                        // A bad XPath is recorded as a construction message rather than thrown.
                        // The interface built from the base URL has already been added by this
                        // point.
                        getConstructionMessages().addConstructionMessage( e );
                    }
                }
            }

            setTlsProbe( newInstance( elemTenant, CFGOContainerTlsProbe.getFactory() ) );
            setCookies( newInstance( elemTenant, CFGOCookies.getFactory() ) );
            setUUIDFactoryConfig( newInstance( elemTenant, CFGOUUIDFactory.getFactory() ) );
            setCluster( newInstance( elemTenant, CFGOCluster.getFactory() ) );
        }
        finally
        {
            // Restores the caller's context loader even when parsing throws, so the tenant loader
            // never leaks onto the calling thread.
            Thread.currentThread().setContextClassLoader( clOld );
        }
    }

    /**
     * Constructs a list of services from the provided {@link Element} instance and class loader.
     *
     * @param elemTenant The non-{@code null} {@link Element} instance containing the
     *                       data used for creation..
     * @param loaderService The {@link ClassLoader} used to locate service factories.
     *
     * @return A non-{@code null} {@link Collection} containing service instances.
     */
    public static Collection<? extends CFGOService> newServices( final Element elemTenant, final ClassLoader loaderService )
    {
        return ExecutableFactoryImpl.newExecutables( QNAME_TENANT, elemTenant, ServiceFactory.class, loaderService );
    }

    /**
     * Collects password attribute names from ServiceFactory itself and from every factory
     * discovered by ServiceLoader. Discovered factories contribute both their executable factory
     * classes and their password configuration factories.
     */
    private static Collection<Map.Entry<? extends QName, ? extends QName>> setupPasswordAttrs( ClassLoader customLoader )
    {
        // Gather the factory classes of the built-in services and of any services discovered
        // through the service loader.
        //
        final Collection<Class<? extends ExecutableFactory<?>>> collClasses = new ArrayList<>();
        final Collection<XMLBaseFactory<?>> collPasswordFactoryClasses = new ArrayList<>();

        collClasses.add( ServiceFactory.class );

        // Fall back to the context classloader when no loader is provided.
        final ClassLoader loader = customLoader != null ? customLoader : Thread.currentThread().getContextClassLoader();
        // Discovery uses the given loader or else the thread context loader, so the set of
        // services found depends on which loader is in effect at call time.
        for ( final ServiceFactory factory : ServiceLoader.load( ServiceFactory.class, loader ) )
        {
            collClasses.addAll( factory.getExecutableFactoryClasses() );
            collPasswordFactoryClasses.addAll( factory.getPasswordAttrConfigFactories() );
        }

        Collection<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = new ArrayList<>();
        CFGOUtil.getPasswordAttrs( passwordAttrs, collClasses, collPasswordFactoryClasses, loader );

        return passwordAttrs;
    }

    /**
     * Convenience method for creating a {@link CFGOService} instance from a file.
     *
     * @param file The non-{@code null} {@link File} instance containing the XML instance data.
     * @param parentClassLoader An optional perspective used when preparing the new instance.
     * @param configurationProperties An optional {@link Properties} instance from which the new
     *                   instance can source configuration information.
     * @param crypto {@code true} if password attributes of the known service factories should be
     *                           processed while loading.
     *
     * @return A non-{@code null} service instance.
     *
     * @throws XmlParseException Thrown on parsing errors.
     * @throws FileNotFoundException Thrown if the specified file cannot be found.
     */
    public static CFGOService newService( final File file, final ClassLoader parentClassLoader, final Properties configurationProperties, final boolean crypto )
            throws XmlParseException, FileNotFoundException, CoreInitializationException
    {
        // When crypto is false, no password attribute list is built and null is passed, so
        // password attributes receive no special handling.
        return ( CFGOService ) ConfigurationUtil.loadConfigFile( file, ServiceFactory.class, parentClassLoader, configurationProperties, crypto ? setupPasswordAttrs( parentClassLoader ) : null );
    }

    /**
     * Constructs a service from an input stream instance.
     *
     * @param is The non-{@code null} input stream containing the service configuration.
     * @param parentClassLoader An optional perspective used when preparing the new instance.
     * @param configurationProperties An optional {@link Properties} instance from which the new
     *                   instance can source configuration information.
     * @param crypto {@code true} if password attributes of the known service factories should be
     *                           processed while loading.
     *
     * @return A non-{@code null} service instance.
     *
     * @throws XmlParseException Thrown on parsing errors.
     */
    public static CFGOService newService( final InputStream is, final ClassLoader parentClassLoader, final Properties configurationProperties, final boolean crypto )
            throws XmlParseException, CoreInitializationException
    {
        return ( CFGOService ) ConfigurationUtil.loadConfigStream( is, ServiceFactory.class, parentClassLoader, configurationProperties, crypto ? setupPasswordAttrs( parentClassLoader ) : null );
    }

    /**
     * Constructs a list of persistent storage providers.
     *
     * @param elemTenant The non-{@code null} tenant element used to source persistent storage instance data.
     * @param loaderService The {@link ClassLoader} used to locate persistent storage factories.
     *
     * @return A non-{@code null} {@link Collection} containing {@link CFGOPersistentStorage} instances.
     */
    private static Collection<? extends CFGOPersistentStorage> newStorageInstances( final Element elemTenant, final ClassLoader loaderService )
    {
        return ExecutableFactoryImpl.newExecutables( QNAME_TENANT, elemTenant, PersistentStorageFactory.class, loaderService );
    }


    /**
     * Returns the {@link XmlHasIdImpl} responsible for identifying this instance.
     *
     * @return A non-{@code null} {@link XmlHasIdImpl} instance.
     */
    private XmlHasIdImpl getIdImpl()
    {
        return m_idImpl;
    }


    /**
     * Returns an instance providing access to references (instances needed by this instance for
     * operation).
     *
     * @return A non-{@code null} instance.
     */
    protected ReferenceManager getReferences()
    {
        return m_references;
    }

    /**
     * Returns an instance providing access to external references (instances needed by this instance for
     * operation).
     *
     * @return A non-{@code null} instance.
     */
    protected ReferenceManager getExternalReferenceManager()
    {
        return mt_externalReferences;
    }


    /**
     * Provides this instance's identifier.
     *
     * @return A non-{@code null} identifier.
     */
    public String getId()
    {
        return getIdImpl().getId();
    }

    /**
     * Provides this instance's display name.
     *
     * @return A non-{@code null} display name.
     */
    public String getDisplayName()
    {
        return getIdImpl().getDisplayName();
    }

    /**
     * Returns the {@link ClassLoader} instance associated with this tenant.
     *
     * @return A {@link ClassLoader} instance.  {@code NULL} indicates one has not been configured
     *               (in which case one may be divined).
     */
    public ClassLoader getClassLoader()
    {
        return m_classLoader;
    }

    /**
     * Identifies the {@link ClassLoader} associated with this tenant.
     *
     * @param cl A {@link ClassLoader} instance.  {@code NULL} indicates one has not been configured
     *               (in which case one may be divined).
     */
    public void setClassLoader( ClassLoader cl )
    {
        m_classLoader = cl;
    }

    /**
     * Indicates if HTML branding injection should be performed.
     *
     * @return {@code true} if branding injection should be performed, {@code false} otherwise.
     */
    public boolean useBrandingInjection()
    {
        // Both UNDEFINED, which is the default, and FALSE disable injection.
        return m_brandingInjection == TernaryValue.TRUE;
    }

    /**
     * Provides the {@link TernaryValue} value designating the branding injection setting.
     *
     * @return A non-{@code null} {@link TernaryValue} value.
     */
    public TernaryValue getBrandingInjection()
    {
        return m_brandingInjection;
    }

    /**
     * Sets the intended branding injection value.
     *
     * @param brandingInjection The intended value. {@code null} results in the default value.
     */
    public void setBrandingInjection( TernaryValue brandingInjection )
    {
        m_brandingInjection = ( null != brandingInjection ) ? brandingInjection : BRANDING_INJECTION_DEFAULT;
    }


    /**
     * Identifies if debugging should be performed.
     *
     * @return {@code true} if debugging should be performed, {@code false} otherwise.
     */
    public boolean isDebug()
    {
        // UNDEFINED counts as not debugging; only an explicit TRUE enables it.
        return getDebug() == TernaryValue.TRUE;
    }

    /**
     * Provides a {@link TernaryValue} instance identifying is debugging should be performed.
     *
     * @return A non-{@code null} {@link TernaryValue} instance. {@link TernaryValue#FALSE} should
     * disable debugging.
     */
    public TernaryValue getDebug()
    {
        return m_debug;
    }

    /**
     * The subordinate identifier associated with the tenant. External components can use this value
     * to distinguish between tenants having the same identifier.
     *
     * @return An instance identifier ({@code NULL} values indicate none has been set).
     */
    public String getSubId()
    {
        return m_strSubId;
    }

    /**
     * Sets the subordinate identifier.
     *
     * @param strSubId The subordinate identifier ({@code NULL} values indicate none has been set).
     */
    public void setSubId( final String strSubId )
    {
        m_strSubId = strSubId;
    }


    /**
     * Sets the debug value for the system.
     *
     * @param debug A {@link TernaryValue} instance.
     */
    public void setDebug( TernaryValue debug )
    {
        m_debug = ( null != debug ) ? debug : TernaryValue.UNDEFINED;
    }


    /**
     * Provides a {@link Collection} containing, 0 to many,  {@link CFGOHTTPInterface} instances provide the
     * configuration for servers network interfaces used to listen for inbound requests.
     *
     * @return A non-{@code null} reference {@link Collection} instance containing
     * {@link CFGOHTTPInterface} instances.
     */
    public Collection<? extends CFGOHTTPInterface> getHTTPInterfaces()
    {
        // This is a read-only live view: later additions and removals on this tenant show through
        // it.
        return Collections.unmodifiableCollection( m_alHTTPInterfaces );
    }

    /**
     * Sets the {@link CFGOHTTPInterface} instances to use for incoming HTTPS connections
     *
     * @param httpiColl The {@link Collection} of instances. {@code null} indicates the
     *                  collection should be cleared of items.
     */
    public void setHTTPInterfaces( final Collection<? extends CFGOHTTPInterface> httpiColl )
    {
        CollectionUtil.copy( m_alHTTPInterfaces, httpiColl );
    }

    /**
     * Adds the referenced {@link CFGOHTTPInterface} to the collection maintained by this instance.
     *
     * @param httpi The {@link CFGOHTTPInterface} to add. A {@code null} instance will not be added.
     */
    public void addHTTPInterface( final CFGOHTTPInterface httpi )
    {
        if ( null != httpi )
        {
            m_alHTTPInterfaces.add( httpi );
        }
    }

    /**
     * Identifies a matching {@link CFGOHTTPInterface} which matches the provided identifier.
     *
     * @param strIdentifier {@code null} results in the first entry being returned. Otherwise the
     *                              matching entry is returned or {@code null} if no match occurred.
     *
     * @return A value as described by {@code strIdentifier}.
     */
    public CFGOHTTPInterface getHTTPInterface( final String strIdentifier )
    {
        // An undefined identifier selects the first interface in list order rather than failing
        // the lookup.
        if ( !StringUtil.isDefined( strIdentifier ) )
        {
            return CollectionUtil.getFirst( getHTTPInterfaces() );
        }
        else
        {
            return CollectionUtil.findById( strIdentifier, getHTTPInterfaces() );
        }
    }

    /**
     * Removes the identified {@link CFGOHTTPInterface} from this instance.
     *
     * @param strIdentifier The identifier of the target. {@code null} results in no action.
     *
     * @return {@code true} indicates the target was located and removed.
     */
    public boolean removeHTTPInterface( final String strIdentifier )
    {
        if ( StringUtil.isDefined( strIdentifier ) )
        {
            final CFGOHTTPInterface httpi = CollectionUtil.findById( strIdentifier, m_alHTTPInterfaces );
            return m_alHTTPInterfaces.remove( httpi );
        }

        return false;
    }

    /**
     * Replaces an existing {@link CFGOHTTPInterface} in the tenants collection of interfaces
     * with the provided instance. Each {@link CFGOHTTPInterface} should have a unique
     * identifier and the target will be removed if found. The replacement will be added the
     * collection.
     *
     * @param httpi The replacement entry. {@code null} results in no action.
     */
    public void replaceHTTPInterface( final CFGOHTTPInterface httpi )
    {
        if ( null != httpi )
        {
            // The replacement is appended at the end, so its position in the list changes. If no
            // interface had that id, this simply adds it.
            removeHTTPInterface( httpi.getId() );
            addHTTPInterface( httpi );
        }
    }


    /**
     * Identifies the cluster information for this tenant.
     *
     * @return A non-{@code null} {@link CFGOCluster} instance.
     */
    public CFGOCluster getCluster()
    {
        return m_cluster;
    }


    /**
     * Sets the cluster configuration for this tenant.
     *
     * @param cldb A {@link CFGOCluster} instance. {@code null} indicates the cluster information
     *             should be set to an empty instance.
     */
    public void setCluster( final CFGOCluster cldb )
    {
        m_cluster = ( null != cldb ) ? cldb : new CFGOCluster();
    }

    /**
     * Constructs a cluster target by parsing tenant specific configuration plus any inherited
     * settings found in the provided OSP configuration.
     *
     * @param osp The system configuration containing inheritable settings.
     *
     * @return A non-{@code null} instance.
     */
    public CFGOCluster getEffectiveClusterSettings( final CFGOOSP osp )
    {
        final CFGOCluster cldb = new CFGOCluster( getCluster() );
        cldb.applyTemplate( osp.getEffectiveClusterSettings() );

        return cldb;
    }


    /*
     * @see HasExternalReference#getExternalReference(String, ReferenceType)
     */
    public CFGOReference getExternalReference( final String strIdentifier, final ReferenceType eType )
    {
        // A native reference shadows an external one with the same identifier and type.
        CFGOReference cfgoRef = getReferences().getReference( strIdentifier, eType );
        if ( cfgoRef == null )
        {
            cfgoRef = getExternalReferenceManager().getReference( strIdentifier, eType );
        }

        return cfgoRef;
    }

    /*
     * @see HasExternalReference#getExternalReferences()
     */
    public Collection<? extends CFGOReference> getExternalReferences()
    {
        // With no argument, only SERVICE references are combined.
        return getExternalReferences( ReferenceType.SERVICE );
    }

    /*
     * @see HasExternalReference#getExternalReferences(ReferenceType)
     */
    public Collection<? extends CFGOReference> getExternalReferences( ReferenceType type )
    {
        final Collection<? extends CFGOReference> nativeCollection = getReferences().getReferences( type );
        final Collection<? extends CFGOReference> externalCollection = getExternalReferenceManager().getReferences( type );

        // Combines native and external references into one collection without merging them into
        // either manager.
        return new AggregateCollection<>( nativeCollection, externalCollection );
    }

    /*
     * @see HasExternalReference#moveToExternal(ReferenceType)
     */
    public void moveToExternal( final ReferenceType type )
    {
        // The references are snapshotted into a new list first, because removing from the manager
        // while iterating its live collection could fail or skip entries.
        for ( CFGOReference reference : new ArrayList<>( getReferences().getReferences( type ) ) )
        {
            getReferences().removeReference( reference );
            getExternalReferenceManager().addReference( reference );
        }
    }

    /**
     * Returns a {@link Collection} containing references to associated services.
     *
     * @return A non-{@code null} {@link Collection} instance. The collection may simply be empty.
     */
    public Collection<? extends CFGOReference> getServiceReferences()
    {
        return getReferences().getReferences( ReferenceType.SERVICE );
    }

    /**
     * Sets the collection of service references. The replaces current references. If any of the new
     * references require specialized processing see {@link #addServiceReference(CFGOReference)}.
     *
     * @param colRefs The collection of references. {@code null} values will be ignored.
     */
    public void setServiceReferences( Collection<? extends CFGOReference> colRefs )
    {
        getReferences().setReferences( colRefs, ReferenceType.SERVICE );
    }

    /**
     * Adds a reference to an associated service.
     *
     * @param ref The service reference to add.
     */
    public void addServiceReference( final CFGOReference ref )
    {
        getReferences().addReference( ref, ReferenceType.SERVICE );
    }

    /**
     * Removes a reference to a configured service.
     *
     * @param strRefId The identifier of the reference (not the identifying what is referenced) to be removed.
     *
     * @return {@code true} if the identified reference was removed.
     */
    public boolean removeServiceReference( final String strRefId )
    {
        return getReferences().removeReference( strRefId, ReferenceType.SERVICE ) != null;
    }


    /**
     * Returns the aggregator responsible for maintaining shared references.
     *
     * @return A non-{@code null} instance. It may simply be empty.
     */
    protected ConfigIdWithRefsAggregator<CFGOService> getServiceAggregator()
    {
        return m_services;
    }

    /**
     * Returns the {@link ConfigIdAggregator} instance responsible for providing access to
     * {@link CFGOPersistentStorage} associated with the tenant instance.
     *
     * @return A valid {@link ConfigIdAggregator} instance.
     */
    protected ConfigIdAggregator<CFGOPersistentStorage> getStorageAggregator()
    {
        return m_storageProviders;
    }


    /**
     * Returns all contained services.
     *
     * @return A non-{@code null} {@link Collection} of {@link CFGOService} instances.
     */
    public Collection<? extends CFGOService> getServices()
    {
        return getServiceAggregator().getValues();
    }

    /**
     * Sets the collection of service instances. The replaces current instances.
     * 
     * @param colSvc The collection of instances. {@code null} values will be ignored.
     */
    public void setServices( Collection<? extends CFGOService> colSvc )
    {
        getServiceAggregator().setValues( colSvc );
    }

    /**
     * Adds an associated service.
     *
     * @param service The {@link CFGOService} instance to add.
     */
    public void addService( final CFGOService service )
    {
        getServiceAggregator().addValue( service );
    }

    /**
     * Provides access to a {@link CFGOService} instance based on its identifier.
     *
     * @param strIdentifier The identifier of the service.
     *
     * @return A {@link CFGOService} instance if currently held by the tenant.
     */
    public CFGOService getService( final String strIdentifier )
    {
        return getServiceAggregator().getValue( strIdentifier );
    }

    /**
     * Removes an identified {@link CFGOService} instance from the tenant.
     *
     * @param strIdentifier The identifier of the target.
     *
     * @return {@code true} indicates the target has been removed.
     */
    public boolean removeService( final String strIdentifier )
    {
        return getServiceAggregator().removeValue( strIdentifier ) != null;
    }


    /**
     * Returns all contained  {@link CFGOPersistentStorage} instances.
     *
     * @return A non-{@code null} {@link Collection} of {@link CFGOPersistentStorage} instances.
     */
    public Collection<? extends CFGOPersistentStorage> getStorageProviders()
    {
        return getStorageAggregator().getValues();
    }

    /**
     * Sets the collection {@link CFGOPersistentStorage} instance. The replaces current instances.
     *
     * @param colSvc The collection of instances. {@code null} values will be ignored.
     */
    public void setStorageProviders( Collection<? extends CFGOPersistentStorage> colSvc )
    {
        getStorageAggregator().setValues( colSvc );
    }

    /**
     * Adds a {@link CFGOPersistentStorage} instances to this tenant instance.
     *
     * @param storage The {@link CFGOPersistentStorage} instance to add.
     */
    public void addStorageProvider( final CFGOPersistentStorage storage )
    {
        getStorageAggregator().addValue( storage );
    }

    /**
     * Provides access to a {@link CFGOPersistentStorage} instance based on its identifier.
     *
     * @param strIdentifier The identifier of the target.
     *
     * @return A {@link CFGOPersistentStorage} instance if currently held by the tenant.
     */
    public CFGOPersistentStorage getStorageProvider( final String strIdentifier )
    {
        return getStorageAggregator().getValue( strIdentifier );
    }

    /**
     * Removes an identified {@link CFGOPersistentStorage} instance from the tenant.
     *
     * @param strIdentifier The identifier of the target.
     *
     * @return {@code true} indicates the target has been removed.
     */
    public boolean removeStorageProvider( final String strIdentifier )
    {
        return getStorageAggregator().removeValue( strIdentifier ) != null;
    }

    /**
     * Returns the signing keystore for cryptographic operations.
     *
     * @return A {@link CFGOKeyStore} instance in the signing role.
     */
    public CFGOKeyStore getKeyStoreSigning()
    {
        return getKeyStore( CFGOKeyStore.KeyStoreUse.SIGNING );
    }

    /**
     * Adds the provided keystore instance for signing operations associated with this tenant.
     *
     * @param store The {@link CFGOKeyStore} instance to be used for signing.
     */
    public void setKeyStoreSigning( final CFGOKeyStore store )
    {
        setKeyStore( store, CFGOKeyStore.KeyStoreUse.SIGNING );
    }


    /**
     * Returns the keystore instance for encryption operations.
     *
     * @return A {@link CFGOKeyStore} instance in the encrypting role.
     */
    public CFGOKeyStore getKeyStoreEncrypting()
    {
        return getKeyStore( CFGOKeyStore.KeyStoreUse.ENCRYPTING );
    }

    /**
     * Adds the provided keystore instance for encrypting operations associated with this tenant.
     *
     * @param store The {@link CFGOKeyStore} instance to be used for encryption.
     */
    public void setKeyStoreEncrypting( final CFGOKeyStore store )
    {
        setKeyStore( store, CFGOKeyStore.KeyStoreUse.ENCRYPTING );
    }

    /**
     * Identifies the configuration to be used when determining system health.
     *
     * @param hcConfig The replacement configuration. {@code null} indicates no configuration is provided and
     *                 system health checks should be default to successful.
     */
    public void setHealthCheck( final CFGOHealthCheck hcConfig )
    {
        m_healthCheck = hcConfig;
    }

    /**
     * Provides the configuration to be used when determining system health.
     *
     * @return {@code NULL} indicates no configuration is provided and system health checks should be default to successful.
     *               Otherwise the checks should conform to the provided configuration.
     */
    public CFGOHealthCheck getHealthCheck()
    {
        return m_healthCheck;
    }


    /**
     * Provides information describing the cryptographic algorithms supported by the system.
     *
     * @return A configuration describing accepted algorithms.  {@code NULL} indicates the default
     *         crytographic configuration should be used.
     */
    public CFGOCryptoAlgorithms getCryptoAlgorithms()
    {
        return m_cryptoAlgorithms;
    }

    /**
     * Identifies the set of available cryptographic algorithms.
     *
     * @param cryptoAlgorithms The configuration indicating acceptable algorithms.
     */
    public void setCryptoAlgorithms( final CFGOCryptoAlgorithms cryptoAlgorithms )
    {
        m_cryptoAlgorithms = cryptoAlgorithms;
    }


    /**
     * Returns the MAC algorithms supported by the system.
     *
     * @return A non-{@code null} {@link Collection} of {@link HmacAlgorithm} values describing the
     * algorithms. It is empty if no cryptographic configuration is present.
     */
    public Collection<? extends HmacAlgorithm> getMACAlgorithms()
    {
        return m_cryptoAlgorithms != null ? m_cryptoAlgorithms.getMACAlgorithms() : Collections.<HmacAlgorithm>emptySet();
    }


    /**
     * Returns the encryption algorithms supported by the system.
     *
     * @return A non-{@code null} {@link Collection} of {@link String} values. It is empty if no
     * cryptographic configuration is present.
     */
    public Collection<String> getEncryptionAlgorithms()
    {
        return m_cryptoAlgorithms != null ? m_cryptoAlgorithms.getEncryptionAlgorithms() : Collections.<String>emptySet();
    }


    /**
     * Returns the configurable settings associated with a TLS probe.
     *
     * @return A non-{@code null} {@link CFGOContainerTlsProbe} instance.  {@link CFGOContainerTlsProbe#isEnabled()}
     *               indicates if TLS Probes should be processed for the host application container.
     */
    public CFGOContainerTlsProbe getTlsProbe()
    {
        return m_tlsProbe;
    }

    /**
     * Sets the TLS probe configuration for the tenant instance.
     *
     * @param tlsProbe The TLS probe configuration. {@code NULL} values results in the probe being disabled.
     */
    public void setTlsProbe( final CFGOContainerTlsProbe tlsProbe )
    {
        CFGOContainerTlsProbe probe = tlsProbe;
        if ( probe == null )
        {
            probe = new CFGOContainerTlsProbe();
            probe.setEnabled( false );
        }

        m_tlsProbe = probe;
    }

    /**
     * Returns the configuration settings for the UUID factory system (if any).
     *
     * @return A non-{@code null} factory instance (though it may be empty).
     */
    public CFGOUUIDFactory getUUIDFactoryConfig()
    {
        return m_uuidFactory;
    }

    /**
     * Sets the configuration associated with the UUID factory system.
     *
     * @param uuid The replacement instance. {@code NULL} indicates an empty configuration should be stored.
     */
    public void setUUIDFactoryConfig( final CFGOUUIDFactory uuid )
    {
        m_uuidFactory = ( null != uuid ) ? uuid : new CFGOUUIDFactory();
    }

    /**
     * Returns the configuration information for cookie domains.
     *
     * @return A non-{@code null} configuration instance.
     */
    public CFGOCookies getCookies()
    {
        return m_cookies;
    }

    /**
     * Identifies the system's cookie configuration.
     *
     * @param cookies The replacement cookie configuration. {@code null} values result in an empty
     *                configuration being stored.
     */
    public void setCookies( final CFGOCookies cookies )
    {
        m_cookies = ( null != cookies ) ? cookies : new CFGOCookies();
    }

    /**
     * Identifies the properties instance providing basic configuration information content for
     * system elements.
     *
     * @return A {@link Properties} instance containing configuration information, or {@code null}
     * if none has been set.
     */
    public Properties getProperties()
    {
        return m_properties;
    }

    /**
     * Sets the configuration properties for the system.
     *
     * @param properties The system properties.
     */
    public void setProperties( final Properties properties )
    {
        m_properties = properties;
    }

    /**
     * Returns the properties file associated with the {@link #getProperties()} values.
     *
     * @return The properties file. {@code NULL} values result indicate the properties should not
     * be monitored for changes.
     */
    public File getPropertiesFile()
    {
        return m_propertiesFile;
    }

    /**
     * Identifies the properties file associated with the system properties.
     *
     * @param file The properties file. {@code NULL} values result indicate that no properties file
     *             is present and changes should not be monitored.
     */
    public void setPropertiesFile( final File file )
    {
        m_propertiesFile = file;
    }

    /**
     * The identifier of the default storage provider. The singleton persistent storage reference is
     * used if defined, otherwise the first configured storage provider.
     *
     * @return A storage provider identifier, or {@code null} if no storage provider is
     *         configured.
     */
    public String getDefaultPersistentStorageRefId()
    {
        // The explicit singleton reference wins. Otherwise the first storage provider in
        // aggregator order is used, and null results when there are none.
        String strRefId = getReferences().getSingletonRefId( ReferenceType.PERSISTENT_STORAGE );
        if ( !StringUtil.isDefined( strRefId ) )
        {
            final CFGOPersistentStorage ps = CollectionUtil.getFirst( getStorageProviders() );
            if ( null != ps )
            {
                strRefId = ps.getId();
            }
        }

        return strRefId;
    }

    /**
     * Identifies the intended default persistent storage provider.
     *
     * @param strRefId The intended provider identifier.
     */
    public void setDefaultPersistentStorageRefId( final String strRefId )
    {
        getReferences().setSingletonRefId( strRefId, ReferenceType.PERSISTENT_STORAGE );
    }


    /*
     * @see CFGOSystemHasKeyStores#getExternalFiles()
     */
    @Override
    public Collection<? extends File> getExternalFiles()
    {
        Collection<? extends File> colFiles = super.getExternalFiles();
        if ( null != getPropertiesFile() )
        {
            // A LinkedHashSet keeps the parent's file order, drops the properties file if the
            // parent already lists it, and leaves the parent's collection untouched.
            final Collection<File> slSet = new LinkedHashSet<>( colFiles );
            slSet.add( getPropertiesFile() );
            colFiles = slSet;
        }

        return colFiles;
    }

    /**
     * Updates this instance with the basic values from the provided source sans services.
     *<p>
     * Only configuration values are set but not services, persistent storage instances, HTTP
     * interfaces, or named values.
     *</p>
     * @param source The non-{@code null} source from which basic values are copied.
     */
    public void setAllSansServices( final CFGOTenant source )
    {
        // Health check, properties, properties file, crypto algorithms, loggers and keystores are
        // shared by reference with the source. TLS probe, cookies, UUID factory and cluster are
        // copied, so later edits to those four on either tenant stay separate.
        setSubId( source.getSubId() );
        setDebug( source.getDebug() );

        setLoggers( source.getLoggers() );
        setKeyStores( source.getKeyStores() );
        setHealthCheck( source.getHealthCheck() );
        setProperties( source.getProperties() );
        setPropertiesFile( source.getPropertiesFile() );
        setCryptoAlgorithms( source.getCryptoAlgorithms() );

        setTlsProbe( new CFGOContainerTlsProbe( source.getTlsProbe() ) );
        setCookies( new CFGOCookies( source.getCookies() ) );
        setUUIDFactoryConfig( new CFGOUUIDFactory( source.getUUIDFactoryConfig() ) );

        setCluster( new CFGOCluster( source.getCluster() ) );
    }


    /**
     * Helper routine for marking a configuration as requiring a full rewrite.
     */
    public void markAllDirty()
    {
        addMarkupItem( new CFGOMarkupDirty() );
        // Only the tenant and its services are marked; storage providers and HTTP interfaces get
        // no markup of their own here.
        for ( CFGOService cfgosvc : getServices() )
        {
            cfgosvc.addMarkupItem( new CFGOMarkupDirty() );
        }
    }


    /**
     * Tenants should always designate their namespaces.
     */
    @Override
    public boolean getAutoAddNamespaceDeclaration()
    {
        return true;
    }

    /*
     * @see XMLElement#createElement(Document)
     */
    public Element createElement( final Document docParent )
    {
        // Child elements are written in this fixed order.
        final Element elem = super.createElement( docParent );

        getIdImpl().append( elem );
        XMLUtil.setAttributeNS( elem, Namespace.NULL, SUBID_ATTRIBUTE, getSubId() );
        XMLUtil.setAttributeNS( elem, Namespace.NULL, ATTR_BRANDING_INJECTION, getBrandingInjection(), BRANDING_INJECTION_DEFAULT );
        XMLUtil.setAttributeNS( elem, Namespace.NULL, ATTR_DEBUG, getDebug(), TernaryValue.UNDEFINED );

        append( elem, getHTTPInterfaces() );
        // Cluster, cookies and the UUID factory are always present by setter defaults, so they are
        // written only when non-empty. This keeps untouched defaults out of the output.
        appendIfNotEmpty( elem, getCluster() );
        appendIfNotEmpty( elem, getCookies() );
        append( elem, getTlsProbe() );
        append( elem, getServiceAggregator() );
        append( elem, getHealthCheck() );
        append( elem, getCryptoAlgorithms() );
        append( elem, getStorageProviders() );
        appendIfNotEmpty( elem, getUUIDFactoryConfig() );

        return elem;
    }

    /*
     * @see #createElement(Document)
     */
    protected void firstContent( final Element elem )
    {
        // References are written ahead of the parent's first content.
        append( elem, getReferences() );
        super.firstContent( elem );
    }


    /**
     * Constructs an HTTP interface from a base URL. This is used when a base URL is specified
     * without specific associated HTTP interfaces.
     *
     * @param uri The non-{@code null} base URL value.
     * @param iConstructedId The proposed identifier for the interface.
     *
     * @return An instance created using the provided base URL settings.
     */
    private static CFGOHTTPInterface constructInterface( final UriDeconstructor uri, final int iConstructedId )
    {
        // The context path comes from the path components alone; scheme, host and port go into
        // separate constructor arguments.
        GenericURI uriContext = new GenericURI();
        uriContext.appendPath( uri.getPathComponents() );

        // Determine if the base URL provided an IP address instead of a host name.
        //
        final String strIPAddress;
        final String strHostName;
        final String refHostName;

        // For an IPv4 or IPv6 literal, the literal is passed as both host reference and IP
        // address, and no domain name is set. For a host name, the IP address is left null.
        if ( NetAddressUtil.isIPv4( uri.getHost() ) || NetAddressUtil.isIPv6( uri.getHost() ) )
        {
            strIPAddress = uri.getHost();
            strHostName = null;
            refHostName = strIPAddress;
        }
        else
        {
            strIPAddress = null;
            strHostName = uri.getHost();
            refHostName = strHostName;
        }

        // The secure flag is true only for the scheme "https", in any letter case. Any other
        // scheme, or none, produces a non-secure interface.
        final CFGOHTTPInterface httpi = new CFGOHTTPInterface( Integer.toString( iConstructedId ),
                                                                refHostName,
                                                                strIPAddress,
                                                                uri.getPort(),
                                                                "https".equalsIgnoreCase( uri.getScheme() ),
                                                                uriContext.toString() );
        httpi.setEnabled( true );
        if ( StringUtil.isDefined( strHostName ) )
        {
            httpi.setDomainName( uri.getHost() );
        }

        //  The cookie domain should always be attached to the host value.
        //
        httpi.setCookieDomain( uri.getHost() );

        return httpi;
    }


    @Override
    protected String getValidationNameQualifier()
    {
        final String strValidationNameQualifier = getIdImpl().getValidationNameQualifier();
        // Falls back to the parent's qualifier when the id implementation supplies none.
        return strValidationNameQualifier != null ? strValidationNameQualifier : super.getValidationNameQualifier();
    }


    /**
     * Verifies the data stored in this instance is valid.
     *
     * @param validationMessages The non-{@code null} instance to which results should be added.
     */
    public void validate( final ValidationMessages validationMessages )
    {
        try ( ValidationMessages vmRoot = validationMessages.pushContext( this ) )
        {
            super.validate( vmRoot );

            //  Verify the references and basic data.
            //
            validate( vmRoot, getReferences() );
            validate( vmRoot, getIdImpl() );

            // Ensure the tenant has services
            //
            if ( getServiceReferences().isEmpty() && getServices().isEmpty() )
            {
                vmRoot.addInformation( "No services specified." );
            }

            // Each HTTPS interface should have a cookie domain defined. Further only one should
            // specify any interface.
            //
            int cAnyInterface = 0;
            for ( CFGOHTTPInterface httpi : getHTTPInterfaces() )
            {
                if ( httpi.isEnabled() )
                {
                    // Interface validation may itself disable the interface, which is why
                    // isEnabled() is tested again below before the cookie checks.
                    httpi.validate( vmRoot );

                    // The interface is not automatically disabled if a cookie domain is not
                    // provided. It must be disabled here if a cookie domain is needed.
                    //
                    if ( httpi.isEnabled() )
                    {
                        // An enabled interface with no cookie domain is marked disabled and
                        // reported as an error. Such an interface is never counted toward the
                        // any-local total.
                        if ( !StringUtil.isDefined( httpi.getCookieDomain() ) )
                        {
                            httpi.addMarkupItem( new DisableItem( httpi ) );
                            try ( ValidationMessages vmCookie = vmRoot.pushEntityContext( httpi ) )
                            {
                                vmCookie.addError( "No cookie domain." );
                                ConfigUtil.disableIfError( httpi, vmCookie );
                            }
                        }
                        else if ( httpi.isAnyLocalInterface() )
                        {
                            // Only enabled interfaces that have a cookie domain are counted here.
                            ++cAnyInterface;
                        }
                    }
                }
            }
            //  Deal with multiple usages of the any interface
            //
            if ( cAnyInterface > 1 )
            {
                // Among enabled any-local interfaces, the first in collection order is kept and
                // every later one is marked disabled. Interface order therefore decides which one
                // survives.
                boolean bFirstAnyInterface = true;
                for ( CFGOHTTPInterface httpi : getHTTPInterfaces() )
                {
                    if ( httpi.isEnabled() && httpi.isAnyLocalInterface() )
                    {
                        if ( !bFirstAnyInterface )
                        {
                            httpi.addMarkupItem( new DisableItem( httpi ) );
                            try ( ValidationMessages vmAnyIntf = vmRoot.pushEntityContext( httpi ) )
                            {
                                vmAnyIntf.addError( "Multiple interfaces specify \"any local interface\". This interface will be disabled." );
                            }
                        }
                        else
                        {
                            bFirstAnyInterface = false;
                        }
                    }
                }
            }

            //  If no HTTP interface is enabled, the interfaces are derived from the web
            //  container connectors.
            //
            boolean bConstructInterface = true;
            // The information message is added only when no interface in the collection reports
            // itself enabled.
            for ( CFGOHTTPInterface httpi : getHTTPInterfaces() )
            {
                if ( httpi.isEnabled() )
                {
                    bConstructInterface = false;
                    break;
                }
            }
            if ( bConstructInterface )
            {
                vmRoot.addInformation( "HTTP interfaces will be configured based on web container connector(s)." );
            }

            //  Verify the keystores (only one instance of each KeyStoreUse allowed)
            //
            Collection<CFGOKeyStore.KeyStoreUse> slstUses = new HashSet<>( CollectionUtil.getHashInitialCapacity( ( CFGOKeyStore.KeyStoreUse.values().length ) ) );
            for ( final CFGOKeyStore keystore : getKeyStores() )
            {
                // Disabled keystores neither claim a use nor trigger duplicate errors.
                if ( !keystore.isEnabled() )
                {
                    continue;
                }

                for ( final CFGOKeyStore.KeyStoreUse use : keystore.getUses() )
                {
                    // Keystores are processed in declaration order, so the first enabled keystore
                    // to claim a use owns it. A later keystore repeating that use gets an error
                    // and is disabled if the error stands.
                    if ( slstUses.contains( use ) )
                    {
                        try ( ValidationMessages vmKeyStore = vmRoot.pushEntityContext( keystore, keystore.getLoggableName() ) )
                        {
                            vmKeyStore.addError( "Use \"" + use.toXml() + "\" already provided by a preceding keystore definition." );
                            ConfigUtil.disableIfError( keystore, vmKeyStore );
                        }
                    }
                    else
                    {
                        slstUses.add( use );
                    }
                }
            }

            // Ensure 1 is assigned for each KeyStoreUse
            //
            //noinspection SpellCheckingInspection
            for ( final CFGOKeyStore.KeyStoreUse use : REQUIRED_KEYSTORE_USES )
            {
                if ( slstUses.contains( use ) )
                {
                    continue;
                }

                if ( vmRoot.isMitigateErrors() )
                {
                    vmRoot.addWarning( "No valid keystore instance designated for \"" + use.toXml() + "\". Randomly-generated, default keys will be used." );
                }
                else
                {
                    vmRoot.addError( "No keystore instance designated for \"" + use.toXml() + "\" use." );
                }
            }

            // Verify the additional tenant configuration data.
            //
            validate( vmRoot, getTlsProbe() );
            validate( vmRoot, getCookies() );
            validate( vmRoot, getUUIDFactoryConfig() );

            if ( UUIDFactory.doesVersionRequireState( getUUIDFactoryConfig().getVersion() ) )
            {
                // State storage can come either from the UUID configuration's own storage
                // reference or from the tenant default. The default falls back to the first
                // storage provider, so any configured provider satisfies this check.
                if ( !StringUtil.isDefined( getUUIDFactoryConfig().getStorageProviderRefId() ) && !StringUtil.isDefined( getDefaultPersistentStorageRefId() ) )
                {
                    try ( ValidationMessages vmUUID = vmRoot.pushContext( getUUIDFactoryConfig() ) )
                    {
                        vmUUID.addError( "Specified UUID version requires state storage but no persistent storage provider is referenced." );
                    }
                }
            }

            // Validate storage providers
            validate( vmRoot, getStorageAggregator() );

            // Validate cluster information.
            //
            validate( vmRoot, getCluster() );

            // Validate the health check data.
            //
            validate( vmRoot, getHealthCheck() );

            // The warning fires only for an explicit TRUE; the UNDEFINED default stays silent.
            if ( this.getBrandingInjection() == TernaryValue.TRUE )
            {
                vmRoot.addWarning( "Branding injection is deprecated and support for it will be removed. Use css stylesheet overrides instead." );
            }

        }
    }

    /**
     * Verifies the references held by this instance and its children.
     *
     * @param resolver The external reference resolver. This is used verify that external resources have
     *                 the required definitions.
     * @param vmResults The non-{@code null} instance to which results should be added.
     */
    public void validate( final ReferenceResolver resolver, final ValidationMessages vmResults )
    {
        try ( ValidationMessages vmTenant = vmResults.pushContext( this ) )
        {
            // Set up for processing resources associated with tenant.
            final Resolver resolverTenantReferences = new Resolver( resolver );

            // Verify the tenant references and singletons.
            //
            getReferences().validate( resolverTenantReferences, vmTenant );
            // The persistent storage singleton is optional: an absent default passes, but a named
            // one must resolve.
            getReferences().validateOptionalSingleton( resolverTenantReferences, vmTenant, ReferenceType.PERSISTENT_STORAGE );

            // Get the UUID configuration verified as well.
            //
            getUUIDFactoryConfig().validate( resolverTenantReferences, vmTenant );
        }
    }

    //region Validation Settings

    /*
     * Validation settings for CFGOTenant instances.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection( new ValidationItem[]{ new AttrDefEnum<>( ATTR_BRANDING_INJECTION, TernaryValue.UNDEFINED ).defaultValue( BRANDING_INJECTION_DEFAULT ),
                                                                                                         new AttrDefEnum<>( ATTR_DEBUG, TernaryValue.UNDEFINED ).defaultValue( TernaryValue.UNDEFINED ),
                                                                                                         new AttrDefString( SUBID_ATTRIBUTE ),
                                                                                                         CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
                                                                                                         ServiceFactory.ELEMENT_DEF_ZERO_OR_MORE,
                                                                                                         CFGOHTTPInterface.ELEMENT_DEF_ZERO_OR_MORE,
                                                                                                         CFGOHealthCheck.ELEMENT_DEF_ZERO_OR_ONE,
                                                                                                         CFGOCryptoAlgorithms.ELEMENT_DEF_ZERO_OR_ONE,
                                                                                                         new ElementDefStaticChild( CFGOContainerTlsProbe.getFactory().getQName(), Cardinality.ZEROORONE ),
                                                                                                         CFGOCookies.ZERO_OR_ONE,
                                                                                                         CFGOUUIDFactory.ZERO_OR_ONE,
                                                                                                         PersistentStorageFactory.ZERO_OR_MORE,
                                                                                                         CFGOCluster.ZERO_OR_ONE } );

    @Override
    public Collection<ValidationItem> getValidationItems( final Collection<ValidationItem> addTo )
    {
        Collection<ValidationItem> vValidations = super.getValidationItems( addTo );
        // When the parent returns null, the tenant's own items are not added and null is passed
        // on.
        if ( null != vValidations )
        {
            vValidations = getIdImpl().getValidationItems( vValidations );
            vValidations.addAll( VALIDATION_DEFINITIONS );
        }
        return vValidations;
    }
    //endregion


    /*
     * @see ReferenceResolver#isResolvable(String, ReferenceType)
     */
    public TernaryValue isResolvable( final String strIdentifier, final ReferenceType type )
    {
        // A null resolution maps to FALSE, never UNDEFINED, so callers can combine answers with a
        // delegate.
        return resolve( strIdentifier, type, Object.class ) != null ? TernaryValue.TRUE : TernaryValue.FALSE;
    }

    /*
     * @see ReferenceResolver#isResolvable(int, ReferenceType)
     */
    public TernaryValue isResolvable( final int iIdentifier, final ReferenceType type )
    {
        return resolve( iIdentifier, type, Object.class ) != null ? TernaryValue.TRUE : TernaryValue.FALSE;
    }

    /*
     * @see ReferenceResolver#resolve(String, ReferenceType, Class)
     */
    public <T> T resolve( final String strIdentifier, final ReferenceType type, final Class<? extends T> cls )
    {
        Object instance = null;
        // A null type or undefined identifier skips the local lookup. Only HTTP_INTERFACE and
        // PERSISTENT_STORAGE are looked up locally; SERVICE and SYMMETRIC_KEY ids are never found
        // by string here.
        if ( null != type && StringUtil.isDefined( strIdentifier ) )
        {
            switch ( type )
            {

                case HTTP_INTERFACE:
                    instance = getHTTPInterface( strIdentifier );
                    break;

                case PERSISTENT_STORAGE:
                    instance = getStorageProvider( strIdentifier );
                    break;
                case SYMMETRIC_KEY:
                case SERVICE:
                default:
            }
        }

        // The delegate passed is null, so this method never consults another resolver. Chaining is
        // done by the inner Resolver class.
        return ReferenceUtil.returnOrDelegate( strIdentifier, type, cls, instance, null );
    }

    /*
     * @see ReferenceResolver#resolve(int, ReferenceType, Class)
     */
    public <T> T resolve( final int iIdentifier, final ReferenceType type, final Class<? extends T> cls )
    {
        T instance = null;
        if ( null != type )
        {
            switch ( type )
            {

                // Yields a placeholder only when cls is exactly Object.class, because
                // isAssignableFrom(Object.class) is false for every other type. isResolvable(int,
                // ...) passes Object.class, so reserved ids report TRUE, while a typed resolve of
                // the same id returns null. No other reference type resolves by integer here.
                case SYMMETRIC_KEY:
                    // Symmetric key identifiers 114 through 127 resolve to a placeholder instance.
                    if ( cls != null && iIdentifier >= SymmetricKeyIdentifiers.RESERVED_KEY_MIN && iIdentifier <= SymmetricKeyIdentifiers.MAX_ID && cls.isAssignableFrom( Object.class ) )
                    {
                        //noinspection unchecked
                        instance = ( T ) new Object();
                    }
                    break;
                case HTTP_INTERFACE:
                case PERSISTENT_STORAGE:
                case SERVICE:
                default:
            }
        }

        return instance;
    }


    /**
     * Provides a flag indicating if service instances should be hidden in {@link #toString()} output.
     *
     * @return {@code true} if services should be skipped, {@code false} otherwise.
     */
    public boolean isSuppressServicesToString()
    {
        return m_suppressServicesToString;
    }


    /**
     * Sets whether service instances should be hidden in {@link #toString()} output.
     *
     * @param suppressServicesToString {@code true} if services should be skipped, {@code false} otherwise.
     */
    public void setSuppressServicesToString( final boolean suppressServicesToString )
    {
        m_suppressServicesToString = suppressServicesToString;
    }

    /**
     * Extends the string representation of this instance to display the tenant settings.
     *
     * @param buff The non-{@code null} to which the information should be appended.
     * @param iLevel The nesting level defining indentation.
     *
     * @return A value as described by {@code buff}.
     */
    @Override
    public StringBuilder buildString( final StringBuilder buff, final int iLevel )
    {
        final StringBuilder sbBuf = super.buildString( buff, iLevel );

        StringUtil.toString( sbBuf, "Identifier", getId(), iLevel + 1 );
        StringUtil.toString( sbBuf, "Display name", getDisplayName(), iLevel + 1 );
        StringUtil.toString( sbBuf, "Subordinate identifier", getSubId(), iLevel + 1 );
        StringUtil.toString( sbBuf, "Inject branding", getBrandingInjection(), iLevel + 1 );
        StringUtil.toString( sbBuf, "Debug", getDebug(), iLevel + 1 );
        StringUtil.toString( sbBuf, "Class loader?", Boolean.valueOf( getClassLoader() != null ), iLevel + 1 );

        StringUtil.toString( sbBuf, getHTTPInterfaces(), iLevel + 1 );
        StringUtil.toStringNotEmpty( sbBuf, getCluster(), iLevel + 1 );
        StringUtil.toString( sbBuf, getTlsProbe(), iLevel + 1 );
        StringUtil.toStringNotEmpty( sbBuf, getCookies(), iLevel + 1 );

        StringUtil.toString( sbBuf, getReferences(), iLevel + 1 );
        // When suppression is on, only the service instances are omitted; service references are
        // still printed above.
        if ( !isSuppressServicesToString() )
        {
            StringUtil.toString( sbBuf, getServiceAggregator(), iLevel + 1 );
        }
        StringUtil.toString( sbBuf, getCryptoAlgorithms(), iLevel + 1 );
        StringUtil.toString( sbBuf, getHealthCheck(), iLevel + 1 );
        StringUtil.toStringNotEmpty( sbBuf, getUUIDFactoryConfig(), iLevel + 1 );
        StringUtil.toStringNotEmpty( sbBuf, getStorageAggregator(), iLevel + 1 );

        return sbBuf;
    }


    /**
     * Identifies if the provided instance is equivalent to the current instance, save services.
     *
     * @param o The instance to compare. {@code NULL} is never equivalent.
     *
     * @return {@code true} if the instances are equivalent; {@code false} otherwise.
     */
    public boolean equalsSansServices( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        else if ( o instanceof CFGOTenant )
        {
            // HTTP interfaces, loggers, keystores and named values are compared ignoring order.
            // Display name, branding injection, references, services, properties and class loader
            // take no part in the comparison.
            return StringUtil.areReferencesEqual( this.getId(), ( ( CFGOTenant ) o ).getId() ) &&
                   StringUtil.areReferencesEqual( this.getSubId(), ( ( CFGOTenant ) o ).getSubId() ) &&
                   ObjectUtil.areReferencesEqual( this.getHealthCheck(), ( ( CFGOTenant ) o ).getHealthCheck() ) &&
                   this.getDebug() == ( ( CFGOTenant ) o ).getDebug() &&
                   CollectionUtil.equalsIgnoreOrder( this.getLoggers(), ( ( CFGOTenant ) o ).getLoggers() ) &&
                   CollectionUtil.equalsIgnoreOrder( this.getKeyStores(), ( ( CFGOTenant ) o ).getKeyStores() ) &&
                   CollectionUtil.equalsIgnoreOrder( this.getHTTPInterfaces(), ( ( CFGOTenant ) o ).getHTTPInterfaces() ) &&
                   ObjectUtil.areReferencesEqual( this.getTlsProbe(), ( ( CFGOTenant ) o ).getTlsProbe() ) &&
                   ObjectUtil.areReferencesEqual( this.getCookies(), ( ( CFGOTenant ) o ).getCookies() ) &&
                   ObjectUtil.areReferencesEqual( this.getCryptoAlgorithms(), ( ( CFGOTenant ) o ).getCryptoAlgorithms() ) &&
                   CollectionUtil.equalsIgnoreOrder( this.getNamedValues().getNamedValues(), ( ( CFGOTenant ) o ).getNamedValues().getNamedValues() ) &&
                   ObjectUtil.areReferencesEqual( this.getUUIDFactoryConfig(), ( ( CFGOTenant ) o ).getUUIDFactoryConfig() ) &&
                   ObjectUtil.areReferencesEqual( this.getStorageAggregator(), ( ( CFGOTenant ) o ).getStorageAggregator() ) &&
                   ObjectUtil.areReferencesEqual( this.getCluster(), ( ( CFGOTenant ) o ).getCluster() );
        }
        else
        {
            return false;
        }
    }

    /**
     * Resolves against the enclosing tenant first and falls back to the wrapped resolver only when
     * the tenant yields no match. A tenant result of FALSE or UNDEFINED defers to the delegate.
     */
    private class Resolver
            extends DelegatingReferenceResolver
    {
        Resolver( final ReferenceResolver resolver )
        {
            super( resolver );
        }

        @Override
        public TernaryValue isResolvable( final String id, final ReferenceType type )
        {
            if ( TernaryValue.TRUE == CFGOTenant.this.isResolvable( id, type ) )
            {
                return TernaryValue.TRUE;
            }

            return super.isResolvable( id, type );
        }

        @Override
        public TernaryValue isResolvable( final int id, final ReferenceType type )
        {
            if ( TernaryValue.TRUE == CFGOTenant.this.isResolvable( id, type ) )
            {
                return TernaryValue.TRUE;
            }

            return super.isResolvable( id, type );
        }

        @Override
        public <T> T resolve( final String id, final ReferenceType type, final Class<? extends T> cls )
        {
            T resolved = CFGOTenant.this.resolve( id, type, cls );
            if ( null != resolved )
            {
                return resolved;
            }

            return getDelegate().resolve( id, type, cls );
        }

        @Override
        public <T> T resolve( final int id, final ReferenceType type, final Class<? extends T> cls )
        {
            T resolved = CFGOTenant.this.resolve( id, type, cls );
            if ( null != resolved )
            {
                return resolved;
            }

            return getDelegate().resolve( id, type, cls );
        }
    }
}
