package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An IP port interface with two flags: one for TLS on the interface and one for TLS on traffic
 * arriving from a reverse proxy.
 */
abstract class CFGOTCPInterfaceBase extends CFGOIPPortInterface {
  /**
   * Value indicating whether communications using this interface is secured
   * using Transport Layer Security (TLS).
   */
  private static final String ATTR_TLS = "tls";

  /**
   * Value indicating whether communications from a reverse proxy using this
   * interface is secured using Transport Layer Security (TLS).
   */
  private static final String ATTR_PROXY_TLS = "proxyTls";

  /** TLS secured flag.*/
  private boolean m_tls;

  /** Reverse proxy TLS secured flag.*/
  private boolean m_proxyTls = true;

  /** Collection of definitions used to validate XML attributes. */
  private static final Collection<? extends ValidationItem>
    VALIDATION_DEFINITIONS =
      CollectionUtil.<ValidationItem>finalCollection(
        new AttrDefBoolean(ATTR_TLS).defaultValue(false),
        new AttrDefBoolean(ATTR_PROXY_TLS).defaultValue(true));

  /**
   * Retrieves a collection of {@link ValidationItem} objects that are used to
   * validate the schema of the underlying XML data.
   *
   * @param destination  {@link Collection} of {@link ValidationItem} objects
   *          where validation items will be placed. May be {@code null}.
   *
   * @return The {@link Collection} of {@link ValidationItem} objects specified
   *          by parameter {@code destination}. If parameter {@code destination}
   *          is {@code null}, a new {@link Collection} instance will be created
   *          and retured. If {@code destination} is not {@code null}, the
   *          return value is identical to parameter {@code destination} upon
   *          method exit.
   *
   * @see #VALIDATION_DEFINITIONS
   */
  @Override
  public Collection<ValidationItem> getValidationItems(
    final Collection<ValidationItem> destination
  ) {
    // This class's TLS attribute definitions are added after the ones from the superclass.
    final Collection<ValidationItem> result =
      super.getValidationItems(destination);
    if (null != result) {
      result.addAll(VALIDATION_DEFINITIONS);
    }
    return result;
  }

  /**
   * Creates a new instance.
   *
   * @param bTLS
   *          whether communications using this interface are secured using TLS.
   */
  protected CFGOTCPInterfaceBase(
    final String nodeName,
    final String strType,
    final String elementName,
    final int nPort,
    final boolean bTLS,
    final String loadFactor
  ) {
    // Only tls is taken from the caller. proxyTls keeps its field default of true.
    super(nodeName, strType, elementName, nPort, loadFactor);
    setTLS(bTLS);
  }

  /**
   * Creates a new instances from a valid XML data.
   *
   * @param elemData
   *          XML element to create a new instance from.
   */
  protected CFGOTCPInterfaceBase(final Element elemData) {
    super(elemData);
    // When the attributes are absent, tls reads as false and proxyTls as true, matching
    // VALIDATION_DEFINITIONS.
    setTLS(XMLUtil.getBooleanAttributeNS(elemData, Namespace.NULL, ATTR_TLS, false));
    setProxyTLS(XMLUtil.getBooleanAttributeNS(elemData, Namespace.NULL, ATTR_PROXY_TLS, true));
  }

  /**
   * Creates a new instance as a deep copy of a specified source object.
   *
   * @param src {@link CFGOTCPInterfaceBase} object to copy..
   */
  protected CFGOTCPInterfaceBase(final CFGOTCPInterfaceBase src) {
    super(src);
    // Both flags are copied explicitly because the superclass copy constructor does not know about
    // them.
    setTLS(src.isTLS());
    setProxyTLS(src.isProxyTLS());
  }

  public boolean isTLS() { return m_tls; }

  public void setTLS(final boolean bTLS) { m_tls = bTLS; }

  public boolean isProxyTLS() { return m_proxyTls; }

  public void setProxyTLS(final boolean bProxyTLS) { m_proxyTls = bProxyTLS; }

  /**
   * Creates an XML element containing the properties of this object.
   *
   * @param doc
   *          document to use as a factory.
   * @return XML element.
   */
  @Override
  public Element createElement(final Document doc) {
    final Element elemThis = super.createElement(doc);
    // The last arguments are the same defaults used when parsing, false and true. Keep these three
    // places in step.
    XMLUtil.setAttributeNS(elemThis, Namespace.NULL, ATTR_TLS, isTLS(), false);
    XMLUtil.setAttributeNS(elemThis, Namespace.NULL, ATTR_PROXY_TLS, isProxyTLS(), true);

    return elemThis;
  }

  /**
   * Compares this object to a specified object to determine their equality.
   *
   * @param obj
   *          object to compare this object to.
   *
   * @return <code>true</code> if the objects are equal; <code>false</code>
   *         otherwise.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (!super.equals(obj)) {
      return false;
    }

    if (obj instanceof CFGOTCPInterfaceBase) {
      final CFGOTCPInterfaceBase item = (CFGOTCPInterfaceBase)obj;

      // Both flags take part even when the interface is not a reverse proxy.
      return (isTLS() == item.isTLS())
      && (isProxyTLS() == item.isProxyTLS());
    }
    return false;
  }

  /**
   * Returns a hash code for this object.
   *
   * @return hash code.
   */
  @Override
  public int hashCode() {
    int hash = super.hashCode();
    hash = HashCodeUtil.hash(hash, isTLS());
    hash = HashCodeUtil.hash(hash, isProxyTLS());
    return hash;
  }

  /**
   * Produces a human readable form of the contents of this object.
   *
   * @return Human readable string representation of this object.
   */
  @Override
  public StringBuilder buildString(final StringBuilder sb, final int depth) {
    final StringBuilder out = super.buildString(sb, depth);
    StringUtil.toString(out, "TLS", Boolean.valueOf(isTLS()), depth + 1);
    // Reverse-proxy TLS is printed only for reverse proxies, although equals and hashCode always
    // include it.
    if (isReverseProxy()) {
      StringUtil.toString(out, "Reverse-proxy TLS", Boolean.valueOf(isProxyTLS()), depth + 1);
    }

    return out;
  }
}
