package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains the timing configuration for the reload of the framework.
 *
 */
public class CFGOReloadContext
extends XMLBase
{
	private static final String
		TAG_NAME = "ReloadContext",
		ATTR_RELOAD_DELAY = "delay",
		ATTR_COMPLETION_WAIT = "completionWait";

	/**
	 * Both defaults are in seconds. The setters fall back to them for any value that is zero or
	 * negative. The completion wait default of 4 is above the delay default of 3, so the default
	 * pair passes the check in validate.
	 */
	private static final long
		DEFAULT_DELAY = 3,
		DEFAULT_COMPLETION_WAIT = 4;

	/**
	 * Static element that specifies the reload context that is used by the framework configuration.
	 */
	public static final ElementDefStaticChild
		ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

	/**
	 * Builds instances from an element through the private Element constructor, so values parsed
	 * from XML take the same setter fallbacks as values set in code.
	 */
	private static final XMLBaseFactory<CFGOReloadContext>
		FACTORY = new XMLBaseFactoryImpl<CFGOReloadContext>(CFGOConstants.CFGO_NS, TAG_NAME)
		{
			@Override
			public CFGOReloadContext newInstance(Element element) { return new CFGOReloadContext(element); }
		};

	/**
	 * Gets the XML factory that can be used to create instances of
	 * {@link CFGOReloadContext} classes from XML elements.
	 *
	 * @return XML factory object that can be used to create a {@link CFGOReloadContext}
	 *         instance from an {@link Element}
	 */
	public static XMLBaseFactory<CFGOReloadContext> getFactory() { return FACTORY; }

	private long m_delay, m_completionWait;

	/**
	 * Creates a new reload context instance.
	 */
	public CFGOReloadContext()
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		// -1 is not positive, so both setters store the defaults: delay 3, completion wait 4.
		setDelay(-1);
		setCompletionWait(-1);
	}

	/**
	 * Creates a copy of an existing reload context instance.
	 *
	 * @param context
	 *     Reload context instance to copy
	 */
	public CFGOReloadContext(CFGOReloadContext context)
	{
		super(context);
		// Copied through the setters. The source values are already positive, so they are kept
		// unchanged.
		setDelay(context.getDelay());
		setCompletionWait(context.getCompletionWait());
	}

	private CFGOReloadContext(Element element)
	{
		super(element);
		// Both attributes are read as periods in seconds. A missing attribute yields the default,
		// and a non-positive parsed value is still replaced by the setter.
		setDelay(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_RELOAD_DELAY, TimeUnit.SECONDS, DEFAULT_DELAY));
		setCompletionWait(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_COMPLETION_WAIT, TimeUnit.SECONDS, DEFAULT_COMPLETION_WAIT));
	}

	/**
	 * Gets the configured time delay for the reload.
	 * The time delay is the delay for the scheduled task of the reload.
	 *
	 * @return the time delay for the reload. The value will be in seconds.
	 */
	public long getDelay() { return m_delay; }
	/**
	 * Sets the time delay for the reload. Only set values greater than zero are honored.
	 *
	 * @param delay
	 *     the time delay in seconds
	 */
	public void setDelay(long delay) { m_delay = delay > 0 ? delay : DEFAULT_DELAY; }

	/**
	 * Gets the time to wait for the reload scheduler to complete any current task.
	 *
	 * @return the time to wait for the reload scheduler to complete any current task.
	 * The value will be in seconds.
	 */
	public long getCompletionWait()
	{ return m_completionWait; }

	/**
	 * Gets the effective time to wait for the reload scheduler to complete any current task.
	 * The effective time will be either the configured wait time, if it is greater than
	 * the delay, or twice the configured delay.
	 *
	 * @return the effective time to wait for the reload scheduler to complete any current task.
	 * The value will be in seconds.
	 */
	public long getEffectiveCompletionWait()
	{ return getCompletionWait() > getDelay() ? getCompletionWait() : getDelay() * 2; }

	/**
	 * Sets the time wait for the reload scheduler to complete any current tasks.
	 * The time must be greater then zero or else the time will be set to
	 * {@link CFGOReloadContext#DEFAULT_COMPLETION_WAIT}.
	 *
	 * @param completionWait
	 *     the time in seconds to wait for the reload scheduler to complete any current
	 *     tasks before continuing.
	 */
	public void setCompletionWait(long completionWait)
	{ m_completionWait = completionWait > 0 ? completionWait : DEFAULT_COMPLETION_WAIT; }

	//****************************************************************************************
	// START XML processing methods
	//****************************************************************************************
	
	private static final Collection<? extends ValidationItem>
		VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new AttrDefLong(ATTR_RELOAD_DELAY, 1, Long.MAX_VALUE).period(TimeUnit.SECONDS).defaultValue(DEFAULT_DELAY),
			new AttrDefLong(ATTR_COMPLETION_WAIT, 1, Long.MAX_VALUE).period(TimeUnit.SECONDS).defaultValue(DEFAULT_COMPLETION_WAIT)
		);

	/**
	 * If super returns null, nothing is added. The range of 1 to Long.MAX_VALUE matches the
	 * setters, which honour only positive values.
	 */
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
		// The pushed context is closed when the try block exits, so messages added here are
		// reported against this element.
		try (ValidationMessages validator = validationMessages.pushContext(this))
		{
			super.validate(validator);

			// Equal values fail too. This only reports a problem and never changes the stored
			// values. The doubling in the warning comes from getEffectiveCompletionWait: a delay
			// of 5 with a wait of 4 gives an effective wait of 10, and a delay of 3 with a wait of
			// 3 gives 6.
			if ( getCompletionWait() <= getDelay() )
			{
				if ( validator.isMitigateErrors() )
					validator.addWarning("The reload scheduler termination wait time must be greater than the delay for the scheduled task of the reload. The wait time will be set to twice the task delay.");
				else
					validator.addError("The reload scheduler termination wait time must be greater than the wait time for the scheduled task of the reload.");
			}
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_RELOAD_DELAY, TimeUnit.SECONDS, getDelay(), DEFAULT_DELAY);
		XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_COMPLETION_WAIT, TimeUnit.SECONDS, getCompletionWait(), DEFAULT_COMPLETION_WAIT);
		return element;
	}

	//****************************************************************************************
	// END XML processing methods
	//****************************************************************************************

	@Override
	public int hashCode() { return HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getDelay()), getCompletionWait()); }

	@Override
	public boolean equals(Object object)
	{
		if ( this == object ) return true;
		// The instanceof test guards the casts below; super.equals alone does not.
		if ( !super.equals(object) || !(object instanceof CFGOReloadContext) ) return false;

		return getDelay() == ((CFGOReloadContext)object).getDelay() &&
			   getCompletionWait() == ((CFGOReloadContext)object).getCompletionWait();
	}
	
	@Override
	public StringBuilder buildString(StringBuilder builder, int level)
	{
		builder = super.buildString(builder, level);
		// The stored values are in seconds and are multiplied by 1000 here, so a delay of 3 is
		// passed as 3000. The second line shows the effective wait, which can differ from
		// getCompletionWait.
		StringUtil.toStringPeriod(builder, "Wait time for reload task", getDelay() * 1000, level + 1);
		StringUtil.toStringPeriod(builder, "Wait time for reload scheduler shutdown", getEffectiveCompletionWait() * 1000, level + 1);
		return builder;
	}
}
