package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.AggregateCollection;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalReference;
import internal.osp.framework.configuration.markup.CFGOMarkupDirty;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOContentSecurityPolicy;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceManager;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.schema.cluster.CFGOCluster;
import internal.osp.framework.configuration.tenant.HasTenantClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The system configuration: the document element <code>&lt;ospcfg:OSP&gt;</code> of ospcfg.xml.
 * <p>
 * Besides the content of every system definition (loggers, named values, keystores, content security policy and
 * the validation and HTTP options) it holds the entry points, the health check, thread pool, tenant startup, cluster,
 * throttle, liveness check and context reload settings, the debug flag and the LDAP/TCP socket timeouts
 * (<code>ldapBindTimeout</code>, <code>ldapReadTimeout</code>, <code>tcpTimeoutRequest</code>, in milliseconds,
 * 0 for no timeout), and the tenants: references to tenant configurations
 * (<code>&lt;ospcfg:Reference type="Tenant" refId="..."&gt;</code>) and inline <code>&lt;ospcfg:Tenant&gt;</code>
 * elements. Each tenant of the system, inline or loaded through its reference, is kept as a {@link TenantConfig};
 * only the inline ones are written back with the element. A tenant disabled by validation stays configured
 * (the "unqualified" accessors and {@link #getAllTenantConfigs()} return it) but is not one of the tenants to run
 * ({@link #getTenantConfigs()}, {@link #getTenantConfig(String)}).
 */
public class CFGOOSP
extends CFGOSystemHasKeyStores
implements HasDebugSetting, HasExternalReference, HasReferenceValidation
{
    private static final String TAG_NAME = "OSP";

    /** The name of the document element of ospcfg.xml. */
    public static final QName QNAME_OSP = new QName(TAG_NAME, CFGOConstants.CFGO_NS);

    private static final String ATTR_DEBUG = "debug";
    private static final String ATTR_LDAP_BIND_TIMEOUT = "ldapBindTimeout";
    private static final String ATTR_LDAP_READ_TIMEOUT = "ldapReadTimeout";
    private static final String ATTR_TCP_TIMEOUT_REQUEST = "tcpTimeoutRequest";

    /**
     * 0 means no timeout. It is the value taken when an attribute is absent and the default passed
     * when writing.
     */
    private static final int DEFAULT_TIMEOUT = 0;

    /** Named values of a tenant reference that describe the tenant. */
    private static final String NAME_ADMINISTRATOR_SCOPE = "administratorScope";
    /**
     * A comma-separated list of tenant identifiers, split by addTenant.
     */
    private static final String NAME_AUTH_FROM_OTHER_TENANTS = "authFromOtherTenants";

    /**
     * Both reference managers accept only tenant references.
     */
    private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES =
        CollectionUtil.finalCollection(new ReferenceType[] { ReferenceType.TENANT });

    /**
     * Who may administer the system through a tenant: the tenant's administrators are system administrators
     * ({@link #OSP}) or only administer their tenant ({@link #TENANT}).
     */
    public enum AdminScope
    implements XMLEnum<AdminScope>
    {
        OSP("osp"),
        TENANT("tenant");

        private final String m_xml;

        AdminScope(final String xml)
        {
            m_xml = xml;
        }

        @Override
        public AdminScope fromXml(final String xml)
        {
            return XMLEnumImpl.fromXml(xml, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public AdminScope[] enumValues()
        {
            return values();
        }
    }

    /**
     * A tenant of the system with the settings of its reference: administration scope, the tenants whose
     * authentication it accepts, and its context (base) directory.
     */
    public static class TenantConfig
    implements HasId, HasLoggableName, HasBuildString
    {
        private final AdminScope m_adminScope;
        private final Collection<? extends String> m_otherAuthTenants;
        private final File m_contextDir;
        private final CFGOTenant m_config;

        /**
         * @param adminScope The administration scope (null for {@link AdminScope#TENANT}).
         * @param otherAuthTenants The identifiers of the tenants whose authentication is accepted (may be null).
         * @param contextDir The tenant's context directory.
         * @param config The tenant configuration.
         */
        public TenantConfig(final AdminScope adminScope, final Collection<? extends String> otherAuthTenants,
            final File contextDir, final CFGOTenant config)
        {
            // A null scope becomes TENANT. The caller's tenant list is copied, so later changes to
            // it do not reach this tenant. The context directory may be null, as it is for inline
            // tenants read from the element.
            m_adminScope = (null != adminScope) ? adminScope : AdminScope.TENANT;
            m_otherAuthTenants = (null != otherAuthTenants)
                ? Collections.unmodifiableList(new ArrayList<String>(otherAuthTenants)) : Collections.<String>emptyList();
            m_contextDir = contextDir;
            m_config = config;
        }

        @Override
        public String getId()
        {
            // getConfig() must not be null, because getId dereferences it and lookup by identifier
            // relies on getId. The add methods of CFGOOSP skip null tenants for this reason.
            return getConfig().getId();
        }

        @Override
        public String getLoggableName()
        {
            return getId();
        }

        public CFGOTenant getConfig()
        {
            return m_config;
        }

        public AdminScope getAdminScope()
        {
            return m_adminScope;
        }

        public Collection<? extends String> getOtherAuthTenants()
        {
            return m_otherAuthTenants;
        }

        public File getContextDir()
        {
            return m_contextDir;
        }

        @Override
        public StringBuilder buildString(final StringBuilder buffer, final int indent)
        {
            // A null buffer starts a new one.
            final StringBuilder sb = (null != buffer) ? buffer : new StringBuilder();

            StringUtil.toStringSimpleClass(sb, this, indent);
            StringUtil.toString(sb, "Identifier", getId(), indent + 1);
            StringUtil.toString(sb, "Administrator scope", getAdminScope(), indent + 1);
            StringUtil.toStringLabeled(sb, "Authentication from other tenants", getOtherAuthTenants(), indent + 1);
            StringUtil.toString(sb, "Context directory", getContextDir(), indent + 1);
            return sb;
        }

        @Override
        public String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }
    }

    /**
     * @param loaderSupplier Supplies the class loaders of the inline tenants.
     * @return The factory of the element.
     */
    public static XMLBaseFactory<CFGOOSP> getFactory(final HasTenantClassLoader loaderSupplier)
    {
        // Creates a new factory on each call, bound to the supplier. Inline Tenant elements read
        // through it take their class loaders from that supplier.
        return new XMLBaseFactoryImpl<CFGOOSP>(CFGOConstants.CFGO_NS, TAG_NAME)
        {
            @Override
            public CFGOOSP newInstance(final Element element)
            {
                return new CFGOOSP(element, loaderSupplier);
            }
        };
    }

    /**
     * Every tenant of the system, inline or loaded through a reference, in the order added.
     * Duplicate identifiers are allowed, and lookups find the first.
     */
    private final List<TenantConfig> m_tenants = new ArrayList<>();
    /**
     * Only these are written back as Tenant elements. A tenant read from the element sits in both
     * lists as the same object.
     */
    private final List<CFGOTenant> m_inlineTenants = new ArrayList<>();
    private final ReferenceManager m_references;
    /**
     * References moved out by moveToExternal. They are found by lookups but are neither written
     * nor validated.
     */
    private final ReferenceManager mt_externalReferences;
    private final Collection<CFGOEntryPoint> m_entryPoints = new ArrayList<>();
    private TernaryValue m_debug;
    private int m_ldapBindTimeout;
    private int m_ldapReadTimeout;
    private int m_tcpTimeoutRequest;
    private CFGOHealthCheck m_healthCheck;
    private CFGOThreadPool m_threadPool;
    private CFGOTenantStartup m_tenantStartup;
    private CFGOCluster m_cluster;
    private CFGOThrottleByRequest m_throttleByRequest;
    private CFGOThrottleBySystemMemory m_throttleBySystemMemory;
    private CFGOLivenessCheck m_livenessCheck;
    private CFGOReloadContext m_reloadContext;
    private boolean m_suppressTenantToString;

    /**
     * An empty system configuration.
     */
    public CFGOOSP()
    {
        super(TAG_NAME);
        m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
        mt_externalReferences = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
        // The setters turn null into defaults, so the thread pool, tenant startup and cluster are
        // never null and the debug flag starts as UNDEFINED.
        setDebug(null);
        setLdapBindTimeout(DEFAULT_TIMEOUT);
        setLdapReadTimeout(DEFAULT_TIMEOUT);
        setTCPTimeoutRequest(DEFAULT_TIMEOUT);
        setThreadPool(null);
        setTenantStartup(null);
        setCluster(null);
    }

    /**
     * Deep copy, tenants included.
     *
     * @param source The configuration to copy.
     * @throws IllegalStateException If the XML source cannot be copied.
     */
    public CFGOOSP(final CFGOOSP source)
    {
        super(source);
        m_references = new ReferenceManager(this, source.getReferences());
        mt_externalReferences = new ReferenceManager(this, source.getExternalReferenceManager());
        setNamedValues(new ConfigNamedValues(source.getNamedValues()));
        copyOwnSettings(source);

        // Maps each source tenant to its copy by identity, so a tenant that is both configured and
        // inline gets one copy shared by both lists, as in the source. Identity is used rather
        // than equals because two distinct tenants with equal content must still get separate
        // copies. For example, inline tenant A and referenced tenant B give two copies: A' in both
        // lists, B' only in the tenant list.
        final Map<CFGOTenant, CFGOTenant> copies = new IdentityHashMap<>();

        for (final TenantConfig tc : source.getAllTenantConfigs())
        {
            final CFGOTenant copy = new CFGOTenant(tc.getConfig());

            copies.put(tc.getConfig(), copy);
            // Tenants are added unconditionally so that duplicate identifiers, and the order of
            // the tenants, survive the copy.
            addTenantUnconditionally(tc.getAdminScope(), tc.getOtherAuthTenants(), tc.getContextDir(), copy);
        }
        for (final CFGOTenant tenant : source.m_inlineTenants)
        {
            final CFGOTenant copy = copies.get(tenant);

            // An inline tenant that is not among the configured ones, which setTenants allows,
            // still gets a copy of its own.
            m_inlineTenants.add((null != copy) ? copy : new CFGOTenant(tenant));
        }
        if (null != source.getXmlSource())
        {
            // The source's byte stream is closed when this block ends. The copy is given its own
            // input source made from that stream.
            try (InputStream is = source.getXmlSource().getByteStream())
            {
                setXmlSource(ConfigurationUtil.newInputSource(is));
            }
            catch (final IOException e)
            {
                throw new IllegalStateException("Unexpected error copying XML source data", e);
            }
        }
        if (null != source.getLocation())
        {
            setLocation(new File(source.getLocation().getPath()));
        }
    }

    private CFGOOSP(final Element element, final HasTenantClassLoader loaderSupplier)
    {
        super(element);
        m_references = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES, element);
        // Moved-out references start empty; only moveToExternal fills them.
        mt_externalReferences = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
        setDebug(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DEBUG, TernaryValue.UNDEFINED));
        setLdapBindTimeout(readTimeout(element, ATTR_LDAP_BIND_TIMEOUT));
        setLdapReadTimeout(readTimeout(element, ATTR_LDAP_READ_TIMEOUT));
        setTCPTimeoutRequest(readTimeout(element, ATTR_TCP_TIMEOUT_REQUEST));
        setEntryPoints(newCollection(element, CFGOEntryPoint.getFactory()));
        setHealthCheck(newInstance(element, CFGOHealthCheck.getFactory()));
        setThreadPool(newInstance(element, CFGOThreadPool.getFactory()));
        setTenantStartup(newInstance(element, CFGOTenantStartup.getFactory()));
        setCluster(newInstance(element, CFGOCluster.getFactory()));
        setThrottleByRequest(newInstance(element, CFGOThrottleByRequest.getFactory()));
        setThrottleBySystemMemory(newInstance(element, CFGOThrottleBySystemMemory.getFactory()));
        setLivenessCheck(newInstance(element, CFGOLivenessCheck.getFactory()));
        setReloadContext(newInstance(element, CFGOReloadContext.getFactory()));
        for (final CFGOTenant tenant : newCollection(element, CFGOTenant.getFactory(loaderSupplier)))
        {
            m_inlineTenants.add(tenant);
            // Inline tenants read here get administration scope TENANT, accept no other tenant's
            // authentication and have no context directory.
            addTenantUnconditionally(AdminScope.TENANT, null, null, tenant);
        }
    }

    private static int readTimeout(final Element element, final String name)
    {
        // The attribute is read as a period in milliseconds into a long, then clamped to
        // 0..Integer.MAX_VALUE before the cast so it cannot wrap. For example, -5 gives 0 and
        // 3,000,000,000 gives 2,147,483,647.
        final long value = XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, name, TimeUnit.MILLISECONDS,
            DEFAULT_TIMEOUT);

        return (int)Math.min(Math.max(value, 0L), Integer.MAX_VALUE);
    }

    //region Tenants

    /**
     * @return The tenants to run: every tenant not disabled by validation.
     */
    public Collection<? extends TenantConfig> getTenantConfigs()
    {
        // A new list on each call, so later changes to this configuration do not alter it. The
        // TenantConfig objects themselves are shared.
        final Collection<TenantConfig> ret = new ArrayList<>(m_tenants.size());

        for (final TenantConfig tc : m_tenants)
        {
            if (isQualified(tc))
            {
                ret.add(tc);
            }
        }
        return ret;
    }

    /**
     * @return Every configured tenant.
     */
    public Collection<TenantConfig> getAllTenantConfigs()
    {
        return new ArrayList<>(m_tenants);
    }

    /**
     * @param tenantConfigs The tenants that replace the current ones (null for none).
     */
    public void setTenantConfigs(final Collection<? extends TenantConfig> tenantConfigs)
    {
        // Replaces the configured tenants only. Null entries and entries with no configuration are
        // skipped, and the inline tenants are not touched.
        m_tenants.clear();
        if (null != tenantConfigs)
        {
            for (final TenantConfig tc : tenantConfigs)
            {
                if (null != tc && null != tc.getConfig())
                {
                    m_tenants.add(tc);
                }
            }
        }
    }

    /**
     * @param id The tenant identifier.
     * @return The tenant to run with this identifier, or null.
     */
    public TenantConfig getTenantConfig(final String id)
    {
        // Only the first tenant with the identifier is considered. If that tenant is disabled, the
        // result is null even when a later tenant with the same identifier is not disabled.
        final TenantConfig tc = getTenantConfigUnqualified(id);

        return (null != tc && isQualified(tc)) ? tc : null;
    }

    /**
     * @param id The tenant identifier.
     * @return The configured tenant with this identifier, or null.
     */
    public TenantConfig getTenantConfigUnqualified(final String id)
    {
        // A null identifier matches nothing.
        if (null != id)
        {
            for (final TenantConfig tc : m_tenants)
            {
                if (id.equals(tc.getId()))
                {
                    return tc;
                }
            }
        }
        return null;
    }

    /**
     * @return The configurations of every configured tenant.
     */
    public Collection<CFGOTenant> getAllTenants()
    {
        final Collection<CFGOTenant> ret = new ArrayList<>(m_tenants.size());

        for (final TenantConfig tc : m_tenants)
        {
            ret.add(tc.getConfig());
        }
        return ret;
    }

    /**
     * @param id The tenant identifier.
     * @return The configuration of the tenant to run with this identifier, or null.
     */
    public CFGOTenant getTenant(final String id)
    {
        final TenantConfig tc = getTenantConfig(id);

        return (null != tc) ? tc.getConfig() : null;
    }

    /**
     * @param id The tenant identifier.
     * @return The configuration of the configured tenant with this identifier, or null.
     */
    public CFGOTenant getTenantUnqualified(final String id)
    {
        final TenantConfig tc = getTenantConfigUnqualified(id);

        return (null != tc) ? tc.getConfig() : null;
    }

    /**
     * Adds a tenant unless a tenant with the same identifier exists. Its administration scope and the tenants whose
     * authentication it accepts come from its tenant reference, if there is one; its context directory is the
     * location of this configuration.
     *
     * @param tenant The tenant configuration.
     */
    public void addTenant(final CFGOTenant tenant)
    {
        // The identifier is checked against every configured tenant, disabled ones included, so a
        // disabled tenant still blocks adding another with its identifier.
        if (null == tenant || null != getTenantConfigUnqualified(tenant.getId()))
        {
            return;
        }

        // References in the document are searched first, then those moved out.
        final CFGOReference ref = getExternalReference(tenant.getId(), ReferenceType.TENANT);
        AdminScope scope = AdminScope.TENANT;
        Collection<String> otherAuth = null;

        if (null != ref)
        {
            // The scope and the tenant list come from the reference's named values. If fromXml
            // yields null, TenantConfig falls back to TENANT.
            scope = AdminScope.TENANT.fromXml(ref.getNamedValues().get(NAME_ADMINISTRATOR_SCOPE));
            otherAuth = StringUtil.fromSingleString(ref.getNamedValues().get(NAME_AUTH_FROM_OTHER_TENANTS), ",");
        }
        // The context directory is this configuration's location, which may be null.
        addTenantUnconditionally(scope, otherAuth, getLocation(), tenant);
    }

    /**
     * Adds a tenant even if a tenant with the same identifier exists (the first one is then found by identifier).
     *
     * @param scope The administration scope.
     * @param otherAuthTenants The identifiers of the tenants whose authentication is accepted (may be null).
     * @param tenantBaseDir The tenant's context directory.
     * @param tenant The tenant configuration.
     */
    public void addTenantUnconditionally(final AdminScope scope, final Collection<? extends String> otherAuthTenants,
        final File tenantBaseDir, final CFGOTenant tenant)
    {
        if (null != tenant)
        {
            // There is no check for an existing identifier. The tenant goes last, so lookups keep
            // finding the earlier one.
            m_tenants.add(new TenantConfig(scope, otherAuthTenants, tenantBaseDir, tenant));
        }
    }

    /**
     * Removes every tenant with the identifier (inline or not).
     *
     * @param id The tenant identifier.
     */
    public void removeTenant(final String id)
    {
        // Removes every match from both lists. Tenant references are left in place.
        if (null != id)
        {
            for (final Iterator<TenantConfig> it = m_tenants.iterator(); it.hasNext(); )
            {
                if (id.equals(it.next().getId()))
                {
                    it.remove();
                }
            }
            for (final Iterator<CFGOTenant> it = m_inlineTenants.iterator(); it.hasNext(); )
            {
                if (id.equals(it.next().getId()))
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Sets the tenants written inline (as <code>Tenant</code> elements) with this configuration. The tenants of
     * the configuration ({@link #getAllTenantConfigs()}) are not changed: a configuration written with its tenants
     * as references has no inline tenants.
     *
     * @param tenants The inline tenants; null for none.
     */
    public void setTenants(final Collection<? extends CFGOTenant> tenants)
    {
        m_inlineTenants.clear();
        if (null != tenants)
        {
            for (final CFGOTenant tenant : tenants)
            {
                if (null != tenant)
                {
                    m_inlineTenants.add(tenant);
                }
            }
        }
    }

    private static boolean isQualified(final TenantConfig tc)
    {
        // A tenant is disabled exactly when its configuration carries a DisableItem markup.
        return null == tc.getConfig().getMarkupItem(DisableItem.class);
    }

    public boolean isSuppressTenantToString()
    {
        return m_suppressTenantToString;
    }

    /**
     * @param suppressTenantToString Whether {@link #buildString(StringBuilder, int)} leaves the tenants out.
     */
    public void setSuppressTenantToString(final boolean suppressTenantToString)
    {
        m_suppressTenantToString = suppressTenantToString;
    }

    //endregion

    //region References

    protected ReferenceManager getReferences()
    {
        return m_references;
    }

    protected ReferenceManager getExternalReferenceManager()
    {
        return mt_externalReferences;
    }

    /**
     * @return The tenant references of the document.
     */
    public Collection<? extends CFGOReference> getTenantReferences()
    {
        // Only references still in the document are returned; moved-out ones are not included.
        return getReferences().getReferences(ReferenceType.TENANT);
    }

    /**
     * @param refId The referenced tenant identifier.
     * @return The tenant reference (of the document, or moved out of it), or null.
     */
    public CFGOReference getTenantReference(final String refId)
    {
        return getExternalReference(refId, ReferenceType.TENANT);
    }

    public void addTenantReference(final CFGOReference ref)
    {
        if (null != ref)
        {
            getReferences().addReference(ref, ReferenceType.TENANT);
        }
    }

    /**
     * Removes the tenant reference, whether in the document or moved out of it.
     *
     * @param refId The referenced tenant identifier.
     */
    public void removeTenantReference(final String refId)
    {
        // Removes from both managers, so the reference is gone whether or not it was moved out.
        getReferences().removeReference(refId, ReferenceType.TENANT);
        getExternalReferenceManager().removeReference(refId, ReferenceType.TENANT);
    }

    @Override
    public CFGOReference getExternalReference(final String id, final ReferenceType type)
    {
        // A reference in the document wins over a moved-out one with the same identifier.
        final CFGOReference ref = getReferences().getReference(id, type);

        return (null != ref) ? ref : getExternalReferenceManager().getReference(id, type);
    }

    @Override
    public Collection<? extends CFGOReference> getExternalReferences(final ReferenceType type)
    {
        return new AggregateCollection<>(getReferences().getReferences(type), getExternalReferenceManager().getReferences(type));
    }

    @Override
    public Collection<? extends CFGOReference> getExternalReferences()
    {
        // Tenant references are the only kind allowed, so this covers all of them.
        return getExternalReferences(ReferenceType.TENANT);
    }

    /**
     * Moves the references of the type out of the document (they are no longer written nor validated, but are still
     * found by {@link #getExternalReference(String, ReferenceType)}).
     *
     * @param type The reference type.
     */
    public void moveToExternal(final ReferenceType type)
    {
        // Iterates over a copy because the loop removes from the same manager it reads from.
        for (final CFGOReference reference : new ArrayList<>(getReferences().getReferences(type)))
        {
            getReferences().removeReference(reference);
            getExternalReferenceManager().addReference(reference);
        }
    }

    //endregion

    //region Settings

    @Override
    public TernaryValue getDebug()
    {
        return m_debug;
    }

    public void setDebug(final TernaryValue debug)
    {
        m_debug = (null != debug) ? debug : TernaryValue.UNDEFINED;
    }

    /**
     * @return The LDAP bind (connect) timeout in milliseconds; 0 for none.
     */
    public int getLdapBindTimeout()
    {
        return m_ldapBindTimeout;
    }

    public void setLdapBindTimeout(final int ms)
    {
        m_ldapBindTimeout = Math.max(ms, 0);
    }

    /**
     * @return The LDAP read timeout in milliseconds; 0 for none.
     */
    public int getLdapReadTimeout()
    {
        return m_ldapReadTimeout;
    }

    public void setLdapReadTimeout(final int ms)
    {
        m_ldapReadTimeout = Math.max(ms, 0);
    }

    /**
     * @return The socket timeout in milliseconds of outgoing HTTP requests; 0 for none.
     */
    public int getTCPTimeoutRequest()
    {
        return m_tcpTimeoutRequest;
    }

    public void setTCPTimeoutRequest(final int ms)
    {
        m_tcpTimeoutRequest = Math.max(ms, 0);
    }

    public Collection<? extends CFGOEntryPoint> getEntryPoints()
    {
        return Collections.unmodifiableCollection(m_entryPoints);
    }

    public void setEntryPoints(final Collection<? extends CFGOEntryPoint> entryPoints)
    {
        CollectionUtil.copy(m_entryPoints, entryPoints);
    }

    /**
     * @return The health check settings, or null when not configured.
     */
    public CFGOHealthCheck getHealthCheck()
    {
        return m_healthCheck;
    }

    public void setHealthCheck(final CFGOHealthCheck healthCheck)
    {
        m_healthCheck = healthCheck;
    }

    /**
     * @return The common thread pool settings (never null).
     */
    public CFGOThreadPool getThreadPool()
    {
        return m_threadPool;
    }

    public void setThreadPool(final CFGOThreadPool threadPool)
    {
        // A default instance replaces null; createElement writes it only when not empty.
        m_threadPool = (null != threadPool) ? threadPool : new CFGOThreadPool();
    }

    /**
     * @return How the tenants are started (never null).
     */
    public CFGOTenantStartup getTenantStartup()
    {
        return m_tenantStartup;
    }

    public void setTenantStartup(final CFGOTenantStartup tenantStartup)
    {
        m_tenantStartup = (null != tenantStartup) ? tenantStartup : new CFGOTenantStartup();
    }

    /**
     * @return The system cluster settings (never null).
     */
    public CFGOCluster getCluster()
    {
        return m_cluster;
    }

    public void setCluster(final CFGOCluster cluster)
    {
        m_cluster = (null != cluster) ? cluster : new CFGOCluster();
    }

    /**
     * @return The cluster settings the tenants inherit from (the system cluster settings).
     */
    public CFGOCluster getEffectiveClusterSettings()
    {
        return getCluster();
    }

    /**
     * @return The per-request throttle, or null when not configured.
     */
    public CFGOThrottleByRequest getThrottleByRequest()
    {
        return m_throttleByRequest;
    }

    public void setThrottleByRequest(final CFGOThrottleByRequest throttleByRequest)
    {
        m_throttleByRequest = throttleByRequest;
    }

    /**
     * @return The low free memory throttle, or null when not configured.
     */
    public CFGOThrottleBySystemMemory getThrottleBySystemMemory()
    {
        return m_throttleBySystemMemory;
    }

    public void setThrottleBySystemMemory(final CFGOThrottleBySystemMemory throttleBySystemMemory)
    {
        m_throttleBySystemMemory = throttleBySystemMemory;
    }

    /**
     * @return The liveness check settings, or null when not configured.
     */
    public CFGOLivenessCheck getLivenessCheck()
    {
        return m_livenessCheck;
    }

    public void setLivenessCheck(final CFGOLivenessCheck livenessCheck)
    {
        m_livenessCheck = livenessCheck;
    }

    /**
     * @return The context reload settings, or null when not configured.
     */
    public CFGOReloadContext getReloadContext()
    {
        return m_reloadContext;
    }

    public void setReloadContext(final CFGOReloadContext reloadContext)
    {
        m_reloadContext = reloadContext;
    }

    //endregion

    //region Merge support

    /**
     * @param other Another system configuration.
     * @return Whether the two are equal when their tenants and tenant references are ignored.
     */
    public boolean equalsSansTenants(final CFGOOSP other)
    {
        if (this == other)
        {
            return true;
        }
        // Loggers, keystores, named values and entry points are compared ignoring order. Tenants,
        // references of either kind, the XML source, the location and the suppress flag are left
        // out.
        return null != other
            && getDebug() == other.getDebug()
            && getLdapBindTimeout() == other.getLdapBindTimeout()
            && getLdapReadTimeout() == other.getLdapReadTimeout()
            && getTCPTimeoutRequest() == other.getTCPTimeoutRequest()
            && ObjectUtil.areReferencesEqual(getReferrerPolicyValue(), other.getReferrerPolicyValue())
            && ObjectUtil.areReferencesEqual(getMitigateValidationErrorsValue(), other.getMitigateValidationErrorsValue())
            && ObjectUtil.areReferencesEqual(getRevertFragmentBehaviorValue(), other.getRevertFragmentBehaviorValue())
            && ObjectUtil.areReferencesEqual(getContentSecurityPolicy(), other.getContentSecurityPolicy())
            && CollectionUtil.equalsIgnoreOrder(getLoggers(), other.getLoggers())
            && CollectionUtil.equalsIgnoreOrder(getKeyStores(), other.getKeyStores())
            && CollectionUtil.equalsIgnoreOrder(getNamedValues().getNamedValues(), other.getNamedValues().getNamedValues())
            && CollectionUtil.equalsIgnoreOrder(getEntryPoints(), other.getEntryPoints())
            && ObjectUtil.areReferencesEqual(getHealthCheck(), other.getHealthCheck())
            && ObjectUtil.areReferencesEqual(getThreadPool(), other.getThreadPool())
            && ObjectUtil.areReferencesEqual(getTenantStartup(), other.getTenantStartup())
            && ObjectUtil.areReferencesEqual(getCluster(), other.getCluster())
            && ObjectUtil.areReferencesEqual(getThrottleByRequest(), other.getThrottleByRequest())
            && ObjectUtil.areReferencesEqual(getThrottleBySystemMemory(), other.getThrottleBySystemMemory())
            && ObjectUtil.areReferencesEqual(getLivenessCheck(), other.getLivenessCheck())
            && ObjectUtil.areReferencesEqual(getReloadContext(), other.getReloadContext());
    }

    /**
     * Takes every setting of the source (copies of them) except its tenants and tenant references.
     *
     * @param source The source configuration.
     */
    public void setAllSansTenants(final CFGOOSP source)
    {
        // This configuration keeps its own tenants, references, location and XML source.
        getReferrerPolicyValue().copy(source.getReferrerPolicyValue());
        getMitigateValidationErrorsValue().copy(source.getMitigateValidationErrorsValue());
        getRevertFragmentBehaviorValue().copy(source.getRevertFragmentBehaviorValue());
        setContentSecurityPolicy(new CFGOContentSecurityPolicy(source.getContentSecurityPolicy()));
        setLoggers(source.getLoggers());
        setKeyStores(source.getKeyStores());
        setNamedValues(new ConfigNamedValues(source.getNamedValues()));
        copyOwnSettings(source);
    }

    /**
     * Shared by the copy constructor and setAllSansTenants. Entry points and settings objects are
     * copied, so the two configurations never share them. An optional setting that is null stays
     * null; the never-null ones are copied unconditionally. A new setting of this element belongs
     * here and in equalsSansTenants.
     */
    private void copyOwnSettings(final CFGOOSP source)
    {
        setDebug(source.getDebug());
        setLdapBindTimeout(source.getLdapBindTimeout());
        setLdapReadTimeout(source.getLdapReadTimeout());
        setTCPTimeoutRequest(source.getTCPTimeoutRequest());

        final Collection<CFGOEntryPoint> entryPoints = new ArrayList<>();

        for (final CFGOEntryPoint ep : source.getEntryPoints())
        {
            entryPoints.add(new CFGOEntryPoint(ep));
        }
        setEntryPoints(entryPoints);
        setHealthCheck((null != source.getHealthCheck()) ? new CFGOHealthCheck(source.getHealthCheck()) : null);
        setThreadPool(new CFGOThreadPool(source.getThreadPool()));
        setTenantStartup(new CFGOTenantStartup(source.getTenantStartup()));
        setCluster(new CFGOCluster(source.getCluster()));
        setThrottleByRequest((null != source.getThrottleByRequest())
            ? new CFGOThrottleByRequest(source.getThrottleByRequest()) : null);
        setThrottleBySystemMemory((null != source.getThrottleBySystemMemory())
            ? new CFGOThrottleBySystemMemory(source.getThrottleBySystemMemory()) : null);
        setLivenessCheck((null != source.getLivenessCheck()) ? new CFGOLivenessCheck(source.getLivenessCheck()) : null);
        setReloadContext((null != source.getReloadContext()) ? new CFGOReloadContext(source.getReloadContext()) : null);
    }

    /**
     * Marks this configuration and all its tenants (and their services) as changed.
     */
    public void markAllDirty()
    {
        addMarkupItem(new CFGOMarkupDirty());
        // Walks every configured tenant, so disabled tenants are marked as well.
        for (final TenantConfig tc : m_tenants)
        {
            tc.getConfig().markAllDirty();
        }
    }

    //endregion

    //region XML processing

    /**
     * The document element always declares its namespace.
     */
    @Override
    public boolean getAutoAddNamespaceDeclaration()
    {
        return true;
    }

    @Override
    protected void firstContent(final Element element)
    {
        // References are appended before the content the superclass writes first, so they lead the
        // element's children. Only references still in the document are written.
        append(element, getReferences());
        super.firstContent(element);
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element element = super.createElement(document);

        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEBUG, getDebug(), TernaryValue.UNDEFINED);
        XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_BIND_TIMEOUT, TimeUnit.MILLISECONDS,
            getLdapBindTimeout(), DEFAULT_TIMEOUT);
        XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_LDAP_READ_TIMEOUT, TimeUnit.MILLISECONDS,
            getLdapReadTimeout(), DEFAULT_TIMEOUT);
        XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_TCP_TIMEOUT_REQUEST, TimeUnit.MILLISECONDS,
            getTCPTimeoutRequest(), DEFAULT_TIMEOUT);
        // Children are written in this order. The thread pool, tenant startup and cluster are
        // never null, so they are appended only when not empty.
        append(element, getEntryPoints());
        append(element, getHealthCheck());
        appendIfNotEmpty(element, getThreadPool());
        appendIfNotEmpty(element, getTenantStartup());
        appendIfNotEmpty(element, getCluster());
        append(element, getThrottleByRequest());
        append(element, getThrottleBySystemMemory());
        append(element, getLivenessCheck());
        append(element, getReloadContext());
        // Only inline tenants are written. Tenants loaded through references appear in the
        // document only as those references.
        append(element, m_inlineTenants);
        return element;
    }

    /**
     * The timeout range of 0 to Integer.MAX_VALUE matches the clamp in readTimeout.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
        CollectionUtil.finalCollection(new ValidationItem[] {
            new AttrDefEnum<>(ATTR_DEBUG, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
            new AttrDefInteger(ATTR_LDAP_BIND_TIMEOUT, 0, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS)
                .defaultValue(DEFAULT_TIMEOUT),
            new AttrDefInteger(ATTR_LDAP_READ_TIMEOUT, 0, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS)
                .defaultValue(DEFAULT_TIMEOUT),
            new AttrDefInteger(ATTR_TCP_TIMEOUT_REQUEST, 0, Integer.MAX_VALUE).period(TimeUnit.MILLISECONDS)
                .defaultValue(DEFAULT_TIMEOUT),
            CFGOReference.ELEMENT_DEF_ZERO_OR_MORE,
            CFGOEntryPoint.ELEMENT_DEF_ZERO_OR_MORE,
            CFGOHealthCheck.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOThreadPool.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOTenantStartup.ZERO_OR_ONE,
            CFGOCluster.ZERO_OR_ONE,
            CFGOThrottleByRequest.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOThrottleBySystemMemory.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOLivenessCheck.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOReloadContext.ELEMENT_DEF_ZERO_OR_ONE,
            CFGOTenant.ELEMENT_DEF_ZERO_OR_MORE });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> validationItems)
    {
        final Collection<ValidationItem> items = super.getValidationItems(validationItems);

        if (null != items)
        {
            items.addAll(VALIDATION_DEFINITIONS);
        }
        return items;
    }

    /**
     * Validates the system settings. The tenants are validated on their own.
     */
    @Override
    public void validate(final ValidationMessages validationMessages)
    {
        try (ValidationMessages vm = validationMessages.pushContext(this))
        {
            super.validate(vm);
            // Tenants, inline ones included, are not validated here.
            validate(vm, getReferences());
            validate(vm, getEntryPoints());
            validate(vm, getHealthCheck());
            validate(vm, getThreadPool());
            validate(vm, getTenantStartup());
            validate(vm, getCluster());
            validate(vm, getThrottleByRequest());
            validate(vm, getThrottleBySystemMemory());
            validate(vm, getLivenessCheck());
            validate(vm, getReloadContext());
        }
    }

    /**
     * Checks that the tenant references of the document can be resolved.
     */
    @Override
    public void validate(final ReferenceResolver resolver, final ValidationMessages validationMessages)
    {
        try (ValidationMessages vm = validationMessages.pushContext(this))
        {
            // Only references still in the document are checked; moved-out ones are not.
            getReferences().validate(resolver, vm);
        }
    }

    //endregion

    @Override
    public StringBuilder buildString(final StringBuilder buffer, final int indent)
    {
        final StringBuilder sb = super.buildString(buffer, indent);

        StringUtil.toString(sb, "Debug", getDebug(), indent + 1);
        StringUtil.toString(sb, "LDAP bind timeout", Integer.valueOf(getLdapBindTimeout()), indent + 1);
        StringUtil.toString(sb, "LDAP read timeout", Integer.valueOf(getLdapReadTimeout()), indent + 1);
        StringUtil.toString(sb, "TCP request timeout", Integer.valueOf(getTCPTimeoutRequest()), indent + 1);
        StringUtil.toString(sb, getEntryPoints(), indent + 1);
        StringUtil.toString(sb, getHealthCheck(), indent + 1);
        StringUtil.toStringNotEmpty(sb, getThreadPool(), indent + 1);
        StringUtil.toStringNotEmpty(sb, getTenantStartup(), indent + 1);
        StringUtil.toStringNotEmpty(sb, getCluster(), indent + 1);
        StringUtil.toString(sb, getThrottleByRequest(), indent + 1);
        StringUtil.toString(sb, getThrottleBySystemMemory(), indent + 1);
        StringUtil.toString(sb, getLivenessCheck(), indent + 1);
        StringUtil.toString(sb, getReloadContext(), indent + 1);
        StringUtil.toString(sb, getReferences(), indent + 1);
        // getAllTenantConfigs includes disabled tenants.
        if (!isSuppressTenantToString())
        {
            StringUtil.toString(sb, getAllTenantConfigs(), indent + 1);
        }
        return sb;
    }

    @Override
    public int hashCode()
    {
        int hash = super.hashCode();

        hash = HashCodeUtil.hash(hash, getDebug());
        hash = HashCodeUtil.hash(hash, getLdapBindTimeout());
        hash = HashCodeUtil.hash(hash, getLdapReadTimeout());
        hash = HashCodeUtil.hash(hash, getTCPTimeoutRequest());
        hash = HashCodeUtil.hashIgnoreOrder(hash, getEntryPoints());
        // Hashes only what equals also compares: debug, the timeouts, and the entry points and all
        // tenants, the last two ignoring order. Equal configurations therefore hash alike.
        return HashCodeUtil.hashIgnoreOrder(hash, getAllTenants());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (super.equals(o) && o instanceof CFGOOSP)
        {
            final CFGOOSP other = (CFGOOSP)o;

            // Tenants are compared ignoring order, disabled ones included. Of the references, only
            // those still in the document count.
            return equalsSansTenants(other)
                && CollectionUtil.equalsIgnoreOrder(getAllTenants(), other.getAllTenants())
                && ObjectUtil.areReferencesEqual(getReferences(), other.getReferences());
        }
        return false;
    }
}
