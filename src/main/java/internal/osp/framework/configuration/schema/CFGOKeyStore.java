/*
 * Models one keystore element: the file, its type, two passwords kept exactly as configured, the
 * key pair alias, a set of uses, and the settings for creating a missing keystore. Instances come
 * from a parsed element through the factory, from code through the public constructor, or as a
 * copy. Strings pass through StringUtil.notEmpty in the element constructor, the code-built
 * constructor and setCreationKeyAlg, and uses are kept in insertion-ordered sets. Use names that
 * match no KeyStoreUse are kept apart, so validate can report each one as an error and
 * createElement can write them back unchanged. getExternalFiles exposes the keystore path as the
 * element's one dependent file.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.base.CFGOAnnotatedAttrsFactoryBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A keystore of an OSP or tenant configuration ({@code <ospcfg:KeyStore>}): the keystore file, its type and
 * passwords, the alias of its key pair, the uses it serves ({@code use="signing,encrypting"}) and how a missing
 * keystore and key pair are created. Passwords may be {@code ${property}} references resolved by the
 * configuration's password loader.
 */
public class CFGOKeyStore
    extends XMLBase
    implements HasIsEnabled, HasExternalFile
{
    /**
     * What a keystore is used for.
     */
    public enum KeyStoreUse
        implements XMLEnum<KeyStoreUse>
    {
        /** Trust anchors for outgoing TLS connections. */
        TLS_TRUST("tlsTrust"),

        /** The key pair presented in TLS connections. */
        TLS("tls"),

        /** Trust anchors for OCSP responses. */
        OCSP_TRUST("ocspTrust"),

        /** The encryption key pair and its symmetric keys. */
        ENCRYPTING("encrypting"),

        /** The signing key pair and its symmetric keys. */
        SIGNING("signing");

        /**
         * Each use carries its attribute spelling, for example OCSP_TRUST is written "ocspTrust";
         * toXml returns it and parseUse matches it ignoring case.
         */
        KeyStoreUse(final String xml)
        {
            m_xml = xml;
        }

        /** @see XMLEnum#fromXml(String) */
        @Override
        public KeyStoreUse fromXml(final String xml)
        {
            // Delegates to XMLEnumImpl, passing this constant as the source of the enum's values.
            return XMLEnumImpl.fromXml(xml, this);
        }

        /** @see XMLEnum#toXml() */
        @Override
        public String toXml()
        {
            return m_xml;
        }

        /** @see XMLEnum#enumValues() */
        @Override
        public KeyStoreUse[] enumValues()
        {
            return values();
        }

        private final String m_xml;
    }

    private static final String TAG_NAME = "KeyStore";

    private static final String ATTR_KEYSTORE = "keyStore";
    private static final String ATTR_TYPE = "type";
    @PasswordAttr
    private static final String ATTR_KEYSTORE_PASSWORD = "keyStorePassword";
    private static final String ATTR_KEYPAIR_ALIAS = "keyPairAlias";
    @PasswordAttr
    private static final String ATTR_KEYPAIR_PASSWORD = "keyPairPassword";
    private static final String ATTR_USE = "use";
    private static final String ATTR_CREATE_WHEN_NECESSARY = "createWhenNecessary";
    private static final String ATTR_CREATION_KEY_ALG = "creationKeyAlg";
    private static final String ATTR_CREATION_KEY_SIZE = "creationKeySize";
    private static final String ATTR_CREATION_SIG_ALG = "creationSigAlg";
    private static final String ATTR_CREATION_VALIDITY_DAYS = "creationValidityDays";
    private static final String ATTR_CHECK_CERTIFICATE_EXPIRATION = "checkCertificateExpiration";

    /**
     * The digest used when none is given; the field initializer, the element constructor, the
     * setter and the validation rule all fall back to it.
     */
    private static final HashAlgorithm DEFAULT_CREATION_SIG_ALG = HashAlgorithm.SHA_256;

    /** Zero or more keystores in a system or tenant definition. */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
        new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /**
     * Turns parsed elements into instances through the private element constructor.
     */
    private static final XMLBaseFactory<CFGOKeyStore> FACTORY =
        new CFGOAnnotatedAttrsFactoryBase<CFGOKeyStore>(TAG_NAME, CFGOKeyStore.class)
        {
            @Override
            public CFGOKeyStore newInstance(final Element element)
            {
                return new CFGOKeyStore(element);
            }
        };

    /**
     * @return The factory of {@code <ospcfg:KeyStore>} elements; it lists the password attributes.
     */
    public static XMLBaseFactory<CFGOKeyStore> getFactory()
    {
        return FACTORY;
    }

    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    /**
     * Known uses in first-seen order; the set drops duplicates, so use="tls,tls" keeps a single
     * TLS.
     */
    private final Collection<KeyStoreUse> m_uses = new LinkedHashSet<>();
    /**
     * Use names parseUse could not match, kept in order so validate can report them and getUsesXml
     * can write them after the known uses.
     */
    private final Collection<String> m_unknownUses = new LinkedHashSet<>();
    private String m_keyStore;
    private String m_type;
    private String m_keyStorePassword;
    private String m_keyPairAlias;
    private String m_keyPairPassword;
    private boolean m_createWhenNecessary;
    private String m_creationKeyAlg;
    private int m_creationKeySize;
    /**
     * The code-built constructor sets no creation fields, so these initializers supply SHA_256 and
     * UNDEFINED there; the fields without an initializer start as false, null and 0.
     */
    private HashAlgorithm m_creationSigAlg = DEFAULT_CREATION_SIG_ALG;
    private int m_creationValidityDays;
    private TernaryValue m_checkCertificateExpiration = TernaryValue.UNDEFINED;

    /**
     * A keystore definition built in code.
     *
     * @param uses             The uses of the keystore.
     * @param keyStorePath     The keystore file (absolute, or relative to the certificate directories).
     * @param type             The keystore type, or null to infer it from the file.
     * @param keyStorePassword The keystore password.
     * @param keyPairAlias     The alias of the key pair.
     * @param keyPairPassword  The key pair password, or null for the keystore password.
     */
    public CFGOKeyStore(
            final Collection<? extends KeyStoreUse> uses,
            final String keyStorePath,
            final String type,
            final String keyStorePassword,
            final String keyPairAlias,
            final String keyPairPassword)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        // A null uses collection leaves the set empty.
        if (uses != null)
        {
            m_uses.addAll(uses);
        }
        // Each string goes through StringUtil.notEmpty as in the element constructor, so both
        // creation paths store values the same way.
        m_keyStore = StringUtil.notEmpty(keyStorePath);
        m_type = StringUtil.notEmpty(type);
        m_keyStorePassword = StringUtil.notEmpty(keyStorePassword);
        m_keyPairAlias = StringUtil.notEmpty(keyPairAlias);
        m_keyPairPassword = StringUtil.notEmpty(keyPairPassword);
    }

    /**
     * Copy constructor.
     *
     * @param other The definition to copy.
     */
    public CFGOKeyStore(final CFGOKeyStore other)
    {
        super(other);
        // The copy gets its own enabled helper, built from the source's, instead of sharing it.
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.getIsEnabledImpl());
        // Elements are copied into this instance's own sets, so a later setUse on either object
        // does not change the other.
        m_uses.addAll(other.m_uses);
        m_unknownUses.addAll(other.m_unknownUses);
        m_keyStore = other.m_keyStore;
        m_type = other.m_type;
        m_keyStorePassword = other.m_keyStorePassword;
        m_keyPairAlias = other.m_keyPairAlias;
        m_keyPairPassword = other.m_keyPairPassword;
        m_createWhenNecessary = other.m_createWhenNecessary;
        m_creationKeyAlg = other.m_creationKeyAlg;
        m_creationKeySize = other.m_creationKeySize;
        m_creationSigAlg = other.m_creationSigAlg;
        m_creationValidityDays = other.m_creationValidityDays;
        m_checkCertificateExpiration = other.m_checkCertificateExpiration;
    }

    private CFGOKeyStore(final Element element)
    {
        super(element);
        // true is the enabled default, matching ATTR_DEF_ENABLED_DEFAULT_TRUE.
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        m_keyStore = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEYSTORE));
        m_type = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE));
        m_keyStorePassword = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEYSTORE_PASSWORD));
        m_keyPairAlias = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEYPAIR_ALIAS));
        m_keyPairPassword = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEYPAIR_PASSWORD));
        final String uses = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USE);
        if (StringUtil.isDefined(uses))
        {
            // For example, use="signing,bogus,Signing" adds SIGNING once and records "bogus" as
            // unknown; the case-insensitive match makes "Signing" the same use as "signing".
            for (final String value : StringUtil.fromSingleString(uses, ",", true))
            {
                final KeyStoreUse use = parseUse(value);
                // A null from parseUse means no match, and only non-blank values are kept as
                // unknown, so the empty piece in "tls,,signing" is dropped without an error.
                if (use != null)
                {
                    m_uses.add(use);
                }
                else if (StringUtil.isDefined(value))
                {
                    m_unknownUses.add(value);
                }
            }
        }
        m_createWhenNecessary = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CREATE_WHEN_NECESSARY, false);
        m_creationKeyAlg = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CREATION_KEY_ALG));
        // Creation integers default to 0 and are stored as read; unlike the setters nothing clamps
        // them here, and the 0..Integer.MAX_VALUE rules in VALIDATION_DEFINITIONS cover negative
        // values.
        m_creationKeySize = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CREATION_KEY_SIZE, 0);
        m_creationSigAlg = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CREATION_SIG_ALG, DEFAULT_CREATION_SIG_ALG);
        m_creationValidityDays = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CREATION_VALIDITY_DAYS, 0);
        m_checkCertificateExpiration = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CHECK_CERTIFICATE_EXPIRATION,
            TernaryValue.UNDEFINED);
    }

    /**
     * @return The use spelled by value (ignoring case), or null if it names none.
     */
    private static KeyStoreUse parseUse(final String value)
    {
        // A linear scan over the five uses, comparing toXml ignoring case: "OCSPTRUST" matches
        // OCSP_TRUST, while the constant name "OCSP_TRUST" matches nothing and yields null.
        for (final KeyStoreUse use : KeyStoreUse.values())
        {
            if (use.toXml().equalsIgnoreCase(value))
            {
                return use;
            }
        }
        return null;
    }

    /*
     * ***********************************************************************
     * Properties
     * ***********************************************************************
     */
    protected XmlHasIsEnabledImpl getIsEnabledImpl()
    {
        return m_isEnabledImpl;
    }

    @Override
    public boolean isEnabled()
    {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(final boolean enabled)
    {
        getIsEnabledImpl().setEnabled(enabled);
    }

    /**
     * @return The keystore file as configured (absolute, or relative to the certificate directories or configuration).
     */
    public String getKeyStore()
    {
        return m_keyStore;
    }

    /**
     * @return The configured keystore type, or null to infer it from the file.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * @return The keystore password as configured (possibly a property reference).
     */
    public String getKeyStorePassword()
    {
        return m_keyStorePassword;
    }

    /**
     * @return The alias of the key pair.
     */
    public String getKeyPairAlias()
    {
        return m_keyPairAlias;
    }

    /**
     * @return The key pair password as configured (possibly a property reference), or null for the keystore password.
     */
    public String getKeyPairPassword()
    {
        return m_keyPairPassword;
    }

    /**
     * @return The uses of the keystore.
     */
    public Collection<? extends KeyStoreUse> getUses()
    {
        // A read-only view over the live set: it reflects later setUse calls and throws
        // UnsupportedOperationException on modification.
        return Collections.unmodifiableCollection(m_uses);
    }

    /**
     * Adds a use.
     *
     * @param use The use to add.
     */
    public void setUse(final KeyStoreUse use)
    {
        // Adds to the uses rather than replacing them; null is ignored, and a use already present
        // is not added twice.
        if (use != null)
        {
            m_uses.add(use);
        }
    }

    /**
     * @return True to create the keystore and its key pair when they do not exist.
     */
    public boolean isCreateWhenNecessary()
    {
        return m_createWhenNecessary;
    }

    public void setCreateWhenNecessary(final boolean createWhenNecessary)
    {
        m_createWhenNecessary = createWhenNecessary;
    }

    /**
     * @return The key algorithm of a created key pair (e.g. "RSA", "EC"), or null for the default.
     */
    public String getCreationKeyAlg()
    {
        return m_creationKeyAlg;
    }

    public void setCreationKeyAlg(final String creationKeyAlg)
    {
        m_creationKeyAlg = StringUtil.notEmpty(creationKeyAlg);
    }

    /**
     * @return The key size in bits of a created key pair; 0 for the algorithm's default.
     */
    public int getCreationKeySize()
    {
        return m_creationKeySize;
    }

    public void setCreationKeySize(final int creationKeySize)
    {
        // Negative sizes are stored as 0, the value that means the algorithm's default: -2048
        // becomes 0.
        m_creationKeySize = Math.max(creationKeySize, 0);
    }

    /**
     * @return The digest of the signature of a created certificate.
     */
    public HashAlgorithm getCreationSigAlg()
    {
        return m_creationSigAlg;
    }

    public void setCreationSigAlg(final HashAlgorithm creationSigAlg)
    {
        // null restores SHA_256, so after this setter getCreationSigAlg does not return null.
        m_creationSigAlg = (creationSigAlg != null) ? creationSigAlg : DEFAULT_CREATION_SIG_ALG;
    }

    /**
     * @return The validity in days of a created certificate; 0 for the default.
     */
    public int getCreationValidityDays()
    {
        return m_creationValidityDays;
    }

    public void setCreationValidityDays(final int creationValidityDays)
    {
        // The same clamp as the key size: -30 becomes 0, the default validity.
        m_creationValidityDays = Math.max(creationValidityDays, 0);
    }

    /**
     * @return Whether trusted certificates are checked for expiration; UNDEFINED for the default.
     */
    public TernaryValue getCheckCertificateExpiration()
    {
        return m_checkCertificateExpiration;
    }

    /**
     * @return The keystore file, or nothing if none is configured.
     */
    @Override
    public Collection<? extends File> getExternalFiles()
    {
        // The configured string becomes the File unchanged, so a relative path stays relative;
        // with no keystore the list is empty rather than null, as HasExternalFile requires.
        return StringUtil.isDefined(getKeyStore())
            ? Collections.singletonList(new File(getKeyStore()))
            : Collections.<File>emptyList();
    }

    /*
     * ***********************************************************************
     * XMLBase
     * ***********************************************************************
     */
    @Override
    protected String getValidationNameQualifier()
    {
        // The keystore path qualifies this element's validation name; it is null when no keyStore
        // is configured.
        return getKeyStore();
    }

    /**
     * keyStore and use are the required attributes; the 0..Integer.MAX_VALUE integer ranges match
     * the clamping in the creation setters.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
        new ValidationItem[] {
            ATTR_DEF_ENABLED_DEFAULT_TRUE,
            new AttrDefString(ATTR_KEYSTORE, Required.REQUIRED),
            new AttrDefString(ATTR_TYPE),
            new AttrDefString(ATTR_KEYSTORE_PASSWORD),
            new AttrDefString(ATTR_KEYPAIR_ALIAS),
            new AttrDefString(ATTR_KEYPAIR_PASSWORD),
            new AttrDefString(ATTR_USE, Required.REQUIRED),
            new AttrDefBoolean(ATTR_CREATE_WHEN_NECESSARY).defaultValue(false),
            new AttrDefString(ATTR_CREATION_KEY_ALG),
            new AttrDefInteger(ATTR_CREATION_KEY_SIZE, 0, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefEnum<>(ATTR_CREATION_SIG_ALG, DEFAULT_CREATION_SIG_ALG).defaultValue(DEFAULT_CREATION_SIG_ALG),
            new AttrDefInteger(ATTR_CREATION_VALIDITY_DAYS, 0, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefEnum<>(ATTR_CHECK_CERTIFICATE_EXPIRATION, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED) });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> definitions)
    {
        // Rules are appended only when the superclass returns a collection.
        final Collection<ValidationItem> items = super.getValidationItems(definitions);
        if (items != null)
        {
            items.addAll(VALIDATION_DEFINITIONS);
        }
        return items;
    }

    @Override
    public void validate(final ValidationMessages messages)
    {
        // Only an enabled keystore is validated; a disabled one reports nothing, not even its
        // unknown uses.
        if (isEnabled())
        {
            try (ValidationMessages context = messages.pushEntityContext(this, getLoggableName()))
            {
                super.validate(context);

                // Each unknown use adds one error in this context; use="signing,bogus" yields
                // Unknown keystore use "bogus". The errors are added before disableIfError, so it
                // receives them.
                for (final String use : m_unknownUses)
                {
                    context.addError("Unknown keystore use \"" + use + "\".");
                }

                ConfigUtil.disableIfError(this, context);
            }
        }
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element e = super.createElement(document);

        getIsEnabledImpl().append(e);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_KEYSTORE, getKeyStore());
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_TYPE, getType());
        // Passwords are written exactly as stored, including any property reference text.
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_KEYSTORE_PASSWORD, getKeyStorePassword());
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_KEYPAIR_ALIAS, getKeyPairAlias());
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_KEYPAIR_PASSWORD, getKeyPairPassword());
        // The use attribute is written only when there is at least one known or unknown use, and
        // unknown names go back into it so the configuration keeps them.
        if (!m_uses.isEmpty() || !m_unknownUses.isEmpty())
        {
            XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_USE, getUsesXml());
        }
        // Each trailing argument here and below is the same default that the element constructor
        // reads with.
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CREATE_WHEN_NECESSARY, isCreateWhenNecessary(), false);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CREATION_KEY_ALG, getCreationKeyAlg());
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CREATION_KEY_SIZE, getCreationKeySize(), 0);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CREATION_SIG_ALG, getCreationSigAlg(), DEFAULT_CREATION_SIG_ALG);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CREATION_VALIDITY_DAYS, getCreationValidityDays(), 0);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CHECK_CERTIFICATE_EXPIRATION, getCheckCertificateExpiration(),
            TernaryValue.UNDEFINED);

        return e;
    }

    /**
     * @return The uses as in the {@code use} attribute, e.g. "signing,encrypting".
     */
    private String getUsesXml()
    {
        // Known uses come first in their set order, then the unknown names: TLS plus unknown
        // "bogus" give "tls,bogus", whatever order the attribute had.
        final Collection<String> uses = new LinkedHashSet<>();
        for (final KeyStoreUse use : m_uses)
        {
            uses.add(use.toXml());
        }
        uses.addAll(m_unknownUses);
        return StringUtil.toSingleString(uses, ",");
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!super.equals(o) || !(o instanceof CFGOKeyStore))
        {
            return false;
        }
        final CFGOKeyStore other = (CFGOKeyStore) o;
        // Compares every stored field, including the unknown uses, both passwords and the creation
        // settings.
        return getIsEnabledImpl().equals(other.getIsEnabledImpl())
            && m_uses.equals(other.m_uses)
            && m_unknownUses.equals(other.m_unknownUses)
            && Objects.equals(m_keyStore, other.m_keyStore)
            && Objects.equals(m_type, other.m_type)
            && Objects.equals(m_keyStorePassword, other.m_keyStorePassword)
            && Objects.equals(m_keyPairAlias, other.m_keyPairAlias)
            && Objects.equals(m_keyPairPassword, other.m_keyPairPassword)
            && (m_createWhenNecessary == other.m_createWhenNecessary)
            && Objects.equals(m_creationKeyAlg, other.m_creationKeyAlg)
            && (m_creationKeySize == other.m_creationKeySize)
            && (m_creationSigAlg == other.m_creationSigAlg)
            && (m_creationValidityDays == other.m_creationValidityDays)
            && (m_checkCertificateExpiration == other.m_checkCertificateExpiration);
    }

    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields that equals compares, so equal keystores still hash alike;
        // any field added here must also be compared in equals.
        return Objects.hash(super.hashCode(), m_uses, m_keyStore, m_type, m_keyPairAlias);
    }

    @Override
    public StringBuilder buildString(final StringBuilder buffer, final int indent)
    {
        final StringBuilder result = super.buildString(buffer, indent);

        StringUtil.toString(result, getIsEnabledImpl(), indent + 1);
        StringUtil.toString(result, "Keystore", getKeyStore(), indent + 1);
        StringUtil.toStringNotEmpty(result, "Type", getType(), indent + 1);
        StringUtil.toString(result, "Uses", getUsesXml(), indent + 1);
        StringUtil.toStringNotEmpty(result, "Key pair alias", getKeyPairAlias(), indent + 1);
        // Passwords are shown only as (set) or (none), so their values do not appear in the text.
        StringUtil.toString(result, "Keystore password", StringUtil.isDefined(getKeyStorePassword()) ? "(set)" : "(none)", indent + 1);
        StringUtil.toString(result, "Key pair password", StringUtil.isDefined(getKeyPairPassword()) ? "(set)" : "(none)", indent + 1);
        // Creation settings are printed only when createWhenNecessary is true.
        if (isCreateWhenNecessary())
        {
            StringUtil.toString(result, "Create when necessary", Boolean.TRUE, indent + 1);
            StringUtil.toStringNotEmpty(result, "Creation key algorithm", getCreationKeyAlg(), indent + 1);
            StringUtil.toString(result, "Creation key size", getCreationKeySize(), indent + 1);
            StringUtil.toString(result, "Creation signature digest", getCreationSigAlg().toXml(), indent + 1);
            StringUtil.toString(result, "Creation validity days", getCreationValidityDays(), indent + 1);
        }
        // toXml is called directly; the field starts as UNDEFINED and is read with UNDEFINED as
        // the fallback.
        StringUtil.toString(result, "Check certificate expiration", getCheckCertificateExpiration().toXml(), indent + 1);

        return result;
    }
}
