package internal.osp.framework.configuration.schema.cluster;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefIPAddress;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.AttrDefUDPPort;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasApplyTemplate;
import internal.atlaslite.jcce.xml.TemplateIntValue;
import internal.atlaslite.jcce.xml.TemplateStringValue;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the configuration items for the cluster multicast channel. Also
 * provides template support for applying base representation settings.
 * <p>
 * Use one of the default constructors to create a new configurable object or
 * use the factory method to create an existing (or write protected) object.
 *
 */
public class CFGOMulticastChannel extends XMLBase implements HasApplyTemplate<CFGOMulticastChannel> {
  // MulticastChannel item constants
  private static final String TAG_NAME = "MulticastChannel";

  /**
   * These attribute names are shared by the template values below and by VALIDATION_ITEMS, so
   * renaming one changes the XML attribute that is read and written.
   */
  private static final String ATTR_GROUP_ADDRESS = "groupAddress";
  private static final String ATTR_PORT = "port";

  private static final String ATTR_SEND_ADDRESS = "sendAddress";
  private static final String ATTR_RECEIVE_BUFFER_SIZE = "receiveBufferSize";

  private static final String DEFAULT_MULTICAST_GROUP_ADDR = "239.255.255.1";
  private static final int DEFAULT_UDP_PORT = 50505;

  private static final String DEFAULT_RECEIVE_BUFFER_SIZE = "64K";
  /**
   * Must stay equal to DEFAULT_RECEIVE_BUFFER_SIZE resolved by getReceiveBufferSize: "64K" is 64 *
   * 1024 = 65536.
   */
  private static final int DEFAULT_RECEIVE_BUFFER_SIZE_BYTES = 65536;
  /**
   * The 1024-byte floor is applied both when reading and when setting the receive buffer size.
   */
  private static final int MIN_RECEIVE_BUFFER_SIZE = 1024;

  /**
   * Elements read through this factory go through the private element constructor, giving
   * represented (read-only) instances.
   */
  private static final XMLBaseFactory<CFGOMulticastChannel> FACTORY =
      new XMLBaseFactoryImpl<CFGOMulticastChannel>(CFGOConstants.CFGO_NS, TAG_NAME) {
        @Override
        public CFGOMulticastChannel newInstance(Element element) {
          return new CFGOMulticastChannel(element);
        }
      };
  /**
   * Zero or an instance of this type.
   */
  public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(FACTORY.getQName(), Cardinality.ZEROORONE);

  /**
   * Returns the {@link XMLBaseFactory} implementation used for creating new
   * {@link CFGOMulticastChannel} objects.
   *
   * @return the xml factory for creating new CFGOMulticastChannel objects.
   */
  public static XMLBaseFactory<CFGOMulticastChannel> getFactory() {
    return FACTORY;
  }

  private final TemplateStringValue m_groupAddress = new TemplateStringValue(ATTR_GROUP_ADDRESS, DEFAULT_MULTICAST_GROUP_ADDR);
  private final TemplateIntValue m_port = new TemplateIntValue(ATTR_PORT, DEFAULT_UDP_PORT);
  private final TemplateStringValue m_sendAddress = new TemplateStringValue(ATTR_SEND_ADDRESS);
  private final TemplateStringValue m_receiveBufferSize = new TemplateStringValue(ATTR_RECEIVE_BUFFER_SIZE, DEFAULT_RECEIVE_BUFFER_SIZE);

  /**
   * Constructor to create a new, configurable MulticastChannel instance.
   */
  public CFGOMulticastChannel() {
    // Instantiate the base class
    super(TAG_NAME, CFGOConstants.CFGO_NS);
  }

  /**
   * Constructor to create a new, configurable MulticastChannel instance as a
   * copy of an existing MulticastChannel instance.
   *
   * @param other
   *          the multicast channel to copy from.
   */
  public CFGOMulticastChannel(final CFGOMulticastChannel other) {
    // Instantiate the base class
    super(other);

    // Copy the template typed values. NOTE: This needs to be done here because
    // of ordering issues with the superclass construction.
    getGroupAddressValue().copy(other.getGroupAddressValue());
    // Subclass field initializers run only after super(other) returns, so the template values can
    // be filled only here; a template field added to the class but not copied here keeps its
    // default in the copy.
    getPortValue().copy(other.getPortValue());
    getSendAddressValue().copy(other.getSendAddressValue());
    getReceiveBufferSizeValue().copy(other.getReceiveBufferSizeValue());
  }

  /**
   * Constructor to create a represented (read-only) instance for the specified
   * xml element.
   *
   * @param element
   *          the element instance to be represented.
   */
  private CFGOMulticastChannel(final Element element) {
    // Instantiate the base class
    super(element);

    // Initialize the template typed values. NOTE: This needs to be done here
    // because of ordering issues with the superclass construction.
    getGroupAddressValue().set(element);
    // Each template value added to the class must also be read from the element here, or
    // represented instances ignore that attribute.
    getPortValue().set(element);
    getSendAddressValue().set(element);
    getReceiveBufferSizeValue().set(element);
  }

  /**
   * Returns the {@link TemplateStringValue} instance managing the multicast
   * group address value.
   *
   * @return the TemplateStringValue instance managing the multicast group
   *         address.
   */
  protected TemplateStringValue getGroupAddressValue() {
    return m_groupAddress;
  }

  /**
   * Returns the {@link TemplateIntValue} instance managing the UDP port.
   *
   * @return the TemplateIntValue instance managing the UDP port.
   */
  protected TemplateIntValue getPortValue() {
    return m_port;
  }

  /**
   * Returns the {@link TemplateStringValue} instance managing the multicast
   * send address.
   *
   * @return the TemplateStringValue instance managing the multicast send
   *         address.
   */
  protected TemplateStringValue getSendAddressValue() {
    return m_sendAddress;
  }

  /**
   * Returns the {@link TemplateStringValue} instance managing the multicast
   * receive buffer size.
   *
   * @return the TemplateStringValue instance managing the multicast receive
   *         buffer size.
   */
  protected TemplateStringValue getReceiveBufferSizeValue() {
    return m_receiveBufferSize;
  }

  /**
   * Determine if the multicast channel template has all of its items unspecified
   * or not.
   */
  @Override
  public boolean isEmpty() {
    // Any one specified item makes the channel non-empty.
    return getGroupAddressValue().isEmpty() && getPortValue().isEmpty() && getSendAddressValue().isEmpty() &&
        getReceiveBufferSizeValue().isEmpty();
  }

  /**
   * Apply the template items to this item if not already set in this item.
   *
   * @param template
   *          the template items to be applied and set to this item.
   */
  @Override
  public void applyTemplate(final CFGOMulticastChannel template) {
    // Apply the template settings to this object if not defined in this instance
    getGroupAddressValue().applyTemplate(template.getGroupAddressValue());
    // The template must not be null; its first getter call would throw a NullPointerException.
    getPortValue().applyTemplate(template.getPortValue());
    getSendAddressValue().applyTemplate(template.getSendAddressValue());
    getReceiveBufferSizeValue().applyTemplate(template.getReceiveBufferSizeValue());
  }

  /**
   * Returns the multicast group address. If not configured or blank, may be
   * <code>null</code> or empty.
   *
   * @return the multicast group address.
   */
  public String getGroupAddress() {
    return getGroupAddressValue().get();
  }

  /**
   * Sets the multicast group address. If not configured or blank, may be
   * <code>null</code> or empty.
   *
   * @param groupAddress
   *          the multicast group address value to set.
   */
  public void setGroupAddress(final String groupAddress) {
    getGroupAddressValue().set(groupAddress);
  }

  /**
   * Returns the UDP port to use for locating and/or joining, a cluster via
   * multicast. This value should be in the range of 0-65535, but if zero or less
   * than zero, the item is assumed to be not configured.
   *
   * @return the UDP port to use for cluster operations.
   */
  public int getPort() {
    return getPortValue().get();
  }

  /**
   * Sets the UDP port to use for locating and/or joining, a cluster via
   * multicast. This value should be in the range of 0-65535, but if zero or less
   * than zero, assumed to be not configured.
   *
   * @param port
   *          the UDP port to use for cluster operations.
   */
  public void setPort(final int port) {
    getPortValue().set(port);
  }

  /**
   * Returns the NIC address to use as the source address for multicast
   * transmissions. If not configured or blank, may be <code>null</code> or
   * empty.
   *
   * @return the multicast transmission NIC address.
   */
  public String getSendAddress() {
    return getSendAddressValue().get();
  }

  /**
   * Sets the NIC address to use as the source address for multicast
   * transmissions. If not configured or blank, may be <code>null</code> or
   * empty.
   *
   * @param sendAddress
   *          the multicast transmission NIC address to set.
   */
  public void setSendAddress(final String sendAddress) {
    getSendAddressValue().set(sendAddress);
  }

  /**
   * Returns the size of the underlying network layer's UDP receive buffer. This
   * value is used by the low-level multicast sockets when creating and joining
   * the multicast group.
   *
   * @return the size of the underlying network layer's UDP receive buffer used
   *         by the low-level multicast sockets.
   */
  public int getReceiveBufferSize() {
    // Get the configured value
    String config = getReceiveBufferSizeValue().get();
    // An unset or undefined value takes the same path as the literal "64K" and resolves to 65536
    // bytes.
    if (!StringUtil.isDefined(config)) {
      // Use the default receive buffer size
      config = DEFAULT_RECEIVE_BUFFER_SIZE;
    }

    // See if there is a unit identifier
    int units = 1;

    // A lone "K" or "k" is not stripped, so it fails to parse and falls back to the default.
    if (config.length() > 1) {
      if (config.charAt(config.length() - 1) == 'K') {
        // Use binary KB
        units = 1024;

        config = config.substring(0, config.length() - 1);
      }
      else if (config.charAt(config.length() - 1) == 'k') {
        // Use decimal KB
        units = 1000;

        config = config.substring(0, config.length() - 1);
      }
    }

    // See if there is an integer to process
    int bufferSize;

    // For example "64K" gives 65536, "64k" gives 64000 and "128" gives 128, which is then raised
    // to 1024. Unparseable text such as "64M" or "64 K" gives 65536.
    try {
      // Compute the size using the units specified
      bufferSize = Integer.parseInt(config) * units;
    }
    catch (final NumberFormatException nfe) {
      // Unable to process the specified value, so use the default of 64KB
      bufferSize = DEFAULT_RECEIVE_BUFFER_SIZE_BYTES;
    }

    // Constrain to not be any smaller than 1KB
    if (bufferSize < MIN_RECEIVE_BUFFER_SIZE) {
      // Use the minimum size
      bufferSize = MIN_RECEIVE_BUFFER_SIZE;
    }

    // Return the resolved size
    return bufferSize;
  }

  /**
   * Sets the size of the underlying network layer's UDP receive buffer. This
   * value is used by the low-level multicast sockets when creating and joining
   * the multicast group.
   *
   * @param bufferSize
   *          the size of the underlying network layer's UDP receive buffer used
   *          by the low-level multicast sockets.
   */
  public void setReceiveBufferSize(final int bufferSize) {
    // Verify the buffer size to be set
    int newBufferSize = bufferSize;

    // A negative size stores the default as "64K"; a size from 0 to 1023 stores "1K".
    if (newBufferSize < 0) {
      // Now using the default size
      newBufferSize = DEFAULT_RECEIVE_BUFFER_SIZE_BYTES;
    }
    else {
      // Validate that the size is not less than the minimum
      if (newBufferSize < MIN_RECEIVE_BUFFER_SIZE) {
        newBufferSize = MIN_RECEIVE_BUFFER_SIZE;
      }
    }

    // Generate a string representation of the new buffer size
    String receiveBufferSize;

    // The 1024 suffix is tried first so that getReceiveBufferSize returns exactly the value set:
    // 65536 is stored as "64K", 5000 as "5k", 1500 as "1500", and 1024000 as "1000K".
    if ((newBufferSize % 1024) == 0) {
      receiveBufferSize = Integer.toString(newBufferSize / 1024) + 'K';
    }
    else if ((newBufferSize % 1000) == 0) {
      receiveBufferSize = Integer.toString(newBufferSize / 1000) + 'k';
    }
    else {
      receiveBufferSize = Integer.toString(newBufferSize);
    }

    // Set the receive buffer size
    getReceiveBufferSizeValue().set(receiveBufferSize);
  }

  /**
   * Validate the MulticastChannel item. A configured multicast group address
   * must be a multicast address; an unset group address or port is reported as
   * information only.
   */
  @Override
  public void validate(final ValidationMessages messages) {
    // items is closed when this block exits, even if a check below throws.
    try (ValidationMessages items = messages.pushContext(this)) {
      super.validate(items);

      // Verify the multicast group address
      if (!getGroupAddressValue().isSet() || !StringUtil.isDefined(getGroupAddress())) {
        // NOT AN ERROR as other objects may be providing a group address to be
        // used
        items.addInformation("The default multicast group for the enclosing type will be used.");
      }
      else if (getGroupAddressValue().isSet() && (NetAddressUtil.isIPv4(getGroupAddress()) || NetAddressUtil.isIPv6(getGroupAddress()))) {
        // Verify that the configured address is an address that may be used as a
        // multicast group
        try {
          // Only a set IPv4 or IPv6 literal reaches this check; a set value that is neither gets
          // no group-address message. Because the value is a literal, getByName performs no name
          // lookup.
          if (!InetAddress.getByName(getGroupAddress()).isMulticastAddress()) {
            // In mitigation mode validation changes this object, replacing the group address with
            // the default.
            if (items.isMitigateErrors()) {
              // Use a warning rather than an error to mitigate the problem
              items.addWarning("Specified group address is not a multicast address: " + getGroupAddress() + ". The default multicast group " +
                  DEFAULT_MULTICAST_GROUP_ADDR + " will be used.");

              // The warning is built before the address is replaced, so it reports the rejected
              // value.
              setGroupAddress(DEFAULT_MULTICAST_GROUP_ADDR);
            }
            else {
              items.addError("Specified group address is not a multicast address: " + getGroupAddress());
            }
          }
        }
        catch (final UnknownHostException unknownHost) {
          if (items.isMitigateErrors()) {
            items.addWarning("Unable to resolve multicast group address: " + getGroupAddress() + ". The default multicast group " +
                DEFAULT_MULTICAST_GROUP_ADDR + " will be used.");

            // As above, the message keeps the unresolved value because it is built before the
            // reset.
            setGroupAddress(DEFAULT_MULTICAST_GROUP_ADDR);
          }
          else {
            items.addError("Unable to resolve multicast group address: " + getGroupAddress());
          }
        }
      }

      // Verify that the UDP port is a value that is set
      if (!getPortValue().isSet() || getPort() <= 0) {
        // NOT AN ERROR as other objects may be providing a port to be used
        items.addInformation("The default port " + DEFAULT_UDP_PORT + " will be used.");
      }
    }
  }

  /**
   * The receive buffer size is checked only as a string here; an unparseable value is accepted and
   * later resolves to 65536 bytes.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_ITEMS =
      CollectionUtil.finalCollection(new AttrDefItem[] {
        new AttrDefIPAddress(ATTR_GROUP_ADDRESS).defaultValue(DEFAULT_MULTICAST_GROUP_ADDR),
        new AttrDefUDPPort(ATTR_PORT).defaultValue(DEFAULT_UDP_PORT),
        new AttrDefIPAddress(ATTR_SEND_ADDRESS),
        new AttrDefString(ATTR_RECEIVE_BUFFER_SIZE)
    });

  @Override
  public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
    final Collection<ValidationItem> itemList = super.getValidationItems(items);
    // When the base class returns null, nothing is added and null is returned.
    if (itemList != null) {
      itemList.addAll(VALIDATION_ITEMS);
    }

    return itemList;
  }

  @Override
  public Element createElement(final Document document) {
    final Element element = super.createElement(document);

    getGroupAddressValue().append(element);
    getPortValue().append(element);
    getSendAddressValue().append(element);
    getReceiveBufferSizeValue().append(element);

    return element;
  }

  @Override
  public int hashCode() {
    // Include the attribute values and the child items
    int multicastHash = 0;

    // Hashes the same four values that equals compares, so equal channels get equal hash codes.
    multicastHash = HashCodeUtil.hash(multicastHash, getGroupAddressValue());
    multicastHash = HashCodeUtil.hash(multicastHash, getPortValue());
    multicastHash = HashCodeUtil.hash(multicastHash, getSendAddressValue());
    multicastHash = HashCodeUtil.hash(multicastHash, getReceiveBufferSizeValue());

    return multicastHash;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      // Represent the same object
      return true;
    }

    // Determine if the object to be compared is the same type
    if (object instanceof CFGOMulticastChannel) {
      // Only the four template values are compared; base-class state is not compared, which
      // matches hashCode.
      return getGroupAddressValue().equals(((CFGOMulticastChannel)object).getGroupAddressValue()) &&
          getPortValue().equals(((CFGOMulticastChannel)object).getPortValue()) &&
          getSendAddressValue().equals(((CFGOMulticastChannel)object).getSendAddressValue()) &&
          getReceiveBufferSizeValue().equals(((CFGOMulticastChannel)object).getReceiveBufferSizeValue());
    }

    // Not the same type
    return false;
  }

  @Override
  public StringBuilder buildString(final StringBuilder builder, final int indent) {
    final StringBuilder buffer = super.buildString(builder, indent);

    // Output the values of each of the template settings
    if (getGroupAddressValue().isSet() && StringUtil.isDefined(getGroupAddress())) {
      // Show the configured multicast group address
      StringUtil.toString(buffer, "Group address", getGroupAddress(), indent + 1);
    }
    else {
      // Show the default to be used
      StringUtil.toString(buffer, "Group address", "<default>", indent + 1);
    }

    // A port of zero or less is shown as the default, matching the check in validate.
    if (getPortValue().isSet() && getPort() > 0) {
      // Show the configured port
      StringUtil.toString(buffer, "Port", Integer.valueOf(getPort()), indent + 1);
    }
    else {
      // Show the default to be used
      StringUtil.toString(buffer, "Port", "<default>", indent + 1);
    }

    if (getSendAddressValue().isSet() && StringUtil.isDefined(getSendAddress())) {
      // Show the configured send address
      StringUtil.toString(buffer, "Send address", getSendAddress(), indent + 1);
    }
    else {
      // Show the default to be used
      StringUtil.toString(buffer, "Send address", "<default>", indent + 1);
    }

    // Any set value is shown as its resolved size, so an unparseable value appears as 65536 and a
    // small one as 1024.
    if (getReceiveBufferSizeValue().isSet()) {
      // Show the configured receive buffer size
      StringUtil.toStringSize(buffer, "Receive buffer size", getReceiveBufferSize(), indent + 1);
    }
    else {
      // Show the default to be used
      StringUtil.toString(buffer, "Receive buffer size", "<default>", indent + 1);
    }

    // Return the string buffer
    return buffer;
  }
}
