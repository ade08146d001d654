/*
 * Models an optional Cookies configuration element that holds an httpOnly tri-state and two
 * character lists for Base64 character replacement. Instances come from the default constructor,
 * the copy constructor, or the factory, which reads the three attributes from a DOM element;
 * createElement writes them back. validate decides whether the configured lists can be used and
 * stores the result in a flag that the public getters read, so their results can change once
 * validate has run. equals, hashCode and buildString use these getter results, while isEmpty and
 * createElement use the raw stored lists.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOFactoryBase;

import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOCookies
  extends XMLBase
{
  private static final String TAG_NAME = "Cookies";
  private static final String ATTR_HTTP_ONLY = "httpOnly";
  private static final String ATTR_BASE64_CHARS_TO_REPLACE = "base64CharsToReplace";
  private static final String ATTR_BASE64_REPLACEMENT_CHARS = "base64ReplacementChars";
  
  /**
   * The defaults are two characters each, so they meet the equal-length rule that validate
   * enforces on configured lists.
   */
  public static final char[] DEFAULT_BASE64_CHARS_TO_REPLACE = new char[] { '=', '+' };
  public static final char[] DEFAULT_BASE64_REPLACEMENT_CHARS = new char[] { '~', '@' };
  
  /**
   * Validation item allowing at most one Cookies child in the CFGO namespace.
   */
  public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);
  
  /**
   * Builds instances from parsed elements through the private element constructor.
   */
  private static final XMLBaseFactory<CFGOCookies> FACTORY = new CFGOFactoryBase<CFGOCookies>(TAG_NAME)
  {
    public CFGOCookies newInstance(Element element)
    {
      return new CFGOCookies(element);
    }
  };
  
  /**
   * Both lists stay null, so the getters return the defaults and isEmpty is true.
   */
  public CFGOCookies()
  {
    super(TAG_NAME, CFGOConstants.CFGO_NS);
    setHttpOnly(null);
  }
  
  public CFGOCookies(CFGOCookies other)
  {
    super(other);
    setHttpOnly(other.getHttpOnly());
    // Copies the other's getter results rather than its raw fields, so a source with nothing
    // configured gives a copy that stores '=','+' and '~','@' explicitly; the copy's isEmpty is
    // then false and createElement writes both attributes.
    setBase64CharReplacement(other.getBase64CharsToReplace(), other.getBase64ReplacementChars());
  }
  
  private CFGOCookies(Element element)
  {
    super(element);
    // UNDEFINED is passed as the default for the httpOnly attribute.
    setHttpOnly(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HTTP_ONLY, TernaryValue.UNDEFINED));
    // The two attributes are read independently, so a one-sided or unequal-length pair is kept as
    // is until validate checks it.
    setBase64CharsToReplace(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_BASE64_CHARS_TO_REPLACE));
    setBase64ReplacementChars(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_BASE64_REPLACEMENT_CHARS));
  }
  
  public static XMLBaseFactory<CFGOCookies> getFactory()
  {
    return FACTORY;
  }
  
  /**
   * Reads the raw fields because the getters never return an empty array; true only when httpOnly
   * is UNDEFINED and neither list is stored.
   */
  public boolean isEmpty()
  {
    return (getHttpOnly() == TernaryValue.UNDEFINED) && (ArrayUtil.isEmpty(_getBase64CharsToReplace())) && (ArrayUtil.isEmpty(_getBase64ReplacementChars()));
  }
  
  private TernaryValue m_httpOnly;
  

  public TernaryValue getHttpOnly()
  {
    return m_httpOnly;
  }
  
  public void setHttpOnly(TernaryValue httpOnly)
  {
    // Null becomes UNDEFINED, so getHttpOnly never returns null.
    m_httpOnly = (httpOnly != null ? httpOnly : TernaryValue.UNDEFINED);
  }
  

  /**
   * Starts true and is changed only by validate, so before any validate call the getters return
   * whatever non-empty lists are stored.
   */
  private boolean m_replacementsValid = true;
  private char[] m_base64CharsToReplace;
  
  // Falls back to the defaults when nothing is configured or validation rejected the configured values.
  public char[] getBase64CharsToReplace()
  {
    return (m_replacementsValid) && (!ArrayUtil.isEmpty(m_base64CharsToReplace)) ? m_base64CharsToReplace : DEFAULT_BASE64_CHARS_TO_REPLACE;
  }
  
  /**
   * Raw stored value, possibly null; used where configured values, not defaults, are needed.
   */
  protected char[] _getBase64CharsToReplace()
  {
    return m_base64CharsToReplace;
  }
  
  protected void setBase64CharsToReplace(String chars)
  {
    // Cleared first so that an undefined string removes any earlier value.
    m_base64CharsToReplace = null;
    if (StringUtil.isDefined(chars)) {
      m_base64CharsToReplace = chars.toCharArray();
    }
  }
  
  private char[] m_base64ReplacementChars;
  
  public char[] getBase64ReplacementChars()
  {
    // Shares the validity flag with getBase64CharsToReplace, so both fall back to the defaults
    // together.
    return (m_replacementsValid) && (!ArrayUtil.isEmpty(m_base64ReplacementChars)) ? m_base64ReplacementChars : DEFAULT_BASE64_REPLACEMENT_CHARS;
  }
  
  protected char[] _getBase64ReplacementChars()
  {
    return m_base64ReplacementChars;
  }
  
  protected void setBase64ReplacementChars(String chars)
  {
    m_base64ReplacementChars = null;
    if (StringUtil.isDefined(chars)) {
      m_base64ReplacementChars = chars.toCharArray();
    }
  }
  
  /**
   * Stores both or neither: if either array is null or empty, both fields become null, e.g. ("=+",
   * empty) clears both and the getters return the defaults. The arrays are copied, so later
   * changes to the caller's arrays have no effect. The validity flag is left unchanged.
   */
  public void setBase64CharReplacement(char[] charsToReplace, char[] replacementChars)
  {
    if ((!ArrayUtil.isEmpty(charsToReplace)) && (!ArrayUtil.isEmpty(replacementChars)))
    {
      m_base64CharsToReplace = Arrays.copyOf(charsToReplace, charsToReplace.length);
      m_base64ReplacementChars = Arrays.copyOf(replacementChars, replacementChars.length);
    } else {
      m_base64CharsToReplace = null;
      m_base64ReplacementChars = null;
    }
  }
  
  public void validate(ValidationMessages messages)
  {
    try (ValidationMessages validationContext = messages.pushContext(this))
    {
      super.validate(validationContext);
      
      // True only when both lists are stored; with neither stored the flag is false, which gives
      // the same defaults the getters would return anyway.
      m_replacementsValid = ((!ArrayUtil.isEmpty(_getBase64CharsToReplace())) && 
        (!ArrayUtil.isEmpty(_getBase64ReplacementChars())));
      
      // Exactly one of the two lists is stored.
      if (((!ArrayUtil.isEmpty(_getBase64CharsToReplace())) && (ArrayUtil.isEmpty(_getBase64ReplacementChars()))) || (
        (ArrayUtil.isEmpty(_getBase64CharsToReplace())) && (!ArrayUtil.isEmpty(_getBase64ReplacementChars()))))
      {
        m_replacementsValid = false;
        
        // The outer messages decide between an error and a warning; either way the flag is already
        // false, so the defaults are used.
        if (!messages.isMitigateErrors()) {
          validationContext.addError("Both Base64 characters to be replaced and Base64 replacement characters must be defined.");
        } else {
          validationContext.addWarning("Both Base64 characters to be replaced and Base64 replacement characters must be defined; default values will be used instead of the configured values.");
        }
      } else if ((!ArrayUtil.isEmpty(getBase64CharsToReplace())) && 
        (getBase64CharsToReplace().length != getBase64ReplacementChars().length)) {
        m_replacementsValid = false;
        
        if (!messages.isMitigateErrors()) {
          validationContext.addError("Must be same number of Base64 characters to be replaced as Base64 replacement characters.");
        } else {
          validationContext.addWarning("Must be same number of Base64 characters to be replaced as Base64 replacement characters; default values will be used instead of the configured values.");
        }
      }
    }
  }
  

  /**
   * httpOnly is an enum attribute defaulting to UNDEFINED; the two character attributes are plain
   * strings.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefItem[] {
    new AttrDefEnum<>(ATTR_HTTP_ONLY, TernaryValue.UNDEFINED)
    .defaultValue(TernaryValue.UNDEFINED), new AttrDefString(ATTR_BASE64_CHARS_TO_REPLACE), new AttrDefString(ATTR_BASE64_REPLACEMENT_CHARS) });
  
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> definitions)
  {
    Collection<ValidationItem> items = super.getValidationItems(definitions);
    // The superclass may return null, and in that case nothing is added.
    if (items != null) {
      items.addAll(VALIDATION_ITEMS);
    }
    return items;
  }
  
  public Element createElement(Document document)
  {
    Element e = super.createElement(document);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_HTTP_ONLY, getHttpOnly(), TernaryValue.UNDEFINED);
    // Writes only the stored lists, so defaults reached through the getters are not serialized.
    if (!ArrayUtil.isEmpty(_getBase64CharsToReplace())) {
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_BASE64_CHARS_TO_REPLACE, new String(_getBase64CharsToReplace()));
    }
    if (!ArrayUtil.isEmpty(_getBase64ReplacementChars())) {
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_BASE64_REPLACEMENT_CHARS, new String(_getBase64ReplacementChars()));
    }
    return e;
  }
  
  public int hashCode()
  {
    // Built from the getter results to match equals, so an instance with nothing configured and
    // one storing the defaults hash alike; the value depends on the validity flag set by validate.
    int hash = super.hashCode();
    hash = HashCodeUtil.hash(hash, getHttpOnly());
    hash = HashCodeUtil.hash(hash, getBase64CharsToReplace());
    hash = HashCodeUtil.hash(hash, getBase64ReplacementChars());
    return hash;
  }
  
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // The superclass must also agree before the fields are compared.
    if ((super.equals(o)) && ((o instanceof CFGOCookies)))
    {
      CFGOCookies cookies = (CFGOCookies)o;
      
      // Reference comparison is enough for the enum; ArrayUtil.compare returning 0 is taken as
      // equal content.
      return (ObjectUtil.areReferencesEqual(getHttpOnly(), cookies.getHttpOnly())) && 
        (ArrayUtil.compare(getBase64CharsToReplace(), cookies.getBase64CharsToReplace()) == 0) && 
        (ArrayUtil.compare(getBase64ReplacementChars(), cookies.getBase64ReplacementChars()) == 0);
    }
    return false;
  }
  
  public StringBuilder buildString(StringBuilder buffer, int indent)
  {
    StringBuilder result = super.buildString(buffer, indent);
    
    // Shows the effective values, so defaults appear even when nothing is configured.
    StringUtil.toString(result, "HTTP only", getHttpOnly(), TernaryValue.UNDEFINED, indent + 1);
    StringUtil.toString(result, "Base64 chars to replace", ArrayUtil.toDisplayString(getBase64CharsToReplace()), indent + 1);
    StringUtil.toString(result, "Base64 replacement chars", ArrayUtil.toDisplayString(getBase64ReplacementChars()), indent + 1);
    
    return result;
  }
}
