/*
 * Holds an integer threshold, a reject-new-requests flag, a throttle period in milliseconds and an
 * enabled flag, and maps them to and from a namespaced XML element. Values arrive through the
 * public constructor, the copy constructor, or the factory from getFactory, which parses a DOM
 * Element. Each path goes through setThreshold and setThrottle, which clamp out-of-range numbers.
 * createElement writes the attributes back, and getValidationItems appends matching attribute
 * rules to the superclass's list. equals and hashCode compare the three settings but not the
 * enabled flag.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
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
 * This class represents the configuration for throttling incoming requests based on system memory.
 *
 */
public class CFGOThrottleBySystemMemory extends XMLBase implements HasIsEnabled
{
	private static final String TAG_NAME = "ThrottleBySystemMemory";

	private static final String ATTR_THRESHOLD = "threshold"; //$NON-NLS-1$
	private static final String ATTR_REJECT_NEW_REQUESTS = "rejectNewRequests"; //$NON-NLS-1$
	private static final String ATTR_THROTTLE = "throttle"; //$NON-NLS-1$

	/**
	 * The setter and the validation rule both accept thresholds from 0 to 100, and 5 is used when
	 * the attribute is missing or the value is negative.
	 */
	public static final int THRESHOLD_NONE = 0;
	public static final int THRESHOLD_MINIMUM = 1;
	public static final int THRESHOLD_MAXIMUM = 100;
	public static final int THRESHOLD_DEFAULT = 5;
	public static final boolean REJECT_NEW_REQUESTS_DEFAULT = true;
	/**
	 * Throttle bounds are in milliseconds: validation accepts 1 to 600000, and the default is
	 * 5000.
	 */
	public static final long THROTTLE_MINIMUM = 1;
	// ten minutes in milliseconds
	public static final long THROTTLE_MAXIMUM = 600000L;
	// five seconds in milliseconds
	public static final long THROTTLE_DEFAULT = 5000L;

	public static final long SYSTEM_MEMORY_CHECK_PERIOD = 5000L;

	/**
	 * Optional child definition (zero or one occurrence), built from the tag name and namespace
	 * directly rather than through a factory.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

	//
	// Factory
	//

	public static XMLBaseFactory<CFGOThrottleBySystemMemory> getFactory()
	{
		return new XMLBaseFactoryImpl<CFGOThrottleBySystemMemory>(CFGOConstants.CFGO_NS, TAG_NAME)
		{
			@Override
			public CFGOThrottleBySystemMemory newInstance(Element element)
			{
				return new CFGOThrottleBySystemMemory(element);
			}
		};
	}

	/**
	 * These fields start at their defaults, and each constructor then overwrites them through the
	 * setters.
	 */
	private final XmlHasIsEnabledImpl m_isEnabled;
	private int m_threshold = THRESHOLD_DEFAULT;
	private boolean m_rejectNewRequests = REJECT_NEW_REQUESTS_DEFAULT;
	private long m_throttle = THROTTLE_DEFAULT;

	/**
	 * Starts enabled and clamps the threshold and throttle through their setters.
	 */
	public CFGOThrottleBySystemMemory(int threshold, boolean rejectNewRequests, long throttle)
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		m_isEnabled = new XmlHasIsEnabledImpl(this, true);
		setThreshold(threshold);
		setRejectNewRequests(rejectNewRequests);
		setThrottle(throttle);
	}

	public CFGOThrottleBySystemMemory(CFGOThrottleBySystemMemory throttleBySystemMemory)
	{
		super(throttleBySystemMemory);
		// The enabled state is taken from the source's helper; the other three settings are copied
		// through getters and setters, so they are clamped again.
		m_isEnabled = new XmlHasIsEnabledImpl(this, throttleBySystemMemory.getIsEnabledImpl());
		setThreshold(throttleBySystemMemory.getThreshold());
		setRejectNewRequests(throttleBySystemMemory.getRejectNewRequests());
		setThrottle(throttleBySystemMemory.getThrottle());
	}

	private CFGOThrottleBySystemMemory(Element element)
	{
		super(element);
		m_isEnabled = new XmlHasIsEnabledImpl(this, true, element);
		// Each attribute falls back to its default when absent: threshold 5, reject true, throttle
		// 5000 ms.
		setThreshold(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_THRESHOLD, THRESHOLD_DEFAULT));
		setRejectNewRequests(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REJECT_NEW_REQUESTS, REJECT_NEW_REQUESTS_DEFAULT));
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
	 * @return the threshold
	 */
	public int getThreshold()
	{
		return m_threshold;
	}

	/**
	 * A negative threshold resets to the default rather than to a bound, and a large one is
	 * capped: -3 becomes 5, 150 becomes 100, and 0 stays 0.
	 */
	public void setThreshold(int threshold)
	{
		if (threshold < THRESHOLD_NONE)
		{
			threshold = THRESHOLD_DEFAULT;
		}
		if (threshold > THRESHOLD_MAXIMUM)
		{
			threshold = THRESHOLD_MAXIMUM;
		}
		m_threshold = threshold;
	}

	/**
	 * @return whether new requests are rejected
	 */
	public boolean getRejectNewRequests()
	{
		return m_rejectNewRequests;
	}

	public void setRejectNewRequests(boolean rejectNewRequests)
	{
		m_rejectNewRequests = rejectNewRequests;
	}

	/**
	 * @return the throttle
	 */
	public long getThrottle()
	{
		return m_throttle;
	}

	/**
	 * A negative throttle becomes THROTTLE_MINIMUM (1 ms), and values above 600000 are capped: -20
	 * becomes 1, 900000 becomes 600000, and 0 is kept.
	 */
	public void setThrottle(long throttle)
	{
		if (throttle < 0)
		{
			throttle = THROTTLE_MINIMUM;
		}
		if (throttle > THROTTLE_MAXIMUM)
		{
			throttle = THROTTLE_MAXIMUM;
		}
		m_throttle = throttle;
	}

	/**
	 * Attribute rules for validation: enabled defaults to true, threshold is an integer from 0 to
	 * 100, throttle is a millisecond period from 1 to 600000, and rejectNewRequests is a boolean
	 * that defaults to true.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
		CollectionUtil.finalCollection(new AttrDefItem[] {
			ATTR_DEF_ENABLED_DEFAULT_TRUE,
			new AttrDefInteger(ATTR_THRESHOLD, THRESHOLD_NONE, THRESHOLD_MAXIMUM).defaultValue(THRESHOLD_DEFAULT),
			new AttrDefLong(ATTR_THROTTLE, THROTTLE_MINIMUM, THROTTLE_MAXIMUM).period(TimeUnit.MILLISECONDS).defaultValue(THROTTLE_DEFAULT),
			new AttrDefBoolean(ATTR_REJECT_NEW_REQUESTS).defaultValue(REJECT_NEW_REQUESTS_DEFAULT)});

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		// When the superclass returns null, the rules are not added and null is returned.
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
		// After the superclass creates the element, the attributes are appended in order (enabled,
		// then threshold, reject flag and throttle), each passed along with its default.
		Element element = super.createElement(doc);
		getIsEnabledImpl().append(element);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_THRESHOLD, getThreshold(), THRESHOLD_DEFAULT);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REJECT_NEW_REQUESTS, getRejectNewRequests(), REJECT_NEW_REQUESTS_DEFAULT);
		XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, TimeUnit.MILLISECONDS, getThrottle(), THROTTLE_DEFAULT);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indentLevel)
	{
		// Each setting is written on its own line, one indent level below the superclass's header.
		sb = super.buildString(sb, indentLevel);
		StringUtil.toString(sb, getIsEnabledImpl(), indentLevel + 1);
		StringUtil.toString(sb, "Threshold", getThreshold(), indentLevel + 1);
		StringUtil.toString(sb, "Reject new requests", getRejectNewRequests(), indentLevel + 1);
		StringUtil.toStringPeriod(sb, "Throttle", getThrottle(), indentLevel + 1);
		return sb;
	}


	//
	// Object Impl
	//

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		else if (other instanceof CFGOThrottleBySystemMemory)
		{
			CFGOThrottleBySystemMemory o = (CFGOThrottleBySystemMemory)other;
			// Equality covers the threshold, the reject flag and the throttle; the enabled flag is
			// not compared.
			return getThreshold() == o.getThreshold()
				&& getRejectNewRequests() == o.getRejectNewRequests()
				&& getThrottle() == o.getThrottle();
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Folds the same three fields into one hash, seeded with 0, in the order threshold, reject
		// flag, throttle, so equal objects get equal hashes.
		return HashCodeUtil.hash(
			HashCodeUtil.hash(
				HashCodeUtil.hash(
					0,
					getThreshold()),
				getRejectNewRequests()),
			getThrottle());
	}
}
