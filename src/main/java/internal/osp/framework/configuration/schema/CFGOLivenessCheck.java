/*
 * Models an optional LivenessCheck configuration element with an enabled flag and an integer
 * threshold stored in the freeMemoryAllowed attribute and kept within 1..99. The factory builds
 * instances from DOM elements, and createElement writes the state back. validate runs only when
 * the check is enabled and passes the result to ConfigUtil.disableIfError. equals and hashCode add
 * the threshold to the superclass result.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOLivenessCheck
  extends XMLBase
  implements HasIsEnabled
{
  private static final String TAG_NAME = "LivenessCheck";
  

  /**
   * The constant's name differs from the attribute text; this attribute holds the threshold.
   */
  private static final String ATTR_HEALTH_THRESHOLD = "freeMemoryAllowed";
  
  public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);
  
  /**
   * The default and bounds are shared by setThreshold and the integer attribute definition, so
   * both apply the same range.
   */
  private static final int DEFAULT_THRESHOLD = 15;
  private static final int THRESHOLD_MIN = 1;
  private static final int THRESHOLD_MAX = 99;
  /**
   * Holds the enabled state, which starts as true.
   */
  private final XmlHasIsEnabledImpl m_isEnabledImpl;
  private int m_threshold;
  
  public CFGOLivenessCheck()
  {
    super(TAG_NAME, CFGOConstants.CFGO_NS);
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
    
    // Runs through setThreshold like every other path, so the stored value is always in range.
    setThreshold(DEFAULT_THRESHOLD);
  }
  
  public CFGOLivenessCheck(CFGOLivenessCheck other)
  {
    super(other);
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.getIsEnabledImpl());
    
    // The other's threshold is already in range, so it is copied unchanged.
    setThreshold(other.getThreshold());
  }
  
  private CFGOLivenessCheck(Element element)
  {
    super(element);
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
    
    // A missing attribute gives 15; a parsed value outside 1..99 is replaced by 15 in
    // setThreshold.
    setThreshold(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_HEALTH_THRESHOLD, DEFAULT_THRESHOLD));
  }
  
  private static final XMLBaseFactory<CFGOLivenessCheck> FACTORY = new XMLBaseFactoryImpl<CFGOLivenessCheck>(CFGOConstants.CFGO_NS, TAG_NAME)
  {
    public CFGOLivenessCheck newInstance(Element element)
    {
      return new CFGOLivenessCheck(element);
    }
  };
  
  public static XMLBaseFactory<CFGOLivenessCheck> getFactory()
  {
    return FACTORY;
  }
  

  protected XmlHasIsEnabledImpl getIsEnabledImpl()
  {
    return m_isEnabledImpl;
  }
  
  public boolean isEnabled()
  {
    return getIsEnabledImpl().isEnabled();
  }
  
  public void setEnabled(boolean enabled)
  {
    getIsEnabledImpl().setEnabled(enabled);
  }
  
  // Values outside 1..99 fall back to the default of 15.
  public void setThreshold(int threshold)
  {
    // For example, 0 and 100 both become 15, while 1, 50 and 99 are kept.
    m_threshold = (threshold >= THRESHOLD_MIN ? threshold > THRESHOLD_MAX ? DEFAULT_THRESHOLD : threshold : DEFAULT_THRESHOLD);
  }
  
  public int getThreshold()
  {
    return m_threshold;
  }
  

  public Element createElement(Document document)
  {
    Element e = super.createElement(document);
    
    getIsEnabledImpl().append(e);
    
    // 15 is passed as the default for the attribute.
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_HEALTH_THRESHOLD, getThreshold(), DEFAULT_THRESHOLD);
    
    return e;
  }
  
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[] {
    ATTR_DEF_ENABLED_DEFAULT_TRUE, 
    new AttrDefInteger(ATTR_HEALTH_THRESHOLD, THRESHOLD_MIN, THRESHOLD_MAX).defaultValue(DEFAULT_THRESHOLD) });
  
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> definitions)
  {
    Collection<ValidationItem> items = super.getValidationItems(definitions);
    if (null != items) {
      items.addAll(VALIDATION_DEFINITIONS);
    }
    return items;
  }
  
  public void validate(ValidationMessages messages)
  {
    if (isEnabled()) {
      // The entity context is labelled with the loggable name.
      try (ValidationMessages validationContext = messages.pushEntityContext(this, getLoggableName()))
      {
        super.validate(validationContext);
        
        // Called after the superclass checks so it sees their errors.
        ConfigUtil.disableIfError(this, validationContext);
      }
    }
  }
  
  public int hashCode()
  {
    int hash = super.hashCode();
    hash = HashCodeUtil.hash(hash, getThreshold());
    return hash;
  }
  
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // The superclass must agree first; then only the thresholds are compared, not the enabled
    // state.
    if ((super.equals(o)) && ((o instanceof CFGOLivenessCheck))) {
      return getThreshold() == ((CFGOLivenessCheck)o).getThreshold();
    }
    return false;
  }
  
  public StringBuilder buildString(StringBuilder buffer, int indent)
  {
    StringBuilder result = super.buildString(buffer, indent);
    
    StringUtil.toString(result, getIsEnabledImpl(), indent + 1);
    // The threshold is labelled as the percentage of free memory allowed.
    StringUtil.toString(result, "Percentage of free memory allowed", Integer.valueOf(getThreshold()), indent + 1);
    
    return result;
  }
}
