package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.AttrDefTCPPort;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract base class for configuration objects that are IP-interface based and include a port number.
 */
public abstract class CFGOIPPortInterface extends CFGOIPInterface {

	/** Indicates IP interface does not include a port. **/
	public static final int NO_PORT = -1;

	/** XML attribute name for IP interface port element. **/
	private static final String ATTR_PORT = "port";
	private static final String ATTR_PROXY_PORT = "proxyPort";
	private static final String ATTR_PROXY_DOMAIN = "proxyDomain";
	private static final String ATTR_ANY_LOCAL_INTERFACE = "anyLocalInterface";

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
	 * @param port
	 *            the IP port
	 * @param description
	 *            the description (optional)
	 **/
	protected CFGOIPPortInterface(String id, String name, String address, int port, String description) {
		super(id, name, address, description);
		setPort(port);
	}

	// //////////////////////////////////
	/**
	 * Copy constructor.
	 **/
	protected CFGOIPPortInterface(CFGOIPPortInterface rhs) {
		super(rhs);
		setPort(rhs.getPort());

		setProxyPort(rhs.getProxyPort());
		// Copies the explicit value, not getProxyDomain(). The latter falls back to the local
		// domain name or IP address, and copying that would turn a derived value into an explicit
		// one.
		setProxyDomain(rhs.getExplicitProxyDomain());
		setAnyLocalInterface(rhs.isAnyLocalInterface());
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            the XML DOM
	 **/
	protected CFGOIPPortInterface(Element element) {
		super(element);
		// A missing port attribute defaults to NO_PORT, and the setter also maps zero or negative
		// values to NO_PORT.
		setPort(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PORT, NO_PORT));

		setProxyPort(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PROXY_PORT, NO_PORT));
		setProxyDomain(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROXY_DOMAIN));
		setAnyLocalInterface(
				XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ANY_LOCAL_INTERFACE, false));
	}

	/**
	 * Whether this interface may be defined without an IP address or domain name.
	 * 
	 * @return boolean
	 * @see #getIpAddress()
	 * @see #getDomainName()
	 **/
	@Override
	protected boolean isAllowNoLocalInterface() {
		// Turns off the base class's check. validate here then requires a local address only when
		// anyLocalInterface is false, and forbids one when it is true.
		return true;
	}

	// /////////////////////////////////////////
	/**
	 * The local port of this interface.
	 **/
	private int m_port = NO_PORT;

	/**
	 * Get the local port number, if defined (positive integer).
	 * 
	 * @return the port number or {@code -1} if not defined
	 * 
	 **/
	public int getPort() {
		return m_port;
	}

	/**
	 * Set the local port number.
	 * 
	 * @param value
	 *            the port number or negative value
	 * 
	 **/
	public void setPort(int value) {
		// Zero and negative values collapse to NO_PORT. For example, 0 and -8 both store -1, while
		// 8080 stores 8080.
		m_port = (value > 0 ? value : NO_PORT);
	}

	// /////////////////////////////////////////
	/**
	 * The value for proxy port.
	 **/
	private int m_proxyPort = NO_PORT;

	/**
	 * Get whether this interface is a reverse-proxy interface.
	 * 
	 * @return boolean
	 **/
	public boolean isReverseProxy() {
		// setProxyPort stores only positive values or NO_PORT, so this is true exactly when a
		// positive proxy port was set.
		return 0 < getProxyPort();
	}

	/**
	 * Get the proxy port.
	 * 
	 * @return int
	 **/
	public int getProxyPort() {
		return m_proxyPort;
	}

	/**
	 * Set the proxy port.
	 * 
	 * @param value
	 *            proxy port
	 **/
	public void setProxyPort(int value) {
		m_proxyPort = (value > 0 ? value : NO_PORT);
	}

	// /////////////////////////////////////////
	/**
	 * The proxy domain name value of this *interface*. {@link #getProxyDomain()}
	 **/
	private String m_proxyDomain;

	/**
	 * Get the proxy domain name value.
	 * 
	 * @return the explicit proxy domain of a reverse proxy, else the local domain name, else the local IP address
	 **/
	public String getProxyDomain() {
		// Example: with an explicit proxy domain but proxy port NO_PORT, the explicit domain is
		// ignored. The local domain name, else the local IP address, is returned, and with none of
		// them defined the result is null.
		String domain = null;
		if (isReverseProxy()) {
			domain = getExplicitProxyDomain();
		}
		if (false == StringUtil.isDefined(domain)) {
			domain = this.getDomainName();
			if (false == StringUtil.isDefined(domain)) {
				domain = this.getIpAddress();
			}
		}
		return domain;
	}

	/**
	 * Return the explicitly defined domain name of this interface proxy.
	 * 
	 * @return the domain name, etc. or {@code null} if none explicitly defined
	 * @see #getProxyDomain()
	 **/
	public String getExplicitProxyDomain() {
		return m_proxyDomain;
	}

	/**
	 * Set the proxy domain name value of this interface.
	 * 
	 * @param value
	 *            the domain name, etc. or empty
	 **/
	public void setProxyDomain(String value) {
		m_proxyDomain = StringUtil.notEmpty(value);
	}

	/** Indicates if any local interface is acceptable. **/
	private boolean m_anyLocalInterface;

	/**
	 * Get whether to use any local interface.
	 * 
	 * @return boolean
	 **/
	public boolean isAnyLocalInterface() {
		return m_anyLocalInterface;
	}

	/**
	 * Set whether to use any local interface.
	 * 
	 * @param use
	 *            whether to use any local interface
	 **/
	public void setAnyLocalInterface(boolean use) {
		m_anyLocalInterface = use;
	}

	// /////////////////////////////////////////
	// Overrides
	// /////////////////////////////////////////
	@SuppressWarnings("javadoc")
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil
			.finalCollection(new AttrDefItem[] {
					new AttrDefTCPPort(ATTR_PORT).defaultValue(NO_PORT),
					new AttrDefTCPPort(ATTR_PROXY_PORT).defaultValue(NO_PORT),
					new AttrDefString(ATTR_PROXY_DOMAIN),
					new AttrDefBoolean(ATTR_ANY_LOCAL_INTERFACE).defaultValue(false) });

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
		items = super.getValidationItems(items);
		if (null != items) {
			items.addAll(VALIDATION_DEFINITIONS);
		}
		return items;
	}

	@Override
	public void validate(ValidationMessages valMsgs) {
		try (ValidationMessages push = valMsgs.pushContext(this)) {
			super.validate(push);
			if (this.isAnyLocalInterface()) {
				// No local address is allowed in this branch, so getProxyDomain() has no fallback
				// left. It is defined only when a positive proxy port and an explicit proxy domain
				// are both set.
				if (false == StringUtil.isDefined(this.getProxyDomain())) {
					push.addError("Proxy domain is required when \"" + ATTR_ANY_LOCAL_INTERFACE + "\" is true.");
				}
				if (this.getProxyPort() <= 0) {
					push.addError("Proxy port is required when \"" + ATTR_ANY_LOCAL_INTERFACE + "\" is true.");
				}
				if (StringUtil.isDefined(this.getIpAddress())) {
					push.addError("Local IP address is not allowed when \"" + ATTR_ANY_LOCAL_INTERFACE + "\" is true.");
				}
				if (StringUtil.isDefined(this.getDomainName())) {
					push.addError(
							"Local domain name is not allowed when \"" + ATTR_ANY_LOCAL_INTERFACE + "\" is true.");
				}
			} else {
				// The port must be positive. NO_PORT, which stands for a missing or non-positive
				// port, fails here.
				if (this.getPort() <= 0) {
					push.addError("Missing port.");
				}
				if (!(StringUtil.isDefined(this.getIpAddress()) || StringUtil.isDefined(this.getDomainName()))) {
					push.addError("At least one of local IP address or local domain name is required.");
				}
			}
		}
	}

	@Override
	public Element createElement(Document doc) {
		Element element = super.createElement(doc);
		// NO_PORT is passed as the default here, the same value the element constructor uses when
		// the attribute is absent.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PORT, getPort(), NO_PORT);

		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_PORT, getProxyPort(), NO_PORT);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_DOMAIN, getExplicitProxyDomain());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ANY_LOCAL_INTERFACE, isAnyLocalInterface(), false);
		return element;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && obj instanceof CFGOIPPortInterface) {
			final CFGOIPPortInterface that = (CFGOIPPortInterface) obj;
			// Compares the explicit proxy domain, not the derived getProxyDomain(), matching what
			// is copied and written to XML. hashCode mixes the same four fields.
			return (this.getPort() == that.getPort()
					&& this.getProxyPort() == that.getProxyPort()
					&& StringUtil.areReferencesEqual(this.getExplicitProxyDomain(), that.getExplicitProxyDomain())
					&& this.isAnyLocalInterface() == that.isAnyLocalInterface());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return HashCodeUtil.hash(
				HashCodeUtil.hash(
						HashCodeUtil.hash(
								HashCodeUtil.hash(super.hashCode(), getPort()),
								getProxyPort()),
						getExplicitProxyDomain()),
				isAnyLocalInterface());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see internal.atlaslite.jcce.xml.w3c.XMLBase#buildString(java.lang.StringBuilder, int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int level) {
		sb = super.buildString(sb, level);
		StringUtil.toString(sb, "Port", getPort(), NO_PORT, level + 1);
		StringUtil.toString(sb, "Reverse-proxy domain", getExplicitProxyDomain(), level + 1);
		StringUtil.toString(sb, "Reverse-proxy port", getProxyPort(), NO_PORT, level + 1);
		StringUtil.toString(sb, "Any local interface", isAnyLocalInterface(), false, level + 1);
		return sb;
	}
}
