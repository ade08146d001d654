/*
 * Models an EntryPoint configuration element with a name limited to five constants, an access
 * level, and an enabled flag kept by a helper object. Instances are built from a name and access,
 * copied, or created by the factory from a DOM element, and createElement writes the enabled
 * state, name and access back. validate runs only on enabled entry points and hands the result to
 * ConfigUtil.disableIfError. equals compares the name ignoring case together with the access
 * level.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefConstant;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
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

public class CFGOEntryPoint
  extends XMLBase
  implements HasIsEnabled, HasId
{
  public static final String MAIN = "Main";
  public static final String SYSTEM = "System";
  public static final String HEARTBEAT = "Heartbeat";
  public static final String MONITOR = "Monitor";
  public static final String TEST = "Test";
  
  private static final String TAG_NAME = "EntryPoint";
  
  private static final String ATTR_NAME = "name";
  private static final String ATTR_ACCESS = "access";
  
  /**
   * Each constant carries the text used for it in the access attribute.
   */
  public static enum Access
    implements XMLEnum<Access>
  {
    OPEN("open"),  CLOSED("closed"),  CONTROLLED("controlled");
    
    private final String m_attrValue;
    
    private Access(String attrValue)
    {
      m_attrValue = attrValue;
    }
    
    /**
     * Does not use the receiver's value; CLOSED is passed as the fallback to XMLEnumImpl.fromXml.
     */
    public Access fromXml(String attrValue)
    {
      return XMLEnumImpl.fromXml(attrValue, CLOSED);
    }
    
    public String toXml()
    {
      return m_attrValue;
    }
    
    public Access[] enumValues()
    {
      return values();
    }
  }
  

  /**
   * The only names validate accepts; also the allowed values in the name attribute definition.
   */
  private static final Collection<? extends String> ALLOWABLE_NAMES = CollectionUtil.finalCollection(new String[] {
    MAIN, SYSTEM, HEARTBEAT, MONITOR, TEST });
  

  /**
   * Allows any number of EntryPoint children in the CFGO namespace.
   */
  public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);
  


  private static final XMLBaseFactory<CFGOEntryPoint> FACTORY = new XMLBaseFactoryImpl<CFGOEntryPoint>(CFGOConstants.CFGO_NS, TAG_NAME)
  {
    public CFGOEntryPoint newInstance(Element element)
    {
      return new CFGOEntryPoint(element);
    }
  };
  
  public CFGOEntryPoint(String name, Access access)
    throws IllegalArgumentException
  {
    super(TAG_NAME, CFGOConstants.CFGO_NS);
    // The enabled helper is created before the setters run; entry points start enabled.
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
    
    // setName passes the value through StringUtil.notEmpty, and both are declared to throw
    // IllegalArgumentException.
    setName(name);
    setAccess(access);
  }
  
  public CFGOEntryPoint(CFGOEntryPoint other)
  {
    super(other);
    // Takes the enabled state from the other entry point's helper.
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.getIsEnabledImpl());
    
    setName(other.getName());
    setAccess(other.getAccess());
  }
  
  private CFGOEntryPoint(Element element)
  {
    super(element);
    // The helper reads the enabled state from the element, with true as the default.
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
    
    setName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME));
    // CLOSED is passed as the default for the access attribute.
    setAccess(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ACCESS, Access.CLOSED));
  }
  
  public static XMLBaseFactory<CFGOEntryPoint> getFactory()
  {
    return FACTORY;
  }
  

  private final XmlHasIsEnabledImpl m_isEnabledImpl;
  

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
  

  private String m_name;
  

  public String getName()
  {
    return m_name;
  }
  
  public void setName(String name)
    throws IllegalArgumentException
  {
    m_name = StringUtil.notEmpty(name);
  }
  
  /**
   * The id is the name, so it is one of the allowed names once validation has passed.
   */
  public String getId()
  {
    return getName();
  }
  
  private Access m_access = Access.CLOSED;
  
  public Access getAccess()
  {
    return m_access;
  }
  
  public void setAccess(Access access)
  {
    // Null becomes CLOSED, so getAccess never returns null; getValidationNameQualifier depends on
    // that.
    m_access = (access != null ? access : Access.CLOSED);
  }
  
  public Element createElement(Document document)
  {
    Element e = super.createElement(document);
    
    getIsEnabledImpl().append(e);
    
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_NAME, getName());
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ACCESS, getAccess(), Access.CLOSED);
    
    return e;
  }
  
  protected String getValidationNameQualifier()
  {
    // For example, name "Main" with OPEN access gives "Main/open".
    return getName() + '/' + getAccess().toXml();
  }
  
  /**
   * Name is a required constant from ALLOWABLE_NAMES with default Main; access defaults to CLOSED;
   * enabled defaults to true.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[] {
    ATTR_DEF_ENABLED_DEFAULT_TRUE, 
    new AttrDefEnum<>(ATTR_ACCESS, Access.CLOSED)
    .defaultValue(Access.CLOSED), 
    new AttrDefConstant(ATTR_NAME, Required.REQUIRED, ALLOWABLE_NAMES)
    .defaultValue(MAIN) });
  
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
    // A disabled entry point is not validated at all, so problems in it produce no messages.
    if (isEnabled()) {
      try (ValidationMessages validationContext = messages.pushEntityContext(this))
      {
        super.validate(validationContext);
        
        if (!StringUtil.isDefined(getName())) {
          validationContext.addError("No name specified.");
        } else if (!StringUtil.isStringIn(getName(), ALLOWABLE_NAMES)) {
          validationContext.addError("Unrecognized entry point name \"" + getName() + "\".");
        }
        
        // Called after both checks so it sees every error recorded in this context.
        ConfigUtil.disableIfError(this, validationContext);
      }
    }
  }
  
  public int hashCode()
  {
    int hash = super.hashCode();
    hash = HashCodeUtil.hash(hash, getName());
    hash = HashCodeUtil.hash(hash, getAccess());
    return hash;
  }
  
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Does not call super.equals and ignores the enabled state; "Main" and "MAIN" with the same
    // access are equal.
    if ((o instanceof CFGOEntryPoint))
    {
      CFGOEntryPoint ep = (CFGOEntryPoint)o;
      
      return (StringUtil.areReferencesEqualIgnoreCase(getName(), ep.getName())) && (getAccess() == ep.getAccess());
    }
    
    return false;
  }
  
  public StringBuilder buildString(StringBuilder buffer, int indent)
  {
    StringBuilder result = super.buildString(buffer, indent);
    StringUtil.toString(result, getIsEnabledImpl(), indent + 1);
    
    StringUtil.toString(result, "Name", getName(), indent + 1);
    StringUtil.toString(result, "Access", getAccess(), indent + 1);
    return result;
  }
}
