package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefIPAddress;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base class for all IP-interface based configuration objects.
 */
public abstract class CFGOIPInterface extends ConfigIdBase implements HasIsEnabled {

	/** Tag name for IP address element. **/
	private static final String ATTR_IP_ADDRESS = "ipAddress";

	/** Tag name for domain name element. **/
	private static final String ATTR_DOMAIN_NAME = "domainName";

	/** Whether enabled by default. **/
	private static final boolean ENABLED_DEFAULT = true;

	// //////////////////////////////////
	/**
	 * Constructor for building a new instance.
	 * 
	 * @param id
	 *            the identifier
	 * @param name
	 *            the configuration name
	 * @param address
	 *            the IP address or host name
	 * @param description
	 *            the description (optional)
	 **/
	protected CFGOIPInterface(String id, String name, String address, String description) {
		super(id, name, description, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, ENABLED_DEFAULT);

		// An IP address literal is stored as the IP address, anything else as the domain name
		if (NetAddressUtil.isIPv4(address) || NetAddressUtil.isIPv6(address)) {
			// Only one of the two fields is filled by this constructor, and the other stays null.
			setIpAddress(address);
		} else {
			setDomainName(address);
		}
	}

	// //////////////////////////////////
	/**
	 * Construct the instance from the provided XML DOM.
	 * 
	 * @param element
	 *            the XML DOM
	 **/
	protected CFGOIPInterface(Element element) {
		super(element);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, ENABLED_DEFAULT, element);
		// Both attributes are read independently. An element may therefore carry a domain name and
		// an IP address together, unlike an object built from a single address string.
		setDomainName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DOMAIN_NAME));
		setIpAddress(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_IP_ADDRESS));
	}

	// //////////////////////////////////
	/**
	 * Copy constructor.
	 **/
	protected CFGOIPInterface(CFGOIPInterface rhs) {
		super(rhs);

		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, rhs.getIsEnabledImpl());

		// Goes through the setters, so the copy gets the same normalisation as any other input.
		setDomainName(rhs.getDomainName());
		setIpAddress(rhs.getIpAddress());
	}

	/**
	 * Get is enabled implementation.
	 * 
	 * @return XmlHasIsEnabledImpl
	 **/
	protected XmlHasIsEnabledImpl getIsEnabledImpl() {
		return m_isEnabledImpl;
	}

	/**
	 * Whether this interface may be defined without an IP address or domain name.
	 * 
	 * @return boolean
	 * @see #getIpAddress()
	 * @see #getDomainName()
	 **/
	protected abstract boolean isAllowNoLocalInterface();

	// /////////////////////////////////////////
	// Section: HasIsEnabled implementation
	/**
	 * The implementer.
	 **/
	private final XmlHasIsEnabledImpl m_isEnabledImpl;

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.atlaslite.jcce.interfaces.base.HasIsEnabled#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return getIsEnabledImpl().isEnabled();
	}

	public void setEnabled(boolean isEnabled) {
		getIsEnabledImpl().setEnabled(isEnabled);
	}

	// /////////////////////////////////////////
	/**
	 * The local IP address on which this interface listens.
	 **/
	private String m_ipAddress;

	/**
	 * Get the local IP address on which this interface listens, if defined.
	 * 
	 * @return the IP address or {@code null} if not defined
	 **/
	public String getIpAddress() {
		return m_ipAddress;
	}

	/**
	 * Set the local IP address on which this interface listens
	 * 
	 * @param value
	 *            IP address or empty
	 **/
	public void setIpAddress(String value) {
		// Empty input goes through notEmpty, matching the getter's null-when-undefined contract
		// stated above.
		m_ipAddress = StringUtil.notEmpty(value);
	}

	// /////////////////////////////////////////
	/**
	 * The network domain name for this interface.
	 **/
	private String m_domainName;

	/**
	 * Get the local domain name name, if defined.
	 * 
	 * @return the domain name or {@code null} if not set
	 **/
	public String getDomainName() {
		return m_domainName;
	}

	/**
	 * Set the local domain name.
	 * 
	 * @param value
	 *            the domain name or empty
	 **/
	public void setDomainName(String value) {
		m_domainName = StringUtil.notEmpty(value);
	}

	// /////////////////////////////////////////
	/**
	 * The definitions for validation for this instance.
	 **/
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new AttrDefItem[] { new AttrDefIPAddress(ATTR_IP_ADDRESS), new AttrDefString(ATTR_DOMAIN_NAME),
					ATTR_DEF_ENABLED_DEFAULT_TRUE });

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.atlaslite.jcce.xml.w3c.XMLBase#getValidationItems(java.util.Collection)
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
		items = super.getValidationItems(items);
		// A null collection from super is returned as it is, with no definitions added.
		if (null != items) {
			items.addAll(VALIDATION_DEFINITIONS);
		}
		return items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.atlaslite.jcce.xml.w3c.XMLBase#createElement(org.w3c.dom.Document)
	 */
	@Override
	public Element createElement(Document doc) {
		Element element = super.createElement(doc);
		getIsEnabledImpl().append(element);
		// Written from the normalised fields, so an undefined domain name or IP address is passed
		// as null.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DOMAIN_NAME, getDomainName());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IP_ADDRESS, getIpAddress());
		return element;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && obj instanceof CFGOIPInterface) {
			final CFGOIPInterface that = (CFGOIPInterface) obj;
			// Enabled state, IP address and domain name are compared here and hashed in the same
			// order in hashCode. Keep both in step when adding fields.
			return (getIsEnabledImpl().equals(that.getIsEnabledImpl())
					&& StringUtil.areReferencesEqual(this.getIpAddress(), that.getIpAddress())
					&& StringUtil.areReferencesEqual(this.getDomainName(), that.getDomainName()));
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return HashCodeUtil.hash(
				HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getIsEnabledImpl()), getIpAddress()),
				getDomainName());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.atlaslite.jcce.xml.w3c.XMLBase#buildString(java.lang.StringBuilder, int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int level) {
		sb = super.buildString(sb, level);
		StringUtil.toString(sb, getIsEnabledImpl(), level + 1);
		StringUtil.toString(sb, "Domain name", getDomainName(), level + 1);
		StringUtil.toString(sb, "IP address", getIpAddress(), level + 1);
		return sb;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * internal.atlaslite.jcce.validation.interfaces.Validatable#validate(internal.atlaslite.jcce.validation.ValidationMessages
	 * )
	 */
	@Override
	public void validate(ValidationMessages valMsgs) {
		// Disabled interfaces are skipped entirely, so their addresses are never checked.
		if (isEnabled()) {
			try (ValidationMessages push = valMsgs.pushContext(this)) {
				super.validate(push);
				// Subclasses returning true skip this rule. Otherwise the error is raised only
				// when both the domain name and the IP address are undefined.
				if (false == isAllowNoLocalInterface()) {
					if (false == (StringUtil.isDefined(getDomainName()) || StringUtil.isDefined(getIpAddress()))) {
						push.addError("Neither domain nor IP address specified.");
					}
				}
			}
		}
	}
}
