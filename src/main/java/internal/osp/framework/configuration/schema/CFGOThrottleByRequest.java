/*
 * Holds one per-request throttle period in milliseconds and an enabled flag, and maps them to and
 * from a namespaced XML element. Instances come from the public constructors or from a parsed DOM
 * Element through the factory that getFactory returns. Each of these paths passes the value
 * through setThrottle, which clamps it to the range 0 to 600000 ms. createElement writes the
 * enabled flag and the throttle back as attributes, and getValidationItems adds matching attribute
 * rules to whatever the superclass supplies.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the configuration for the throttle on an incoming request.
 *
 */
public class CFGOThrottleByRequest extends XMLBase implements HasIsEnabled
{
	private static final String TAG_NAME = "ThrottleByRequest";

	private static final String ATTR_THROTTLE = "throttle"; //$NON-NLS-1$

	/**
	 * Zero is both the lower clamp bound and the default value for the throttle.
	 */
	public static final long THROTTLE_NONE = 0;
	// ten minutes in milliseconds
	public static final long THROTTLE_MAXIMUM = 600000L;
	public static final long THROTTLE_DEFAULT = THROTTLE_NONE;

	/**
	 * Declares this element as an optional child (zero or one occurrence), taking its qualified
	 * name from a factory that getFactory builds anew on each call.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

	//
	// Factory
	//

	public static XMLBaseFactory<CFGOThrottleByRequest> getFactory()
	{
		// Each factory builds instances through the private Element constructor, so parsed values
		// get the same clamping as values set in code.
		return new XMLBaseFactoryImpl<CFGOThrottleByRequest>(CFGOConstants.CFGO_NS, TAG_NAME)
		{
			@Override
			public CFGOThrottleByRequest newInstance(Element element)
			{
				return new CFGOThrottleByRequest(element);
			}
		};
	}

	private final XmlHasIsEnabledImpl m_isEnabled;
	private long m_throttle = THROTTLE_DEFAULT;

	/**
	 * Starts enabled; the throttle argument is clamped by setThrottle.
	 */
	public CFGOThrottleByRequest(long throttle)
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		m_isEnabled = new XmlHasIsEnabledImpl(this, true);
		setThrottle(throttle);
	}

	/**
	 * Copy constructor: the enabled state is taken from the source's helper object, and the
	 * throttle is reapplied through the setter.
	 */
	public CFGOThrottleByRequest(CFGOThrottleByRequest throttleByRequest)
	{
		super(throttleByRequest);
		m_isEnabled = new XmlHasIsEnabledImpl(this, throttleByRequest.getIsEnabledImpl());
		setThrottle(throttleByRequest.getThrottle());
	}

	private CFGOThrottleByRequest(Element element)
	{
		super(element);
		m_isEnabled = new XmlHasIsEnabledImpl(this, true, element);
		// Reads the throttle attribute as a millisecond period and falls back to 0 when it is
		// absent; a parsed value of 900000 ms, for example, is stored as 600000.
		setThrottle(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, TimeUnit.MILLISECONDS, THROTTLE_DEFAULT));
	}

	protected XmlHasIsEnabledImpl getIsEnabledImpl()
	{
		return m_isEnabled;
	}

	@Override
	public boolean isEnabled()
	{
		return getIsEnabledImpl().isEnabled();
	}

	public void setEnabled(boolean enabled)
	{
		getIsEnabledImpl().setEnabled(enabled);
	}

	/**
	 * @return the throttle
	 */
	public long getThrottle()
	{
		return m_throttle;
	}

	/**
	 * Clamps into [0, 600000]: -5 becomes 0, 750000 becomes 600000, and 1200 is kept as is.
	 */
	public void setThrottle(long throttle)
	{
		if (throttle < THROTTLE_NONE)
		{
			throttle = THROTTLE_NONE;
		}
		if (throttle > THROTTLE_MAXIMUM)
		{
			throttle = THROTTLE_MAXIMUM;
		}
		m_throttle = throttle;
	}

	/**
	 * These validation rules mirror the setter's bounds: enabled defaults to true, and throttle is
	 * a millisecond period from 0 to 600000 with a default of 0.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
		CollectionUtil.finalCollection(new AttrDefItem[] {
			ATTR_DEF_ENABLED_DEFAULT_TRUE,
			new AttrDefLong(ATTR_THROTTLE, THROTTLE_NONE, THROTTLE_MAXIMUM).period(TimeUnit.MILLISECONDS).defaultValue(THROTTLE_DEFAULT)});

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		// The superclass may return null, in which case nothing is added and null is passed back.
		validationItems = super.getValidationItems(validationItems);
		if (null != validationItems)
		{
			validationItems.addAll(VALIDATION_DEFINITIONS);
		}
		return validationItems;
	}

	@Override
	public Element createElement(Document doc)
	{
		// The superclass builds the element, and the enabled flag and then the throttle are added
		// to it as attributes.
		Element element = super.createElement(doc);
		getIsEnabledImpl().append(element);
		XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, TimeUnit.MILLISECONDS, getThrottle(), THROTTLE_DEFAULT);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indentLevel)
	{
		// Child lines are indented one level deeper than the header that the superclass writes.
		sb = super.buildString(sb, indentLevel);
		StringUtil.toString(sb, getIsEnabledImpl(), indentLevel + 1);
		StringUtil.toStringPeriod(sb, "Throttle", getThrottle(), indentLevel + 1);
		return sb;
	}



	//
	// Object Impl
	//

	@Override
	public boolean equals(Object other)
	{
		// Only the throttle is compared, so instances that differ just in enabled state are equal;
		// hashCode uses the same single field so that it stays consistent with this.
		if (this == other)
		{
			return true;
		}
		else if (other instanceof CFGOThrottleByRequest)
		{
			CFGOThrottleByRequest o = (CFGOThrottleByRequest)other;
			return getThrottle() == o.getThrottle();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return HashCodeUtil.hash(0, getThrottle());
	}
}
