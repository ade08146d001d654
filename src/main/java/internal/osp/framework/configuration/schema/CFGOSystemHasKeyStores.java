package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.TemplateEnumValue;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore.KeyStoreUse;
import internal.osp.framework.configuration.schema.base.CFGOContentSecurityPolicy;
import internal.osp.framework.configuration.schema.base.HasContentSecurityPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for system definitions containing key store and trust configuration.
 *
 */
public abstract class CFGOSystemHasKeyStores
extends CFGOSystemBase
implements HasTrustConfiguration, HasExternalFile, HasKeyStoreResolution,
	HasReferrerPolicyConfig, HasContentSecurityPolicy, HasValidationOptions,
	HasRevertFragmentBehaviorConfig
{
	/**
	 * The capacity equals the number of uses because addKeyStore never keeps two keystores that
	 * share a use. It is only an initial size.
	 */
	private final Collection<CFGOKeyStore>
		m_keystores = new ArrayList<>(KeyStoreUse.values().length);

	private KeyStoreResolver
		m_keyStoreResolver;

	private PasswordLoader
		m_passwordLoader;

	private final TemplateEnumValue<ReferrerPolicy>
		m_referrerPolicy = new TemplateEnumValue<>("httpReferrerPolicy",
			DEFAULT_REFERRER_POLICY);

	private CFGOContentSecurityPolicy
		m_contentSecurityPolicy;

	/**
	 * Mitigating validation errors defaults to true, and reverting fragment behavior defaults to
	 * false.
	 */
	private final TemplateBooleanValue
		m_mitigateValidationErrors = new TemplateBooleanValue(
			"mitigateValidationErrors", true
		),
		m_revertFragmentBehavior = new TemplateBooleanValue(
			"revertHttpFragmentBehavior", false
		);

	/**
	 * Constructor for using a system definition base class containing key store and trust configuration.
	 *
	 * @param localName
	 *     The local name for the XML element, prefixed with the configuration namespace
	 */
	protected CFGOSystemHasKeyStores(String localName)
	{
		super(localName);
		// Passing null stores a new empty policy, so getContentSecurityPolicy never returns null
		// after construction.
		setContentSecurityPolicy(null);
	}

	/**
	 * Copy constructor for using a system definition base class containing key store and trust configuration.
	 *
	 * @param systemData
	 *     base system definition containing key store and trust configuration to copy
	 */
	protected CFGOSystemHasKeyStores(CFGOSystemHasKeyStores systemData)
	{
		super(systemData);
		// The template values are copied into this object's own fields. They are final and were
		// created by the field initializers.
		getReferrerPolicyValue().copy(systemData.getReferrerPolicyValue());
		getMitigateValidationErrorsValue().copy(systemData.getMitigateValidationErrorsValue());
		getRevertFragmentBehaviorValue().copy(systemData.getRevertFragmentBehaviorValue());

		// Each keystore is wrapped in a new CFGOKeyStore. Adding through addKeyStore drops any
		// earlier one that shares a use.
		for ( CFGOKeyStore keyStore : systemData.getKeyStores() )
			addKeyStore(new CFGOKeyStore(keyStore));

		// Safe to pass without a null check: the source's policy getter never returns null,
		// because its setter replaces null.
		setContentSecurityPolicy(new CFGOContentSecurityPolicy(systemData.getContentSecurityPolicy()));
	}

	/**
	 * Constructor for using a system definition base class containing key store and trust configuration.
	 *
	 * @param element
	 *     DOM element for the element to process
	 */
	protected CFGOSystemHasKeyStores(Element element)
	{
		super(element);

		// Each template value reads its own attribute from the element. These must run after
		// super, which has already parsed the base parts.
		getReferrerPolicyValue().set(element);
		getMitigateValidationErrorsValue().set(element);
		getRevertFragmentBehaviorValue().set(element);
		setKeyStores(newCollection(element, CFGOKeyStore.getFactory()));
		// If this yields null, the setter substitutes a new empty policy.
		setContentSecurityPolicy(newInstance(element, CFGOContentSecurityPolicy.getFactory()));
	}

	protected TemplateEnumValue<ReferrerPolicy> getReferrerPolicyValue()
	{
		return m_referrerPolicy;
	}

	protected TemplateBooleanValue getMitigateValidationErrorsValue()
	{
		return m_mitigateValidationErrors;
	}

	protected TemplateBooleanValue getRevertFragmentBehaviorValue()
	{
		return m_revertFragmentBehavior;
	}

	//****************************************************************************************
	// START HasReferrerPolicyConfig methods
	//****************************************************************************************
	
	@Override
	public boolean isReferrerPolicySet()
	{
		return getReferrerPolicyValue().isSet();
	}

	@Override
	public ReferrerPolicy getReferrerPolicy()
	{
		return getReferrerPolicyValue().get();
	}

	public void setReferrerPolicy(ReferrerPolicy referrerPolicy)
	{
		// Null is stored as DEFAULT_REFERRER_POLICY, so a null argument still sets a value.
		getReferrerPolicyValue().set((null != referrerPolicy) ?
			referrerPolicy : DEFAULT_REFERRER_POLICY);
	}

	@Override
	public CFGOContentSecurityPolicy getContentSecurityPolicy()
	{
		return m_contentSecurityPolicy;
	}

	public void setContentSecurityPolicy(CFGOContentSecurityPolicy
		contentSecurityPolicy)
	{
		// This keeps the invariant that the policy is never null. validate, createElement and
		// buildString depend on it.
		m_contentSecurityPolicy = (null != contentSecurityPolicy) ?
			contentSecurityPolicy : new CFGOContentSecurityPolicy();
	}

	//****************************************************************************************
	// END HasReferrerPolicyConfig methods
	//****************************************************************************************
	
	@Override
	public boolean isRevertFragmentBehaviorSet()
	{
		return getRevertFragmentBehaviorValue().isSet();
	}

	@Override
	public boolean isRevertFragmentBehavior()
	{
		return getRevertFragmentBehaviorValue().get();
	}

	public void setRevertFragmentBehavior(boolean revertFragmentBehavior)
	{
		getRevertFragmentBehaviorValue().set(revertFragmentBehavior);
	}

	//****************************************************************************************
	// START HasValidationOptions methods
	//****************************************************************************************
	
	public void setMitigateValidationErrors(boolean mitigateErrors)
	{
		getMitigateValidationErrorsValue().set(mitigateErrors);
	}

	@Override
	public boolean isMitigateValidationErrors()
	{
		return getMitigateValidationErrorsValue().get();
	}

	@Override
	public boolean isMitigateValidationErrorsSet()
	{
		return getMitigateValidationErrorsValue().isSet();
	}

	//****************************************************************************************
	// END HasValidationOptions methods
	//****************************************************************************************
	
	//****************************************************************************************
	// START HasKeyStoreResolution methods
	//****************************************************************************************
	
	public KeyStoreResolver getKeyStoreResolver() { return m_keyStoreResolver; }
	@Override
	public void setKeyStoreResolver(KeyStoreResolver keyStoreResolver) { this.m_keyStoreResolver = keyStoreResolver; }
	@Override
	public PasswordLoader getPasswordLoader() { return m_passwordLoader; }
	@Override
	public void setPasswordLoader(PasswordLoader passwordLoader) { this.m_passwordLoader = passwordLoader; }

	//****************************************************************************************
	// END HasKeyStoreResolution methods
	//****************************************************************************************

	//****************************************************************************************
	// START HasExternalFiles methods
	//****************************************************************************************
	
	@Override
	public Collection<? extends File> getExternalFiles()
	{
		// A LinkedHashSet keeps first-seen order and drops a file that several keystores share.
		Collection<File> files = new LinkedHashSet<>();

		// Get all of the external keystore files (they will be absolute or relative)
		for ( CFGOKeyStore keyStore : getKeyStores() )
		{
			Collection<? extends File> keyStoreFiles = keyStore.getExternalFiles();
			// A resolver takes precedence over the location. When one is set, the location is
			// ignored even for relative paths.
			if ( null != getKeyStoreResolver() )
			{
				for ( File keyStoreFile : keyStoreFiles )
				{
					// A null result falls back to the unresolved file, so a relative path can stay
					// relative.
					File file = getKeyStoreResolver().resolveKeyStore(keyStoreFile);
					if ( null == file )
					{
						// Just use the original file
						file = keyStoreFile;
					}
	
					files.add(file);
				}
			}
			else if ( null != getLocation() )
			{
				for ( File file : keyStoreFiles )
				{
					// Relative paths are resolved against the configuration location. For example,
					// location conf and file keys.p12 give conf/keys.p12. Absolute paths are kept
					// unchanged.
					if ( !file.isAbsolute() )
					{
						file = new File(getLocation(), file.getPath());
					}
					files.add(file);
				}
			}
			else
			{
				// With neither a resolver nor a location, paths are returned exactly as the
				// keystores report them.
				files.addAll(keyStoreFiles);
			}
		}

		return files;
	}

	//****************************************************************************************
	// END HasExternalFiles methods
	//****************************************************************************************

	//****************************************************************************************
	// START KeyStores methods
	//****************************************************************************************
	
	/**
	 * Gets the keystores for the profile.
	 *
	 * @return the keystores for the profile
	 */
	public Collection<? extends CFGOKeyStore> getKeyStores()
	{
		// This is a read-only view of the live list, so changes must go through addKeyStore,
		// setKeyStore or setKeyStores.
		return Collections.unmodifiableCollection(m_keystores);
	}

	/**
	 * Sets the keystores for the profile.
	 *
	 * @param keyStores
	 *     keystores to set for the profile
	 */
	public void setKeyStores(Collection<? extends CFGOKeyStore> keyStores)
	{
		CollectionUtil.copy(m_keystores, keyStores);
	}

	/**
	 * Adds a keystore to the profile. You cannot have more than one keystore associated with each use.
	 *
	 * @param keyStore
	 *     specific keystore to add to the profile
	 */
	public void addKeyStore(CFGOKeyStore keyStore)
	{
		// A null keystore is ignored and the list is left unchanged.
		if ( null != keyStore )
		{
			// Remove any existing keystores that have even one use in common with the new one
			for ( Iterator<CFGOKeyStore> iter = m_keystores.iterator(); iter.hasNext(); )
			{
				CFGOKeyStore existingKeyStore = iter.next();
				// An overlap of even one use removes the whole existing keystore. For example, if
				// an existing keystore has TLS and TLS_TRUST and the new one has only TLS, the
				// existing one is dropped, and TLS_TRUST is left with no keystore.
				if ( CollectionUtil.isAnyObjectIn(existingKeyStore.getUses(), keyStore.getUses()) )
				{
					iter.remove();
				}
			}

			// Add the new keystore
			m_keystores.add(keyStore);
		}
	}

	/**
	 * Gets the enabled keystore to use for the specified use.
	 *
	 * @param use The {@link KeyStoreUse} whose keystore is to be obtained.
	 *
	 * @return The configured {@link CFGOKeyStore} for the specified use.
	 *     <br /><strong>{@code null}</strong> will be returned if no
	 *     enabled {@link CFGOKeyStore} is available for the specified use.
	 */
	protected CFGOKeyStore getKeyStore(KeyStoreUse use)
	{
		for ( CFGOKeyStore keyStore : getKeyStores() )
		{
			// The first enabled match in list order wins. Disabled keystores are skipped, so a use
			// held only by disabled keystores returns null.
			if ( keyStore.getUses().contains(use) && keyStore.isEnabled() )
				return keyStore;
		}

		return null;
	}

	/**
	 * Sets the keystore for the specified use.
	 *
	 * @param keyStore The keystore to set.
	 *
	 * @param use Use to set the keystore for; it is added to the keystore if missing
	 */
	protected void setKeyStore(CFGOKeyStore keyStore, KeyStoreUse use)
	{
		if ( null != keyStore )
		{
			// This modifies the keystore passed in by the caller, adding the use to it.
			if ( !keyStore.getUses().contains(use) ) keyStore.setUse(use);
	
			// Remove the existing enabled keystore for this use
			CFGOKeyStore existingKeyStore = getKeyStore(use);
			// Unlike addKeyStore, this removes at most one keystore: the enabled one for this use.
			// A disabled keystore with the same use stays. Other uses held only by the removed
			// keystore lose their keystore.
			if ( null != existingKeyStore ) this.m_keystores.remove(existingKeyStore);

			// Add the new keystore
			m_keystores.add(keyStore);
		}
	}

	//****************************************************************************************
	// END KeyStores methods
	//****************************************************************************************

	//****************************************************************************************
	// START HasTrustConfiguration methods
	//****************************************************************************************
	
	/**
	 * Gets the key store that should be used to configure trust for the
	 * system.
	 *
	 * @return The key store that should be used to configure trust for the
	 *     system.
	 */
	@Override
	public CFGOKeyStore getKeyStoreTLSTrust() { return getKeyStore(KeyStoreUse.TLS_TRUST); }
	/**
	 * Sets the key store that should be used to configure trust for the
	 * system.
	 *
	 * @param keyStore
	 *     The key store that should be used to configure trust for the
	 *     system.
	 */
	public void setKeyStoreTLSTrust(CFGOKeyStore keyStore) { setKeyStore(keyStore, KeyStoreUse.TLS_TRUST); }

	/**
	 * Gets the key store that contains the TLS keys and certificates
	 * for the system.
	 *
	 * @return The key store that contains the TLS keys and certificates
	 *     for the system.
	 */
	@Override
	public CFGOKeyStore getKeyStoreTLS() { return getKeyStore(KeyStoreUse.TLS); }
	/**
	 * Sets the key store that contains the TLS keys and certificates
	 * for the system.
	 *
	 * @param keyStore
	 *     The key store that contains the TLS keys and certificates
	 *     for the system.
	 */
	public void setKeyStoreTLS(CFGOKeyStore keyStore) { setKeyStore(keyStore, KeyStoreUse.TLS); }

	/**
	 * Gets the key store that should be used to for OCSP trust for the
	 * system.
	 *
	 * @return The key store that should be used to for OCSP trust for the
	 *     system.
	 */
	@Override
	public CFGOKeyStore getKeyStoreOCSPTrust() { return getKeyStore(KeyStoreUse.OCSP_TRUST); }
	/**
	 * Sets the key store that should be used to for OCSP trust for the
	 * system.
	 *
	 * @param keyStore
	 *     The key store that should be used to for OCSP trust for the
	 *     system.
	 */
	public void setKeyStoreOCSPTrust(CFGOKeyStore keyStore) { setKeyStore(keyStore, KeyStoreUse.OCSP_TRUST); }

	//****************************************************************************************
	// END HasTrustConfiguration methods
	//****************************************************************************************

	//****************************************************************************************
	// START XML processing methods
	//****************************************************************************************
	
	private static final Collection<? extends ValidationItem>
		VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new ValidationItem[]{ ATTR_DEF_HTTP_REFERRER_POLICY,
			ATTR_DEF_MITIGATE_VALIDATION_ERRORS,
			ATTR_DEF_REVERT_HTTP_FRAGMENT_BEHAVIOR,
			CFGOKeyStore.ELEMENT_DEF_ZERO_OR_MORE,
			CFGOContentSecurityPolicy.ZERO_OR_ONE }
		);

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		validationItems = super.getValidationItems(validationItems);
		if ( null != validationItems ) validationItems.addAll(VALIDATION_DEFINITIONS);
		return validationItems;
	}

	@Override
	public void validate(ValidationMessages validationMessages)
	{
		try (ValidationMessages validator = validationMessages.pushContext(this))
		{
			super.validate(validator);
	
			// Validate the keystores and the content security policy
			validate(validator, getKeyStores());
			// The policy is never null here, because its setter replaces null.
			validate(validator, getContentSecurityPolicy());
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// Attributes are set first, then the child elements are appended: keystores before the
		// security policy, in the order of VALIDATION_DEFINITIONS.
		getReferrerPolicyValue().append(element);
		getMitigateValidationErrorsValue().append(element);
		getRevertFragmentBehaviorValue().append(element);
		append(element, getKeyStores());
		// The security policy element is left out when empty, matching its zero-or-one
		// cardinality.
		appendIfNotEmpty(element, getContentSecurityPolicy());
		return element;
	}

	//****************************************************************************************
	// END XML processing methods
	//****************************************************************************************

	@Override
	public StringBuilder buildString(StringBuilder builder, int level)
	{
		builder = super.buildString(builder, level);
		// The referrer policy and revert-fragment lines are printed only when not empty. The
		// mitigate line is always printed.
		StringUtil.toStringNotEmpty(builder, "HTTP referrer policy", getReferrerPolicyValue(), level + 1);
		StringUtil.toString(builder, "Mitigate validation errors", getMitigateValidationErrorsValue(), level + 1);
		StringUtil.toStringNotEmpty(builder, "Revert HTTP redirect fragment behavior",
			getRevertFragmentBehaviorValue(), level + 1);
		StringUtil.toString(builder, getKeyStores(), level + 1);
		StringUtil.toStringNotEmpty(builder, getContentSecurityPolicy(), level + 1);
		return builder;
	}
}
