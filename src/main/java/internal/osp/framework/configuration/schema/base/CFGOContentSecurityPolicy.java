/*
 * Models an optional ContentSecurityPolicy element whose only data is a boolean enabled attribute
 * that defaults to true. Instances come from the shared FACTORY when reading a DOM element, from
 * the no-argument constructor, or by copying another instance, and each path fills the same
 * TemplateBooleanValue. Writing, printing and validation each extend the XMLBase behaviour by
 * adding the enabled value after the superclass's work, and validation runs only while the policy
 * counts as enabled.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOContentSecurityPolicy extends XMLBase implements HasIsEnabled  {

    private static final String TAG_NAME = "ContentSecurityPolicy";

    /**
     * A single shared factory; its newInstance reaches the private Element constructor, so parsing
     * from DOM goes through here.
     */
    private static final XMLBaseFactory<CFGOContentSecurityPolicy> FACTORY = new XMLBaseFactoryImpl<CFGOContentSecurityPolicy>(
            CFGOConstants.CFGO_NS, TAG_NAME) {
        @Override
        public CFGOContentSecurityPolicy newInstance(Element element) {
            return new CFGOContentSecurityPolicy(element);
        }
    };

    public static XMLBaseFactory<? extends CFGOContentSecurityPolicy> getFactory() {
        return FACTORY;
    }

    /**
     * Built during static initialisation from getFactory(), so it relies on FACTORY being
     * declared, and thus initialised, above it; moved higher, getFactory() would still return null
     * here.
     */
    public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Has DEFAULT_ENABLED as its default; isEmpty and isEnabledSet look at whether it was
     * explicitly set, not at its value.
     */
    private final TemplateBooleanValue m_enabled = new TemplateBooleanValue("enabled", DEFAULT_ENABLED);

    public CFGOContentSecurityPolicy() {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGOContentSecurityPolicy(CFGOContentSecurityPolicy me) {
        super(me);
        getEnabledValue().copy(me.getEnabledValue());
    }

    private CFGOContentSecurityPolicy(Element element) {
        super(element);
        getEnabledValue().set(element);
    }

    protected TemplateBooleanValue getEnabledValue() {
        return m_enabled;
    }

    @Override
    public boolean isEnabled() {
        // Both conditions must hold: the attribute must be true and no DisableItem markup may be
        // attached, so that markup switches the policy off even when enabled is true.
        return (getEnabledValue().get() && getMarkupItem(DisableItem.class) == null);
    }

    public void setEnabled(boolean enabled) {
        getEnabledValue().set(enabled);
    }

    /**
     * Just returns {@link TemplateBooleanValue#isSet} of the enabled value.
     *
     * @return {@link TemplateBooleanValue#isSet}.
     */
    public boolean isEnabledSet() {
        return getEnabledValue().isSet();
    }

    @Override
    public boolean isEmpty() {
        // Empty only while enabled has never been set; an explicit false still makes the element
        // non-empty.
        return (!getEnabledValue().isSet());
    }


    @Override
    public void validate(ValidationMessages messages) {
        // A disabled policy skips validation entirely, so none of its errors are reported.
        if (isEnabled()) {
            // Messages are collected in a nested context tied to this entity; try-with-resources
            // closes it once both steps are done.
            try (ValidationMessages nestedMessages = messages.pushNestedEntityContext(this)) {
                super.validate(nestedMessages);
                // Runs after super.validate so it sees the errors just gathered in the nested
                // context.
                ConfigUtil.disableIfError(this, nestedMessages);
            }
        }
    }

    /**
     * The enabled attribute definition uses default true, matching DEFAULT_ENABLED.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFS = CollectionUtil.finalCollection(
            new AttrDefBoolean("enabled").defaultValue(true));

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationDefs) {
        Collection<ValidationItem> mine = super.getValidationItems(validationDefs);
        // The superclass may return null; then null is passed on and nothing is added.
        if (mine != null)
            mine.addAll(VALIDATION_DEFS);
        return mine;
    }

    @Override
    public Element createElement(Document document) {
        Element result = super.createElement(document);
        append(result, getEnabledValue());
        return result;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {
        StringBuilder result = super.buildString(sb, indent);
        // Printed one indent level deeper than the element's own line.
        StringUtil.toString(result, "Enabled", getEnabledValue(), indent + 1);
        return result;
    }
}
