package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasNamedValues;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A reference element whose ID is either a string or an integer, chosen by
 * ReferenceType.isInteger(). The unused kind of ID holds null or INVALID_NID. It may carry a
 * decorator, a default flag and nested child references.
 */
public final class CFGOReference
extends XmlHasNamedValues
implements HasReferenceValidation
{
  /** Serial Version UID. */
  private static final long serialVersionUID = -5330043105799071443L;

  /**
   * Marks "no integer ID". String-typed references always report it, and parsing yields it when
   * refId is missing or not an integer.
   */
  public static final int INVALID_NID = -1;

  public static final String DECORATOR_ENCRYPTION = "encryption";
  public static final String DECORATOR_HMAC = "hmac";

  public static final String NAME_DEFAULT = "default";


  /** Message used when a reference cannot be resolved. */
  private static final String MSG_UNRESOLVABLE = "Reference ID ''{0}'' of type ''{1}'' cannot be resolved.";

  /** Message used when a reference could not be validated. */
  private static final String MSG_UNDETERMINABLE = "Reference ID ''{0}'' of type ''{1}'' could not be validated.";

  private static final String TAG_NAME = "Reference";
  private static final String ATTR_REFID = "refId";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_DEFAULT = "default";
  private static final String ATTR_DECORATOR = "decorator";

  /** Static instance of a factory for creating base configuration objects from XML. */
  private static final XMLBaseFactory<CFGOReference> FACTORY =
    new XMLBaseFactoryImpl<CFGOReference>(CFGOConstants.CFGO_NS, TAG_NAME) {
      @Override
      public CFGOReference newInstance(final Element elemData) {
        return new CFGOReference(elemData);
      }
    };

  /**
   * @return  static instance of a factory for creating base configuration
   * objects from XML.
   */
  public static XMLBaseFactory<CFGOReference> getFactory() {
    return FACTORY;
  }



  private final String m_strRefId;
  private final int m_nRefId;
  private final ReferenceType m_type;
  private final String m_decorator;

  /**
   * Ordered, and duplicates are allowed. The only ways to change it are setChildReferences,
   * addChildReference and removeChildReference.
   */
  private final Collection<CFGOReference> m_childReferences = new ArrayList<>();


  /**
   * Uses no decorator and the CFGO namespace.
   */
  public CFGOReference(final String refId, final ReferenceType type) {
    this(refId, type, null, CFGOConstants.CFGO_NS);
  }

  public CFGOReference(
    final String refId,
    final ReferenceType type,
    final String decorator,
    final Namespace ns
  ) {
    super(TAG_NAME, ns);

    if (type == null) {
      throw new IllegalArgumentException("Type must not be null.");
    }
    // Rejects integer types, so m_nRefId can always be fixed to INVALID_NID. A null refId is
    // accepted here and is reported later by validate().
    if (type.isInteger()) {
      throw new IllegalArgumentException("Type must require String ID values.");
    }
    if (type == ReferenceType.INVALID) {
      throw new IllegalArgumentException("Type must not be INVALID");
    }
    m_type = type;
    m_strRefId = refId;
    m_nRefId = INVALID_NID;
    m_decorator = decorator;

  }

  public CFGOReference(final int refNId, final ReferenceType type, final Namespace ns) {
    this(refNId, type, null, ns);
  }

  public CFGOReference(
    final int refNId,
    final ReferenceType type,
    final String decorator,
    final Namespace ns
  ) {
    super(TAG_NAME, ns);

    if (type == null) {
      throw new IllegalArgumentException("Type must not be null.");
    }
    // Rejects string types, so m_strRefId is always null for this form.
    if (!type.isInteger()) {
      throw new IllegalArgumentException("Type must require integer ID values.");
    }
    if (type == ReferenceType.INVALID) {
      throw new IllegalArgumentException("Type must not be INVALID");
    }
    m_type = type;
    m_strRefId = null;
    m_nRefId = refNId;
    m_decorator = decorator;

  }

  public CFGOReference(final CFGOReference src) {
    this(src, src.getNamespace());
  }

  public CFGOReference(final CFGOReference src, final Namespace ns) {
    super(src, src.getLocalName(), ns);
    m_type = src.getType();
    m_strRefId = src.getRefId();
    m_nRefId = src.getRefNId();
    m_decorator = src.getDecorator();

    // Children go through ReferenceManager.deepCopy rather than sharing the source's instances.
    setChildReferences(ReferenceManager.deepCopy(src.getChildReferences()));
  }


  /**
   * Never throws on bad data. A missing or unknown type becomes INVALID and a missing or
   * non-numeric integer ID becomes INVALID_NID. validate() reports both.
   */
  private CFGOReference(final Element elemData) {
    super(elemData);

    m_type =
      XMLUtil.getEnumAttributeNS(
        elemData,
        Namespace.NULL,
        ATTR_TYPE,
        ReferenceType.INVALID);
    m_decorator = XMLUtil.getAttributeNS(elemData, Namespace.NULL, ATTR_DECORATOR);


    // The ID attribute is read according to the type just parsed, so m_type must be assigned
    // before this point.
    if ((getType() != null) && getType().isInteger()) {
      m_strRefId = null;
      m_nRefId =
        XMLUtil.getIntegerAttributeNS(
          elemData,
          Namespace.NULL,
          ATTR_REFID,
          INVALID_NID);

    }
    else {
      m_strRefId = XMLUtil.getAttributeNS(elemData, Namespace.NULL, ATTR_REFID);
      m_nRefId = INVALID_NID;

    }

    // The default flag is kept as a named value, not a field. createElement moves it back out into
    // an attribute.
    setDefault(XMLUtil.getBooleanAttributeNS(elemData, Namespace.NULL, ATTR_DEFAULT, false));
    setChildReferences(newCollection(elemData, getFactory()));

  }

  /**
   * Searches the items for a string-typed reference with the specified identifier.
   *
   * @param strId
   *          reference identifier to search for.
   * @param items
   *          reference items to search.
   *
   * @return Matching reference, or null if one cannot be found.
   */
  public static CFGOReference findByRefId(
    final String strId,
    final Iterable<? extends CFGOReference> items
  ) {
    for (final CFGOReference ref : items) {
      // Integer-typed items are skipped. The first match in iteration order wins.
      if (!ref.getType().isInteger() && ref.getRefId().equals(strId)) {
        return ref;
      }

    }
    return null;
  }

  /**
   * Searches the items for an integer-typed reference with the specified identifier.
   *
   * @param nId
   *          reference identifier to search for.
   * @param items
   *          reference items to search.
   * @return Matching reference, or null if one cannot be found.
   */
  public static CFGOReference findByRefNId(
    final int nId,
    final Iterable<? extends CFGOReference> items
  ) {
    for (final CFGOReference ref : items) {

      // String-typed items are skipped, so searching for INVALID_NID can only match an integer
      // reference whose ID is -1.
      if (ref.getType().isInteger() && (ref.getRefNId() == nId)) {
        return ref;
      }
    }
    return null;
  }

  /**
   * Searches the items for the default item.
   *
   * @param items
   *          items to search.
   * @return a reference to the default item, or null if no defaults are
   *  defined.
   */
  public static CFGOReference getDefault(final Iterable<? extends CFGOReference> items) {
    // The first default in iteration order wins. Having more than one default is not detected
    // here.
    for (final CFGOReference ref : items) {
      if (ref.isDefault()) {
        return ref;
      }
    }
    return null;

  }

  /**
   * Find the decorator specified by strDecoration in the list of items.
   *
   * @param strDecoration
   *          decoration to search for in the collection. String comparisons are
   *          case insensitive.
   * @param items
   *          reference items to search.
   * @return Matching decorator reference, or null if one cannot be found.
   */
  public static CFGOReference findByDecorator(
    final String strDecoration,
    final Iterable<? extends CFGOReference> items
  ) {
    // A null decoration returns null without iterating. Matching ignores case, which agrees with
    // equals().
    if (strDecoration != null) {
      for (final CFGOReference ref : items) {
        if (StringUtil.areReferencesEqualIgnoreCase(strDecoration, ref.getDecorator())) {
         return ref;
        }
      }
    }
    return null;
  }




    /**
     * Each getter hides the field that does not match the type, so callers always see null or
     * INVALID_NID for the unused kind.
     */
    public String getRefId() {
      return getType().isInteger() ? null : m_strRefId;
    }

    public int getRefNId() {
      return getType().isInteger() ? m_nRefId : INVALID_NID;
    }

    /**
     * Gives one string form for both kinds; for example, integer ID 42 gives "42".
     * removeChildReference, hashCode and getProperties rely on it.
     */
    public String getRefIdString() {
      return getType().isInteger() ? Integer.toString(getRefNId()) : getRefId();
    }

    public ReferenceType getType() {
      return m_type;
    }

    public String getDecorator() {
      return m_decorator;
    }

    public boolean isDefault() {
      return getNamedValues().getBoolean(NAME_DEFAULT);
    }

    /**
     * False removes the entry rather than storing "false", so "unset" and "false" cannot be told
     * apart.
     */
    public void setDefault(final boolean bDefault) {
      if (bDefault) {
        addNamedValue(NAME_DEFAULT, Boolean.TRUE.toString());
      }
      else {
        removeNamedValue(NAME_DEFAULT);
      }
    }

    /**
     * Read-only view; modifying it throws.
     */
    public Collection<CFGOReference> getChildReferences() {
      return Collections.unmodifiableCollection(m_childReferences);
    }

    /**
     * Entries are copied into this object's own list, so the caller's collection is not kept.
     */
    public void setChildReferences(final Collection<? extends CFGOReference> children) {
      CollectionUtil.copy(m_childReferences, children);
    }

    /**
     * When the type is null or nothing matches, this returns the shared immutable empty list, so
     * callers must not add to the result. A mutable list is allocated only on the first match.
     */
    public Collection<? extends CFGOReference> getChildReferences(final ReferenceType type) {
      Collection<CFGOReference> filtered = Collections.emptyList();

      if (type != null && !CollectionUtil.isEmpty(getChildReferences())) {
        for (final CFGOReference ref : getChildReferences()) {
          if (ref.getType() == type) {
            if (filtered == Collections.<CFGOReference>emptyList()) {
              filtered = new ArrayList<>();
            }
            filtered.add(ref);
          }

        }
      }
      return filtered;
    }

    public void addChildReference(final CFGOReference ref) {
      // Null is ignored silently.
      if (ref != null) {
        m_childReferences.add(ref);
      }
    }

    /**
     * Removes a reference of the specified type with the specified reference ID
     * and decorator.
     *
     * @param ref
     *          reference to remove.
     * @return  <code>true</code> if a reference was removed; <code>false</code>
     * otherwise.
     */
    public boolean removeChildReference(final CFGOReference ref) {
      if (ref != null) {
        for (final Iterator<CFGOReference> iter = m_childReferences.iterator(); iter.hasNext();) {
          final CFGOReference tmp = iter.next();
          // Matches by identity, or by equal type, ID string and decorator. The decorator
          // comparison here is case-sensitive, unlike equals(). Only the first match is removed.
          if (ref == tmp
            || ((ref.getType() == tmp.getType()
              && ref.getRefIdString().equals(tmp.getRefIdString())
              && StringUtil.areReferencesEqual(ref.getDecorator(), tmp.getDecorator())))) {
            iter.remove();
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Retrieves the named values of this item, plus the reference identifiers
     * of decorated child references keyed by their decorator.
     *
     * @return        {@link Properties} extracted.
     */
    public Properties getProperties() {
      // Each decorated child adds decorator=ID; for example, a child with decorator "hmac" and ID
      // 7 adds hmac=7. A child's key overwrites a named value with the same key, and later
      // children overwrite earlier ones.
      final Properties properties = getNamedValues().getAsProperties();
      for (final CFGOReference ref : getChildReferences()) {
        if (StringUtil.isDefined(ref.getDecorator())) {
          properties.setProperty(ref.getDecorator(), ref.getRefIdString());
        }
      }
      return properties;
    }

    /**
     * Creates an XML element representation of this item.
     *
     * @param doc
     *          document to use as a factory.
     * @return XML element.
     */
    @Override
    public Element createElement(final Document doc) {
      // The default flag is taken out of the named values around super.createElement so that it is
      // not written as a named value. It is restored straight after and written as the "default"
      // attribute below.
      final boolean bPreDefault = isDefault();

      getNamedValues().remove(NAME_DEFAULT);
      final Element elemItem = super.createElement(doc);
      setDefault(bPreDefault);

      if (getType().isInteger()) {
        XMLUtil.setAttributeNS(elemItem, Namespace.NULL, ATTR_REFID, getRefNId());

      }
      else {
        XMLUtil.setAttributeNS(elemItem, Namespace.NULL, ATTR_REFID, getRefId());

      }
      XMLUtil.setAttributeNS(elemItem, Namespace.NULL, ATTR_TYPE, getType());
      XMLUtil.setAttributeNS(elemItem, Namespace.NULL, ATTR_DECORATOR, getDecorator());
      // Uses the same false default as parsing and the validation definition.
      XMLUtil.setAttributeNS(elemItem, Namespace.NULL, ATTR_DEFAULT, isDefault(), false);

      append(elemItem, getChildReferences());
      return elemItem;
    }

    /**
     * Produces a human readable form of the contents of this object
     *
     * @param out
     *          output buffer to print object contents to.
     * @param indentLevel
     *          indent level to use to line item up attractively.
     * @return <code>out</code>.
     */
    @Override
    public StringBuilder buildString(final StringBuilder out, final int indentLevel) {
      super.buildString(out, indentLevel);

      StringUtil.toString(out, "Reference identifier", getRefIdString(), indentLevel + 1);
      StringUtil.toString(out, "Type", getType(), indentLevel + 1);
      StringUtil.toString(out, "Decorator", getDecorator(), indentLevel + 1);

      // Children are indented one level deeper than this item's own fields.
      StringUtil.toString(out, getChildReferences(), indentLevel + 2);
      return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (!super.equals(obj)) {
        return false;
      }
      if (obj instanceof CFGOReference) {
        final CFGOReference ref = (CFGOReference)obj;
        // Decorators compare ignoring case, matching hashIgnoreCase in hashCode(). The integer and
        // string IDs are both compared because the getters already blank out the unused kind.
        return StringUtil.areReferencesEqual(getRefId(), ref.getRefId())
        && (getRefNId() == ref.getRefNId())
        && (getType() == ref.getType())
        && StringUtil.areReferencesEqualIgnoreCase(getDecorator(), ref.getDecorator())
        && CollectionUtil.equals(getChildReferences(), ref.getChildReferences());
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      int hash = super.hashCode();
      // getRefIdString covers both ID kinds with one value.
      hash = HashCodeUtil.hash(hash, getRefIdString());
      hash = HashCodeUtil.hash(hash, getType());
      hash = HashCodeUtil.hashIgnoreCase(hash, getDecorator());
      hash = HashCodeUtil.hash(hash, getChildReferences());
      return hash;
    }

    /**
     * Retrieves the qualifier used to distinctly identity a validation instance.
     *
     * @return    validation qualifier as a {@link String} object.
     */
    @Override
    protected String getValidationNameQualifier() {
      // Builds "<type>=<id>", adding ",\"<decorator>\"" when a decorator is set. For example, an
      // integer type with ID 5 and decorator hmac gives "<type>=5,\"hmac\"". The "=" and the ID
      // are left out when the ID is unset, and the comma is left out when there is no ID.
      final StringBuilder outName = new StringBuilder();

      boolean bHasValue = false;

      // If we have a type, string it out.
      if (getType() != null) {
        outName.append(getType().toXml());

        if (getType().isInteger()) {
          if (getRefNId() != INVALID_NID) {
            bHasValue = true;
            outName.append('=').append(getRefNId());
          }

        }
        else {
          if (StringUtil.isDefined(getRefId())) {
            bHasValue = true;
            outName.append('=').append(getRefId());
          }
        }

      }
      else {

        // NO type, just append ID.
        if (StringUtil.isDefined(getRefId())) {
          outName.append(getRefId());
          bHasValue = true;
        }
        else if (getRefNId() != INVALID_NID){
          outName.append(getRefNId());
          bHasValue = true;
        }
      }

      // Append the quoted decorator, if any.
      if (StringUtil.isDefined(getDecorator())) {
        if (bHasValue) {
          outName.append(',');
        }
        outName.append('"').append(getDecorator()).append('"');
      }

      return outName.toString();
    }

    /**
     * Public so that containing elements can declare zero or more nested Reference children.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
        new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /** Collection of definitions used to validate XML attributes. */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
      CollectionUtil.<ValidationItem>finalCollection(
        new AttrDefEnum<>(ATTR_TYPE, Required.REQUIRED, ReferenceType.INVALID)
            .defaultValue(ReferenceType.INVALID),
        new AttrDefString(ATTR_REFID, Required.REQUIRED),
        new AttrDefString(ATTR_DECORATOR),
        new AttrDefBoolean(ATTR_DEFAULT).defaultValue(false),
        ELEMENT_DEF_ZERO_OR_MORE);

  /**
   * Retrieves a collection of {@link ValidationItem} objects that are used to
   * validate the schema of the underlying XML data.
   *
   * @param  destination {@link Collection} of {@link ValidationItem} objects
   *          where validation items will be placed. May be {@code null}.
   *
   * @return The {@link Collection} of {@link ValidationItem} objects specified
   *          by {@code destination}. If parameter {@code destination} is
   *         {@code null}, a new {@link Collection} instance will be created and
   *         retured. If {@code destination} is not {@code null}, return value
   *         is identical to parameter {@code destination} upon method exit.
   *
   * @see #VALIDATION_DEFINITIONS
   */
  @Override
  public Collection<ValidationItem> getValidationItems(
    final Collection<ValidationItem> destination
  ) {
    // This class's attribute definitions are added after the ones from the superclass.
    final Collection<ValidationItem> result =
      super.getValidationItems(destination);
    if (null != result) {
      result.addAll(VALIDATION_DEFINITIONS);
    }
    return result;
  }

  /**
   * Validates this object against schema definitions and collects all
   * validation messages.
   *
   * @param  context {@link ValidationMessages} container used to collect
   *          validation messages applicable to this instance.
   */
  @Override
  public void validate(final ValidationMessages context) {
    // try-with-resources pops the pushed context even if validation throws.
    try (ValidationMessages ctx = context.pushContext(this)) {
      super.validate(ctx);

      // A missing or INVALID type skips the ID checks, so only the type error is reported.
      if ((getType() == null) || (getType() == ReferenceType.INVALID)) {
        ctx.addError("Missing type specification.");
      }
      else if (getType().isInteger())
      {
        if (getRefNId() == INVALID_NID) {
          ctx.addError("Missing or invalid numeric reference ID");
        }
      } else if (!StringUtil.isDefined(getRefId())) {
        ctx.addError("Missing reference ID");
      }
      // Children are validated inside this element's context.
      validate(ctx, getChildReferences());
    }
  }

  /**
   * Validates that this instance has references that can be resolved by the
   * specified resolver.
   *
   * @param resolver  {@link ReferenceResolver} used to resolve all referenced
   *          objects.
   * @param context {@link ValidationMessages} container used to collect
   *          validation messages applicable to this instance.
   */
  @Override
  public void validate(
    final ReferenceResolver resolver,
    final ValidationMessages context
  ) {
    try (ValidationMessages ctx = context.pushContext(this)) {
      // Resolution is skipped when the type or ID is missing, because validate(ctx) already
      // reports those. FALSE adds an error, UNDEFINED adds a warning, and TRUE adds nothing.
      if ((getType() != null) && (getType() != ReferenceType.INVALID)) {
        if (getType().isInteger()) {
          if (getRefNId() != INVALID_NID) {
            final TernaryValue result =
              resolver.isResolvable(getRefNId(), getType());
            if (TernaryValue.FALSE == result) {
              ctx.addError(MessageFormat.format(
                MSG_UNRESOLVABLE, Integer.toString(getRefNId()), getType().toXml()));
            }
            else if (TernaryValue.UNDEFINED == result) {
              ctx.addWarning(MessageFormat.format(
                MSG_UNDETERMINABLE, Integer.toString(getRefNId()), getType().toXml()));
            }
          }
        }
        else {
          if (StringUtil.isDefined(getRefId())) {
            final TernaryValue result =
              resolver.isResolvable(getRefId(), getType());
            if (TernaryValue.FALSE == result) {
              ctx.addError(MessageFormat.format(
                MSG_UNRESOLVABLE, getRefId(), getType().toXml()));
            }
            else if (TernaryValue.UNDEFINED == result) {
              ctx.addWarning(MessageFormat.format(
                MSG_UNDETERMINABLE, getRefId(), getType().toXml()));
            }
          }
        }
      }

      // Children are resolved even when this reference's own type or ID is unusable.
      for (final CFGOReference ref : getChildReferences()) {
        ref.validate(resolver, ctx);
      }
    }
  }
}
