package internal.osp.framework.config;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.stream.TeeInputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.osp.framework.OSPContext;
import internal.osp.framework.TrustImpl;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.HasLoggingConfig;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.SystemHandlerUtil;
import internal.osp.framework.system.tenant.TenantClassLoaderFactory;
import internal.osp.framework.system.tenant.TenantClassLoaderSupplier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import internal.atlaslite.jcce.xml.w3c.QName;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The <code>OSPConfigurationCache</code> encapsulates the location and knowledge of how configuration is represented
 * within a file system.
 */
public class OSPConfigurationCache {

    /**
     * An enumeration of the possible configurations that can be managed by the cache.
     */
    public enum Configuration {

        /** The <b>'current'</b> configuration directory. */
        CURRENT("current"),

        /** The <b>'pending'</b> configuration directory. */
        PENDING("pending");

        /**
         * The name of the directory, relative to the parent configuration cache directory, representing the
         * configuration.
         */
        private final String m_dirName;



        /**
         * Constructor.
         *
         * @param pDirName
         *     The name of the directory, relative to the parent configuration cache directory, representing the
         *     configuration.
         */
        private Configuration(String pDirName) {
            m_dirName = pDirName;
        }



        /**
         * Returns the name of the directory, relative to the parent configuration cache directory, representing the
         * configuration.
         * 
         * @return
         *     The name of the directory, relative to the parent configuration cache directory, representing the
         *     configuration.
         */
        public String getDirName() {
            return m_dirName;
        }



        /**
         * Resolve the specified value into an instance of <code>Configuration</code>.
         * 
         * @param pDirName
         *     The value to resolve.
         * 
         * @return
         *     The corresponding instance of <code>Configuration</code> where
         *     {@link Configuration#getDirName()}<code>.equals(pDirName)</code> is <code>==</code> <code>true</code>,
         *     using case-sensitive matching; <code>null</code> if no such instance is defined.
         */
        public static Configuration fromString(String pDirName) {
            // Matching is case-sensitive: "pending" matches, while "Pending" and null both give
            // null.
            for (Configuration config : Configuration.values()) {
                if (config.getDirName().equals(pDirName)) {
                    return config;
                }
            }
            return null;
        }
    }

    /**
     * The <b>'current'</b> configuration directory designator.
     */
    public static final Configuration CURRENT = Configuration.CURRENT;

    /**
     * The <b>'pending'</b> configuration directory designator.
     */
    public static final Configuration PENDING = Configuration.PENDING;

    /**
     * The name of the configuration directory relative to a <b><code>WEB-INF</code></b> directory.
     */
    public static final String DIR_CONF = "conf";

    /**
     * The name of the service configuration directory relative to a tenant configuration directory.
     */
    public static final String DIR_SERVICES = "services";

    /**
     * The name of the <b><code>bootstrapcfg.xml</code></b> configuration file. The file resides within the specific
     * configuration directory--not the base configuration directory.
     */
    public static final String FILE_BOOTSTRAPCFG = "bootstrapcfg.xml";

    /**
     * The name of the <b><code>ospcfg.xml</code></b> configuration file. The file resides within the specific
     * configuration directory--not the base configuration directory.
     */
    public static final String FILE_OSPCFG = "ospcfg.xml";

    /**
     * Configuration files for services end with this value; i.e. <b><i>serviceId</i>cfg.xml</b>.
     */
    public static final String FILESUFFIX_SERVICECFG = "cfg.xml";

    /**
     * The name of the <b><code>tenantcfg.xml</code></b> configuration file. The file resides within the specific
     * configuration directory.
     */
    public static final String FILE_TENANTCFG = "tenantcfg.xml";

    /**
     * The format of the message reported when loading a system configuration fails.
     */
    private static final String MSG_SYSTEM_CONFIG_ERROR = "Loading system configuration named ''{0}'' failed. Reason: {1}.";

    /**
     * Provides the system's class loader.
     */
    private static final LazyAllocator<ClassLoader> OSP_SYSTEM_CLASS_LOADER =
        new LazyAllocator<ClassLoader>(new LazyAllocator.HasAllocate<ClassLoader>() {

            @Override
            @SuppressWarnings("resource")
            public ClassLoader allocate() {
                // The loader is built on the first get and never closed. It covers the jars under
                // <external context>/WEB-INF/lib accepted by TenantClassLoaderFactory.JarFilter,
                // with the OSP context's loader as parent.
                ClassLoader classLoader = null;

                File extdir = ExternalResourcesSupportFactory.getExternalContextDir();
                if (extdir != null && extdir.isDirectory() && extdir.canRead() && extdir.canExecute()) {
                    File libDir = new FilePathBuilder(extdir).append("WEB-INF").append("lib").toAbsoluteFile();
                    if (libDir.isDirectory() && extdir.canRead() && extdir.canExecute()) {
                        Collection<URL> cl = new ArrayList<URL>();
                        for (File jar : libDir.listFiles(new TenantClassLoaderFactory.JarFilter())) {
                            try {
                                cl.add(jar.toURI().toURL());
                            } catch (MalformedURLException eIgnored) {
                                // Skip a jar whose path cannot be converted to a URL.
                            }
                        }

                        // A lib directory without usable jars falls back to the OSP context's own
                        // loader rather than an empty URLClassLoader.
                        if (!cl.isEmpty()) {
                            classLoader =
                                new URLClassLoader(cl.toArray(new URL[cl.size()]), OSPContext.getOSPContext()
                                .getClass().getClassLoader());
                        }
                    }
                }

                // This branch is also taken when there is no readable external context directory.
                if (classLoader == null) {
                    classLoader = OSPContext.getOSPContext().getClass().getClassLoader();
                }

                return classLoader;
            }
        });

    /**
     * The No Operation implementation of {@link LoggerBootstrap}.
     */
    private static final LoggerBootstrap NOP_LOGGER_BOOTSTRAP = new LoggerBootstrap() {

        @Override
        public void startLogging(HasLoggingConfig pCfgo) {
            // No-op.
        }
    };

    /**
     * The XPath expression (as a string) identifying service references within a tenant configuration node.<br>
     */
    private static final String SERVICE_REF_XPATH = "child::" +
        CFGOReference.getFactory().getQName().toString() + "[@type='" + ReferenceType.SERVICE.toXml() + "']";

    /**
     * The XPath expression (as a string) identifying reference within an OSP configuration node.<br>
     */
    private static final String TENANT_REF_XPATH = "child::" +
        CFGOReference.getFactory().getQName().toString() + "[@type='" + ReferenceType.TENANT.toXml() + "']";

    /**
     * The <code>XPathExpression</code> instance of {@link #SERVICE_REF_XPATH}<code><br>
     */
    private static final XPathExpression SERVICE_REF_EXP;

    /**
     * The <code>XPathExpression</code> instance of {@link #TENANT_REF_XPATH}<code><br>
     */
    private static final XPathExpression TENANT_REF_EXP;

    static {
        // The expressions are compiled once during class initialization. A failure is rethrown as
        // IllegalStateException, which fails class initialization, so the class cannot be used at
        // all.
        try {
            SERVICE_REF_EXP = CFGOUtil.getCfgoXPathExpression(SERVICE_REF_XPATH);
            TENANT_REF_EXP = CFGOUtil.getCfgoXPathExpression(TENANT_REF_XPATH);
        } catch (CoreException eShouldNotHappen) {
            throw new IllegalStateException(eShouldNotHappen);
        }

    }

    /**
     * Returns the system <code>ClassLoader</code> that loads the jars in the WEB-INF/lib directory of the external
     * context directory; if there are none, the class loader of the OSP context is returned.
     *
     * @return
     *     The system class loader.
     */
    @SuppressWarnings("resource")
    public static ClassLoader getOSPSystemClassLoader() {
        return OSP_SYSTEM_CLASS_LOADER.get();
    }

    /**
     * Map from the tenant ID to the corresponding directory where the configuration resources for the tenant reside.
     */
    private final Map<String, File> m_tenantDirs = new HashMap<String, File>();

    /**
     * The {@link HasTenantClassLoader} instance supplied to the schema element factories.
     */
    private final HasTenantClassLoader m_tenantClassLoaderSupplier = new TenantClassLoaderSupplier(this);

    /**
     * The {@link ConfigurationLocator} providing access to directories and files containing configuration files and
     * resources.
     */
    private final ConfigurationLocator m_locator;

    /**
     * <code>true</code> to cause the loaded configuration to be validated; <code>false</code> to load without
     * validating the configuration.
     */
    private final boolean m_validate;



    /**
     * The public constructor. Equivalent to the call <code>{@link #OSPConfigurationCache(File, boolean)
     * OSPConfigurationCache}(pContextDir, <code>true</code>)</code>.
     *
     * @param pContextDir
     *     The context directory.
     */
    public OSPConfigurationCache(File pContextDir) {
        this(pContextDir, true);
    }



    /**
     * Constructor.
     *
     * @param pContextDir
     *     The context directory.
     * @param pValidate
     *     <code>true</code> to validate configurations; <code>false</code> otherwise.
     */
    public OSPConfigurationCache(File pContextDir, boolean pValidate) {
        m_locator = new ConfigurationLocator(pContextDir);
        m_validate = pValidate;
    }



    /**
     * Returns the context directory containing the configuration.
     * 
     * @return
     *     The context directory containing the configuration.
     */
    public File getContextDir() {
        return m_locator.getContextDir();
    }



    /**
     * Returns the location of the configuration within the file system.
     * 
     * @return
     *     The location of the configuration within the file system.
     */
    protected File getConfigurationDir() {
        return m_locator.getConfigurationDir();
    }



    /**
     * Returns <code>true</code> if configurations loaded by the cache are validated.
     * 
     * @return
     *     <code>true</code> configurations loaded by the cache are validated; <code>false</code> otherwise.
     */
    protected boolean isValidate() {
        return m_validate;
    }



    /**
     * Returns an instance of <code>ConfigurationLocator</code> granting access to the currently-visible configuration
     * artifacts.
     * 
     * @return
     *     An instance of <code>ConfigurationLocator</code> granting access to the currently-visible configuration
     *     artifacts.
     */
    public ConfigurationLocator getConfigurationLocator() {
        return m_locator;
    }



    /**
     * Returns the {@link HasTenantClassLoader} instance to be supplied to the schema element factories.
     * 
     * @return
     *     The {@link HasTenantClassLoader} instance to be supplied to the schema element factories.
     */
    public HasTenantClassLoader getTenantClassLoaderSupplier() {
        return m_tenantClassLoaderSupplier;
    }



    /**
     * Equivalent to the call <code>{@link #get(Configuration, LoggerBootstrap) get}(pConfiguration, <code>null</code>)</code>.
     *
     * @param pConfiguration
     *     The designation of the desired configuration. If <code>null</code> then the <b>'current'</b> configuration
     *     is assumed.
     *
     * @return
     *     The system configuration representing the desired configuration.
     *
     * @throws CoreExceptionWithOutcome
     *     If an error occurs loading the configuration.
     */
    public SystemConfiguration get(Configuration pConfiguration) throws CoreExceptionWithOutcome {
        // A null logger bootstrapper still leads to bootstrapcfg.xml being read, because get
        // substitutes a no-op one.
        return get(pConfiguration, null);
    }



    /**
     * Call this method to load and return the system configuration representing the desired configuration. The returned
     * configuration is semantically equivalent to the calling context and will not reflect modifications made the
     * configuration after the configuration is returned.
     *
     * @param pConfiguration
     *     The designation of the desired configuration. If <code>null</code> then the <b>'current'</b> configuration
     *     is assumed.
     * @param pLogger
     *     The logger bootstrapper for the system configuration being loaded.
     *
     * @return
     *     The system configuration representing the desired configuration.
     *
     * @throws CoreExceptionWithOutcome
     *     If the configuration directory cannot or does not conform to expectations.
     */
    public SystemConfiguration get(Configuration pConfiguration, LoggerBootstrap pLogger)
        throws CoreExceptionWithOutcome {
        // Designate the desired configuration; default to 'current' if none.

        Configuration config = pConfiguration != null ? pConfiguration : CURRENT;

        // Default to the NoOp logger bootstrapper.

        LoggerBootstrap loggerBootstrap = pLogger != null ? pLogger : new DefaultLoggerBootstrap();

        // Compute the location of the configuration.

        File baseConfigDir = new FilePathBuilder(getConfigurationDir()).append(config.getDirName()).toAbsoluteFile();

        // Resolve and load bootstrap configuration.

        BootstrapProperties bss = loadBootstrapConfig(config, baseConfigDir, loggerBootstrap);
        // The password-attribute list is built only when the bootstrap asks for the password
        // loader. Otherwise null is passed to every loadConfigFile call below, including those for
        // external candidates. No bootstrap means no password loader.
        boolean useloader =
            (bss.getBootstrap() != null ? bss.getBootstrap().isUsePasswordLoader() : false);
        ArrayList<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
        if (useloader) {
            passwordAttrs = new ArrayList<>();
            CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
        }

        // Logging is started from the bootstrap before ospcfg.xml is parsed, so failures while
        // parsing it are logged under the bootstrap's settings. Logging is restarted later from
        // the system configuration.
        if (loggerBootstrap != null && bss.getBootstrap() != null) {
            loggerBootstrap.startLogging(bss.getBootstrap());
        }

        CFGOOSP system = null;
        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
            StringUtil.toStringTerse(msg, "Get configuration", config, 0);
            StringUtil.toStringTerse(msg, "Location", baseConfigDir.getAbsolutePath(), 1);
            // Load the system configuration.
            File ospcfg = new File(baseConfigDir, FILE_OSPCFG);
            // bss.getProperties() is evaluated as an argument before loadConfigFile runs. That is
            // why a ValidationException here is reported as a bootstrap properties failure. Every
            // handler ends in systemConfigError, which always throws.
            try {
                try {
                    system = ConfigurationUtil.loadConfigFile(
                        ospcfg, CFGOOSP.getFactory(getTenantClassLoaderSupplier()), bss.getProperties(),
                        passwordAttrs);
                    system.setPasswordLoader(bss.getPasswordLoader());
                } catch (XmlParseException eXML) {
                    StringUtil.toStringTerse(msg, "XML parse failed.", eXML.toString(), 1);
                    systemConfigError(config, "Parsing OSP configuration",
                        "osp.configuration.named.xml.failure",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, eXML);
                }
            } catch (ValidationException eProperties) {
                msg.append(StringUtil.getSpaces(1)).append("Bootstrap properties load failed.\n");
                systemConfigError(config, "Loading bootstrap properties",
                    "osp.configuration.bootstrap.load.failure",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR, eProperties);
            } catch (FileNotFoundException eNotFound) {
                StringUtil.toStringTerse(msg, "Configuration file not found", ospcfg, 1);
                systemConfigError(config, "Not found.",
                    "osp.configuration.named.not.found",
                    XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT, eNotFound);
            } catch (CoreInitializationException eInit) {
                StackUtil.logThrowable(msg, "Invalid configuration file: " + ospcfg, eInit, 1);
                systemConfigError(config, "Invalid configuration file.",
                    "osp.config.validation",
                    XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT, eInit);
            }
            // system will never be null beyond this point.

            // Provide context information to the OSPConfiguration.

            system.setLocation(baseConfigDir);

            // Set the logger based on the system configuration.

            if (loggerBootstrap != null) {
                // The system configuration's logging settings replace those started from the
                // bootstrap.
                loggerBootstrap.startLogging(system);
            }

            // Create the KeyStoreResolver.

            system.setKeyStoreResolver(TrustImpl.newKeyStoreResolver(system, getContextDir()));

            // Optionally validate the system configuration.

            if (isValidate()) {
                try (ValidationMessages messages = new ValidationMessages()) {
                    system.validate(messages);
                    if (!messages.isEmpty()) {
                        // Warnings alone are logged only when verbose logging is enabled. Any
                        // error forces the whole list, warnings included, into the log. Errors are
                        // written tersely, warnings verbosely.
                        if (msg.isLoggableVerbose() || messages.anyErrors()) {
                            StringUtil.messageTerse(msg, "Validation of system configuration resulted in the following", 1);
                            // Log the messages.
                            for (ValidationMessage vm : messages.getMessages()) {
                                if (vm.isError()) {
                                    StringUtil.toStringTerse(msg, vm, 2);
                                } else {
                                    StringUtil.toStringVerbose(msg, vm, 2);
                                }
                            }
                        }
                        // Only errors stop the load; a list holding only warnings lets it
                        // continue.
                        if (messages.anyErrors()) {
                            // Fatal error.
                            systemConfigError(
                                config, "Validation failed.",
                                "osp.configuration.named.validation.failure",
                                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                new ValidationException("Configuration validation failed.", messages));
                        }
                    }
                }
            }

            // Load the tenants

            // Rebuild the tenant configs with the base configuration directory as their location.

            if (!CollectionUtil.isEmpty(system.getTenantConfigs())) {
                // Each tenant config is rebuilt with baseConfigDir as its location, keeping its
                // admin scope, its other-auth tenants and its config.
                Collection<CFGOOSP.TenantConfig> externaltcs = new ArrayList<CFGOOSP.TenantConfig>(system.getAllTenantConfigs().size());
                for (CFGOOSP.TenantConfig tc : system.getAllTenantConfigs()) {
                    CFGOOSP.TenantConfig tcfg =
                        new CFGOOSP.TenantConfig(
                            tc.getAdminScope(), tc.getOtherAuthTenants(), baseConfigDir, tc.getConfig());
                    externaltcs.add(tcfg);
                }
                system.setTenantConfigs(externaltcs);
            }
            // addTenant catches everything, so a tenant that fails is logged and left out while
            // the system load continues.
            for (CFGOReference ref : system.getTenantReferences()) {
                addTenant(config, system, ref, baseConfigDir, bss, msg);
            }

            // Load the external tenants.

            if (!CollectionUtil.isEmpty(ExternalResourcesSupportFactory.getAllCandidates())) {
                // A candidate whose ospcfg.xml cannot be loaded is reported as a functional loss
                // and aborts the whole load. Its individual tenants, loaded through addTenant,
                // still fail softly. The file is read from
                // <candidate>/WEB-INF/conf/<current|pending> with the main bootstrap's properties.
                // Example: candidate /ext/app with PENDING gives
                // /ext/app/WEB-INF/conf/pending/ospcfg.xml.
                for (File c : ExternalResourcesSupportFactory.getAllCandidates()) {
                    try {
                        File dir = new FilePathBuilder(c).append("WEB-INF").append(DIR_CONF).append(config.getDirName()).toAbsoluteFile();
                        CFGOOSP sys = ConfigurationUtil.loadConfigFile(
                            new File(dir, FILE_OSPCFG), CFGOOSP.getFactory(getTenantClassLoaderSupplier()),
                            bss.getProperties(), passwordAttrs);
                        for (CFGOReference ref : sys.getTenantReferences()) {
                            // Only the candidate's tenant references are taken over. Their
                            // relative configDir and configFile values resolve against the
                            // candidate's conf directory, not the main one.
                            system.addTenantReference(ref);
                            addTenant(config, system, ref, dir, bss, msg);
                        }
                    } catch (Throwable t) {
                        String text =
                            "Failed to parse configuration '" + c.getAbsolutePath() +
                                "'. Cannot load tenant(s).";
                        if (msg.isLoggable()) {
                            StackUtil.logThrowable(msg, "Error", t, 1);
                        } else {
                            StackUtil.logThrowable(text, t, OSPLogging.getLogger());
                        }
                        MonitorSystemEvents
                            .getInstance().addFunctionalLoss(

                                "osp.system.events",
                                "osp.configuration.tenant.load.failure",
                                CollectionUtil.finalCollection(new String[]{text, t.toString()}));
                        throw new CoreExceptionWithOutcome(text, XdasOutcome.XDAS_OUT_FAILURE, t);
                    }
                }

            }

            // This runs once, after the tenants from this context and from every external
            // candidate have been added.
            system.moveToExternal(ReferenceType.TENANT);
        }
        // The bootstrap may be null, for example when no bootstrapcfg.xml exists.
        return new SystemConfiguration(system, bss.getBootstrap());
    }



    /**
     * Loads only the specified bootstrap configuration to provide primordial context information to the subsequent
     * loading of the system and tenant configurations.
     *
     * @param pConfiguration
     *     The designation of the desired configuration.
     * @param pBootstrapStream
     *     The stream containing the serialized representation of the bootstrap configuration.
     *
     * @return
     *     An instance of <code>BootstrapProperties</code>.
     *
     * @throws CoreExceptionWithOutcome
     *     If there is an error initializing the configuration.
     */
    public BootstrapProperties loadBootstrapConfig(Configuration pConfiguration, InputStream pBootstrapStream)
        throws CoreExceptionWithOutcome {
        // Define the system configuration directory.

        File dir = constructSystemConfigDir(getContextDir(), pConfiguration);

        CFGOBootstrap bs = null;
        BootstrapProperties bss = null;

        // The bootstrap stream can be read only once, so the first parse reads it through a tee
        // that copies every byte it consumes into mos. The second parse below rereads those bytes
        // from memory. 2048 is only the starting size of the buffer.
        try (MemoryOutputStream mos = new MemoryOutputStream(2048)) {

            // Load the basic bootstrap information without getting the properties. I need this for creating the
            // BootstrapProperties.
            TeeInputStream ts = new TeeInputStream(pBootstrapStream, mos);
            try {
                // First pass, with no properties and no password attributes. It only serves to
                // learn whether a properties loader class or a properties file is named. A parse
                // or initialization failure here is reported as XDAS_OUT_INVALID_INPUT.
                bs = ConfigurationUtil.loadConfigStream(ts, CFGOBootstrap.getFactory(), null, null);
            } catch (XmlParseException | CoreInitializationException e) {
                throw new CoreExceptionWithOutcome(
                    "Error loading bootstrap XML", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
            }

            MemoryInputStream bais;
            // When neither a loader class nor a properties file is named, there is nothing to
            // substitute. The first parse is then final, and only the fallback below builds the
            // BootstrapProperties.
            if (StringUtil.isDefined(bs.getPropertiesLoaderClassname()) ||
                StringUtil.isDefined(bs.getPropertiesFilename())) {
                // Create BootstrapProperties.
                bss = new BootstrapProperties(getContextDir(), dir, bs, getTenantClassLoaderSupplier());
                // Reload the bootstrap info with the properties.
                boolean useloader = bs.isUsePasswordLoader();
                ArrayList<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
                if (useloader) {
                    passwordAttrs = new ArrayList<>();
                    CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
                }
                // bss was built from the first-pass bootstrap, so its loader class and file name
                // come from the XML before substitution. The second pass parses the buffered bytes
                // again, now with the properties that bss supplies.
                bais = new MemoryInputStream(mos.toByteArray());
                try {
                    bs = ConfigurationUtil.loadConfigStream(bais, CFGOBootstrap.getFactory(), bss.getProperties(), passwordAttrs);
                    // Only the bootstrap held by bss is replaced. Its properties were already
                    // computed and cached during the second parse, so they remain the ones derived
                    // from the first pass.
                    bss.updateBootstrap(bs);
                } catch (XmlParseException | CoreInitializationException | ValidationException e) {
                    throw new CoreExceptionWithOutcome(
                        "Error reloading bootstrap XML with properties", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
                }
            }

            // Provide context information to the OSPConfiguration.

            if (bss == null) {
                bss = new BootstrapProperties(getContextDir(), dir, bs, getTenantClassLoaderSupplier());
            }
            return bss;
        }
    }



    /**
     * Adds the specified tenant to the provided base configuration.
     *
     * @param pConfiguration
     *     The discriminator for the configuration relative to which the tenant configuration is to be added.
     * @param pSystem
     *     The configuration to be modified.
     * @param pTenant
     *     The reference to the tenant configuration to be added.
     * @param pBaseDir
     *     The base configuration directory relative to which the tenant configuration is located.
     * @param pProperties
     *     The properties relative to which the tenant configuration is evaluated.
     * @param pLog
     *     The message builder receiving log output.
     */
    @SuppressWarnings("resource")
    private void addTenant(
        Configuration pConfiguration, CFGOOSP pSystem, CFGOReference pTenant,
        File pBaseDir, BootstrapProperties pProperties, LogMessageBuilder pLog) {
        // Every failure, including a missing tenantcfg.xml, is caught at the end of this method
        // and only logged. The tenant is left out and the caller goes on with the next reference.
        String msg = null;
        String tenantRefId = pTenant.getRefId();
        // administratorScope and authFromOtherTenants come from the reference's named values.
        // authFromOtherTenants is a comma-separated list; for example, "a,b" names the tenants a
        // and b.
        CFGOOSP.AdminScope scope =
            CFGOOSP.AdminScope.OSP.fromXml(pTenant.getNamedValues().get("administratorScope"));
        Collection<String> coll =
            StringUtil.fromSingleString(pTenant.getNamedValues().get("authFromOtherTenants"), ",");
        try {
            File tenantBaseDir = findTenantBaseDir(getContextDir(), pBaseDir, pTenant);
            // The base directory is recorded before tenantcfg.xml is read.
            // getTenantBaseDir(String) therefore returns it even when the tenant later fails to
            // load or is skipped.
            putTenantBaseDir(pTenant.getRefId(), tenantBaseDir);
            // Example: tenant base /srv/app, PENDING and reference id t1 give
            // /srv/app/WEB-INF/conf/pending/t1.
            File baseConfigDir = constructTenantConfigDir(tenantBaseDir, pConfiguration, pTenant);

            // Get a TenantProperties instance for that tenant.
            Properties props = pProperties.getProperties();
            TenantProperties tp = new TenantProperties(getContextDir(), pBaseDir, pTenant, getTenantClassLoaderSupplier(), pProperties.getBootstrap());
            Properties allProps = null;
            // If the tenant resolves to the same loader class and properties file as the
            // bootstrap, the bootstrap's properties are reused instead of running the loader
            // again. Otherwise, the tenant's own properties are loaded and combined with the
            // bootstrap's.
            if (!pProperties.isSameProperties(tp)) {
                allProps = PropertiesUtil.combineProperties(pProperties.getProperties(), tp.getProperties());
            } else {
                // The copy keeps the tenant file location keys added next out of the bootstrap's
                // cached Properties, which every tenant shares.
                allProps = PropertiesUtil.copy(props);
                tp.addFileLocProperties(allProps);
            }
            // Load the tenant.
            File tenantcfg = new File(baseConfigDir, FILE_TENANTCFG);
            if (tenantcfg.isFile() && tenantcfg.canRead()) {
                ArrayList<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
                // In the reuse branch tp has not loaded anything yet, so this call runs the
                // tenant's properties loading to obtain its password loader. Password attributes
                // are resolved here with the tenant's class loader.
                if (tp.getPasswordLoader() != null) {
                    passwordAttrs = new ArrayList<>();
                    CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, tp.getClassLoader());
                }
                CFGOTenant tenant = ConfigurationUtil.loadConfigFile(
                    tenantcfg, CFGOTenant.getFactory(getTenantClassLoaderSupplier()), allProps, passwordAttrs);
                // The tenant keeps the same combined Properties that were used to parse it, and
                // its services are parsed with them as well.
                tenant.setProperties(allProps);
                tenant.setPropertiesFile(tp.getPropertiesFile());
                tenant.setLocation(baseConfigDir);
                tenant.setPasswordLoader(tp.getPasswordLoader());

                tenant.setKeyStoreResolver(TrustImpl.newKeyStoreResolver(tenant, tenantBaseDir));

                // !!!! Referential integrity checks.
                boolean refIdDiff = false;
                // Both checks are computed once here and acted on below in either mode. Example: a
                // reference t1 whose tenantcfg.xml declares id t2 sets refIdDiff; a tenantcfg.xml
                // with no defined id never does.
                boolean duplicate = false;
                if (StringUtil.isDefined(tenant.getId()) && !tenant.getId().equals(tenantRefId)) {
                    refIdDiff = true;
                }
                // !!!! Duplicate tenant?
                if (pSystem.getTenantConfigUnqualified(tenantRefId) != null) {
                    duplicate = true;
                }

                // If validating, combine all the messages into a single ValidationException.
                if (!isValidate()) {
                    // Without validation, a mismatched id only skips this tenant with a warning. A
                    // duplicate id is just logged, and the tenant is still added below.
                    if (refIdDiff) {
                        try (LogMessageBuilder.LevelState pushed = pLog.pushLevel(Level.WARNING)) {
                            StringUtil.labelTerse(pLog, "Error in tenant reference", 1);
                            StringUtil.toStringTerse(pLog, "Reference identifier", tenantRefId, 2);
                            StringUtil.toStringTerse(pLog, "Tenant configuration identifier", tenant.getId(), 2);
                            StringUtil.messageTerse(pLog, "Tenant will not be started", 2);
                        }
                        // The base directory recorded above stays in m_tenantDirs.
                        return;
                    }
                    if (duplicate) {
                        StringUtil.labelTerse(pLog, "Duplicate tenant identifier", 1);
                        StringUtil.toStringTerse(pLog, "Identifier", tenantRefId, 2);
                    }
                } else {
                    // With validation, both conditions become errors and exclude the tenant
                    // through the ValidationException below.
                    try (ValidationMessages vm = new ValidationMessages()) {
                        if (refIdDiff) {
                            vm.addError(
                                "Loaded tenant configuration for reference '" + tenantRefId + "' has a different tenant identifier: " +
                                    tenant.getId());
                        }
                        if (duplicate) {
                            vm.addError("Tenant identifier '" + tenantRefId + "' already exists in the configuration.");
                        }

                        // Validate the tenant
                        tenant.validate(vm);
                        // The second pass validates against a resolver rooted at baseConfigDir.
                        tenant.validate(new ServiceFileSystemReferenceResolver(tenant, baseConfigDir), vm);

                        // !!!! Referential integrity check.
                        if (StringUtil.isDefined(tenant.getId()) && !tenant.getId().equals(tenantRefId)) {
                            vm.addError(
                                "Loaded tenant configuration for reference '" + tenantRefId + "' has a different tenant identifier: " +
                                    tenant.getId());
                        }
                        // !!!! Duplicate tenant?
                        if (pSystem.getTenantConfigUnqualified(tenantRefId) != null) {
                            vm.addError("Tenant identifier '" + tenantRefId + "' already exists in the configuration.");
                        }

                        // Errors abort this tenant. Warnings are only logged, and only when
                        // verbose logging is enabled.
                        if (!vm.isEmpty()) {
                            if (vm.anyErrors()) {
                                throw new ValidationException(
                                    "The tenant configuration '" + tenantRefId + "' cannot be loaded.\n", vm);
                            }
                            if (pLog.isLoggableVerbose()) {
                                StringUtil.toString(pLog, "Validation result for tenant", tenant.getId(), 1);
                                for (ValidationMessage message : vm.getMessages()) {
                                    StringUtil.toStringVerbose(pLog, message, 2);
                                }
                            }
                        }
                    }
                }

                // The tenant's class loader is installed as the thread's context loader while its
                // services are parsed, so code that consults the context loader sees the tenant's.
                // The finally block restores the previous loader even when a service fails.
                ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(tenant.getClassLoader());
                    // Load each referenced service configuration with the tenant's class loader.
                    File serviceDir = new File(baseConfigDir, DIR_SERVICES);
                    for (CFGOReference ref : tenant.getServiceReferences()) {
                        // Each service file is <tenant dir>/services/<refId>cfg.xml; for example,
                        // reference id auth gives services/authcfg.xml. One failing service
                        // excludes the whole tenant through the catch below.
                        CFGOService service = CFGOTenant.newService(
                            new File(serviceDir, ref.getRefId() + FILESUFFIX_SERVICECFG), tenant.getClassLoader(), allProps,
                            (tenant.getPasswordLoader() != null));
                        service.setLocation(serviceDir);
                        tenant.addService(service);
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(classLoader);
                }

                // Now add it to the OSP configuration.
                pSystem.addTenantUnconditionally(scope, coll, tenantBaseDir, tenant);
                // This runs only after all services have been added.
                tenant.moveToExternal(ReferenceType.SERVICE);
            } else {
                msg = "Unable to resolve reference to tenant " + pTenant.getRefId();
                throw new CoreExceptionWithOutcome(msg);
            }
        } catch (Throwable e) {
            // Not fatal: the tenant is excluded and the rest of the configuration is loaded.
            String failreason =
                "A tenant configuration ('" + tenantRefId + "') failed to load. This tenant was excluded from the configuration.";
            // Throwable is caught, so Errors raised while the tenant is loaded are contained here
            // too. Output goes into the shared builder when terse logging is on, otherwise
            // straight to the logger.
            if (pLog.isLoggableTerse()) {
                pLog.append(StringUtil.getSpaces(1)).append(failreason).append('\n');
                StackUtil.logThrowable(pLog, "Error", e, 2);
            } else {
                StackUtil.logThrowable(failreason, e, OSPLogging.getLogger());
            }
        }

    }



    /**
     * Loads the bootstrap configuration from the specified configuration directory. Errors are written to the
     * standard error stream and do not stop the loading.
     *
     * @param pConfiguration
     *     The designation of the configuration.
     * @param pBaseDir
     *     The directory containing the bootstrap configuration file.
     * @param pLogger
     *     The logger bootstrapper; if <code>null</code>, no bootstrap configuration file is read.
     *
     * @return
     *     The bootstrap properties.
     */
    private BootstrapProperties loadBootstrapConfig(
        Configuration pConfiguration, File pBaseDir, LoggerBootstrap pLogger) {
        // This method never throws. Parse and properties problems are printed to standard error,
        // and the result falls back to a BootstrapProperties holding whatever bootstrap was
        // obtained, possibly null.
        BootstrapProperties bss = null;
        CFGOBootstrap bs = null;

        // With a null logger bootstrapper the file is not read at all, and the result carries a
        // null bootstrap.
        if (pLogger != null) {
            try {
                File bootcfg = new File(pBaseDir, FILE_BOOTSTRAPCFG);
                if (bootcfg.isFile() && bootcfg.canRead()) {
                    // First pass, without properties, only to learn whether a loader class or
                    // properties file is named.
                    bs =
                        ConfigurationUtil.loadConfigFile(
                            bootcfg, CFGOBootstrap.getFactory(), null, null);
                    bs.setLocation(pBaseDir);
                    if (StringUtil.isDefined(bs.getPropertiesLoaderClassname())
                        || StringUtil.isDefined(bs.getPropertiesFilename())) {
                        bss = new BootstrapProperties(getContextDir(), pBaseDir, bs, getTenantClassLoaderSupplier());
                        boolean useloader = bs.isUsePasswordLoader();
                        ArrayList<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
                        if (useloader) {
                            passwordAttrs = new ArrayList<>();
                            CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
                        }
                        // The second pass uses the properties of the first-pass instance, whose
                        // loader runs here. The instance is then rebuilt around the reparsed
                        // bootstrap, so the loader runs again on the rebuilt instance's first
                        // getProperties call.
                        bs = ConfigurationUtil.loadConfigFile(bootcfg, CFGOBootstrap.getFactory(), bss.getProperties(), passwordAttrs);
                        bs.setLocation(pBaseDir);
                        bss = new BootstrapProperties(getContextDir(), pBaseDir, bs, getTenantClassLoaderSupplier());
                    }
                    // Validate the bootstrap configuration.
                    try (ValidationMessages vm = new ValidationMessages()) {
                        // Validation messages go only to standard error; nothing here throws.
                        bs.validate(vm);

                        if (!vm.isEmpty()) {
                            System.err.println("Bootstrap configuration validation resulted in:\n" + vm.toString());
                            if (vm.anyErrors()) {
                                // Fatal.
                                bs = null;
                            }
                        }
                    }
                }
            } catch (CoreInitializationException | XmlException e) {
                System.err.println("Error loading configuration bootstrap XML: " + e.toString());
            } catch (FileNotFoundException eNotFound) {
                // There may not be a bootstrap configuration file
            } catch (ValidationException e1) {
                System.err.println("Error loading bootstrap configuration properties.");
                for (ValidationMessage vm : e1.getMessages()) {
                    System.err.println("    " + vm.getMessage());
                }
            }
        }

        // Provide context information to the OSPConfiguration.

        if (bss == null) {
            // This branch is reached whenever no BootstrapProperties was built above. A null bs
            // gives an instance whose getBootstrap and getProperties both return null.
            bss = new BootstrapProperties(getContextDir(), pBaseDir, bs, getTenantClassLoaderSupplier());
        }
        return bss;
    }



    /**
     * Equivalent to the call <code>{@link #getTenantBaseDir(Configuration, CFGOOSP, String)
     * getTenantBaseDir}(Configuration.CURRENT, pSystem, pTenantId)</code>.
     *
     * @param pSystem
     *     The tenant's system configuration.
     * @param pTenantId
     *     The identifier of the tenant.
     * @return
     *     The directory for the tenant's configuration files.
     * 
     * @throws CoreExceptionWithOutcome
     *     If the tenant is not found or its directory cannot be resolved.
     */
    public File getTenantBaseDir(CFGOOSP pSystem, String pTenantId)
        throws CoreExceptionWithOutcome {
        return getTenantBaseDir(Configuration.CURRENT, pSystem, pTenantId);
    }



    /**
     * Get the resolved directory where the tenant configuration files reside.
     * 
     * @param pConfiguration
     *     The configuration containing the desired tenant configuration.
     * @param pSystem
     *     The tenant's system configuration.
     * @param pTenantId
     *     The identifier of the tenant.
     * 
     * @return
     *     The directory for the tenant's configuration files.
     * 
     * @throws CoreExceptionWithOutcome
     *     If the tenant is not found or its directory cannot be resolved.
     */
    public File getTenantBaseDir(
        Configuration pConfiguration, CFGOOSP pSystem, String pTenantId)
        throws CoreExceptionWithOutcome {
        // Designate the desired configuration; default to 'current' if none.

        Configuration config = pConfiguration != null ? pConfiguration : CURRENT;

        // The tenant must already be present in pSystem before its directory is computed.
        CFGOTenant tenant = pSystem.getTenantUnqualified(pTenantId);
        if (tenant == null) {
            throw new CoreExceptionWithOutcome("Tenant '" + pTenantId + "' not found", XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
        }
        // A tenant without an external reference gets a bare one with no configDir or configFile,
        // which resolves to the context directory.
        CFGOReference tr = pSystem.getExternalReference(pTenantId, ReferenceType.TENANT);
        if (tr == null) {
            // This tenant does not have an external tenant reference. It may be that the reference is located in
            // another jar.
            tr = new CFGOReference(pTenantId, ReferenceType.TENANT);
        }

        // Relative configDir and configFile values resolve against <configuration
        // dir>/<current|pending>.
        File baseConfigDir = new FilePathBuilder(getConfigurationDir()).append(config.getDirName()).toAbsoluteFile();
        return findTenantBaseDir(getContextDir(), baseConfigDir, tr);
    }



    /**
     * Resolves the base directory of a tenant from the <code>configDir</code> or <code>configFile</code> value of its
     * reference; without either, the context directory is used.
     *
     * @param pContextDir
     *     The context directory.
     * @param pBaseConfigDir
     *     The base configuration directory against which relative paths are resolved.
     * @param pRef
     *     The tenant reference.
     * @return
     *     The tenant's base directory.
     * @throws CoreExceptionWithOutcome
     *     If the referenced directory or file cannot be found, resolved, read or expanded.
     */
    private static File findTenantBaseDir(
        File pContextDir, File pBaseConfigDir, CFGOReference pRef)
        throws CoreExceptionWithOutcome {
        // configDir takes precedence over configFile. With neither, the context directory is
        // returned without any check. Example: configDir "t1" with pBaseConfigDir
        // /ctx/WEB-INF/conf/current resolves to /ctx/WEB-INF/conf/current/t1, or to <container
        // conf>/t1 if that does not exist.
        File ret = null;
        if (StringUtil.isDefined(pRef.getNamedValues().get("configDir"))) {
            ret = new File(pRef.getNamedValues().get("configDir"));
            // a relative path is relative to the WEB-INF/conf
            if (!ret.isAbsolute()) {
                ret =
                    resolveRelative(pBaseConfigDir, ret);
            }
            // If the file is not there, it's a serious error.
            if (!ret.exists()) {
                throw new CoreExceptionWithOutcome("Cannot find configuration directory \"" + ret.getPath() +
                    "\" for tenant " + pRef.getRefId(), XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
            }
            // Try to resolve away \.\ and \..\
            try {
                // The canonical form lets equal directories compare equal, as
                // TenantProperties.getLocations relies on when comparing with the context
                // directory.
                ret = ret.getCanonicalFile();
            } catch (IOException e) {
                throw new CoreExceptionWithOutcome(
                    "Cannot resolve configuration directory \"" + ret.getPath() + "\" for tenant " + pRef.getRefId(),
                    XdasOutcome.XDAS_OUT_FAILURE, e);
            }
        } else if (StringUtil.isDefined(pRef.getNamedValues().get("configFile"))) {
            File configFile = new File(pRef.getNamedValues().get("configFile"));
            // Same as above
            if (!configFile.isAbsolute()) {
                configFile = resolveRelative(pBaseConfigDir, configFile);
            }
            if (!configFile.exists()) {
                throw new CoreExceptionWithOutcome("Cannot find configuration file \"" + configFile.getPath() +
                    "\" for tenant " + pRef.getRefId(), XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
            }
            // Try to resolve away \.\ and \..\
            try {
                configFile = configFile.getCanonicalFile();
            } catch (IOException e) {
                throw new CoreExceptionWithOutcome(
                    "Cannot resolve configuration file \"" + configFile.getPath() + "\" for tenant " + pRef.getRefId(),
                    XdasOutcome.XDAS_OUT_FAILURE, e);
            }
            // If we can't read it, it's also fatal
            if (!configFile.canRead()) {
                throw new CoreExceptionWithOutcome("Cannot read configuration file \"" + configFile.getPath() +
                    "\" for tenant " + pRef.getRefId(), XdasOutcome.XDAS_OUT_DENIAL);
            }

            // Need to get the zip file's resources/ directory
            ret = ExternalResourcesSupportFactory.expandJar(configFile, pRef.getRefId());
            // The tenant base directory is the directory that expandJar returns for this reference
            // id, not the one holding the file. A null result is fatal.
            if (ret == null) {
                throw new CoreExceptionWithOutcome("Unable to expand configuration file \"" + configFile.getPath() +
                    "\" for tenant " + pRef.getRefId());
            }
        }

        // We may have failed to find an alternate location for the WEB-INF directory
        if (ret == null) {
            // Default to the context directory.
            ret = pContextDir;
        }
        return ret;
    }



    /**
     * Returns the directory that is normally associated with a given context directory. It is equivalent to the call
     * 
     * <pre>
     * return new FilePathBuilder(pContextDir).append(&quot;WEB-INF&quot;).append(&quot;conf&quot;).append(
     *     pConfiguration.getDirName()).toAbsoluteFile();
     * </pre>
     * 
     * @param pContextDir
     *     The base context directory.
     * @param pConfiguration
     *     The designated configuration.
     * 
     * @return
     *     The configuration directory associated with the base context directory.
     */
    public static File constructSystemConfigDir(File pContextDir, Configuration pConfiguration) {
        // Example: /srv/app with PENDING gives /srv/app/WEB-INF/conf/pending.
        return new FilePathBuilder(pContextDir).append("WEB-INF").append(DIR_CONF)
            .append(pConfiguration.getDirName()).toAbsoluteFile();
    }



    /**
     * Obtains the configuration directory for the tenant referenced by the provided {@link CFGOReference} found in the
     * specified configuration.
     * 
     * @param pBaseConfigDir
     *     The base configuration directory.
     * @param pConfiguration
     *     An identifier of the desired configuration.
     * @param pRef
     *     The reference to the tenant for which to resolve the configuration directory.
     * 
     * @return
     *     The configuration directory for the specified tenant within the designated and specified base configuration
     *     directory.
     */
    public static File constructTenantConfigDir(
        File pBaseConfigDir, Configuration pConfiguration, CFGOReference pRef) {
        return constructTenantConfigDir(pBaseConfigDir, pConfiguration, pRef.getRefId());
    }



    /**
     * Obtains the configuration directory for the specified tenant within the designated configuration.
     * 
     * @param pBaseConfigDir
     *     The base configuration directory.
     * @param pConfiguration
     *     An identifier of the desired configuration.
     * @param pTenant
     *     The tenant for which to resolve the configuration directory.
     * 
     * @return
     *     The configuration directory for the specified tenant within the designated base configuration directory.
     */
    public static File constructTenantConfigDir(
        File pBaseConfigDir, Configuration pConfiguration, CFGOTenant pTenant) {
        // This uses the tenant's own id, which may differ from the reference id the reference
        // overload uses.
        return constructTenantConfigDir(pBaseConfigDir, pConfiguration, pTenant.getId());
    }



    /**
     * Obtains the configuration directory for the specified tenant within the designated configuration.
     * 
     * @param pBaseConfigDir
     *     The base configuration directory.
     * @param pConfiguration
     *     An identifier of the desired configuration.
     * @param pTenantRefId
     *     The identifier of the tenant.
     * 
     * @return
     *     The configuration directory for the specified tenant within the designated base configuration directory.
     */
    public static File constructTenantConfigDir(
        File pBaseConfigDir, Configuration pConfiguration, String pTenantRefId) {
        // pBaseConfigDir is a context-style directory: WEB-INF/conf/<dir> is appended before the
        // tenant id. Example: /srv/app, CURRENT and t1 give /srv/app/WEB-INF/conf/current/t1.
        return new FilePathBuilder(constructSystemConfigDir(
            pBaseConfigDir, pConfiguration)).append(pTenantRefId).toAbsoluteFile();
    }



    /**
     * Obtains the service configuration directory relative to the provided base configuration directory and the
     * specified tenant reference argument.
     * 
     * @param pBaseConfigDir
     *     The base configuration directory.
     * @param pConfiguration
     *     An identifier of the desired configuration.
     * @param pTenantRef
     *     The tenant reference whose services are to be resolved.
     * 
     * @return
     *     The service configuration directory associated with the specific tenant within the designated and specified
     *     base configuration directory.
     */
    public static File constructServiceConfigDir(
        File pBaseConfigDir, Configuration pConfiguration, CFGOReference pTenantRef) {
        File tenantDir = constructTenantConfigDir(pBaseConfigDir, pConfiguration, pTenantRef);
        // Example: /srv/app/WEB-INF/conf/current/t1/services.
        return new FilePathBuilder(tenantDir).append(DIR_SERVICES).toAbsoluteFile();
    }



    /**
     * Obtains the service configuration directory relative to the provided base configuration directory and the
     * specified tenant configuration argument.
     * 
     * @param pBaseConfigDir
     *     The base configuration directory.
     * @param pConfiguration
     *     An identifier of the desired configuration.
     * @param pTenant
     *     The tenant configuration whose services are to be resolved.
     * 
     * @return
     *     The service configuration directory associated with the specific tenant configuration within the designated
     *     and specified base configuration directory.
     */
    public static File constructServiceConfigDir(
        File pBaseConfigDir, Configuration pConfiguration, CFGOTenant pTenant) {
        File tenantDir = constructTenantConfigDir(pBaseConfigDir, pConfiguration, pTenant);
        return new FilePathBuilder(tenantDir).append(DIR_SERVICES).toAbsoluteFile();
    }



    /**
     * Try to resolve a relative path name against a base directory. A bare file name not found in the base directory
     * is looked up in the container conf directory, if there is one.
     * 
     * @param pBase
     *     The base directory.
     * @param pRel
     *     The file name to resolve.
     * 
     * @return
     *     The resolved file.
     */
    private static File resolveRelative(File pBase, File pRel) {
        // Only a bare name is redirected to the container conf directory; a path with directories
        // always stays under pBase. The redirect is taken without checking that the redirected
        // file exists. With no container conf directory, the missing file under pBase is returned,
        // so callers check existence themselves. Example: "t1" with base /b gives /b/t1, or /c/t1
        // when /b/t1 is missing and the conf directory is /c; "x/t1" always gives /b/x/t1.
        File file = null;
        File retval;

        if (pRel.getParentFile() == null) {
            retval = new File(pBase, pRel.getName());

            if (!retval.exists()) {
                file = ExternalResourcesSupportFactory.getInstance().getConfDir();
                if (file != null) {
                    retval = new File(file, pRel.getName());
                }
            }
        } else {
            // if there is a relative path, the base directory (WEB-INF/conf) is used as the base path of this
            retval = new File(pBase, pRel.getPath());
        }

        return retval;
    }



    /**
     * Convenience method for converting a configuration error into a fatal error via reporting a functional loss and
     * throwing an exception.
     *
     * @param pCfg
     *     The configuration representation being loaded.
     * @param pReason
     *     The reason describing the error condition.
     * @param pOutcomeKey
     *     The key of the error for the functional loss report.
     * @param pOutcome
     *     The XDAS outcome; if <code>null</code>,
     *     {@link XdasOutcome#XDAS_OUT_FAILURE XdasOutcome.XDAS_OUT_FAILURE} is used.
     * @param pError
     *     The configuration exception being converted to a fatal error.
     *
     * @throws CoreExceptionWithOutcome
     *     Always thrown.
     */
    private static void systemConfigError(
        Configuration pCfg, String pReason, String pOutcomeKey,
        XdasOutcome pOutcome, Throwable pError)
        throws CoreExceptionWithOutcome {
        // The doubled quotes are MessageFormat escapes. Example: CURRENT with reason "Validation
        // failed." gives "Loading system configuration named 'current' failed. Reason: Validation
        // failed..". The same text goes to the functional loss report and to the exception.
        String fatal = MessageFormat.format(MSG_SYSTEM_CONFIG_ERROR, pCfg.getDirName(), pReason);
        MonitorSystemEvents
            .getInstance()
            .addFunctionalLoss("osp.system.events", pOutcomeKey, fatal);
        throw new CoreExceptionWithOutcome(fatal, (pOutcome != null ? pOutcome : XdasOutcome.XDAS_OUT_FAILURE), pError);
    }



    /**
     * Indicates whether the specified configuration exists within the cache.
     *
     * @param pWhich
     *     The designation of the configuration.
     *
     * @return
     *     <code>true</code> if the configuration exists; <code>false</code> otherwise.
     */
    public boolean exists(Configuration pWhich) {
        return new FilePathBuilder(getConfigurationDir()).append(pWhich.getDirName()).toFile().exists();
    }



    /**
     * Returns the current configuration directory.
     * 
     * @return
     *     The current configuration directory.
     */
    public File getCurrentConfigDirectory() {
        return new FilePathBuilder(getConfigurationDir()).append(CURRENT.getDirName()).toFile();
    }



    /**
     * Returns the current configuration directory for a particular tenant.
     * 
     * @param pTenantId
     *     The tenant id or identifier.
     * @return
     *     The current configuration tenant directory, or <code>null</code> if the tenant base directory is not known.
     */
    public File getCurrentConfigTenantDirectory(String pTenantId) {
        // Only tenants seen by addTenant have a recorded base directory, so this returns null
        // until a configuration has been loaded through get(). The result always points into
        // 'current'.
        File dir = getTenantBaseDir(pTenantId);
        if (dir != null) {
            return new FilePathBuilder(dir).append("WEB-INF").append(DIR_CONF).
                append(CURRENT.getDirName()).append(pTenantId).toFile();
        }

        return null;
    }



    /**
     * Returns the current configuration service directory for a particular tenant.
     * 
     * @param pTenantId
     *     The tenant id or identifier.
     * @return
     *     The current configuration service directory, or <code>null</code> if the tenant base directory is not known.
     */
    public File getCurrentConfigServicesDirectory(String pTenantId) {
        File dir = getCurrentConfigTenantDirectory(pTenantId);
        if (dir != null) {
            return new FilePathBuilder(dir).append(DIR_SERVICES).toFile();
        }

        return null;
    }



    /**
     * Obtains the base directory for the configuration resources relative to the specified tenant.
     *
     * @param pTenantId
     *     The name of the tenant.
     *
     * @return
     *     The full path of the directory containing the tenant's current configuration resources.
     */
    public File getTenantBaseDir(String pTenantId) {
        // The map is guarded by its own lock because loads write to it while other callers read
        // it.
        synchronized (m_tenantDirs) {
            return m_tenantDirs.get(pTenantId);
        }
    }



    /**
     * Associates the specified base directory with the specified tenant.
     * 
     * @param pTenantId
     *     The name of the tenant to associate.
     * @param pBaseDir
     *     The base directory.
     */
    private void putTenantBaseDir(String pTenantId, File pBaseDir) {
        synchronized (m_tenantDirs) {
            m_tenantDirs.put(pTenantId, pBaseDir);
        }
    }



    /**
     * Establishes the system configuration represented by the supplied system configuration to the specified
     * configuration. This includes saving all tenant and service configurations.
     *
     * @param pConfiguration
     *     The designation of the desired configuration to which the system configuration is to be replaced.
     * @param pConfigs
     *     An instance of {@link SystemConfiguration} representing the desired configuration.
     *
     * @throws CoreExceptionWithOutcome
     *     If an error occurs attempting to replace the system configuration.
     */
    public void put(Configuration pConfiguration, SystemConfiguration pConfigs)
        throws CoreExceptionWithOutcome {
        Configuration config = (pConfiguration != null ? pConfiguration : CURRENT);

        try (LogMessageBuilder work = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
            File location = new FilePathBuilder(getConfigurationDir()).append(config.getDirName()).toFile();

            StringUtil.toStringTerse(work, "Put configuration", config, 0);
            StringUtil.toStringTerse(work, "Location", location.getAbsolutePath(), 1);

            // Validate the OSP configuration.

            try (ValidationMessages messages = new ValidationMessages()) {
                // Validation runs before anything is written, so a configuration with errors
                // leaves the files untouched.
                validate(pConfigs.getSystem(), messages);
                if (!messages.isEmpty()) {
                    // Warnings are logged when terse logging is enabled; errors are always logged.
                    if (work.isLoggableTerse() || messages.anyErrors()) {
                        StringUtil.message(work, "Validation resulting in the following", 1);
                        for (ValidationMessage msg : messages.getMessages()) {
                            if (msg.isError()) {
                                StringUtil.toStringTerse(work, msg, 2);
                            } else {
                                StringUtil.toStringVerbose(work, msg, 2);
                            }
                        }
                    }
                    if (messages.anyErrors()) {
                        throw new CoreExceptionWithOutcome(
                            "Error putting configuration to " + config, XdasOutcome.XDAS_OUT_INVALID_INPUT,
                            new ValidationException("The configuration \"" + config + "\" cannot be validated.\n", messages));
                    }
                }
            }

            try {
                // Create the configuration directory if it does not currently exist.

                if (!location.exists()) {
                    if (!location.mkdirs()) {
                        throw new CoreExceptionWithOutcome("Unable to create directory " + location, XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                    }
                }

                // The tenants are captured before writeOut may drop them below, so every tenant is
                // still written to its own file.
                Collection<CFGOTenant> tenantsLoaded = new ArrayList<CFGOTenant>(pConfigs.getSystem().getAllTenants());
                // Determine the system configuration to write; without an XML source, tenants become references.

                CFGOOSP writeOut;
                // A system with an XML source is written as it stands. One without an XML source
                // is written as a copy in which each tenant becomes a reference. An existing
                // external reference is reused, so its named values, such as configDir, are kept.
                if (pConfigs.getSystem().getXmlSource() != null) {
                    writeOut = pConfigs.getSystem();
                } else {
                    // Convert to a system with tenant references
                    writeOut = new CFGOOSP(pConfigs.getSystem());
                    for (CFGOTenant tci : tenantsLoaded) {
                        CFGOReference tcr = writeOut.getExternalReference(tci.getId(), ReferenceType.TENANT);
                        if (tcr == null) {
                            tcr = new CFGOReference(tci.getId(), ReferenceType.TENANT);
                        }
                        writeOut.addTenantReference(tcr);
                    }
                    // no tenants!!!
                    writeOut.setTenants(null);
                }

                if (pConfigs.getBootstrap() != null) {
                    File bootConfigFile = new File(location, FILE_BOOTSTRAPCFG);
                    // Each file is deleted and then rewritten, one file at a time. A failure
                    // partway leaves some files new, some old and possibly one missing, which is
                    // why the report below calls the cached state unknown.
                    bootConfigFile.delete();

                    StringUtil.toStringTerse(work, "Writing", bootConfigFile.getAbsolutePath(), 1);
                    ConfigurationUtil.writeConfig(bootConfigFile, pConfigs.getBootstrap());
                }
                File configFile = new File(location, FILE_OSPCFG);
                configFile.delete();

                StringUtil.toStringTerse(work, "Writing", configFile.getAbsolutePath(), 1);
                ConfigurationUtil.writeConfig(configFile, writeOut);

                // Now do the tenants...

                for (CFGOTenant curTenantCfg : tenantsLoaded) {
                    // Get the tenant dir based on the final system above with <configurationName> set.
                    File tenantLoc = constructTenantConfigDir(
                        getTenantBaseDir(config, writeOut, curTenantCfg.getId()), config, curTenantCfg);

                    Collection<CFGOService> tenantServices = new ArrayList<CFGOService>(curTenantCfg.getServices());
                    CFGOTenant writeOutTi = curTenantCfg;
                    // Does the tenant have an XML source? If not, then convert the services into service references
                    if (curTenantCfg.getXmlSource() == null) {
                        // The same conversion applies one level down: services become service
                        // references, reusing existing ones.
                        writeOutTi = new CFGOTenant(curTenantCfg);
                        for (CFGOService curServiceCfg : tenantServices) {
                            CFGOReference ref = writeOutTi.getExternalReference(curServiceCfg.getId(), ReferenceType.SERVICE);
                            if (ref == null) {
                                ref = new CFGOReference(curServiceCfg.getId(), ReferenceType.SERVICE);
                            }
                            writeOutTi.addServiceReference(ref);
                        }
                        // And now get rid of the services
                        writeOutTi.setServices(null);
                    }

                    File servicesDir = new File(tenantLoc, DIR_SERVICES);
                    // The services directory is created even for a tenant with no services.
                    if (!servicesDir.exists()) {
                        if (!servicesDir.mkdirs()) {
                            throw new CoreExceptionWithOutcome("Unable to create directory " + servicesDir, XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                        }
                    }
                    File tenentConfigFile = new File(tenantLoc, FILE_TENANTCFG);
                    tenentConfigFile.delete();
                    StringUtil.toStringTerse(work, "Writing", tenentConfigFile.getAbsolutePath(), 1);
                    ConfigurationUtil.writeConfig(tenentConfigFile, writeOutTi);

                    // Write each service configuration into the services directory.

                    for (CFGOService si : tenantServices) {
                        // This changes the location of the caller's service objects themselves.
                        si.setLocation(servicesDir);
                        File fileService = new File(servicesDir, si.getId() + FILESUFFIX_SERVICECFG);
                        fileService.delete();
                        StringUtil.toStringTerse(work, "Writing", fileService.getAbsolutePath(), 1);
                        ConfigurationUtil.writeConfig(fileService, si);
                    }
                }
            } catch (XmlTransformException | IOException e) {
                // Only XML transform and I/O failures are reported as a functional loss. A
                // CoreExceptionWithOutcome from a failed mkdirs passes through without one.
                if (work.isLoggable()) {
                    StackUtil.logThrowable(work, "Error", e, 1);
                } else {
                    StackUtil.logThrowable("Error putting configuration " + location.getAbsolutePath(), e, OSPLogging
                        .getLogger());
                }

                MonitorSystemEvents
                    .getInstance()
                    .addFunctionalLoss("osp.system.events", "osp.configuration.write.failure",
                        CollectionUtil.finalCollection(new String[]{
                            "A configuration file failed to write. The current cached configuration "
                                + "state is unknown.", e.toString()}));

                throw new CoreExceptionWithOutcome(
                    "XML error while attempting to serialize configuration to " + config, XdasOutcome.XDAS_OUT_FAILURE, e);
            }
        }
    }



    /**
     * Validates the OSP configuration with any adjunct configurations.
     * 
     * @param pSystem
     *     The OSP configuration to be evaluated.
     * @param pVm
     *     The {@link ValidationMessages} instance to hold any validation messages.
     */
    public void validate(CFGOOSP pSystem, ValidationMessages pVm) {
        // Messages accumulate in pVm and nothing is thrown; callers decide through anyErrors. Each
        // object is validated on its own, then again with a resolver built from the whole system.
        FrameworkReferenceResolver resolver = new FrameworkReferenceResolver(pSystem);

        // Validate the system configuration with tenants
        pSystem.validate(pVm);
        pSystem.validate(resolver, pVm);
        // now tenants
        for (CFGOTenant t : pSystem.getAllTenants()) {
            t.validate(pVm);
            t.validate(resolver, pVm);
        }
    }



    /**
     * Duplicates the first named configuration as the second named configuration. A call to {@link #remove(Configuration)} with
     * the second named configuration is implicitly made prior to the duplication.
     *
     * @param pFrom
     *     The name of the configuration to be duplicated.
     * @param pTo
     *     The name of the configuration to which the configuration is duplicated.
     *
     * @throws CoreExceptionWithOutcome
     *     If an error occurs during loading of the source configuration or writing of the target configuration.
     */
    public void duplicate(Configuration pFrom, Configuration pTo)
        throws CoreExceptionWithOutcome {
        // pTo is removed before pFrom is read, so a failure while loading or writing leaves pTo
        // missing or only partly written.
        remove(pTo);
        SystemConfiguration from = get(pFrom);
        put(pTo, from);
    }



    /**
     * Remove the specified configuration from the cache, if it exists.
     *
     * @param pConfiguration
     *     The designation of the configuration to be removed from the cache.
     *
     * @return
     *     <code>true</code> if the configuration is successfully removed; <code>false</code> otherwise.
     */
    public boolean remove(Configuration pConfiguration) {
        boolean removed = false;
        File location = new FilePathBuilder(getConfigurationDir()).append(pConfiguration.getDirName()).toFile();
        // A missing directory returns false, the same as a failed deletion.
        if (location.isDirectory()) {
            // Remove the existing directory content.
            removed = pruneDirectory(location);
        }
        return removed;
    }



    /**
     * Prunes the specified directory and its content.
     * 
     * @param pDir
     *     The directory to prune.
     * 
     * @return
     *     <code>true</code> if the directory and its contents was successfully deleted; <code>false</code> otherwise.
     */
    private boolean pruneDirectory(File pDir) {
        // Deletion is depth-first: children are deleted before their parent. The first failure
        // stops the walk, leaves the rest in place and returns false. A plain file goes straight
        // to delete.
        if (pDir.isDirectory()) {
            for (String fileName : pDir.list()) {
                if (!pruneDirectory(new File(pDir, fileName))) {
                    return false;
                }
            }
        }
        return pDir.delete();
    }

    /**
     * Merges two OSP configurations.
     * 
     * @param pTarget
     *     The target configuration into which changes are merged.
     * @param pSource
     *     The source configuration whose changes should be merged into the target configuration.
     */
    public static void merge(CFGOOSP pTarget, CFGOOSP pSource) {
        // If either side is null, this is a no-op.
        if ((null == pTarget) || (null == pSource)) {
            return;
        }

        // The non-tenant part is copied and marked dirty only when it differs, so an unchanged
        // system gets no new markup.
        if (!pTarget.equalsSansTenants(pSource)) {
            pTarget.setAllSansTenants(pSource);
            pTarget.addMarkupItem(new CFGOMarkupDirty());
        }

        Collection<CFGOTenant> sourceTenants = pSource.getAllTenants();
        if (null != sourceTenants) {
            for (CFGOTenant ti : sourceTenants) {
                merge(pTarget, ti);
            }
        }
    }



    /**
     * Merges two tenant configurations.
     * 
     * @param pTarget
     *     The target configuration into which changes are merged.
     * @param pSource
     *     The source configuration whose changes should be merged into the target configuration.
     */
    public static void merge(CFGOOSP pTarget, CFGOTenant pSource) {
        // A tenant new to the target is added as the source object itself, with everything marked
        // dirty.
        CFGOTenant configTargetTenant = pTarget.getTenantUnqualified(pSource.getId());
        if (null == configTargetTenant) {
            // The tenant isn't part of the target configuration.
            pSource.markAllDirty();
            pTarget.addTenant(pSource);
            return;
        }

        // The XML source is copied along with the other non-service settings.
        if (!configTargetTenant.equalsSansServices(pSource)) {
            configTargetTenant.setAllSansServices(pSource);
            configTargetTenant.setXmlSource(pSource.getXmlSource());
            configTargetTenant.addMarkupItem(new CFGOMarkupDirty());
        }

        // Source services replace same-id target services and are all marked dirty, changed or
        // not. Target services missing from the source are re-added afterwards without a dirty
        // mark. Example: target {a, b} and source {b, c} give b and c from the source, marked
        // dirty, plus a from the target.
        Collection<CFGOService> targetServices = new ArrayList<CFGOService>();
        CollectionUtil.copy(targetServices, configTargetTenant.getServices());
        configTargetTenant.setServices(null);
        Collection<? extends CFGOService> sourceServices = pSource.getServices();
        if (null != sourceServices) {
            for (CFGOService si : sourceServices) {
                configTargetTenant.addService(si);
                si.addMarkupItem(new CFGOMarkupDirty());
            }
        }
        for (CFGOService si : targetServices) {
            if (null == configTargetTenant.getService(si.getId())) {
                configTargetTenant.addService(si);
            }
        }
    }



    /**
     * Sets a tenant into the OSP configuration.
     *
     * @param pTo
     *     The OSP configuration into which the tenant is to be set.
     * @param pFrom
     *     The tenant configuration to be set into the OSP configuration.
     */
    public static void set(CFGOOSP pTo, CFGOTenant pFrom) {
        // The tenant is replaced by id, and then the whole tenant is marked dirty.
        pTo.removeTenant(pFrom.getId());
        pFrom.markAllDirty();
        pTo.addTenant(pFrom);
    }



    /**
     * Sets a tenant into the provided system configuration as dirty and replaces any existing reference to it with
     * <code>pReference</code>, or with a newly created reference if <code>pReference</code> is <code>null</code>. If
     * {@link CFGOOSP#getXmlSource()} is not <code>null</code>, the reference is also inserted into the XML source,
     * which is then replaced with the modified document.
     * 
     * @param pTo
     *     The system configuration receiving the tenant.
     * @param pFrom
     *     The tenant configuration instance.
     * @param pReference
     *     The optional tenant reference describing how to resolve the tenant configuration instance.
     * 
     * @throws CoreExceptionWithOutcome
     *     If an error occurs setting the tenant configuration.
     */
    public static void set(CFGOOSP pTo, CFGOTenant pFrom, CFGOReference pReference)
        throws CoreExceptionWithOutcome {
        set(pTo, pFrom);
        CFGOReference ref = pReference;
        if (ref == null) {
            ref = new CFGOReference(pFrom.getId(), ReferenceType.TENANT);
        }
        // Any earlier reference with the same id is replaced in the object model.
        pTo.removeTenantReference(ref.getRefId());
        pTo.addTenantReference(ref);

        if (pTo.getXmlSource() != null) {
            Document doc;
            try {
                // The XML source is reparsed so that the new reference can be added to the stored
                // document as well.
                doc = XMLUtil.documentFromInputStream(pTo.getXmlSource().getByteStream());
            } catch (XmlParseException e) {
                throw new CoreExceptionWithOutcome("Error parsing system source XML", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
            }
            Element docElem = doc.getDocumentElement();
            if (!CFGOOSP.QNAME_OSP.matches(docElem)) {
                throw new CoreExceptionWithOutcome(
                    "Parsed system source XML is invalid (document element is not OSP).",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR);
            }
            // Locate references.
            Collection<Element> extRefs = XPathCollections.newCollection(docElem, TENANT_REF_EXP);
            // extRefs was collected before this line, so it never contains the new element. append
            // creates the element in this document, and removeChild detaches it so that it can be
            // placed below.
            Element newReference = (Element)docElem.removeChild(ref.append(docElem));

            // Insert the reference after the last reference, period.
            if (!CollectionUtil.isEmpty(extRefs)) {
                // Example: with references r1 and r2 followed by other content, the new reference
                // lands right after r2.
                Node nnf = CollectionUtil.getLast(extRefs).getNextSibling();
                // If the last reference has no next sibling, insert before the last reference itself.
                if (nnf == null) {
                    nnf = (Node)CollectionUtil.getLast(extRefs);
                }
                XMLUtil.insertBeforeWithFormatting(docElem, newReference, nnf);
            } else {
                // With no existing tenant references, the new one becomes the first child.
                XMLUtil.insertBeforeWithFormatting(docElem, newReference, docElem.getFirstChild());
            }
            // Replace the source XML.
            try (MemoryOutputStream mos = new MemoryOutputStream(2048)) {
                try {
                    XMLUtil.documentToStream(doc, mos, SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS);
                } catch (XmlTransformException e) {
                    throw new CoreExceptionWithOutcome(
                        "Error serializing modified system XML", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
                }
                // The stored source is replaced by the reserialized document.
                pTo.setXmlSource(ConfigurationUtil.newInputSource(mos.toByteArray()));
            }
        }
    }



    /**
     * Loads the <code>BootstrapProperties</code> from the current system bootstrap configuration.
     * 
     * @return
     *     The {@link BootstrapProperties} instance of the current bootstrap configuration.
     */
    public BootstrapProperties loadBootstrapProperties() {
        File baseConfigDir =
            new FilePathBuilder(getConfigurationDir()).append(CURRENT.getDirName()).toAbsoluteFile();
        // This always uses 'current'. The no-op bootstrapper matters: a null one would skip
        // reading bootstrapcfg.xml, while this one reads it without starting any logging.
        return loadBootstrapConfig(Configuration.CURRENT, baseConfigDir, NOP_LOGGER_BOOTSTRAP);
    }



    /**
     * Loads the merged system and tenant properties of the specified tenant from the current system configuration.
     * 
     * @param pTenantName
     *     The name of the tenant.
     * @param pConfiguration
     *     The system configuration.
     * 
     * @return
     *     The tenant's merged properties.
     * 
     * @throws CoreExceptionWithOutcome
     *     If this method fails to load the tenant properties.
     */
    public Properties loadTenantProperties(String pTenantName, SystemConfiguration pConfiguration)
        throws CoreExceptionWithOutcome {
        BootstrapProperties bootProps = loadBootstrapProperties();
        // If the XML source is available, then we need to reload the CFGOOSP using the properties loader.
        CFGOOSP system = pConfiguration.getSystem();
        // The system is reparsed from its XML source with the bootstrap properties read from disk.
        // The password attributes, however, follow pConfiguration's bootstrap.
        if (system.getXmlSource() != null) {
            boolean useloader = (pConfiguration.getBootstrap() != null ? pConfiguration.getBootstrap().isUsePasswordLoader() : false);
            ArrayList<Map.Entry<? extends QName, ? extends QName>> passwordAttrs = null;
            if (useloader) {
                passwordAttrs = new ArrayList<>();
                CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
            }
            try {
                system =
                    ConfigurationUtil.loadConfigStream(
                        system.getXmlSource().getByteStream(),
                        CFGOOSP.getFactory(getTenantClassLoaderSupplier()), bootProps.getProperties(), passwordAttrs);
            } catch (CoreInitializationException | XmlParseException | ValidationException e) {
                throw new CoreExceptionWithOutcome(
                    "Unexpected error reloading OSP system configuration file", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
            }
        }

        CFGOReference ref = system.getTenantReference(pTenantName);
        // An unknown tenant gets a bare reference: context directory, no loader class and no
        // properties file. The result is then the bootstrap's properties plus the tenant file
        // location keys.
        if (ref == null) {
            ref = new CFGOReference(pTenantName, ReferenceType.TENANT);
        }
        try {
            return loadTenantProperties(ref, bootProps);
        } catch (ValidationException e) {
            throw new CoreExceptionWithOutcome("Error loading tenant properties", XdasOutcome.XDAS_OUT_FAILURE, e);
        }
    }



    /**
     * Obtains the {@link TenantProperties} instance for the specified tenant reference. Once this method is invoked,
     * subsequent calls to {@link TenantProperties#getPasswordLoader()} or {@link TenantProperties#getProperties()} will
     * not result in the invocation of the logic that loads the properties or the password loader associated with the
     * tenant.
     * 
     * @param pTenantRef
     *     A reference to the tenant whose properties are to be loaded.
     * @param pBootstrapProperties
     *     The properties retrieved from the {@link #loadBootstrapProperties() bootstrap configuration}; if
     *     <code>null</code>, the bootstrap configuration is reloaded.
     * 
     * @return
     *     The {@link TenantProperties} instance corresponding to the specified tenant.
     * 
     * @throws ValidationException
     *     If an error occurs obtaining the properties instance.
     * @throws CoreExceptionWithOutcome
     *     If the tenant configuration directory cannot be resolved.
     */
    public TenantProperties getTenantPropertiesLoader(
        CFGOReference pTenantRef, BootstrapProperties pBootstrapProperties)
        throws ValidationException, CoreExceptionWithOutcome {

        BootstrapProperties bootProps = pBootstrapProperties;
        if (bootProps == null) {
            bootProps = loadBootstrapProperties();
        }

        // This always resolves against the 'current' configuration directory.
        File baseConfigDir =
            new FilePathBuilder(getConfigurationDir()).append(CURRENT.getDirName()).toAbsoluteFile();

        TenantProperties tenantProps =
            new TenantProperties(
                getContextDir(), baseConfigDir, pTenantRef, getTenantClassLoaderSupplier(), bootProps.getBootstrap());

        Properties props = bootProps.getProperties();
        // When the tenant resolves to the same loader and file as the bootstrap, the tenant's own
        // loader never runs, so getPasswordLoader on the result returns null. Otherwise the
        // tenant's properties are loaded here, password loader included.
        if (!bootProps.isSameProperties(tenantProps)) {
            // We must merge in case the tenant properties loader does not return values for entire set
            // of properties.
            tenantProps.updateProperties(
                PropertiesUtil.combineProperties(props, tenantProps.getProperties()));
        } else {
            // Merge the bootstrap properties with the tenant properties.
            Properties allProps = PropertiesUtil.copy(props);
            tenantProps.addFileLocProperties(allProps);
            tenantProps.updateProperties(allProps);
        }

        return tenantProps;
    }



    /**
     * Loads the properties exposed by specified tenant reference.
     * 
     * @param pTenantRef
     *     The reference to the tenant whose properties are to be loaded.
     * @param pBootstrapProperties
     *     The properties retrieved from the {@link #loadBootstrapProperties() bootstrap configuration}; if
     *     <code>null</code>, the bootstrap configuration is reloaded.
     * 
     * @return
     *     The {@link Properties} instance corresponding to the specified tenant.
     * 
     * @throws ValidationException
     *     If an error occurs obtaining the properties instance.
     * @throws CoreExceptionWithOutcome
     *     If the tenant configuration directory cannot be resolved.
     */
    public Properties loadTenantProperties(
        CFGOReference pTenantRef, BootstrapProperties pBootstrapProperties)
        throws ValidationException, CoreExceptionWithOutcome {
        return getTenantPropertiesLoader(pTenantRef, pBootstrapProperties).getProperties();
    }



    /**
     * Loads the specified service configuration and sets that service within the specified tenant configuration.
     * Services not already existing in the tenant configuration are added.
     * 
     * @param pSystemCfg
     *     The current system configuration.
     * @param pTenantCfg
     *     The configuration of the tenant for which the specified service is to be set.
     * @param pIns
     *     The input stream containing the serialized representation of the service configuration.
     * @param pLog
     *     The logger to receive validation.
     * 
     * @return
     *     An instance of {@link CFGOService} representing the specified service configuration.
     * 
     * @throws CoreInvalidDataException
     *     If the representation of the tenant configuration is either semantically invalid or contains data violating
     *     other constraints.
     * @throws CoreExceptionWithOutcome
     *     If a an error occurs obtaining information required for validation.
     * @throws XmlParseException
     *     If XML representation of the service configuration is invalid.
     */
    public CFGOService setService(
        SystemConfiguration pSystemCfg, CFGOTenant pTenantCfg, InputStream pIns,
        OSPCommonLogger pLog)
        throws XmlParseException, CoreInvalidDataException, CoreExceptionWithOutcome {
        // Terse output goes out at INFO, verbose output at FINEST.
        try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.INFO, Level.FINEST, pLog)) {
            return CollectionUtil.getFirst(setServices(pSystemCfg, pTenantCfg, Collections.singleton(pIns), logBuilder, 0));
        }
    }



    /**
     * Loads the specified service configuration and sets that service within the specified tenant configuration.
     * Services not already existing in the tenant configuration are added.
     * 
     * @param pSystemCfg
     *     The current system configuration.
     * @param pTenantCfg
     *     The configuration of the tenant for which the specified service is to be set.
     * @param pIns
     *     The input stream containing the serialized representation of the service configuration.
     * @param pLogBuilder
     *     The message builder to receive validation messages.
     * @param pLogLevel
     *     The logging level passed on to {@link #setServices(SystemConfiguration, CFGOTenant, Collection,
     *     LogMessageBuilder, int) setServices}.
     * 
     * @return
     *     An instance of {@link CFGOService} representing the specified service configuration.
     * 
     * @throws CoreInvalidDataException
     *     If the representation of the tenant configuration is either semantically invalid or contains data violating
     *     other constraints.
     * @throws CoreExceptionWithOutcome
     *     If a an error occurs obtaining information required for validation.
     * @throws XmlParseException
     *     If XML representation of the service configuration is invalid.
     */
    public CFGOService setService(
        SystemConfiguration pSystemCfg, CFGOTenant pTenantCfg, InputStream pIns,
        LogMessageBuilder pLogBuilder, int pLogLevel)
        throws XmlParseException, CoreInvalidDataException, CoreExceptionWithOutcome {
        return CollectionUtil.getFirst(
            setServices(
                pSystemCfg, pTenantCfg, Collections.singleton(pIns), pLogBuilder, pLogLevel));
    }



    /**
     * Loads the specified service configuration and sets that service within the specified tenant configuration.
     * Services not already existing in the tenant configuration are added.
     * 
     * @param pSystemCfg
     *     The current system configuration.
     * @param pTenantCfg
     *     The configuration of the tenant for which the specified services will be set.
     * @param pServiceStreams
     *     A collection of streams each containing the serialized representation of a service configuration.
     * @param pLogBuilder
     *     The message builder to receive validation messages.
     * @param pLogLevel
     *     The logging level; not used.
     * 
     * @return
     *     A collection of {@link CFGOService} instances corresponding to the specified streams.
     * 
     * @throws CoreInvalidDataException
     *     If any of the specified streams cannot be deserialized into a service configuration.
     * @throws CoreExceptionWithOutcome
     *     If a an error occurs obtaining information required for validation.
     * @throws XmlParseException
     *     If XML representation any of the service configuration is invalid.
     */
    public Collection<? extends CFGOService> setServices(
        SystemConfiguration pSystemCfg, CFGOTenant pTenantCfg,
        Collection<? extends InputStream> pServiceStreams, LogMessageBuilder pLogBuilder,
        int pLogLevel)
        throws XmlParseException, CoreInvalidDataException, CoreExceptionWithOutcome {
        // Tenant properties are resolved once per call from the 'current' configuration and shared
        // by every stream. Streams are handled in order, and each accepted service is set into
        // pTenantCfg before the next is read, so a failure leaves the earlier ones set. pLogLevel
        // is not used.
        Properties props = loadTenantProperties(pTenantCfg.getId(), pSystemCfg);
        Collection<CFGOService> svc = new ArrayList<CFGOService>(pServiceStreams.size());
        for (InputStream curIns : pServiceStreams) {
            CFGOService cfg;
            try {
                cfg =
                    CFGOTenant.newService(
                        curIns, pTenantCfg.getClassLoader(), props, (pTenantCfg.getPasswordLoader() != null));
            } catch (CoreInitializationException e) {
                throw new CoreInvalidDataException("Invalid service XML", e);
            }
            // Further validation of the service and within the context of a tenant.
            try (ValidationMessages vm = new ValidationMessages()) {
                cfg.validate(vm);
                cfg.validate(pTenantCfg, vm);
                if (!vm.isEmpty()) {
                    if (pLogBuilder.isLoggableTerse()) {
                        StringUtil.messageTerse(
                            pLogBuilder, "Service configuration validation resulting in the following", 1);
                        // Log the messages.
                        for (ValidationMessage msg : vm.getMessages()) {
                            StringUtil.toString(pLogBuilder, msg, 2);
                        }
                    }
                    // Errors are reported against 'current' whatever configuration pSystemCfg came
                    // from, and systemConfigError always throws.
                    if (vm.anyErrors()) {
                        // Throw it.
                        systemConfigError(
                            Configuration.CURRENT, "Validation failed.",
                            "osp.configuration.named.validation.failure",
                            XdasOutcome.XDAS_OUT_INVALID_INPUT,
                            new ValidationException("Configuration validation failed.", vm));
                    }
                }
            }

            set(pTenantCfg, cfg);
            svc.add(cfg);
        }
        return svc;
    }



    /**
     * Returns the the system's file location properties that are available to the configuration loader.
     * 
     * @return
     *     A <code>Properties</code> instance containing properties describing the system's file location properties that
     *     are available to the configuration loader.
     */
    public Properties getSystemFileLocProperties() {
        // These are the same three keys ConfigProperties.getProperties adds, here on a fresh
        // Properties. The conf key always names 'current', and the container key is left out when
        // there is no container conf directory.
        Properties props = new Properties();
        File confDir = ExternalResourcesSupportFactory.getInstance().getConfDir();
        if (confDir != null) {
            props.setProperty(
                "internal.osp.fileloc.container.conf", FileUtil.getCanonicalOrAbsolutePath(confDir));
        }
        props.setProperty(
            "internal.osp.fileloc.system.config.context", FileUtil.getCanonicalOrAbsolutePath(getContextDir()));
        props.setProperty(
            "internal.osp.fileloc.system.config.conf", FileUtil
            .getCanonicalOrAbsolutePath(new FilePathBuilder(getContextDir()).append("WEB-INF")
            .append(DIR_CONF).append(CURRENT.getDirName()).toAbsoluteFile()));
        return props;
    }



    /**
     * Sets a convenience method for setting into an OSP configuration in the context of a relative tenant identifier
     * reference.
     *
     * @param pConfigOsp
     *     The OSP configuration into which the service is to be set.
     * @param pTenantId
     *     The name of the tenant under which the service is to be set (e.g., within its <code>CFGOTenant</code> object
     *     in <code>CFGOOSP.getAllTenants()</code>).
     * @param pFrom
     *     The configuration of the service being set into the tenant within the OSP configuration.
     *
     * @throws CoreExceptionWithOutcome
     *     If an error occurs setting the service configuration.
     * @throws InvalidParameterException
     *     If <code>CFGOOSP.getTenantUnqualified(pTenantId)</code> returns <code>null</code>.
     */
    public static void set(CFGOOSP pConfigOsp, String pTenantId, CFGOService pFrom)
        throws CoreExceptionWithOutcome {
        CFGOTenant configTenant = pConfigOsp.getTenantUnqualified(pTenantId);
        if (null != configTenant) {
            set(configTenant, pFrom);
            return;
        }
        // InvalidParameterException is unchecked, so callers are not forced to handle a missing
        // tenant.
        throw new InvalidParameterException("Tenant referenced by id " + pTenantId + " does not exist.");
    }



    /**
     * Sets the specified (service) configuration within the target (tenant) configuration as dirty. If
     * <code>pFrom</code> is not pre-existing in <code>pTo</code> then a (service) reference is created for
     * <code>pFrom</code> and added to <code>pTo</code>; if the XML source of <code>pTo</code> is not
     * <code>null</code>, it is then replaced with a new XML source that contains the reference to the added service
     * entry.
     * 
     * @param pTo
     *     The tenant configuration into which the service is to be set.
     * @param pFrom
     *     The service configuration to be set into the target (tenant) configuration.
     * 
     * @throws CoreExceptionWithOutcome
     *     If an error occurs setting the service configuration.
     */
    public static void set(CFGOTenant pTo, CFGOService pFrom)
        throws CoreExceptionWithOutcome {
        // removeService reports whether a service with that id existed. Only a new service gets a
        // reference and an XML source edit; a replacement only gets the dirty marker.
        boolean isNewService = !pTo.removeService(pFrom.getId());
        pTo.addService(pFrom);
        pFrom.addMarkupItem(new CFGOMarkupDirty());
        if (isNewService) {
            CFGOReference configRef = new CFGOReference(pFrom.getId(), ReferenceType.SERVICE);
            pTo.addServiceReference(configRef);
            if (pTo.getXmlSource() != null) {
                Document doc;
                try {
                    doc = XMLUtil.documentFromInputStream(pTo.getXmlSource().getByteStream());
                } catch (XmlParseException e) {
                    throw new CoreExceptionWithOutcome("Error parsing tenant source XML", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
                }
                Element docElem = doc.getDocumentElement();
                if (!CFGOTenant.QNAME_TENANT.matches(docElem)) {
                    throw new CoreExceptionWithOutcome(
                        "Parsed tenant source XML is invalid (document element is not a tenant).",
                        XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                }
                // Locate references.
                Collection<Element> serviceRefs = XPathCollections.newCollection(docElem, SERVICE_REF_EXP);
                // Same placement rules as for tenant references: the new element is detached
                // first, and serviceRefs never contains it.
                Element newReference = (Element)docElem.removeChild(configRef.append(docElem));

                // Insert the reference after the last reference, period.
                if (!CollectionUtil.isEmpty(serviceRefs)) {
                    Node nnf = CollectionUtil.getLast(serviceRefs).getNextSibling();
                    // If the last reference has no next sibling, insert before the last reference itself.
                    if (nnf == null) {
                        nnf = (Node)CollectionUtil.getLast(serviceRefs);
                    }
                    XMLUtil.insertBeforeWithFormatting(docElem, newReference, nnf);
                } else {
                    XMLUtil.insertBeforeWithFormatting(docElem, newReference, docElem.getFirstChild());
                }
                // Replace the source XML.
                try (MemoryOutputStream mos = new MemoryOutputStream(2048)) {
                    try {
                        XMLUtil.documentToStream(doc, mos, SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS);
                    } catch (XmlTransformException e) {
                        throw new CoreExceptionWithOutcome(
                            "Error serializing modified tenant XML", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, e);
                    }
                    pTo.setXmlSource(ConfigurationUtil.newInputSource(mos.toByteArray()));
                }
            }
        }
    }



    /**
     * Returns a new empty instance of <code>SystemConfiguration</code> in which all content is <code>null</code>.
     * 
     * @return
     *     A new, empty instance of <code>SystemConfiguration</code>.
     */
    public static SystemConfiguration newConfiguration() {
        return new SystemConfiguration(null, null);
    }



    /**
     * Returns a new instance of <code>SystemConfiguration</code>.
     * 
     * @param pSystem
     *     The system configuration portion of the new system configuration; if <code>null</code>, a new empty
     *     <code>CFGOOSP</code> is used.
     * @param pBootstrap
     *     The bootstrap configuration portion of the new system configuration.
     *
     * @return
     *     A new instance.
     */
    public static SystemConfiguration newConfiguration(CFGOOSP pSystem, CFGOBootstrap pBootstrap) {
        return new SystemConfiguration(pSystem != null ? pSystem : new CFGOOSP(), pBootstrap);
    }

    /**
     * The configuration properties superclass. Essentially, there are three types of
     * configuration properties:
     * <ul>
     * <li>Internal properties with names starting with 'internal.osp.fileloc.', these
     * are configuration settings automatically added to the properties.</li>
     * <li>User properties that can be either passed in via the properties loader and providing
     * the properties itself or passed in via a properties text file.</li>
     * <li>Decrypted user passwords.</li>
     * </ul>
     */
    public static abstract class ConfigProperties {

        ///////////////////////////////////////////////////////////////////////////////////////
        // String constants.

        // Error messages.

        /**
         * The format of the '<code>Unable to find properties loader class ''{0}'' {1}.</code>' message.
         */
        private static final String ERROR_CLASS_NOT_FOUND = "Unable to find properties loader class ''{0}'' {1}.";

        /**
         * The format of the '<code>Unable to find default constructor for properties loader class ''{0}''
         * {1}.</code>' message.
         */
        private static final String ERROR_CTOR_NOT_FOUND =
            "Unable to find default constructor for properties loader class ''{0}'' {1}.";

        /**
         * The format of the '<code>Unable to find ''getProperties()'' method for properties loader class
         * ''{0}'' {1}.</code>' message.
         */
        private static final String ERROR_METHOD_NOT_FOUND =
            "Unable to find ''getProperties()'' method for properties loader class ''{0}'' {1}.";

        /**
         * The format of the '<code>Security settings do not allow use of properties loader class ''{0}''
         * {1}.</code>' message.
         */
        private static final String ERROR_PROPERTY_PERMISSIONS =
            "Security settings do not allow use of properties loader class ''{0}'' {1}.";

        /**
         * The format of the '<code>Unable to create instance of properties loader class ''{0}'' {1}.</code>
         * ' message.
         */
        private static final String ERROR_CREATING_PROPERTIES_INSTANCE =
            "Unable to create instance of properties loader class ''{0}'' {1}.";

        /**
         * The format of the '<code>Unable to obtain properties {0}.</code>' message.
         */
        private static final String ERROR_GETTING_PROPERTIES = "Unable to obtain properties {0}.";

        /**
         * The format of the '<code>Unable to get a password loader {0}.</code>' message.
         */
        private static final String ERROR_GETTING_PASSWORD_LOADER = "Unable to get a password loader {0}.";

        /**
         * The absolute canonical directory of the OSP Container.
         */
        private final File m_systemContextDir;

        /**
         * An immutable collection of {@link File}s in which the property file might reside.
         */
        private final Collection<? extends File> m_locations;

        /**
         * The properties loaded.
         */
        private Properties m_properties;

        /**
         * The password loader or <code>null</code>
         */
        private PasswordLoader m_passwordLoader;

        /**
         * Protected constructor.
         * 
         * @param pSystemContextDir
         *     The absolute canonical directory of the OSP context.
         * @param pLocations
         *     The collection of locations in which the property file might reside.
         */
        protected ConfigProperties(File pSystemContextDir, Collection<? extends File> pLocations) {
            m_systemContextDir = pSystemContextDir;
            m_locations = pLocations;
        }

        /**
         * Returns the name of the properties loader class.
         * 
         * @return
         *     The name of the properties loader class.
         */
        protected abstract String getPropertiesLoaderClassname();

        /**
         * Returns the name of the text properties file.
         * 
         * @return
         *     The name of the text properties file.
         */
        protected abstract String getPropertiesFilename();

        /**
         * Returns the error context for log messages.
         * 
         * @return
         *     The error context for log messages in the form 'for xyz'.
         */
        protected abstract String getErrorContext();

        /**
         * Returns <code>true</code> if there any configuration values require decryption.
         * 
         * @return
         *     <code>true</code> if there any configuration values require decryption; <code>false</code> otherwise.
         */
        protected abstract boolean isUsePasswordLoader();

        /**
         * Returns the instance of <code>ClassLoader</code> used to load the properties loader class.
         * 
         * @return
         *     The classloader used to load the properties loader.
         */
        public abstract ClassLoader getClassLoader();

        /**
         * Returns the absolute canonical system context directory.
         * 
         * @return
         *     The absolute canonical system context directory.
         */
        protected File getSystemContextDir() {
            return m_systemContextDir;
        }

        /**
         * Returns an immutable collection of {@link File}s in which the property file might reside.
         * 
         * @return
         *     An immutable collection of {@link File}s in which the property file might reside.
         */
        protected Collection<? extends File> getLocations() {
            return m_locations;
        }

        /**
         * Obtains an instance of {@link PropertiesParams} representing the properties information described in the
         * lower-level configuration.
         * 
         * @return
         *     A <code>PropertiesParams</code> holding the parameters of the properties data to be loaded.
         * 
         * @throws CoreExceptionWithOutcome
         *     If an error occurs obtaining the parameters.
         */
        protected PropertiesParams getPropertiesParams()
            throws CoreExceptionWithOutcome {
            // A fresh instance is built on every call, so the properties file is searched for and
            // checked on disk each time.
            return new PropertiesParams();
        }

        /**
         * Returns <code>true</code> if the <code>ConfigProperties</code> is the same as the specified
         * <code>ConfigProperties</code>.
         *
         * @param pProperties
         *     The <code>ConfigProperties</code> object to compare to the current one.
         *
         * @return
         *     <code>true</code> if the two match, <code>false</code> otherwise.
         */
        public boolean isSameProperties(ConfigProperties pProperties) {
            // A side whose parameters cannot be resolved counts as different.
            try {
                // My P is his P?
                return getPropertiesParams().equals(pProperties.getPropertiesParams());
            } catch (CoreExceptionWithOutcome e) {
                // One of the params was bad.
                return false;
            }
        }

        /**
         * Returns the properties file or null.
         * 
         * @return
         *     The properties file or <code>null</code>.
         */
        public File getPropertiesFile() {
            // Returns null both when no file is named and when the named file cannot be resolved.
            try {
                return getPropertiesParams().getFile();
            } catch (CoreExceptionWithOutcome e) {
                return null;
            }
        }

        /**
         * Returns <code>true</code> if this object has properties.
         */
        protected boolean haveProperties() {
            return m_properties != null;
        }

        /**
         * Returns a merged set of properties from the system bootstrap configuration.
         * 
         * @return
         *     The current system configuration.
         * 
         * @throws ValidationException
         *     If there is an error obtaining the properties.
         */
        public Properties getProperties() throws ValidationException {
            // Properties are loaded once; later calls skip the loader but still reapply the three
            // file location keys at the end. A failure throws ValidationException. Unless the
            // loader had already returned, m_properties then stays null, so the next call tries
            // again.
            if (m_properties == null) {
                // First obtain an instance of PropertiesParams
                PropertiesParams params;
                try {
                    params = getPropertiesParams();
                } catch (CoreExceptionWithOutcome e) {
                    try (ValidationMessages vm = new ValidationMessages()) {
                        vm.addError(e.toString());
                        throw new ValidationException("Unable to load configuration properties.", vm);
                    }
                }
                // A null loader class name means no file was named either, because a named file
                // always yields a deduced loader. There is no loader to run, and the result holds
                // only the file location keys.
                if (params.getLoaderClassname() != null) {
                    final ClassLoader cl = getClassLoader();
                    ClassLoader cl2 = null;

                    // The previous context loader is restored in the finally block only if it
                    // could be read and is not null.
                    try {
                        cl2 = Thread.currentThread().getContextClassLoader();
                    } catch (Throwable eIgnored) {
                        // The previous context class loader is then not restored.
                    }

                    try {
                        @SuppressWarnings("rawtypes")
                        Class cls = null;
                        Constructor<?> ctor = null;
                        Method method = null;
                        Object instance = null;
                        Throwable error = null;
                        String errorMessage = null;

                        try {
                            // The loader class is loaded and its getProperties call runs with cl
                            // as the thread's context loader.
                            Thread.currentThread().setContextClassLoader(cl);
                        } catch (Throwable eIgnored) {
                            // Continue with the current context class loader.
                        }

                        // Get the class

                        try {
                            cls = cl.loadClass(params.getLoaderClassname());
                        } catch (ClassNotFoundException e) {
                            errorMessage = MessageFormat.format(ERROR_CLASS_NOT_FOUND, getPropertiesLoaderClassname(), getErrorContext());
                            error = e;
                        }

                        // Get the constructor for the class.

                        if (error == null) {
                            try {
                                // The loader class needs a public no-argument constructor.
                                ctor = cls.getConstructor((Class[])null);
                            } catch (NoSuchMethodException e) {
                                errorMessage = MessageFormat.format(ERROR_CTOR_NOT_FOUND, getPropertiesLoaderClassname(), getErrorContext());
                                error = e;
                            } catch (SecurityException e) {
                                errorMessage = MessageFormat.format(ERROR_PROPERTY_PERMISSIONS, getPropertiesLoaderClassname(), getErrorContext());
                                error = e;
                            }
                        }

                        // Get the method for the class.

                        if (error == null) {
                            // With a resolved file, the loader must offer getProperties(File);
                            // without one, it must offer getProperties() with no arguments.
                            // Reflection treats a null parameter-type array as an empty one.
                            Class<?>[] parms = null;
                            if (params.getFile() != null) {
                                // Create the arguments instance.
                                parms = new Class<?>[1];
                                parms[0] = File.class;
                            }
                            try {
                                method = cls.getMethod("getProperties", parms);
                            } catch (NoSuchMethodException e) {
                                errorMessage = MessageFormat.format(ERROR_METHOD_NOT_FOUND, getPropertiesLoaderClassname(), getErrorContext());
                                error = e;
                            } catch (SecurityException e) {
                                errorMessage = MessageFormat.format(ERROR_PROPERTY_PERMISSIONS, getPropertiesLoaderClassname(), getErrorContext());
                                error = e;
                            }
                        }

                        // Create the instance.

                        if (error == null) {
                            try {
                                // Any failure from the constructor, including an Error, becomes a
                                // validation error.
                                instance = ctor.newInstance((Object[])null);
                            } catch (Throwable e) {
                                errorMessage = MessageFormat.format(ERROR_CREATING_PROPERTIES_INSTANCE, getPropertiesLoaderClassname(), getErrorContext());
                                error = e;
                            }
                        }

                        // Get the properties via the properties loader.

                        if (error == null) {
                            Object[] args = null;
                            if (params.getFile() != null) {
                                // Create the arguments instance.
                                args = new Object[1];
                                args[0] = params.getFile();
                            }
                            try {
                                // A return value that is not a Properties fails the cast and is
                                // reported through the catch-all below.
                                m_properties = (Properties)method.invoke(instance, args);
                            } catch (InvocationTargetException e) {
                                errorMessage = MessageFormat.format(ERROR_GETTING_PROPERTIES, getErrorContext());
                                // The cause is unwrapped so that the loader's own exception is
                                // reported, not the reflection wrapper.
                                error = e.getTargetException();
                            } catch (Throwable e) {
                                errorMessage = MessageFormat.format(ERROR_GETTING_PROPERTIES, getErrorContext());
                                error = e;
                            }
                        }

                        // Obtain the password loader, if requested.

                        if (error == null) {
                            if (isUsePasswordLoader()) {
                                // The loader instance doubles as the password loader when it
                                // implements PasswordLoader; otherwise an adapter wraps it. This
                                // runs only after the properties were obtained, so a failure here
                                // leaves m_properties set.
                                if (instance instanceof PasswordLoader) {
                                    m_passwordLoader = (PasswordLoader)instance;
                                } else {
                                    try {
                                        m_passwordLoader = new PasswordLoaderAdapter(instance);
                                    } catch (Throwable e) {
                                        errorMessage = MessageFormat.format(ERROR_GETTING_PASSWORD_LOADER, getErrorContext());
                                        error = e;
                                    }
                                }
                            }
                        }

                        // Decide what to do with errors.

                        if (error != null) {
                            // Both the formatted message and the cause go into the messages. The
                            // exception text is the cause's toString.
                            try (ValidationMessages vm = new ValidationMessages()) {
                                vm.addError(errorMessage);
                                vm.addError(error);
                                throw new ValidationException(error.toString(), vm);
                            }
                        }
                    } finally {
                        try {
                            if (cl2 != null) {
                                Thread.currentThread().setContextClassLoader(cl2);
                            }
                        } catch (Throwable eIgnored) {
                            // Nothing more can be done.
                        }
                    }
                }
            }
            // If that didn't load, create a new object.
            if (null == m_properties) {
                m_properties = new Properties();
            }

            // fileloc
            File confDir = ExternalResourcesSupportFactory.getInstance().getConfDir();
            // These keys are set on every call and override any same-named keys returned by the
            // loader. For example, internal.osp.fileloc.system.config.conf always names <system
            // context>/WEB-INF/conf/current.
            if (confDir != null) {
                m_properties.setProperty(
                    "internal.osp.fileloc.container.conf", FileUtil.getCanonicalOrAbsolutePath(confDir));
            }
            m_properties.setProperty(
                "internal.osp.fileloc.system.config.context", FileUtil.getCanonicalOrAbsolutePath(getSystemContextDir()));
            File sysConfDir = new FilePathBuilder(getSystemContextDir()).append("WEB-INF").append(DIR_CONF)
                .append(CURRENT.getDirName()).toAbsoluteFile();
            m_properties.setProperty(
                "internal.osp.fileloc.system.config.conf", FileUtil.getCanonicalOrAbsolutePath(sysConfDir));
            return m_properties;
        }

        /**
         * Updates the properties held within this object without attempting to reload the properties.
         * 
         * @param pProperties
         *     The updated properties.
         */
        public void updateProperties(Properties pProperties) {
            m_properties = pProperties;
        }

        /**
         * Returns an instance of <code>PasswordLoader</code> to decrypt and load passwords or <code>null</code>.
         * 
         * @return
         *     An instance of <code>PasswordLoader</code> or <code>null</code>.
         * 
         * @throws ValidationException
         *     If an error occurs obtaining the password loader.
         */
        public PasswordLoader getPasswordLoader()
            throws ValidationException {
            // This loads only when nothing has been loaded yet. Once properties have been set
            // through updateProperties, no loader runs and this may return null.
            if (m_passwordLoader == null && !haveProperties()) {
                // Load the properties and the password loader.
                getProperties();
            }
            return m_passwordLoader;
        }

        /**
         * A wrapper object to hold the properties parameters.
         */
        private class PropertiesParams implements HasBuildString {

            /**
             * The properties loader class name.
             */
            private final String m_loaderClassname;

            /**
             * The file or <code>null</code>.
             */
            private final File m_file;

            /**
             * Constructor.
             * 
             * @throws CoreExceptionWithOutcome
             *     If there is an error configuring the properties params.
             */
            PropertiesParams() throws CoreExceptionWithOutcome {
                // First, discover the class name.
                String cname = getPropertiesLoaderClassname();
                // Second, discover the file
                String file = getPropertiesFilename();
                // An absolute path is taken as is, with no existence, canonical or readability
                // check. A bare name is tried in each location in turn, and the first existing
                // file wins; after that the container conf directory is tried. A relative path
                // containing directories is tried only in the locations. Example: with locations
                // L1 and L2, "p.properties" tries L1/p.properties, then L2/p.properties, then
                // <container conf>/p.properties.
                File propertyFile = null;
                if (file != null) {
                    propertyFile = new File(file);
                    if (!propertyFile.isAbsolute()) { // a relative path
                        // A bare file name is searched in the locations, then in the container conf directory.
                        if (propertyFile.getParentFile() == null) {
                            File requested = propertyFile;
                            for (File curl : getLocations()) {
                                propertyFile = new File(curl, requested.getName());
                                if (propertyFile.exists()) {
                                    break;
                                }
                            }
                            // If still not found, look in the container conf dir, if possible.
                            if (!propertyFile.exists()) {
                                File containerConf = ExternalResourcesSupportFactory.getInstance().getConfDir();
                                if (containerConf != null) {
                                    propertyFile = new File(containerConf, requested.getName());
                                }
                            }
                        } else {
                            for (File curl : getLocations()) {
                                propertyFile = new File(curl, file);
                                if (propertyFile.exists()) {
                                    break;
                                }
                            }
                        }
                        // Error if we couldn't find it.
                        if (!propertyFile.exists()) {
                            // The path in the message is the last candidate tried.
                            throw new CoreExceptionWithOutcome(
                                "Configuration properties file " + propertyFile.getAbsolutePath() + " does not exist.",
                                XdasOutcome.XDAS_OUT_ENTITY_NON_EXISTANT);
                        }
                        // Get the Canonical or just the absolute file
                        try {
                            // The canonical form lets two parameter sets naming the same file
                            // compare equal in isSameProperties. If it cannot be computed, the
                            // absolute path is used.
                            propertyFile = propertyFile.getCanonicalFile();
                        } catch (IOException expected) {
                            // Ignored.
                            propertyFile = propertyFile.getAbsoluteFile();
                        }
                        // If we can't read it, that's also a failure
                        if (!propertyFile.canRead()) {
                            throw new CoreExceptionWithOutcome(
                                "Configuration properties file " + propertyFile.getAbsolutePath() + " cannot be read.",
                                XdasOutcome.XDAS_OUT_DENIAL);
                        }
                    }
                }
                // Deduce the loader, if the loader was not specified
                if (cname == null && propertyFile != null) {
                    // When only a file is named, the loader is deduced:
                    // PropertiesPasswordFileLoader when the password loader is in use,
                    // PropertiesFileLoader otherwise.
                    cname =
                        isUsePasswordLoader()
                            ? PropertiesPasswordFileLoader.class.getName()
                            : PropertiesFileLoader.class.getName();
                }
                m_loaderClassname = cname;
                m_file = propertyFile;
            }

            /**
             * Returns the properties loader class name.
             *
             * @return
             *     The properties loader class name.
             */
            public String getLoaderClassname() {
                return m_loaderClassname;
            }

            /**
             * Returns the properties file.
             *
             * @return
             *     The properties file.
             */
            public File getFile() {
                return m_file;
            }

            @Override
            public int hashCode() {
                // The hash uses the same two fields as equals: loader class name and file.
                int result = HashCodeUtil.hash(0, getLoaderClassname());
                result = HashCodeUtil.hash(result, getFile());
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof PropertiesParams) {
                    PropertiesParams pp = (PropertiesParams)obj;
                    return
                        StringUtil.areReferencesEqual(getLoaderClassname(), pp.getLoaderClassname()) &&
                            ObjectUtil.areReferencesEqual(getFile(), pp.getFile());
                }
                return false;
            }

            @Override
            public StringBuilder buildString(StringBuilder pBuilder, int pLevel) {
                StringUtil.toStringSimpleClass(pBuilder, this, pLevel);
                StringUtil.toString(pBuilder, "Loader classname", getLoaderClassname(), pLevel + 1);
                StringUtil.toString(pBuilder, "File", getFile(), pLevel + 1);
                return pBuilder;
            }

            @Override
            public final String toString() {
                return buildString(new StringBuilder(), 0).toString();
            }
        }
    }

    /**
     * Creates an instance of the factory's type from the specified element if it matches; otherwise from its matching
     * child element.
     *
     * @param pElement
     *     The element to convert.
     * @param pFactory
     *     The factory creating the instance.
     *
     * @return
     *     The new instance or <code>null</code> if neither the element nor its child element matches.
     */
    @SuppressWarnings("unchecked")
    public static <T extends XMLBase> T newInstance(Element pElement, XMLBaseFactory<T> pFactory) {
        XMLBase instance = null;
        // The element itself is tried first; only if it does not match is its first child with the
        // factory's namespace and local name tried.
        if (pElement != null && pFactory.matches(pElement)) {
            instance = pFactory.newInstance(pElement);
        }
        if (instance == null) {
            Element child = XMLUtil.getChildElementNS(pElement, pFactory.getNamespace(), pFactory.getLocalName());
            if (child != null && pFactory.matches(child)) {
                instance = pFactory.newInstance(child);
            }
        }
        return (T) instance;
    }

    /**
     * The implementation of an instance of {@link LoggerBootstrap} that has the behavior of NOP.
     */
    private static class DefaultLoggerBootstrap implements LoggerBootstrap {

        @Override
        public void startLogging(HasLoggingConfig pCfg) {
            // Do nothing.
        }
    }

    /**
     * A simplified form of {@link ConfigProperties} for bootstrap configurations.
     * <p>
     * The properties loader is created through its default constructor.
     */
    public static class BootstrapProperties extends ConfigProperties {

        /**
         * The error context for log messages in the form 'for xyz'.
         */
        private static final String MSG_ERROR_CONTEXT = "from bootstrap configuration";

        /**
         * The bootstrap configuration.
         */
        private CFGOBootstrap m_bootstrap;

        /**
         * The instance of {@link HasTenantClassLoader} that can create a properties loader, if requested, for the
         * bootstrap configuration.
         */
        private final HasTenantClassLoader m_loaderSupplier;

        /**
         * The bootstrap properties loaded from <code>{@link #m_bootstrap}.getNamedValues()</code> and any properties
         * file or loaded by a properties loader.
         */
        private Properties m_bootstrapProperties = null;

        /**
         * Constructor.
         * 
         * @param pSystemContextDir
         *     The absolute canonical system context directory.
         * @param pConfigurationDir
         *     The directory containing the bootstrap configuration.
         * @param pBootstrap
         *     The bootstrap configuration.
         * @param pLoaderSupplier
         *     An instance of {@link HasTenantClassLoader} to create the properties loader, if any, for the
         *     bootstrap configuration.
         */
        BootstrapProperties(
            File pSystemContextDir, File pConfigurationDir, CFGOBootstrap pBootstrap,
            HasTenantClassLoader pLoaderSupplier) {
            // The bootstrap's configuration directory is the only location searched for a relative
            // properties file.
            super(pSystemContextDir, Collections.singleton(pConfigurationDir));
            m_bootstrap = pBootstrap;
            m_loaderSupplier = pLoaderSupplier;
        }

        /**
         * Returns the current bootstrap configuration.
         * 
         * @return
         *     The current bootstrap configuration.
         */
        public CFGOBootstrap getBootstrap() {
            return m_bootstrap;
        }

        /**
         * Updates the bootstrap configuration with the specified configuration.
         * 
         * @param pBootstrap
         *     The bootstrap configuration to use for this instance.
         */
        public void updateBootstrap(CFGOBootstrap pBootstrap) {
            m_bootstrap = pBootstrap;
        }

        /**
         * Returns the view of the classloader supplier made to the supplied tenant classloader supply.
         * 
         * @return
         *     The view of the classloader supplier made to the supplied tenant classloader supply.
         */
        @Override
        public ClassLoader getClassLoader() {
            // All bootstrap loading uses the tenant class loader registered under the id
            // _bootstrap_.
            return m_loaderSupplier.getTenantClassLoader("_bootstrap_");
        }

        /**
         * Returns the name of the properties loader class.
         * 
         * @return
         *     The name of the properties loader class.
         */
        @Override
        protected String getPropertiesLoaderClassname() {
            return getBootstrap() != null ? getBootstrap().getPropertiesLoaderClassname() : null;
        }

        /**
         * Returns the name of the text properties file.
         * 
         * @return
         *     The name of the text properties file.
         */
        @Override
        protected String getPropertiesFilename() {
            return getBootstrap() != null ? getBootstrap().getPropertiesFilename() : null;
        }

        /**
         * Returns the error context for log messages.
         * 
         * @return
         *     The error context for log messages in the form 'for xyz'.
         */
        @Override
        protected String getErrorContext() {
            return MSG_ERROR_CONTEXT;
        }

        /**
         * Returns <code>true</code> if there any configuration values require decryption.
         * 
         * @return
         *     <code>true</code> if there any configuration values require decryption; <code>false</code> otherwise.
         */
        @Override
        protected boolean isUsePasswordLoader() {
            return getBootstrap() != null ? getBootstrap().isUsePasswordLoader() : false;
        }

        /**
         * Adds the {@link CFGOBootstrap#getNamedValues() bootstrap's properties} to the properties obtained using a
         * properties loader or properties file.
         * 
         * @return
         *     An instance of {@link Properties}, or <code>null</code> if there is no bootstrap configuration.
         * 
         * @throws ValidationException
         *     If an error occurs obtaining the properties.
         */
        @Override
        public Properties getProperties() throws ValidationException {
            // The result is computed once and cached. updateBootstrap does not clear the cache.
            // While the bootstrap is null nothing is cached and null is returned.
            if (m_bootstrapProperties == null) {
                if (getBootstrap() != null) {
                    Properties propsSystem = super.getProperties();
                    Properties propsConfig = getBootstrap().getNamedValues().getAsProperties();
                    if (propsSystem != null) {
                        // Values from the loader or file win over the bootstrap's named values.
                        // For example, named a=1 and file a=2 give a=2. The superclass's file
                        // location keys are included as well.
                        propsConfig.putAll(propsSystem);
                    }

                    m_bootstrapProperties = propsConfig;
                }
            }
            return m_bootstrapProperties;
        }
    }

    /**
     * An extension of {@link ConfigProperties} for tenant configurations.
     * <p>
     * The tenant reference may name a properties loader class, a properties file and whether a password loader is
     * used; if the use of the password loader is not set, the bootstrap configuration decides.
     */
    public static class TenantProperties extends ConfigProperties {

        /**
         * The reference to the properties loader class.
         */
        private static final String NAME_PROPERTIES_LOADER_CLASS = "propertiesLoaderClass";

        /**
         * The formatter for the error context for log messages in the form 'for xyz'.
         */
        private static final String MSG_ERROR_CONTEXT = "for tenant ''{0}''";

        /**
         * The absolute canonical tenant context directory.
         */
        private final File m_tenantContextDir;

        /**
         * The reference to the tenant.
         */
        private final CFGOReference m_tenantReference;

        /**
         * The classloader supplier.
         */
        private final HasTenantClassLoader m_loaderSupplier;

        /**
         * The bootstrap configuration passed to the properties loader.
         */
        private final CFGOBootstrap m_bootstrap;

        /**
         * Constructor.
         * 
         * @param pSystemContextDir
         *     The absolute canonical system context directory.
         * @param pConfigurationDir
         *     The directory containing the system configuration.
         * @param pReference
         *     The reference to the tenant.
         * @param pLoaderSupplier
         *     An instance of {@link HasTenantClassLoader} to create the tenant properties loader, if any.
         * @param pBootstrap
         *     The bootstrap configuration passed to the properties loader.
         * 
         * @throws CoreExceptionWithOutcome
         *     If an error occurs resolving the tenant configuration directory.
         */
        TenantProperties(
            File pSystemContextDir, File pConfigurationDir, CFGOReference pReference,
            HasTenantClassLoader pLoaderSupplier, CFGOBootstrap pBootstrap)
            throws CoreExceptionWithOutcome {
            // The locations come from a static helper because they must be passed to super before
            // any field is set. As a result, the tenant base directory is resolved twice: once in
            // the helper and once here.
            super(pSystemContextDir, getLocations(pSystemContextDir, pConfigurationDir, pReference));
            m_tenantContextDir = findTenantBaseDir(pSystemContextDir, pConfigurationDir, pReference);
            m_tenantReference = pReference;
            m_loaderSupplier = pLoaderSupplier;
            m_bootstrap = pBootstrap;
        }

        /**
         * Determines the locations to find properties for the tenant.
         * 
         * @param pSystemContextDir
         *     The absolute canonical system context directory.
         * @param pConfigurationDir
         *     The directory containing the system configuration.
         * @param pReference
         *     The reference to the tenant.
         * 
         * @return
         *     A collection of {@link File} instances defining the locations used to find properties for the tenant.
         * 
         * @throws CoreExceptionWithOutcome
         *     If an error occurs resolving the tenant configuration directory.
         */
        private static Collection<? extends File> getLocations(
            File pSystemContextDir, File pConfigurationDir, CFGOReference pReference)
            throws CoreExceptionWithOutcome {

            File baseConfigDir = findTenantBaseDir(pSystemContextDir, pConfigurationDir, pReference);

            // If different paths, include both the tenant conf dir and system conf dir.

            if (!baseConfigDir.equals(pSystemContextDir)) {
                File tenantConfDir = new FilePathBuilder(baseConfigDir).append("WEB-INF").append(DIR_CONF).
                    append(CURRENT.getDirName()).toAbsoluteFile();

                File canonicTenantConfDir;
                try {
                    canonicTenantConfDir = tenantConfDir.getCanonicalFile();
                } catch (IOException e) {
                    throw new CoreExceptionWithOutcome(
                        "Error resolving tenant base directory", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
                }

                return new DeuceSet<File>(canonicTenantConfDir, pConfigurationDir);
            }

            return Collections.singleton(pConfigurationDir);
        }

        /**
         * Returns the absolute canonical tenant context directory.
         * 
         * @return
         *     The absolute canonical tenant context directory.
         */
        protected File getTenantContextDir() {
            return m_tenantContextDir;
        }

        /**
         * Returns the reference to the tenant.
         * 
         * @return
         *     The reference to the tenant.
         */
        protected CFGOReference getTenantReference() {
            return m_tenantReference;
        }

        /**
         * Returns the bootstrap configuration in use when this tenant properties object was instantiated.
         * 
         * @return
         *     The bootstrap configuration in use.
         */
        protected CFGOBootstrap getBootstrap() {
            return m_bootstrap;
        }

        /**
         * Returns the view of the classloader supplier made to the supplied tenant classloader.
         * 
         * @return
         *     The view of the classloader supplier made to the supplied tenant classloader.
         */
        @Override
        public ClassLoader getClassLoader() {
            return m_loaderSupplier.getTenantClassLoader(getTenantReference().getRefId());
        }

        /**
         * Returns the name of the properties loader class.
         * 
         * @return
         *     The name of the properties loader class.
         */
        @Override
        protected String getPropertiesLoaderClassname() {
            // The named values propertiesLoaderClass, propertiesFile and usePasswordLoader on the
            // tenant reference drive this class.
            return getTenantReference().getNamedValues().get(NAME_PROPERTIES_LOADER_CLASS);
        }

        /**
         * Returns the name of the text properties file.
         * 
         * @return
         *     The name of the text properties file.
         */
        @Override
        protected String getPropertiesFilename() {
            String propertiesFile =
                getTenantReference().getNamedValues().get("propertiesFile");

            // permit file location variable references to be used in tenant properties file path.
            Properties propsResolver = new Properties();
            // Only the two tenant file location keys are available to the propertiesFile path.
            // Resolution repeats until no references remain, so a value that expands into another
            // reference is expanded again.
            addFileLocProperties(propsResolver);
            do {
                propertiesFile =
                    VariableReferenceResolver.resolveReferences(propertiesFile, propsResolver);
            } while (VariableReferenceResolver.anyReferences(propertiesFile));

            return propertiesFile;
        }

        /**
         * Returns the error context for log messages.
         * 
         * @return
         *     The error context for log messages in the form 'for xyz'.
         */
        @Override
        protected String getErrorContext() {
            return MessageFormat.format(MSG_ERROR_CONTEXT, getTenantReference().getRefId());
        }

        /**
         * Returns <code>true</code> if there any configuration values require decryption.
         * 
         * @return
         *     <code>true</code> if there any configuration values require decryption; <code>false</code> otherwise.
         */
        @Override
        protected boolean isUsePasswordLoader() {
            String value = getTenantReference().getNamedValues().get("usePasswordLoader");
            // Any defined value other than "true" (case-insensitive) means false, per
            // Boolean.parseBoolean. An undefined value defers to the bootstrap.
            if (StringUtil.isDefined(value)) {
                // Specifically set.
                return Boolean.parseBoolean(value);
            }
            // Use the configuration given in the bootstrap configuration.
            return getBootstrap() != null ? getBootstrap().isUsePasswordLoader() : false;
        }

        /**
         * Adds file location properties to the properties.
         * 
         * @param pProperties
         *     The properties to modify.
         */
        public void addFileLocProperties(Properties pProperties) {
            // Example: tenant context /srv/app and reference id t1 give
            // internal.osp.fileloc.tenant.config.conf = /srv/app/WEB-INF/conf/current/t1.
            pProperties.setProperty(
                "internal.osp.fileloc.tenant.config.context", FileUtil.getCanonicalOrAbsolutePath(getTenantContextDir()));
            pProperties.setProperty(
                "internal.osp.fileloc.tenant.config.conf", FileUtil
                .getCanonicalOrAbsolutePath(new FilePathBuilder(getTenantContextDir()).append("WEB-INF")
                .append(DIR_CONF).append(CURRENT.getDirName()).append(getTenantReference().getRefId()).toAbsoluteFile()));
        }

        @Override
        public Properties getProperties()
            throws ValidationException {
            // This is read before super.getProperties, which sets the properties and would make it
            // true.
            boolean isHaveProperties = haveProperties();
            Properties tenantProps = super.getProperties();

            // After an updateProperties call these keys are not re-added here. That is why callers
            // add them themselves before updating.
            if (!isHaveProperties) {
                // Add the file locations only on the first load.
                addFileLocProperties(tenantProps);
            }
            return tenantProps;
        }
    }

    /**
     * Starts logging from a configuration that carries logging settings.
     */
    public interface LoggerBootstrap {

        /**
         * Starts logging according to the specified configuration.
         *
         * @param pCfg
         *     The configuration holding the logging settings.
         */
        void startLogging(HasLoggingConfig pCfg);
    }

}
