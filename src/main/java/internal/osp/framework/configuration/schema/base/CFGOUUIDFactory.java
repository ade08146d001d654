/*
 * Holds the settings for a UUID generator as an XML element: the UUID version, an optional
 * hardware address or a reference to an HTTP interface, an optional persistent-storage reference,
 * and how often generator state is written. Instances come from the element-reading constructor
 * through FACTORY, from the no-argument constructor, or as copies, and all three pass values
 * through the same setters so defaults and clamping apply alike. The setters keep the hardware
 * address and the HTTP interface reference from both being set, and validate reports an error if
 * both still are. createElement and buildString turn the state back into XML and text.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOUUIDFactory extends XMLBase implements HasReferenceValidation, HasIsEnabled {
   private static final String TAG_NAME = "UUIDFactory";

   private static final String ATTR_VERSION = "version";
   private static final String ATTR_HARDWARE_ADDRESS = "hardwareAddress";
   private static final String ATTR_WRITE_STATE_INTERVAL = "writeStateInterval";

   private static final UUIDVersion DEFAULT_VERSION = UUIDVersion.V4;
   /**
    * One minute in milliseconds, 60000; being above 60, it is never rescaled as minutes by
    * setWriteStateInterval.
    */
   private static final long DEFAULT_WRITE_STATE_INTERVAL = 60 * 1000L;
   /**
    * Used only as the replacement for zero or negative intervals; positive values below it are not
    * raised.
    */
   private static final long MINIMUM_WRITE_STATE_INTERVAL = 100;
   /**
    * One hour, 3600000 ms; longer intervals are cut down to it, and it is also the top of the
    * validation range.
    */
   private static final long MAXIMUM_WRITE_STATE_INTERVAL = 3600 * 1000L;

   /**
    * The reference manager built in each constructor accepts only these two reference types.
    */
   private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES = CollectionUtil.finalCollection(ReferenceType.HTTP_INTERFACE, ReferenceType.PERSISTENT_STORAGE);

   /**
    * Turns elements with the UUIDFactory tag into instances through the private element
    * constructor.
    */
   private static final XMLBaseFactory<CFGOUUIDFactory> FACTORY = new CFGOFactoryBase<CFGOUUIDFactory>(TAG_NAME) {
      @Override
      public CFGOUUIDFactory newInstance(final Element element) {
         return new CFGOUUIDFactory(element);
      }
   };

   public static XMLBaseFactory<CFGOUUIDFactory> getFactory() {
      return FACTORY;
   }

   /**
    * Must stay below FACTORY: static fields initialize in textual order, so getFactory() would
    * still return null here otherwise.
    */
   public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

   private final ReferenceManager m_referenceManager;
   private final XmlHasIsEnabledImpl m_isEnabledImpl;

   private UUIDVersion m_version;
   private byte[] m_hardwareAddress;
   private long m_writeStateInterval;

   public CFGOUUIDFactory() {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      m_writeStateInterval = DEFAULT_WRITE_STATE_INTERVAL;
      m_referenceManager = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
      // Passing null makes setVersion store the default, V4.
      setVersion(null);
   }

   public CFGOUUIDFactory(final CFGOUUIDFactory source) {
      super(source);
      m_referenceManager = new ReferenceManager(this, source.getReferenceManager());
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, source.getIsEnabledImpl());
      // Values pass through the setters after the references were copied, so a non-empty hardware
      // address from the source clears the copied HTTP interface reference again.
      setVersion(source.getVersion());
      setHardwareAddress(source.getHardwareAddress());
      setWriteStateInterval(source.getWriteStateInterval());
   }

   private CFGOUUIDFactory(final Element element) {
      super(element);
      m_writeStateInterval = DEFAULT_WRITE_STATE_INTERVAL;
      m_referenceManager = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES, element);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
      // A missing version attribute yields DEFAULT_VERSION.
      setVersion(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_VERSION, DEFAULT_VERSION));
      final String hexHardwareAddress = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_HARDWARE_ADDRESS);
      try {
         // An invalid hardwareAddress does not abort construction; the text is recorded as a
         // construction error, and the address stays null because the setter clears it before
         // parsing.
         setHardwareAddress(hexHardwareAddress);
      } catch (final IllegalArgumentException e) {
         getConstructionMessages().addConstructionError("Invalid " + ATTR_HARDWARE_ADDRESS + " value: " + hexHardwareAddress);
      }
      // The attribute is read as a millisecond period with default 60000, and whether the raw text
      // carries a unit suffix is passed on, so a bare number of 60 or less is read as minutes: "5"
      // becomes 300000 ms.
      setWriteStateInterval(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL, TimeUnit.MILLISECONDS, DEFAULT_WRITE_STATE_INTERVAL),
                            DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL)));
   }

   protected ReferenceManager getReferenceManager() {
      return m_referenceManager;
   }

   protected XmlHasIsEnabledImpl getIsEnabledImpl() {
      return m_isEnabledImpl;
   }

   @Override
   public boolean isEnabled() {
      return getIsEnabledImpl().isEnabled();
   }

   public void setEnabled(final boolean enabled) {
      getIsEnabledImpl().setEnabled(enabled);
   }

   @Override
   public boolean isEmpty() {
      // True only when every value is at its default: version V4, no references, no hardware
      // address and a 60000 ms interval; the enabled flag is not consulted.
      return ((getVersion() == DEFAULT_VERSION) &&
            getReferenceManager().isEmpty() &&
            ArrayUtil.isEmpty(getHardwareAddress()) &&
            (getWriteStateInterval() == DEFAULT_WRITE_STATE_INTERVAL));
   }

   public UUIDVersion getVersion() {
      return m_version;
   }

   public void setVersion(final UUIDVersion version) {
      // A null argument falls back to V4, so the version is never null.
      m_version = (version != null) ? version : DEFAULT_VERSION;
   }

   public String getHttpInterfaceRefId() {
      return getReferenceManager().getSingletonRefId(ReferenceType.HTTP_INTERFACE);
   }

   /**
    * Any existing HTTP interface reference is removed first, and a null or undefined id leaves it
    * removed; a defined id also drops the hardware address, since only one of the two may be set.
    */
   public void setHttpInterfaceRefId(final String id) {
      getReferenceManager().clear(ReferenceType.HTTP_INTERFACE);
      if (StringUtil.isDefined(id)) {
         getReferenceManager().setSingletonRefId(id, ReferenceType.HTTP_INTERFACE);
         // This does not loop back here: a null array skips the call to setHttpInterfaceRefId.
         setHardwareAddress((byte[])null);
      }
   }

   public String getStorageProviderRefId() {
      return getReferenceManager().getSingletonRefId(ReferenceType.PERSISTENT_STORAGE);
   }

   /**
    * Replaces the persistent-storage reference; a null or undefined id just removes it.
    */
   public void setStorageProviderRefId(final String id) {
      getReferenceManager().clear(ReferenceType.PERSISTENT_STORAGE);
      if (StringUtil.isDefined(id)) {
         getReferenceManager().setSingletonRefId(id, ReferenceType.PERSISTENT_STORAGE);
      }
   }

   public byte[] getHardwareAddress() {
      return m_hardwareAddress;
   }

   public void setHardwareAddress(final byte[] hardwareAddress) {
      // An empty array is stored as null.
      m_hardwareAddress = (!ArrayUtil.isEmpty(hardwareAddress) ? hardwareAddress : null);
      // A non-empty address removes the HTTP interface reference; that call passes null, which
      // only clears, so the two setters do not recurse.
      if (!ArrayUtil.isEmpty(hardwareAddress)) {
         setHttpInterfaceRefId(null);
      }
   }

   /**
    * Clears the address, then reads the text as hex, falling back to base64 only when hex parsing
    * throws InvalidParameterException, so text that parses as hex is never read as base64. If both
    * fail, IllegalArgumentException is thrown and the address stays null. The decoded bytes go
    * straight into the field, so unlike the byte-array setter this leaves the HTTP interface
    * reference in place.
    */
   public void setHardwareAddress(final String hardwareAddressValue) throws IllegalArgumentException {
      setHardwareAddress((byte[])null);
      if (StringUtil.isDefined(hardwareAddressValue)) {
         try {
            m_hardwareAddress = HexUtil.hexToBytes(hardwareAddressValue);
         } catch (final InvalidParameterException ipe) {
            try {
               m_hardwareAddress = Base64Util.decode(hardwareAddressValue);
            } catch (final IllegalArgumentException iae2) {
               throw new IllegalArgumentException("Value must be long base64- or ASCII hex-encoded");
            }
         }
      }
   }

   public long getWriteStateInterval() {
      return m_writeStateInterval;
   }

   /**
    * The value is treated as unsuffixed, so 1 to 60 count as minutes: 2 becomes 120000 ms.
    */
   public void setWriteStateInterval(final long millis) {
      setWriteStateInterval(millis, false);
   }

   /**
    * Steps run in order: zero or negative becomes 100, an unsuffixed value of 60 or less is
    * multiplied by 60000, and anything above 3600000 is capped. For example, unsuffixed 0 becomes
    * 100 and stays 100 ms because 100 is above 60, unsuffixed 90 stays 90 ms, and suffixed 7200000
    * becomes 3600000.
    */
   protected void setWriteStateInterval(final long duration, final boolean suffixedPeriod) {
      long durationRemaining = duration;
      if (durationRemaining <= 0) {
         durationRemaining = MINIMUM_WRITE_STATE_INTERVAL;
      }
      if (!suffixedPeriod && (durationRemaining <= 60)) {
         durationRemaining *= 60 * 1000L;
      }
      if (durationRemaining > MAXIMUM_WRITE_STATE_INTERVAL) {
         durationRemaining = MAXIMUM_WRITE_STATE_INTERVAL;
      }
      m_writeStateInterval = durationRemaining;
   }

   /**
    * Schema rules for this element: enabled defaulting to true, version defaulting to V4,
    * free-text hardware address, an interval from 1 to 3600000 read as a millisecond period with
    * default 60000, and any number of reference children.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
         ATTR_DEF_ENABLED_DEFAULT_TRUE,
         new AttrDefEnum<>(ATTR_VERSION, DEFAULT_VERSION).defaultValue(DEFAULT_VERSION),
         new AttrDefString(ATTR_HARDWARE_ADDRESS),
         new AttrDefLong(ATTR_WRITE_STATE_INTERVAL, 1L, MAXIMUM_WRITE_STATE_INTERVAL)
               .period(TimeUnit.MILLISECONDS)
               .defaultValue(DEFAULT_WRITE_STATE_INTERVAL),
         CFGOReference.ELEMENT_DEF_ZERO_OR_MORE);

   @Override
   public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> into) {
      Collection<ValidationItem> items = super.getValidationItems(into);
      // The items are added only when the superclass returns a collection; a null result is passed
      // through.
      if (items != null) {
         items.addAll(VALIDATION_ITEMS);
      }
      return items;
   }

   @Override
   public void validate(final ValidationMessages messages) {
      // Disabled instances are skipped entirely; messages go into a context nested under this
      // entity.
      if (isEnabled()) {
         try (final ValidationMessages vm = messages.pushNestedEntityContext(this)) {
            super.validate(vm);
            // Only V1 and V4 are accepted; any other version is reported by its XML name.
            switch (getVersion()) {
               case V1:
               case V4:
                  break;

               default:
                  vm.addError("UUID version is not supported: " + getVersion().toXml());
                  break;
            }
            // Both can still be present, for example after reading an element, because the string
            // hardware-address setter leaves references untouched.
            if (!ArrayUtil.isEmpty(getHardwareAddress()) && StringUtil.isDefined(getHttpInterfaceRefId())) {
               vm.addError("Only one of a reference to an HTTP interface or a hardware address may be specified.");
            }
            // For V1 a given hardware address is checked by UUIDFactory and its message becomes an
            // error; for V4 the address and the HTTP reference are only noted as ignored.
            if (getVersion() == UUIDVersion.V1) {
               if (!ArrayUtil.isEmpty(getHardwareAddress())) {
                  try {
                     UUIDFactory.validateHardwareAddress(getHardwareAddress());
                  } catch (final IllegalArgumentException e) {
                     vm.addError(e.getMessage());
                  }
               }
            } else if (getVersion() == UUIDVersion.V4) {
               if (!ArrayUtil.isEmpty(getHardwareAddress())) {
                  vm.addInformation("Version 4 (random) UUID is specified; hardware address will be ignored.");
               }
               if (StringUtil.isDefined(getHttpInterfaceRefId())) {
                  vm.addInformation("Version 4 (random) UUID is specified;  referenced HTTP interface will be ignored.");
               }
            }
            // Runs last so that ConfigUtil.disableIfError sees every message added for this entity
            // above.
            ConfigUtil.disableIfError(this, vm);
         }
      }
   }

   @Override
   public void validate(final ReferenceResolver resolver, final ValidationMessages messages) {
      if (isEnabled()) {
         try (final ValidationMessages vm = messages.pushNestedEntityContext(this)) {
            // General reference validation runs first, then the optional-singleton checks for the
            // HTTP interface and persistent-storage types.
            getReferenceManager().validate(resolver, vm);
            getReferenceManager().validateOptionalSingleton(resolver, vm, ReferenceType.HTTP_INTERFACE);
            getReferenceManager().validateOptionalSingleton(resolver, vm, ReferenceType.PERSISTENT_STORAGE);
            ConfigUtil.disableIfError(this, vm);
         }
      }
   }

   @Override
   protected void firstContent(Element element) {
      super.firstContent(element);
      // References are written as child content right after whatever the superclass adds first.
      append(element, getReferenceManager());
   }

   @Override
   public Element createElement(final Document document) {
      final Element element = super.createElement(document);
      getIsEnabledImpl().append(element);
      // The version is passed with V4 as its default; the hardware address is written only if
      // present, and always as base64 even when it was read from hex.
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VERSION, getVersion(), DEFAULT_VERSION);
      if (!ArrayUtil.isEmpty(getHardwareAddress())) {
         XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HARDWARE_ADDRESS, Base64Util.encode(getHardwareAddress()));
      }
      // The interval is written as a millisecond period, with 60000 given as its default.
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL, TimeUnit.MILLISECONDS, getWriteStateInterval(), DEFAULT_WRITE_STATE_INTERVAL);
      return element;
   }

   @Override
   public StringBuilder buildString(final StringBuilder into, final int indent) {
      final StringBuilder sb = super.buildString(into, indent);
      StringUtil.toString(sb, getIsEnabledImpl(), indent + 1);
      StringUtil.toString(sb, "Version", getVersion(), indent + 1);
      StringUtil.toString(sb, getReferenceManager(), indent + 1);
      if (!ArrayUtil.isEmpty(getHardwareAddress())) {
         StringUtil.toString(sb, "Hardware address", HexUtil.bytesToHex(getHardwareAddress()), indent + 1);
      }
      // The interval is listed only for versions that UUIDFactory reports as needing state.
      if (UUIDFactory.doesVersionRequireState(getVersion())) {
         StringUtil.toStringPeriod(sb, "Write state interval", getWriteStateInterval(), indent + 1);
      }
      return sb;
   }
}
