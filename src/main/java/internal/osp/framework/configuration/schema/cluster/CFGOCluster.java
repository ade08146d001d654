/*
 * Models the Cluster configuration element: an enabled flag, the maximum clock skew, the HMAC
 * algorithm, the update check interval and repeat count, plus a nested multicast channel. Each
 * scalar setting lives in a template value object that can be read from an element, copied, merged
 * from a template, appended to a new element and compared. Because of this, the constructors,
 * applyTemplate, isEmpty and createElement all walk the same five values and then the channel.
 * Instances come from XML through the factory's private constructor, from scratch, or as copies,
 * and validate checks only enabled clusters.
 */
package internal.osp.framework.configuration.schema.cluster;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasApplyTemplate;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.TemplateEnumValue;
import internal.atlaslite.jcce.xml.TemplateIntPeriodValue;
import internal.atlaslite.jcce.xml.TemplateIntValue;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOCluster
	extends XMLBase
	implements
		HasIsEnabled, HasApplyTemplate<CFGOCluster>, HasMaxClockSkewTemplate
{
	private static final String		TAG_NAME						= "Cluster";
	
	private static final String		ATTR_HMAC_ALGORITHM				= "hmacAlgorithm";
	
	private static final String		ATTR_UPDATE_CHECK_INTERVAL		= "updateCheckInterval";
	
	private static final int		DEFAULT_UPDATE_CHECK_INTERVAL	= 10;
	
	private static final String		ATTR_UPDATE_CHECK_REPEAT_COUNT	= "updateCheckRepeatCount";
	
	private static final int		DEFAULT_UPDATE_CHECK_REPEAT_COUNT	= 30;
	
	/**
	 * Factory class for constructing CFGOCluster objects from XML elements.
	 */
	private static final XMLBaseFactory<CFGOCluster>	FACTORY	=
	    new XMLBaseFactoryImpl<CFGOCluster>(CFGOConstants.CFGO_NS, TAG_NAME)
	    {
		    @Override
		    public CFGOCluster newInstance(Element ele)
		    {
			    return new CFGOCluster(ele);
		    }
	    };
	
	/**
	 * Gets the factory used to get instances of this class
	 * @return The factory
	 */
	public static XMLBaseFactory<CFGOCluster> getFactory()
	{
		return FACTORY;
	}
	
	/**
	 * A validation item that verifies that the element exists zero or one
	 * times as a child of its parent.
	 */
	public static final ValidationItem	ZERO_OR_ONE =
	    new ElementDefStaticChild(FACTORY.getQName(), Cardinality.ZEROORONE);
	
	/**
	 * Defaults to false, so a Cluster element with no enabled attribute stays off and isEnabled
	 * reports false.
	 */
	private final TemplateBooleanValue					m_enabled				=
	    new TemplateBooleanValue("enabled", false);

	/**
	 * A period in milliseconds that defaults to 500. setMaxClockSkew falls back to the same 500
	 * for negative input.
	 */
	private final TemplateIntPeriodValue				m_maxClockSkew			=
	    new TemplateIntPeriodValue("maxClockSkew", TimeUnit.MILLISECONDS,
	        500);
	
	private final TemplateEnumValue<HmacAlgorithm>		m_hmacAlgorithm			=
	    new TemplateEnumValue<>(ATTR_HMAC_ALGORITHM,
	        HmacAlgorithm.HMAC_SHA_256);

	/**
	 * Stored in seconds with a default of 10. Both the setter and the validation item reject
	 * values below 1.
	 */
	private final TemplateIntPeriodValue				m_updateCheckInterval	=
	    new TemplateIntPeriodValue(ATTR_UPDATE_CHECK_INTERVAL,
	        TimeUnit.SECONDS, DEFAULT_UPDATE_CHECK_INTERVAL);
	
	/**
	 * Defaults to 30. Zero is accepted by both the setter and the validation item.
	 */
	private final TemplateIntValue						m_updateCheckRepeatCount	=
	    new TemplateIntValue(ATTR_UPDATE_CHECK_REPEAT_COUNT,
	        DEFAULT_UPDATE_CHECK_REPEAT_COUNT);
	
	/**
	 * Never null after construction, because every constructor goes through setChannel, which
	 * swaps null for an empty channel. isEmpty, applyTemplate, equals and createElement rely on
	 * this and call the channel without a null check.
	 */
	private CFGOMulticastChannel						m_channel;
	
	public CFGOCluster()
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		
		setChannel(null); // initializes an empty channel
	}
	
	public CFGOCluster(CFGOCluster rhs)
	{
		super(rhs);
		
		getEnabledValue().copy(rhs.getEnabledValue());
		getMaxClockSkewValue().copy(rhs.getMaxClockSkewValue());
		getHmacAlgorithmValue().copy(rhs.getHmacAlgorithmValue());
		getUpdateCheckIntervalValue().copy(rhs.getUpdateCheckIntervalValue());
		getUpdateCheckRepeatCountValue().copy(rhs.getUpdateCheckRepeatCountValue());
		// Builds a new channel object from rhs's channel, so the copy and the source never hold
		// the same channel instance.
		setChannel(new CFGOMulticastChannel(rhs.getChannel()));
	}
	
	/**
	 * Internal constructor used only by the factory.
	 * 
	 * @param ele The element to read from
	 */
	private CFGOCluster(Element ele)
	{
		super(ele);
		
		getEnabledValue().set(ele);
		getMaxClockSkewValue().set(ele);
		getHmacAlgorithmValue().set(ele);
		getUpdateCheckIntervalValue().set(ele);
		getUpdateCheckRepeatCountValue().set(ele);
		// If newInstance yields null, setChannel replaces it with an empty channel.
		setChannel( newInstance(ele, CFGOMulticastChannel.getFactory()) );
	}
	
	protected TemplateBooleanValue getEnabledValue()
	{
		return m_enabled;
	}
	
	@Override
	public TemplateIntPeriodValue getMaxClockSkewValue()
	{
		return m_maxClockSkew;
	}
	
	protected TemplateEnumValue<HmacAlgorithm> getHmacAlgorithmValue()
	{
		return m_hmacAlgorithm;
	}
	
	protected TemplateIntPeriodValue getUpdateCheckIntervalValue()
	{
		return m_updateCheckInterval;
	}
	
	protected TemplateIntValue getUpdateCheckRepeatCountValue()
	{
		return m_updateCheckRepeatCount;
	}
	
	@Override
	public boolean isEmpty()
	{
		// True only when all five values and the channel each report empty.
		return getEnabledValue().isEmpty() &&
		    getMaxClockSkewValue().isEmpty() &&
		    getHmacAlgorithmValue().isEmpty() &&
		    getUpdateCheckIntervalValue().isEmpty() &&
		    getUpdateCheckRepeatCountValue().isEmpty() &&
		    getChannel().isEmpty();
	}
	
	@Override
	public void applyTemplate(CFGOCluster rhs)
	{
		// Merges each value with its counterpart in rhs. rhs must not be null, and its channel is
		// never null because of setChannel.
		getEnabledValue().applyTemplate(rhs.getEnabledValue());
		getMaxClockSkewValue().applyTemplate(rhs.getMaxClockSkewValue());
		getHmacAlgorithmValue().applyTemplate(rhs.getHmacAlgorithmValue());
		getUpdateCheckIntervalValue().applyTemplate(rhs.getUpdateCheckIntervalValue());
		getUpdateCheckRepeatCountValue().applyTemplate(rhs.getUpdateCheckRepeatCountValue());
		getChannel().applyTemplate(rhs.getChannel());
	}
	
	@Override
	public boolean isEnabled()
	{
		// The attribute alone does not decide the result. A DisableItem markup on this element
		// forces false even when the stored flag is true.
		return getEnabledValue().get() && getMarkupItem(DisableItem.class) == null;
	}
	
	/**
	 * Sets the enabled state of this cluster.
	 * 
	 * @param bEnabled The enabled state
	 */
	public void setEnabled(boolean bEnabled)
	{
		getEnabledValue().set(bEnabled);
	}
	
	@Override
	public int getMaxClockSkew()
	{
		return getMaxClockSkewValue().get();
	}
	
	/**
	 * Sets the maximum clock skew; negative values fall back to the default.
	 * @param nMs The maximum clock skew in milliseconds
	 */
	public void setMaxClockSkew(int nMs)
	{
		// For example, -1 stores 500, while 0 is kept as 0.
		getMaxClockSkewValue().set(nMs >= 0
			? nMs
			: 500);
	}
	
	public HmacAlgorithm getHmacAlgorithm()
	{
		return getHmacAlgorithmValue().get();
	}
	
	public void setHmacAlgorithm(HmacAlgorithm alg)
	{
		getHmacAlgorithmValue().set(alg);
	}
	
	public CFGOMulticastChannel getChannel()
	{
		return m_channel;
	}
	
	public void setChannel(CFGOMulticastChannel mc)
	{
		m_channel = mc != null ? mc : new CFGOMulticastChannel();
	}
	
	public int getUpdateCheckInterval()
	{
		return getUpdateCheckIntervalValue().get();
	}
	
	public void setUpdateCheckInterval(int interval)
	{
		// For example, 0 or -5 store the default 10, and 1 is stored as given.
		getUpdateCheckIntervalValue().set(interval >= 1
			? interval
			: DEFAULT_UPDATE_CHECK_INTERVAL);
	}
	
	public int getUpdateCheckRepeatCount()
	{
		return getUpdateCheckRepeatCountValue().get();
	}
	
	public void setUpdateCheckRepeatCount(int intvl)
	{
		// For example, 0 is kept, and -1 stores the default 30.
		getUpdateCheckRepeatCountValue().set(intvl >= 0
			? intvl
			: DEFAULT_UPDATE_CHECK_REPEAT_COUNT);
	}
	
	@Override
	public void validate(final ValidationMessages m)
	{
		// A disabled cluster is skipped entirely, so its HMAC algorithm and channel are never
		// checked.
		if ( isEnabled() )
		{
			// Messages are recorded through vm under this entity's context. try-with-resources
			// closes that context when the block ends.
			try ( final ValidationMessages vm = m.pushEntityContext(this, getLoggableName()) )
			{
				super.validate(vm);
				
				// Only an explicitly set algorithm is checked, so a cluster left on the default is
				// accepted without messages.
				if ( getHmacAlgorithmValue().isSet() )
				{
					if (getHmacAlgorithm() == HmacAlgorithm.NONE)
					{
						// In mitigate-errors mode, NONE only draws a warning and is overwritten
						// with HMAC_SHA_256, so validation can change this object. Otherwise NONE
						// is an error and the value stays as it is.
						if (m.isMitigateErrors())
						{
							vm.addWarning("The value \"none\" may not be specified for the HMAC algorithm. " +
							    "The default \"" + HmacAlgorithm.HMAC_SHA_256 +
							    "\" will be used.");
							
							getHmacAlgorithmValue().set(HmacAlgorithm.HMAC_SHA_256);
						}
						else
						{
							vm.addError("The value \"none\" may not be specified for the HMAC " +
							    "algorithm.");
						}
					}
					else if (getHmacAlgorithm().isDeprecated())
					{
						// A deprecated algorithm passes with a warning only.
						vm.addWarning("HMAC algorithm " + getHmacAlgorithm().toXml() +
						    " is deprecated.");
					}
				}
				
				// The channel is validated inside this cluster's context, so its messages are
				// attributed to the cluster.
				validate(vm, getChannel());
				
				// Runs after the HMAC and channel checks, so every message they added is already
				// in vm when this call inspects it.
				ConfigUtil.disableIfError(this, vm);
			}
		}
	}
	
	/**
	 * The bounds here match the setters: interval from 1 and repeat count from 0, both up to
	 * Integer.MAX_VALUE. It also allows at most one multicast channel child.
	 */
	private static final Collection<? extends ValidationItem>	VALIDATION_ITEMS			=
	    CollectionUtil.finalCollection( HasIsEnabled.ATTR_DEF_ENABLED_DEFAULT_FALSE, HasMaxClockSkew.ATTR_DEF_MAX_CLOCK_SKEW, new AttrDefEnum<>(
	        ATTR_HMAC_ALGORITHM, HmacAlgorithm.HMAC_SHA_256).defaultValue(HmacAlgorithm.HMAC_SHA_256), new AttrDefInteger(
	        ATTR_UPDATE_CHECK_INTERVAL, 1, Integer.MAX_VALUE).period(TimeUnit.SECONDS).defaultValue(DEFAULT_UPDATE_CHECK_INTERVAL),
	        new AttrDefInteger(ATTR_UPDATE_CHECK_REPEAT_COUNT, 0,
	            Integer.MAX_VALUE).defaultValue(DEFAULT_UPDATE_CHECK_REPEAT_COUNT), CFGOMulticastChannel.ZERO_OR_ONE );
	
	@Override
	public Collection<ValidationItem> getValidationItems(
	    Collection<ValidationItem> col)
	{
		Collection<ValidationItem> validationItems = super.getValidationItems(col);
		// A null result from super is returned unchanged, with no local items added.
		if ( validationItems != null )
		{
			validationItems.addAll(VALIDATION_ITEMS);
		}
		return validationItems;
	}
	
	@Override
	public Element createElement(Document doc)
	{
		Element ele = super.createElement(doc);
		
		// The five values are appended in a fixed order. The channel comes last and is added only
		// when it is not empty.
		getEnabledValue().append(ele);
		getMaxClockSkewValue().append(ele);
		getHmacAlgorithmValue().append(ele);
		getUpdateCheckIntervalValue().append(ele);
		getUpdateCheckRepeatCountValue().append(ele);
		
		appendIfNotEmpty(ele, getChannel());
		
		return ele;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same four values and the channel that equals compares. The enabled flag is
		// part of neither, so the two methods stay consistent.
		int nHash = 0;
		
		nHash = HashCodeUtil.hash( nHash, getMaxClockSkewValue() );
		nHash = HashCodeUtil.hash( nHash, getHmacAlgorithmValue() );
		nHash = HashCodeUtil.hash( nHash, getUpdateCheckIntervalValue() );
		nHash = HashCodeUtil.hash( nHash, getUpdateCheckRepeatCountValue() );
		nHash = HashCodeUtil.hash( nHash, getChannel() );
		
		return nHash;
	}
	
	@Override
	public boolean equals(Object rhs)
	{
		if ( this == rhs )
		{
			return true;
		}
		
		if ( rhs instanceof CFGOCluster )
		{
			return getMaxClockSkewValue().equals(((CFGOCluster) rhs).getMaxClockSkewValue()) &&
			    getHmacAlgorithmValue().equals(((CFGOCluster) rhs).getHmacAlgorithmValue()) &&
			    getUpdateCheckIntervalValue().equals(((CFGOCluster) rhs).getUpdateCheckIntervalValue()) &&
			    getUpdateCheckRepeatCountValue().equals(((CFGOCluster) rhs).getUpdateCheckRepeatCountValue()) &&
			    getChannel().equals(((CFGOCluster) rhs).getChannel());
		}
		
		return false;
	}
	
	@Override
	public StringBuilder buildString(final StringBuilder sb, final int nLevel)
	{
		final StringBuilder cluster = super.buildString(sb, nLevel);
		
		// When a DisableItem markup is present, Enabled prints as false whatever the stored flag
		// says, which matches isEnabled.
		if ( getMarkupItem(DisableItem.class) == null )
		{
			StringUtil.toString(cluster, "Enabled", getEnabledValue(), nLevel + 1);
		}
		else
		{
			StringUtil.toString(cluster, "Enabled", Boolean.valueOf(false), nLevel + 1);
		}
		
		StringUtil.toString(cluster, "Maximum clock skew (milliseconds)",
		    getMaxClockSkewValue(), nLevel + 1);
		
		// Unlike Enabled and the clock skew, these entries and the channel go through
		// toStringNotEmpty.
		StringUtil.toStringNotEmpty(cluster, "HMAC algorithm", getHmacAlgorithmValue(), nLevel + 1);
		
		StringUtil.toStringNotEmpty(cluster, "Update check interval (seconds)", getUpdateCheckIntervalValue(), nLevel + 1);
		
		StringUtil.toStringNotEmpty(cluster, "Update check repeat count", getUpdateCheckRepeatCountValue(),
		    nLevel + 1);
		
		StringUtil.toStringNotEmpty(cluster, getChannel(), nLevel + 1);
		
		return cluster;
	}
}
