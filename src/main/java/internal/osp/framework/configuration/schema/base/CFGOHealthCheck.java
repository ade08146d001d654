/*
 * Holds a health-check configuration element that is read from and written back to XML. It has an
 * enabled flag, a notification-days count, two boolean switches, and two child lists of policies
 * and custom pings. Instances come from the public constructors, the copy constructor, or the
 * shared factory, which parses an element through the private constructor. After that, the setters
 * and aggregators edit state that createElement serialises, validate checks and equals compares.
 * Validation and the isEmpty result both depend on the enabled flag, so disabling the element
 * changes both.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.TemplateIntValue;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOHealthCheck
        extends XMLBase
        implements HasIsEnabled, HasHealthCheckConfig, HasIsEmpty {
    private static final String TAG_NAME = "HealthCheck";

    /**
     * Built once and shared; its newInstance goes through the private Element constructor, so
     * parsing always yields a fully populated instance.
     */
    private static final XMLBaseFactory<CFGOHealthCheck> FACTORY = new XMLBaseFactoryImpl<CFGOHealthCheck>(
            CFGOConstants.CFGO_NS, CFGOHealthCheck.TAG_NAME) {
        @Override
        public CFGOHealthCheck newInstance(Element el) {
            return new CFGOHealthCheck(el);
        }
    };

    public static XMLBaseFactory<CFGOHealthCheck> getFactory() {
        return CFGOHealthCheck.FACTORY;
    }

    /**
     * Validation item a parent can use to allow at most one HealthCheck child in the CFGO
     * namespace.
     */
    public static final ValidationItem ELEMENT_DEF_ZERO_OR_ONE =
            new ElementDefStaticChild(CFGOHealthCheck.TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * Enabled flag; it starts true in the no-arg and Element constructors and is read by isEmpty,
     * validate and equals.
     */
    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    /**
     * Defaults are 30 notification days and true for both switches; each value tracks whether it
     * was set explicitly, which the is...Set methods report.
     */
    private TemplateIntValue m_notificationDays = new TemplateIntValue("notificationDays", 30);
    private TemplateBooleanValue m_onHeartbeat = new TemplateBooleanValue("onHeartbeat", true);
    private TemplateBooleanValue m_onHealthCheck = new TemplateBooleanValue("onHealthCheck", true);
    /**
     * Child policies and custom pings, held in aggregators owned by this element; removal looks
     * them up by policy type or ping URL.
     */
    private final ConfigIdAggregator<CFGOHealthCheckPolicy> m_healthCheckPolicies;
    private final ConfigIdAggregator<CFGOHealthCheckCustomPing> m_healthCheckCustomPings;

    public CFGOHealthCheck() {
        super(CFGOHealthCheck.TAG_NAME, CFGOConstants.CFGO_NS);

        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
        this.m_healthCheckPolicies = new ConfigIdAggregator<>(this);
        this.m_healthCheckCustomPings = new ConfigIdAggregator<>(this);
    }

    /**
     * Starts from the no-arg defaults, then replaces both child collections with the given ones.
     */
    public CFGOHealthCheck(
            Collection<? extends CFGOHealthCheckPolicy> healthCheckPolicies,
            Collection<? extends CFGOHealthCheckCustomPing> healthCheckCustomPings) {
        this();

        setHealthCheckPolicies(healthCheckPolicies);
        setHealthCheckCustomPings(healthCheckCustomPings);
    }

    /**
     * Deep copy: the three values are copied into this object's own instances, and every child is
     * rebuilt with its copy constructor, so the copy holds new child objects rather than toCopy's.
     */
    public CFGOHealthCheck(CFGOHealthCheck toCopy) {
        super(toCopy);
        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, toCopy.getIsEnabledImpl());
        this.m_healthCheckPolicies = new ConfigIdAggregator<>(this);
        this.m_healthCheckCustomPings = new ConfigIdAggregator<>(this);

        getNotificationDaysValue().copy(toCopy.getNotificationDaysValue());
        getOnHeartbeatValue().copy(toCopy.getOnHeartbeatValue());
        getOnHealthCheckValue().copy(toCopy.getOnHealthCheckValue());
        for (CFGOHealthCheckPolicy healthCheckPolicy : toCopy.getHealthCheckPolicies()) {
            addHealthCheckPolicy(new CFGOHealthCheckPolicy(healthCheckPolicy));
        }

        for (CFGOHealthCheckCustomPing healthCheckCustomPing : toCopy.getHealthCheckCustomPings()) {
            addHealthCheckCustomPing(new CFGOHealthCheckCustomPing(healthCheckCustomPing));
        }
    }

    /**
     * Parses an element: the enabled flag defaults to true when absent, both child lists are built
     * from el through the policy and ping factories, and the three values are read from el.
     */
    private CFGOHealthCheck(Element el) {
        super(el);

        this.m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, el);
        this.m_healthCheckPolicies = new ConfigIdAggregator<>(this,
                newCollection(el, CFGOHealthCheckPolicy.getFactory()));
        this.m_healthCheckCustomPings = new ConfigIdAggregator<>(this,
                newCollection(el, CFGOHealthCheckCustomPing.getFactory()));
        getNotificationDaysValue().set(el);
        getOnHeartbeatValue().set(el);
        getOnHealthCheckValue().set(el);
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl() {
        return this.m_isEnabledImpl;
    }

    protected TemplateIntValue getNotificationDaysValue() {
        return this.m_notificationDays;
    }

    protected TemplateBooleanValue getOnHeartbeatValue() {
        return this.m_onHeartbeat;
    }

    protected TemplateBooleanValue getOnHealthCheckValue() {
        return this.m_onHealthCheck;
    }

    protected ConfigIdAggregator<CFGOHealthCheckPolicy> getHealthCheckPolicyAggregator() {
        return this.m_healthCheckPolicies;
    }

    protected ConfigIdAggregator<CFGOHealthCheckCustomPing> getHealthCheckCustomPingsAggregator() {
        return this.m_healthCheckCustomPings;
    }

    /**
     * @see HasIsEmpty#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // True only when the element is enabled, has no policies or pings, and all three values
        // report empty, so a disabled element never counts as empty.
        return isEnabled() &&
                getHealthCheckPolicyAggregator().isEmpty() &&
                getHealthCheckCustomPingsAggregator().isEmpty() &&
                getNotificationDaysValue().isEmpty() &&
                getOnHeartbeatValue().isEmpty() &&
                getOnHealthCheckValue().isEmpty();
    }

    @Override
    public boolean isEnabled() {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(boolean isEnabled) {
        getIsEnabledImpl().setEnabled(isEnabled);
    }

    @Override
    public int getNotificationDays() {
        return getNotificationDaysValue().get();
    }

    public void setNotificationDays(int days) {
        // Non-positive input falls back to 30: setNotificationDays(0) and setNotificationDays(-5)
        // both store 30, while 7 is stored as 7.
        getNotificationDaysValue().set(days <= 0 ? 30 : days);
    }

    @Override
    public boolean isNotificationDaysSet() {
        return getNotificationDaysValue().isSet();
    }

    @Override
    public boolean isOnHeartbeat() {
        return getOnHeartbeatValue().get();
    }

    public void setOnHeartbeat(boolean onHeartbeat) {
        getOnHeartbeatValue().set(onHeartbeat);
    }

    @Override
    public boolean isOnHeartbeatSet() {
        return getOnHeartbeatValue().isSet();
    }

    @Override
    public boolean isOnHealthCheck() {
        return getOnHealthCheckValue().get();
    }

    public void setOnHealthCheck(boolean onHealthCheck) {
        getOnHealthCheckValue().set(onHealthCheck);
    }

    @Override
    public boolean isOnHealthCheckSet() {
        return getOnHealthCheckValue().isSet();
    }

    public Collection<? extends CFGOHealthCheckPolicy> getHealthCheckPolicies() {
        return getHealthCheckPolicyAggregator().getValues();
    }

    public void setHealthCheckPolicies(Collection<? extends CFGOHealthCheckPolicy> healthCheckPolicies) {
        getHealthCheckPolicyAggregator().setValues(healthCheckPolicies);
    }

    public void addHealthCheckPolicy(CFGOHealthCheckPolicy healthCheckPolicy) {
        getHealthCheckPolicyAggregator().addValue(healthCheckPolicy);
    }

    /**
     * Returns true only if the aggregator handed back a removed policy for this type.
     */
    public boolean removeHealthCheckPolicy(String type) {
        return getHealthCheckPolicyAggregator().removeValue(type) != null;
    }

    /**
     * A null policy returns false; otherwise removal goes by type, so a stored policy with the
     * same type is removed even if it is a different object.
     */
    public boolean removeHealthCheckPolicy(CFGOHealthCheckPolicy healthCheckPolicy) {
        if (healthCheckPolicy != null) {
            return removeHealthCheckPolicy(healthCheckPolicy.getType());
        }
        return false;
    }

    public Collection<? extends CFGOHealthCheckCustomPing> getHealthCheckCustomPings() {
        return getHealthCheckCustomPingsAggregator().getValues();
    }

    public void setHealthCheckCustomPings(Collection<? extends CFGOHealthCheckCustomPing> healthCheckCustomPings) {
        getHealthCheckCustomPingsAggregator().setValues(healthCheckCustomPings);
    }

    public void addHealthCheckCustomPing(CFGOHealthCheckCustomPing healthCheckCustomPing) {
        getHealthCheckCustomPingsAggregator().addValue(healthCheckCustomPing);
    }

    /**
     * Returns true only if the aggregator handed back a removed ping for this URL.
     */
    public boolean removeHealthCheckCustomPing(String url) {
        return getHealthCheckCustomPingsAggregator().removeValue(url) != null;
    }

    /**
     * A null ping returns false; otherwise removal goes by its URL, which is also the ping's id.
     */
    public boolean removeHealthCheckCustomPing(CFGOHealthCheckCustomPing healthCheckCustomPing) {
        if (healthCheckCustomPing != null) {
            return removeHealthCheckCustomPing(healthCheckCustomPing.getUrl());
        }
        return false;
    }

    /**
     * Checks appended to the base items: the enabled, notificationDays, onHeartbeat and
     * onHealthCheck attributes, plus any number of policy and custom-ping children.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFS =
            CollectionUtil.finalCollection(new ValidationItem[]{ATTR_DEF_ENABLED_DEFAULT_TRUE,
                    ATTR_DEF_NOTIFICATION_DAYS,
                    ATTR_DEF_ON_HEARTBEAT,
                    ATTR_DEF_ON_HEALTHCHECK,
                    new ElementDefStaticChild(CFGOHealthCheckPolicy.getFactory().getQName(), Cardinality.ZEROORMORE),
                    new ElementDefStaticChild(CFGOHealthCheckCustomPing.getFactory().getQName(), Cardinality.ZEROORMORE)});

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> runItems) {
        // A null list from the base class is returned as is, without this class's items.
        Collection<ValidationItem> rtnList = super.getValidationItems(runItems);
        if (rtnList != null) {
            rtnList.addAll(CFGOHealthCheck.VALIDATION_DEFS);
        }
        return rtnList;
    }

    @Override
    public void validate(ValidationMessages messages) {
        // A disabled element skips every check, including the checks on its children.
        if (isEnabled()) {
            // The context is closed by try-with-resources once the checks end; disableIfError runs
            // last so it sees the messages from the base check and both child lists.
            try (ValidationMessages vm = messages.pushEntityContext(this, this.getLoggableName())) {
                super.validate(vm);
                getHealthCheckPolicyAggregator().validate(vm);
                getHealthCheckCustomPingsAggregator().validate(vm);
                ConfigUtil.disableIfError(this, vm);
            }
        }
    }

    @Override
    public Element createElement(Document document) {
        // Writes the enabled flag, then the three values, then the policy children and then the
        // ping children, in that order.
        Element el = super.createElement(document);
        getIsEnabledImpl().append(el);
        getNotificationDaysValue().append(el);
        getOnHeartbeatValue().append(el);
        getOnHealthCheckValue().append(el);
        getHealthCheckPolicyAggregator().append(el);
        getHealthCheckCustomPingsAggregator().append(el);
        return el;
    }

    @Override
    public StringBuilder buildString(StringBuilder buf, int indent) {
        // Each field is printed one level deeper than this element's own line.
        StringBuilder strBuf = super.buildString(buf, indent);
        StringUtil.toString(strBuf, getIsEnabledImpl(), indent + 1);
        StringUtil.toString(strBuf, "Notification days", getNotificationDaysValue(), indent + 1);
        StringUtil.toString(strBuf, "On heartbeat", getOnHeartbeatValue(), indent + 1);
        StringUtil.toString(strBuf, "On health check", getOnHealthCheckValue(), indent + 1);
        StringUtil.toString(strBuf, getHealthCheckPolicyAggregator(), indent + 1);
        StringUtil.toString(strBuf, getHealthCheckCustomPingsAggregator(), indent + 1);
        return strBuf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (super.equals(o) && (o instanceof CFGOHealthCheck)) {
            CFGOHealthCheck that = (CFGOHealthCheck) o;
            // Children are compared without regard to order, so the same policies listed in a
            // different order still compare equal.
            return (
                    isEnabled() == that.isEnabled() &&
                            getNotificationDaysValue().equals(that.getNotificationDaysValue()) &&
                            getOnHeartbeatValue().equals(that.getOnHeartbeatValue()) &&
                            getOnHealthCheckValue().equals(that.getOnHealthCheckValue()) &&
                            CollectionUtil.equalsIgnoreOrder(getHealthCheckPolicies(), that.getHealthCheckPolicies()) &&
                            CollectionUtil.equalsIgnoreOrder(getHealthCheckCustomPings(), that.getHealthCheckCustomPings()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the order-insensitive hash for both child lists to match equals; leaving the
        // enabled flag out still keeps equal objects hashing equal.
        int hash = 0;
        hash = HashCodeUtil.hashIgnoreOrder(hash, getHealthCheckPolicies());
        hash = HashCodeUtil.hashIgnoreOrder(hash, getHealthCheckCustomPings());
        hash = HashCodeUtil.hash(hash, getNotificationDaysValue());
        hash = HashCodeUtil.hash(hash, getOnHeartbeatValue());
        hash = HashCodeUtil.hash(hash, getOnHealthCheckValue());
        return hash;
    }
}
