/*
 * Holds one health-check policy as an XML configuration element. It carries an enabled flag, a
 * required type attribute that also serves as its id, a notification-day count, and heartbeat and
 * health-check flags. An instance is built from a type, by copying another policy (optionally with
 * a new type), or from a DOM element through the factory. createElement writes the same attributes
 * back to XML. Validation runs only while the policy is enabled, and ends by calling
 * ConfigUtil.disableIfError with the messages it collected.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.TemplateIntValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to configure a HealthCheckPolicy.
 */
public class CFGOHealthCheckPolicy extends XMLBase implements HasId, HasIsEnabled, HasHealthCheckConfig {

	/** The XML element tag name. **/
	private static final String TAG_NAME = "HealthCheckPolicy";

	/** Attribute name for HealthCheckPolicy element. **/
	private static final String ATTR_TYPE = "type";

	// /////////////////////////////////////////
	/**
	 * Get the factory class for this XMLBase class to create an instance by name using the registered constructor.
	 * 
	 * @return XMLBaseFactory<CFGOHealthCheckPolicy>
	 **/
	public static XMLBaseFactory<CFGOHealthCheckPolicy> getFactory() {
		// The factory is registered under the CFGO namespace and the HealthCheckPolicy tag, and
		// its only job is to reach the private element constructor, which outside code cannot call
		// directly.
		return new XMLBaseFactoryImpl<CFGOHealthCheckPolicy>(CFGOConstants.CFGO_NS, TAG_NAME) {
			@Override
			public CFGOHealthCheckPolicy newInstance(Element element) {
				return new CFGOHealthCheckPolicy(element);
			}
		};
	}

	// ////////////////////////////////////
	/**
	 * The health check policy type.
	 **/
	private final String m_type;

	// ////////////////////////////////////
	/**
	 * Whether this policy is enabled.
	 **/
	private final XmlHasIsEnabledImpl m_isEnabledImpl;

	/**
	 * Construct the instance with the given type.
	 * 
	 * @param type
	 *            the policy type
	 **/
	public CFGOHealthCheckPolicy(String type) {
		// Instance field initializers, including the three template values declared further down,
		// run after this super call returns, so they already exist when the setter on the last
		// line uses them.
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
		m_type = type;

		// Passing 0 goes through the setter's non-positive rule, so a new policy stores 30 through
		// the setter and not only through the field's initial value.
		setNotificationDays(0);
	}

	/**
	 * Construct the instance with the given fields.
	 * 
	 * @param type
	 *            the type
	 * @param onHeartbeat
	 *            whether enabled on HeartBeat
	 * @param onHealthCheck
	 *            whether enabled on HealthCheck
	 * 
	 */
	public CFGOHealthCheckPolicy(String type, boolean onHeartbeat, boolean onHealthCheck) {
		// Calling this(type) first gives the enabled default of true and the 30-day count before
		// the two flags are overwritten.
		this(type);
		setOnHeartbeat(onHeartbeat);
		setOnHealthCheck(onHealthCheck);
	}

	/**
	 * Copy construct this instance.
	 **/
	public CFGOHealthCheckPolicy(CFGOHealthCheckPolicy rhs) {
		// A null type makes the isDefined check in the delegated constructor fall back to
		// rhs.getType().
		this(rhs, null);
	}

	/**
	 * Copy construct this instance to change the type.
	 **/
	public CFGOHealthCheckPolicy(CFGOHealthCheckPolicy rhs, String type) {
		super(rhs);
		// The enabled state comes from rhs's implementer, but the new implementer is bound to this
		// instance.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, rhs.getIsEnabledImpl());

		m_type = StringUtil.isDefined(type) ? type : rhs.getType();

		// Each field initializer creates a separate template object per instance, so these calls
		// fill this policy's own objects from rhs's and leave the two policies unshared.
		getNotificationDaysValue().copy(rhs.getNotificationDaysValue());

		getOnHeartbeatValue().copy(rhs.getOnHeartbeatValue());
		getOnHealthCheckValue().copy(rhs.getOnHealthCheckValue());
	}

	/**
	 * Construct the instance from the provided XML DOM.
	 * 
	 * @param element
	 *            XML element for this class
	 **/
	private CFGOHealthCheckPolicy(Element element) {
		super(element);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
		// The type is read from the attribute with no namespace. The validation definitions below
		// mark it REQUIRED, so a missing attribute is reported when the policy is validated.
		m_type = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE);

		// Each template value reads its own attribute, by the name given in its declaration, from
		// the same element.
		getNotificationDaysValue().set(element);
		getOnHeartbeatValue().set(element);
		getOnHealthCheckValue().set(element);
	}

	/**
	 * Get is enabled implementer
	 **/
	protected XmlHasIsEnabledImpl getIsEnabledImpl() {
		return m_isEnabledImpl;
	}

	protected TemplateIntValue getNotificationDaysValue() {
		return m_notificationDays;
	}

	protected TemplateBooleanValue getOnHeartbeatValue() {
		return m_onHeartbeat;
	}

	protected TemplateBooleanValue getOnHealthCheckValue() {
		return m_onHealthCheck;
	}

	@Override
	public String getId() {
		// The type doubles as the HasId identifier, so two policies with the same type have the
		// same id.
		return getType();
	}

	/**
	 * @return the policy type
	 * 
	 **/
	public String getType() {
		return m_type;
	}

	// /////////////////////////////////////////
	// Section: HasIsEnabled implementation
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

	private TemplateIntValue m_notificationDays = new TemplateIntValue("notificationDays", 30);

	@Override
	public int getNotificationDays() {
		return getNotificationDaysValue().get();
	}

	// Non-positive values fall back to the default of 30 days
	public void setNotificationDays(int value) {
		// For example, setNotificationDays(-5) and setNotificationDays(0) both store 30, while
		// setNotificationDays(7) stores 7.
		getNotificationDaysValue().set(value <= 0 ? 30 : value);
	}

	@Override
	public boolean isNotificationDaysSet() {
		return getNotificationDaysValue().isSet();
	}

	private TemplateBooleanValue m_onHeartbeat = new TemplateBooleanValue("onHeartbeat", true);

	@Override
	public boolean isOnHeartbeat() {
		return getOnHeartbeatValue().get();
	}

	public void setOnHeartbeat(boolean value) {
		getOnHeartbeatValue().set(value);
	}

	@Override
	public boolean isOnHeartbeatSet() {
		return getOnHeartbeatValue().isSet();
	}

	private TemplateBooleanValue m_onHealthCheck = new TemplateBooleanValue("onHealthCheck", true);

	@Override
	public boolean isOnHealthCheck() {
		return getOnHealthCheckValue().get();
	}

	public void setOnHealthCheck(boolean value) {
		getOnHealthCheckValue().set(value);
	}

	@Override
	public boolean isOnHealthCheckSet() {
		return getOnHealthCheckValue().isSet();
	}

	// /////////////////////////////////////////
	@SuppressWarnings("javadoc")
	private static final Collection<? extends ValidationItem> VALIDATION_DEFS = CollectionUtil.finalCollection(
			new ValidationItem[] { ATTR_DEF_ENABLED_DEFAULT_TRUE, new AttrDefString(ATTR_TYPE, Required.REQUIRED),
					ATTR_DEF_NOTIFICATION_DAYS, ATTR_DEF_ON_HEARTBEAT, ATTR_DEF_ON_HEALTHCHECK });

	@Override
	public void validate(ValidationMessages valMsgs) {
		// A disabled policy is skipped entirely and adds no messages, not even the base class's.
		if (isEnabled()) {
			// try-with-resources closes the pushed entity context, so the messages added here are
			// attributed to this policy.
			try (ValidationMessages push = valMsgs.pushEntityContext(this)) {
				super.validate(push);

				// This runs after super.validate, so it sees the messages that validation
				// collected in the pushed context.
				ConfigUtil.disableIfError(this, push);
			}
		}
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items) {
		items = super.getValidationItems(items);
		// If the base class returns null, nothing is added and null is passed on to the caller.
		if (items != null) {
			items.addAll(VALIDATION_DEFS);
		}
		return items;
	}

	@Override
	public Element createElement(Document doc) {
		Element element = super.createElement(doc);

		// The attributes written here are the ones the element constructor reads, so a policy
		// written out and read back keeps its type and values.
		getIsEnabledImpl().append(element);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType());

		getNotificationDaysValue().append(element);
		getOnHeartbeatValue().append(element);
		getOnHealthCheckValue().append(element);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int level) {
		sb = super.buildString(sb, level);
		StringUtil.toString(sb, getIsEnabledImpl(), level + 1);
		StringUtil.toString(sb, "Type", getType(), level + 1);
		StringUtil.toString(sb, "Notification days", getNotificationDaysValue(), level + 1);
		StringUtil.toString(sb, "On heartbeat", getOnHeartbeatValue(), level + 1);
		StringUtil.toString(sb, "On health check", getOnHealthCheckValue(), level + 1);
		return sb;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj) && obj instanceof CFGOHealthCheckPolicy) {
			final CFGOHealthCheckPolicy that = (CFGOHealthCheckPolicy) obj;
			// Beyond super.equals, only the type and the three template values are compared, with
			// the type compared through StringUtil.areReferencesEqual.
			return (StringUtil.areReferencesEqual(this.getType(), that.getType())
					&& this.getNotificationDaysValue().equals(that.getNotificationDaysValue())
					&& this.getOnHeartbeatValue().equals(that.getOnHeartbeatValue())
					&& this.getOnHealthCheckValue().equals(that.getOnHealthCheckValue()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash chains the same fields that equals compares, keeping the two consistent on top
		// of the base class's hash.
		int hc = super.hashCode();
		hc = HashCodeUtil.hash(hc, getType());
		hc = HashCodeUtil.hash(hc, getNotificationDaysValue());
		hc = HashCodeUtil.hash(hc, getOnHeartbeatValue());
		hc = HashCodeUtil.hash(hc, getOnHealthCheckValue());
		return hc;
	}
}
