package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateEnumValue;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.HasReferrerPolicyConfig;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 *         configuration for HTTP interfaces
 */
public class CFGOHTTPInterface
			extends CFGOTCPInterfaceBase
			implements HasCookieSameSite,
							HasCookiePath,
							HasReferrerPolicyConfig,
							HasContentSecurityPolicy
	{
	///////////////////////////////////////
	// Constants
	public static final int PATH_MASK_WEBAPP = 0x0010;
	/**
	 * Each path mask bit has a name used in the proxyPathMask attribute. The names are matched
	 * without regard to case.
	 */
	public static final String PATH_MASK_WEBAPP_NAME = "APP";

	public static final int PATH_MASK_A = 0x0020;
	public static final String PATH_MASK_A_NAME = "A";

	public static final int PATH_MASK_S = 0x0040;
	public static final String PATH_MASK_S_NAME = "S";

	public static final int PATH_MASK_M = 0x0080;
	public static final String PATH_MASK_M_NAME = "M";

	public static final int PATH_MASK_H = 0x0100;
	public static final String PATH_MASK_H_NAME = "H";

	public static final int PATH_MASK_TENANT = 0x0200;
	public static final String PATH_MASK_TENANT_NAME = "TENANT";

	public static final int PATH_MASK_SERVICE = 0x0400;
	public static final String PATH_MASK_SERVICE_NAME = "SERVICE";

	/**
	 * The OR of the seven bits above, 0x0010 through 0x0400. Adding a bit requires widening this
	 * value and adding a name to PATH_MASK_NAMES.
	 */
	public static final int PATH_MASK_ALL = 0x07F0;
	public static final String PATH_MASK_ALL_NAME = "ALL";

	///////////////////////////////////////
	// Types
	public enum ResolveFailureAction implements XMLEnum<ResolveFailureAction>
		{
		/**
		 * The string is the value written to and read from the resolveFailureAction attribute.
		 */
		FAIL("fail"),
		WARN("warn");

		public ResolveFailureAction fromXml(String in)
			{ return XMLEnumImpl.fromXml(in, this); }

		public String toXml()
			{ return m_xml; }

		public ResolveFailureAction[] enumValues()
			{ return values(); }

		private ResolveFailureAction(String xml)
			{ m_xml = xml; }

		private final String m_xml;
		}

	///////////////////////////////////////
	// Constants
	private static final String
			TAG_NAME = "HTTPInterface",
			ATTR_PATH = "path",
			ATTR_COOKIE_DOMAIN = "cookieDomain",
			ATTR_OMIT_COOKIE_DOMAIN = "omitCookieDomain",
			ATTR_PROXY_PATH_MASK = "proxyPathMask",
			ATTR_RESOLVE = "resolve",
			ATTR_RESOLVE_FAILURE_ACTION = "resolveFailureAction";

	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
			new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	///////////////////////////////////////
	// Fields
	private final static Map<? extends String, ? extends Integer> PATH_MASK_NAMES = CollectionUtil.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR,
			CollectionUtil.newEntry(PATH_MASK_WEBAPP_NAME, Integer.valueOf(PATH_MASK_WEBAPP)),
			CollectionUtil.newEntry(PATH_MASK_A_NAME, Integer.valueOf(PATH_MASK_A)),
			CollectionUtil.newEntry(PATH_MASK_S_NAME, Integer.valueOf(PATH_MASK_S)),
			CollectionUtil.newEntry(PATH_MASK_M_NAME, Integer.valueOf(PATH_MASK_M)),
			CollectionUtil.newEntry(PATH_MASK_H_NAME, Integer.valueOf(PATH_MASK_H)),
			CollectionUtil.newEntry(PATH_MASK_TENANT_NAME, Integer.valueOf(PATH_MASK_TENANT)),
			CollectionUtil.newEntry(PATH_MASK_SERVICE_NAME, Integer.valueOf(PATH_MASK_SERVICE)),
			CollectionUtil.newEntry(PATH_MASK_ALL_NAME, Integer.valueOf(PATH_MASK_ALL))
		);

	/**
	 * Bit-to-name lookup used when writing a mask back out. It also holds 0x07F0 mapped to "ALL".
	 */
	private final static Map<? extends Integer, ? extends String> PATH_MASK_BITS = CollectionUtil.finalReverseMap(PATH_MASK_NAMES);

	private String m_path;

	private String m_cookieDomain;

	private boolean m_omitCookieDomain;

	private String m_cookiePath;

	private CookieSameSite m_cookieSameSite;

	private int m_proxyPathMask;

	/**
	 * True matches the XML and validation default for "resolve".
	 */
	private boolean m_resolve = true;

	private ResolveFailureAction m_resolveFailureAction;

	private final TemplateEnumValue<ReferrerPolicy> m_referrerPolicy =
		new TemplateEnumValue<ReferrerPolicy>("httpReferrerPolicy", DEFAULT_REFERRER_POLICY);

	private CFGOContentSecurityPolicy m_contentSecurityPolicy;

	/**
	 * Constructor with the host name.
	 * 
	 * @param id			The id.
	 * @param name		The name.
	 * @param domain	The domain name.
	 * @param port		The port number.
	 * @param tls			true if the port is TLS.
	 */
	public CFGOHTTPInterface(String id, String name, String domain, int port, boolean tls)
		{ this(id, name, domain, port, tls, /*path*/null); }

	/**
	 * Constructor with the host name.
	 * 
	 * @param id			The id.
	 * @param name		The name.
	 * @param domain	The domain name.
	 * @param port		The port number.
	 * @param tls			true if the port is TLS.
	 * @param path		The path following the port number.
	 */
	public CFGOHTTPInterface(String id, String name, String domain, int port, boolean tls, String path)
		{
		super(id, name, domain, port, tls, TAG_NAME);

		// Empty strings are stored as null here and in the other string setters.
		setPath(path);
		setCookieSameSite(null);
		setResolveFailureAction(null);
		setContentSecurityPolicy(null);
		}

	/**
	 * Create one interface for each host identifier of the {@link InetAddress} provided.
	 * 
	 * @param addr				The address to look up host identifiers for.
	 * @param port				The port number.
	 * @param tls					true if the port is TLS.
	 * @param idFormat		The {@link MessageFormat} pattern for the ids.
	 * @param nameFormat	The {@link MessageFormat} pattern for the names.
	 * @return a {@link Collection} of {@link CFGOHTTPInterface}s.
	 */
	public static Collection<? extends CFGOHTTPInterface> fromInetAddress(InetAddress addr, int port, boolean tls, String idFormat, String nameFormat)
		{
		// Ids are numbered from 1 in the order the host identifiers are returned. An empty or null
		// identifier collection yields an immutable empty list.
		Collection<CFGOHTTPInterface> interfaces;

		Collection<String> hostIdentifiers = HttpUtil.getHostIdentifiers(addr);
		if (! CollectionUtil.isEmpty(hostIdentifiers))
			{
			int offset = 1;

			interfaces = new ArrayList<CFGOHTTPInterface>(hostIdentifiers.size());

			for (String identifier : hostIdentifiers)
				{
				// Numbers are passed as pre-formatted strings because MessageFormat would group a
				// raw Integer (8080 becomes "8,080"). Arguments: idFormat gets {0}=number,
				// {1}=port; nameFormat gets {0}=number, {1}=identifier, {2}=port. For example,
				// "if-{0}-{1}" with port 8080 gives "if-1-8080".
				String id = Integer.toString(offset);

				String port_id = Integer.toString(port);

				interfaces.add(new CFGOHTTPInterface(MessageFormat.format(idFormat, id, port_id),
																	MessageFormat.format(nameFormat, id, identifier, port_id),
																	identifier,
																	port,
																	tls,
																	/*path*/null));
				offset++;
				}
			}
		else
			{ interfaces = Collections.emptyList(); }

		return interfaces;
		}

	/**
	 * Copy constructor.
	 * 
	 * @param p_template The interface to copy.
	 */
	public CFGOHTTPInterface(CFGOHTTPInterface p_template)
		{
		super(p_template);

		setPath(p_template.getPath());
		// Copies the explicit value, not getCookieDomain(). The derived fallback would otherwise
		// be frozen into the copy as if it had been configured.
		setCookieDomain(p_template.getExplicitCookieDomain());
		setOmitCookieDomain(p_template.isOmitCookieDomain());
		setCookiePath(p_template.getCookiePath());
		setProxyPathMask(p_template.getProxyPathMask());
		setCookieSameSite(p_template.getCookieSameSite());
		setResolve(p_template.isResolve());
		setResolveFailureAction(p_template.getResolveFailureAction());
		getReferrerPolicyValue().copy(p_template.getReferrerPolicyValue());
		// A new policy is built from the template's, so the copy does not hold the template's
		// instance. The effective CSP is not copied and stays null until setEffectiveCSP is
		// called.
		setContentSecurityPolicy(new CFGOContentSecurityPolicy(p_template.getContentSecurityPolicy()));
		}

	/**
	 * Construct from XML information.
	 * 
	 * @param p_element The element to read.
	 */
	private CFGOHTTPInterface(Element p_element)
		{
		super(p_element);

		setPath(XMLUtil.getAttributeNS(p_element, Namespace.NULL, ATTR_PATH));
		setCookieDomain(XMLUtil.getAttributeNS(p_element, Namespace.NULL, ATTR_COOKIE_DOMAIN));
		setOmitCookieDomain(XMLUtil.getBooleanAttributeNS(p_element, Namespace.NULL, ATTR_OMIT_COOKIE_DOMAIN, false));
		setCookiePath(XMLUtil.getAttributeNS(p_element, Namespace.NULL, "cookiePath"));
		// A bad mask does not abort construction. It is recorded as a construction error and the
		// mask stays 0.
		try
			{
			String path_mask_s = XMLUtil.getAttributeNS(p_element, Namespace.NULL, ATTR_PROXY_PATH_MASK);
			setProxyPathMask(parseProxyPathMask(path_mask_s));
			}
		catch (IllegalArgumentException ex)
			{ getConstructionMessages().addConstructionError(ex.getMessage()); }

		// The defaults used here match those in VALIDATION_DEFINITIONS and createElement; change
		// them together.
		setCookieSameSite(XMLUtil.getEnumAttributeNS(p_element, Namespace.NULL, "cookieSameSite", CookieSameSite.DEFAULT));
		setResolve(XMLUtil.getBooleanAttributeNS(p_element, Namespace.NULL, ATTR_RESOLVE, true));
		setResolveFailureAction(XMLUtil.getEnumAttributeNS(p_element, Namespace.NULL, ATTR_RESOLVE_FAILURE_ACTION, ResolveFailureAction.FAIL));
		getReferrerPolicyValue().set(p_element);
		setContentSecurityPolicy(newInstance(p_element, CFGOContentSecurityPolicy.getFactory()));
		}

	/**
	 * Return the {@link TemplateEnumValue} that backs the {@link ReferrerPolicy} attribute.
	 *
	 * @return The {@link TemplateEnumValue}
	 */
	protected TemplateEnumValue<ReferrerPolicy> getReferrerPolicyValue()
		{ return m_referrerPolicy; }

	/**
	 * @return "http" or "https"
	 */
	public String getScheme()
		{ return isTLS() ? "https" : "http"; }

	/**
	 * @return the path specified in the element's "path" attribute
	 */
	public String getPath()
		{ return m_path; }

	/**
	 * Set the path for this {@link CFGOHTTPInterface}
	 * 
	 * @param p_path The path, or <code>null</code>.
	 */
	public void setPath(String p_path)
		{ m_path = StringUtil.notEmpty(p_path); }

	/**
	 * Returns the effective cookie domain for this interface;<br>
	 * <ul>
	 * <li>If the explicit cookie domain (from the "cookieDomain" attribute) is specified, use the value from the attribute.</li>
	 * <li>If this interface is a reverse-proxy interface and a proxy domain has been set, use the proxy domain.</li>
	 * <li>Otherwise, return the domain name, or failing that, the IP address.</li>
	 * </ul>
	 */
	public String getCookieDomain()
		{
		// Precedence: explicit cookieDomain, then proxy domain (only for a reverse proxy), then
		// domain name, then IP address.
		String rval = null;

		if (StringUtil.isDefined(getExplicitCookieDomain()))
			{ rval = getExplicitCookieDomain(); }
		else if (isReverseProxy() && StringUtil.isDefined(getProxyDomain()))
			{ rval = getProxyDomain(); }
		else if (StringUtil.isDefined(getDomainName()))
			{ rval = getDomainName(); }
		else
			{ rval = getIpAddress(); }

		return rval;
		}

	/**
	 * Set the cookie domain explicitly for this interface.
	 * 
	 * @param p_cookieDomain The cookie domain, or <code>null</code>.
	 */
	public void setCookieDomain(String p_cookieDomain)
		{ m_cookieDomain = StringUtil.notEmpty(p_cookieDomain); }

	/**
	 * @return the cookie domain explicitly set for this interface.
	 */
	public String getExplicitCookieDomain()
		{ return m_cookieDomain; }

	/**
	 * @return true if the cookie "Domain" attribute should be omitted.
	 */
	public boolean isOmitCookieDomain()
		{ return m_omitCookieDomain; }

	/**
	 * Set whether to omit the "domain=..." attribute.
	 * 
	 * @param p_omitDomain true to omit the attribute.
	 */
	public void setOmitCookieDomain(boolean p_omitDomain)
		{ m_omitCookieDomain = p_omitDomain; }

	@Override
	public String getCookiePath()
					{ return m_cookiePath; }

	/**
	 * Set the path to use in the "path=..." cookie attribute.
	 * 
	 * @param p_path The path or <code>null</code>.
	 */
	public void setCookiePath(String p_path)
					{ m_cookiePath = StringUtil.notEmpty(p_path); }

	@Override
	public CookieSameSite getCookieSameSite()
		{ return m_cookieSameSite; }

	/**
	 * Set the "SameSite" attribute value.
	 * 
	 * @param p_sameSite The value (or <code>null</code> to unset).
	 */
	public void setCookieSameSite(CookieSameSite p_sameSite)
		{ m_cookieSameSite = (p_sameSite != null) ? p_sameSite : CookieSameSite.DEFAULT; }

	/**
	 * @return the domain name used in the request for this interface.
	 */
	public String getRequestDomain()
		{ return getDomainName(); }

	/**
	 * @return Either "http" or "https"; for a reverse-proxied interface based on the proxy's TLS setting, otherwise the interface's own scheme.
	 */
	public String getProxyScheme()
		{
		String rval = null;

		// A reverse proxy reports the proxy's TLS setting, which may differ from this interface's
		// own.
		if (isReverseProxy())
			{ rval = isProxyTLS() ? "https" : "http"; }
		else
			{ rval = getScheme(); }

		return rval;
		}

	/**
	 * @return the bit mask of request path types for the reverse proxy.
	 */
	public int getProxyPathMask()
		{ return m_proxyPathMask; }

	/**
	 * Set the proxy path mask.
	 * 
	 * @param p_pathMask The mask bits; bits outside {@link #PATH_MASK_ALL} are dropped.
	 */
	public void setProxyPathMask(int p_pathMask)
		{ m_proxyPathMask = p_pathMask & PATH_MASK_ALL; }

	/**
	 * Set the path mask from a string specification.
	 * 
	 * @param p_maskSpec A pipe-separated list of path mask names.
	 * @throws IllegalArgumentException if the specification contains invalid names
	 */
	public void setProxyPathMask(String p_maskSpec)
	throws IllegalArgumentException
		{ setProxyPathMask(parseProxyPathMask(p_maskSpec)); }

	/**
	 * @return <code>true</code> if requests for this interface should be fully resolved.
	 */
	public boolean isResolve()
		{ return m_resolve; }

	/**
	 * Set whether requests to this interface should be fully resolved.
	 * 
	 * @param p_resolve true to resolve requests.
	 */
	public void setResolve(boolean p_resolve)
		{ m_resolve = p_resolve; }

	/**
	 * @return the action to take if the resolve fails.
	 */
	public ResolveFailureAction getResolveFailureAction()
		{ return m_resolveFailureAction; }

	/**
	 * Set the action to take if the request resolution fails.
	 * 
	 * @param p_action The action, or <code>null</code> for {@link ResolveFailureAction#FAIL}.
	 */
	public void setResolveFailureAction(ResolveFailureAction p_action)
		{ m_resolveFailureAction = (p_action != null) ? p_action : ResolveFailureAction.FAIL; }

	/**
	 * @return true if this interface is configured with a HTTP Referrer Policy header.
	 */
	@Override
	public boolean isReferrerPolicySet()
		{ return getReferrerPolicyValue().isSet(); }

	/**
	 * @return The {@link ReferrerPolicy} for this interface.
	 */
	@Override
	public ReferrerPolicy getReferrerPolicy()
		{ return getReferrerPolicyValue().get(); }

	/**
	 * Set the HTTP Referrer Policy configuration 
	 *
	 * @param referrerPolicy The HTTP Referrer Policy configuration
	 */
	public void setReferrerPolicy(ReferrerPolicy referrerPolicy)
		{ getReferrerPolicyValue().set(referrerPolicy != null ? referrerPolicy : DEFAULT_REFERRER_POLICY); }

	/**
	 * @see internal.osp.framework.configuration.schema.base.HasContentSecurityPolicy#getContentSecurityPolicy()
	 */
	@Override
	public CFGOContentSecurityPolicy getContentSecurityPolicy()
		{ return m_contentSecurityPolicy; }

	/**
	 * Set the content security policy; <code>null</code> sets an empty one.
	 * 
	 * @param p_csp The policy, or <code>null</code>.
	 */
	public void setContentSecurityPolicy(CFGOContentSecurityPolicy p_csp)
		{ m_contentSecurityPolicy = (p_csp != null) ? p_csp : new CFGOContentSecurityPolicy(); }

	/**
	 * Convert a pipe-separated textual list of path mask names into the bits.
	 * 
	 * @param p_spec	A pipe-separated list.
	 * @return the derived mask bits.
	 * @throws IllegalArgumentException if the p_spec contains invalid items 
	 */
	private static int parseProxyPathMask(String p_spec)
	throws IllegalArgumentException
		{
		int rval = 0;

		if (StringUtil.isDefined(p_spec))
			{
			// Splits on '|' and absorbs whitespace around each pipe. For example, "APP | s" gives
			// 0x0010 | 0x0040 = 0x0050, since name lookup ignores case. Duplicate names just OR
			// the same bit again.
			String[] parts = p_spec.split("\\s*\\|\\s*");

			// All unknown names are collected, de-duplicated in first-seen order, and reported
			// together. No partial mask is returned when any name is invalid.
			Collection<String> errors = null;
			for (String part : parts)
				{
				Integer mask = PATH_MASK_NAMES.get(part);
				if (mask == null)
					{
					if (errors == null)
						{ errors = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(parts.length)); }

					errors.add(part);
					}
				else
					{ rval |= mask.intValue(); }
				}

			if (errors != null)
				{
				throw new IllegalArgumentException("The following are invalid values for the path mask specifier: "
						+ StringUtil.toSingleString(errors));
				}
			}

		return rval;
		}

	/**
	 * Format the mask for XML.
	 * 
	 * @param p_mask The mask bits.
	 * @return the formatted mask specfication.
	 */
	private static String formatProxyPathMask(int p_mask)
		{
		String rval;

		// A mask containing every named bit is written as "ALL" rather than as the seven names.
		// Zero yields null, meaning no specification.
		if ((p_mask & PATH_MASK_ALL) == PATH_MASK_ALL)
			{ rval = PATH_MASK_ALL_NAME; }
		else if (p_mask == 0)
			{ rval = null; }
		else
			{
			StringBuilder buf = new StringBuilder(128);
			boolean first = true;

			// Walks all 32 bits in ascending order and keeps only bits with a name. 0x0030 gives
			// "APP|A", and 0x0210 gives "APP|TENANT". "ALL" is never produced here because 0x07F0
			// is not a single bit.
			for (int i = 0, loopBit = 0x0001; i < 32; i++, loopBit <<= 1)
				{
				if ((p_mask & loopBit) != 0)
					{
					String name = PATH_MASK_BITS.get(Integer.valueOf(loopBit));
					if (StringUtil.isDefined(name))
						{
						if (! first)
							{ buf.append('|'); }

						buf.append(name);

						first = false;
						}
					}
				}

			rval = buf.toString();
			}

		return rval;
		}

	/////////////////////////////////////////
	// Validation
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
		CollectionUtil.finalCollection(new AttrDefString(ATTR_PATH),
																	 new AttrDefString(ATTR_COOKIE_DOMAIN),
																	 new AttrDefBoolean(ATTR_OMIT_COOKIE_DOMAIN).defaultValue(false),
																	 ATTR_DEF_COOKIE_PATH, ATTR_DEF_COOKIE_SAME_SITE,
																	 new AttrDefString(ATTR_PROXY_PATH_MASK),
																	 new AttrDefBoolean(ATTR_RESOLVE).defaultValue(true),
																	 new AttrDefEnum<ResolveFailureAction>(ATTR_RESOLVE_FAILURE_ACTION, ResolveFailureAction.FAIL).defaultValue(ResolveFailureAction.FAIL),
																	 ATTR_DEF_HTTP_REFERRER_POLICY,
																	 CFGOContentSecurityPolicy.ZERO_OR_ONE);

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> p_definitions)
		{
		// The superclass may return null, in which case nothing is added.
		p_definitions = super.getValidationItems(p_definitions);
		if (null != p_definitions)
			{ p_definitions.addAll(VALIDATION_DEFINITIONS); }

		return p_definitions;
		}

	@Override
	public void validate(ValidationMessages p_messages)
		{
		// Disabled interfaces are not validated at all.
		if (isEnabled())
			{
			try (ValidationMessages messages = p_messages.pushEntityContext(this))
				{
				super.validate(messages);

				validate(messages, getContentSecurityPolicy());

				// Runs after both this interface and its policy are validated, so errors from
				// either can disable the interface.
				ConfigUtil.disableIfError(this, messages);
				}
			}
		}

	/**
	 * Create this object's associated element.  Attributes will be added to the element.
	 * 
	 * @param document The {@link Document}
	 * @return the new {@link Element}.
	 */
	@Override
	public Element createElement(Document document)
		{
		Element rval = super.createElement(document);

		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_PATH, getPath());
		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_COOKIE_DOMAIN, getExplicitCookieDomain());
		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_OMIT_COOKIE_DOMAIN, isOmitCookieDomain(), /*default*/false);
		XMLUtil.setAttributeNS(rval, Namespace.NULL, "cookiePath", getCookiePath());
		XMLUtil.setAttributeNS(rval, Namespace.NULL, "cookieSameSite", getCookieSameSite(), CookieSameSite.DEFAULT);
		// A zero mask formats to null.
		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_PROXY_PATH_MASK, formatProxyPathMask(getProxyPathMask()));
		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_RESOLVE, isResolve(), /*default*/true);
		XMLUtil.setAttributeNS(rval, Namespace.NULL, ATTR_RESOLVE_FAILURE_ACTION, getResolveFailureAction(), /*default*/ResolveFailureAction.FAIL);
		getReferrerPolicyValue().append(rval);
		appendIfNotEmpty(rval, getContentSecurityPolicy());

		return rval;
		}

	@Override
	public boolean equals(Object p_other)
		{
		// Compares the explicit cookie domain, not the derived one. The effective CSP is not part
		// of equality. Keep these fields in step with hashCode.
		boolean rval;

		if (this == p_other)
			{ rval = true; }
		else if (super.equals(p_other) && (p_other instanceof CFGOHTTPInterface))
			{
			CFGOHTTPInterface other = (CFGOHTTPInterface) p_other;

			rval = StringUtil.areReferencesEqual(this.getPath(), other.getPath())
							&& StringUtil.areReferencesEqual(this.getExplicitCookieDomain(), other.getExplicitCookieDomain())
							&& (this.isOmitCookieDomain() == other.isOmitCookieDomain())
							&& StringUtil.areReferencesEqual(this.getCookiePath(), other.getCookiePath())
							&& (this.getCookieSameSite() == other.getCookieSameSite())
							&& (this.getProxyPathMask() == other.getProxyPathMask())
							&& (this.isResolve() == other.isResolve())
							&& (this.getResolveFailureAction() == other.getResolveFailureAction())
							&& this.getReferrerPolicyValue().equals(other.getReferrerPolicyValue())
							&& ObjectUtil.areReferencesEqual(this.getContentSecurityPolicy(), other.getContentSecurityPolicy());
			}
		else
			{ rval = false; }

		return rval;
		}

	@Override
	public int hashCode()
		{
		// Hashes the same fields equals compares, in any change to either.
		int rval = super.hashCode();
		rval = HashCodeUtil.hash(rval, getPath());
		rval = HashCodeUtil.hash(rval, getExplicitCookieDomain());
		rval = HashCodeUtil.hash(rval, isOmitCookieDomain());
		rval = HashCodeUtil.hash(rval, getCookiePath());
		rval = HashCodeUtil.hash(rval, getCookieSameSite());
		rval = HashCodeUtil.hash(rval, getProxyPathMask());
		rval = HashCodeUtil.hash(rval, isResolve());
		rval = HashCodeUtil.hash(rval, getResolveFailureAction());
		rval = HashCodeUtil.hash(rval, getReferrerPolicyValue());
		rval = HashCodeUtil.hash(rval, getContentSecurityPolicy());

		return rval;
		}

	/**
	 * Append the scheme, domain name and port to a string builder.
	 * 
	 * @param buff The {@link StringBuilder} to append to.
	 */
	protected void appendLocalOrigin(StringBuilder buff)
		{
		if (isTLS())
			{ buff.append("https"); }
		else
			{ buff.append("http"); }

		buff.append("://");

		if (StringUtil.isDefined(getDomainName()))
			{ buff.append(getDomainName()); }
		else
			{ buff.append(getIpAddress()); }

		// A port of 0 or less is left out of the origin.
		if (getPort() > 0)
			{
			buff.append(':');
			buff.append(getPort());
			}

		}

	/**
	 * Add a qualifier to this entity's name for the sake of resolving duplicates.
	 */
	@Override
	public String getValidationNameQualifier()
		{
		StringBuilder buff = new StringBuilder();

		if (isReverseProxy())
			{
			if (isProxyTLS())
				{ buff.append("https"); }
			else
				{ buff.append("http"); }

			buff.append("://").append(getProxyDomain()).append(':').append(getProxyPort());

			buff.append("-->");

			if (! isAnyLocalInterface())
				{ appendLocalOrigin(buff); }
			else
				{ buff.append("any"); }
			}
		else
			{ appendLocalOrigin(buff); }

		buff.append(" (id=").append(getId()).append(')');

		return buff.toString();
		}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevels)
		{
		builder = super.buildString(builder, indentLevels);
		StringUtil.toString(builder, "Path", getPath(), indentLevels+1);
		StringUtil.toString(builder, "Cookie domain", getExplicitCookieDomain(), indentLevels+1);
		StringUtil.toString(builder, "Omit cookie domain", Boolean.valueOf(isOmitCookieDomain()), Boolean.FALSE, indentLevels+1);
		StringUtil.toString(builder, "Cookie path", getCookiePath(), indentLevels+1);
		StringUtil.toString(builder, "Cookie SameSite", getCookieSameSite(), indentLevels+1);
		StringUtil.toString(builder, "Reverse-proxy path mask", formatProxyPathMask(getProxyPathMask()), indentLevels+1);
		StringUtil.toString(builder, "Resolve", Boolean.valueOf(isResolve()), Boolean.TRUE, indentLevels+1);
		// The failure action is only listed when resolving is on.
		if (isResolve())
			{ StringUtil.toString(builder, "Resolve failure action", getResolveFailureAction(), indentLevels+1); }
		StringUtil.toStringNotEmpty(builder, "HTTP referrer policy", getReferrerPolicyValue(), indentLevels+1);
		StringUtil.toStringNotEmpty(builder, getContentSecurityPolicy(), indentLevels+1);

		return builder;
		}

	/////////////////////////////////
	// Specials
	public void setEffectiveCSP(CFGOOSP p_oosp, CFGOTenant p_cfgoTenant)
		{
		// Precedence is interface, then tenant, then the OSP-wide policy. The first one whose
		// enabled flag was explicitly set wins. The OSP policy is used as-is even when its flag is
		// unset. The tenant must not be null.
		CFGOContentSecurityPolicy effectiveCSP = getContentSecurityPolicy();

		if (! effectiveCSP.isEnabledSet())
			{
			effectiveCSP = p_cfgoTenant.getContentSecurityPolicy();
			if (! effectiveCSP.isEnabledSet())
				{ effectiveCSP = p_oosp.getContentSecurityPolicy(); }
			}

		m_effectiveCSP = effectiveCSP;
		}

	/**
	 * Null until setEffectiveCSP has been called on this instance.
	 */
	public CFGOContentSecurityPolicy getEffectiveCSP()
		{ return m_effectiveCSP; }

	private CFGOContentSecurityPolicy m_effectiveCSP;

	///////////////////////////////////////
	// Factory


	public static XMLBaseFactory<CFGOHTTPInterface> getFactory()
		{
		return new XMLBaseFactoryImpl<CFGOHTTPInterface>(CFGOConstants.CFGO_NS, TAG_NAME)
			{
			// Used by the XML loader. The element constructor is otherwise private.
			@Override
			public CFGOHTTPInterface newInstance(Element p_element)
				{ return new CFGOHTTPInterface(p_element); }
			};
		}

	}
