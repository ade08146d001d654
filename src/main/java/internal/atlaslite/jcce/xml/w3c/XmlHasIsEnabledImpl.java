/*
 * Keeps an owner's enabled flag and maps it to the no-namespace "enabled" attribute of its XML
 * element. The stored flag starts at the default and can be replaced from an element or by
 * setEnabled. It is masked when read: isEnabled reports false while the owner carries a
 * DisableItem markup. append, equals and hashCode use only the stored flag, so a disable from
 * validation never reaches the XML or changes equality.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The {@code enabled} attribute of an owner. {@link #isEnabled()} is the configured value, and false once
 * validation has disabled the owner (a {@link DisableItem}).
 */
public class XmlHasIsEnabledImpl implements HasIsEnabled, CanAppend, HasBuildString, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Attribute name.
     */
    public static final String ATTR_ENABLED = "enabled";

    private final XMLBase m_owner;
    /**
     * Kept so append can leave the attribute out when the value matches it, and so the copy
     * constructor can carry it over.
     */
    private final boolean m_default;
    private boolean m_enabled;

    public XmlHasIsEnabledImpl(final XMLBase owner, final boolean defaultEnabled)
    {
        m_owner = owner;
        m_default = defaultEnabled;
        m_enabled = defaultEnabled;
    }

    /**
     * The copy is bound to the new owner, so its DisableItem check looks at that owner's markup,
     * not the source's.
     */
    public XmlHasIsEnabledImpl(final XMLBase owner, final XmlHasIsEnabledImpl copyFrom)
    {
        m_owner = owner;
        m_default = copyFrom.m_default;
        m_enabled = copyFrom.m_enabled;
    }

    public XmlHasIsEnabledImpl(final XMLBase owner, final boolean defaultEnabled, final Element e)
    {
        this(owner, defaultEnabled);
        // defaultEnabled is passed as the fallback value for reading the attribute.
        m_enabled = XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_ENABLED, defaultEnabled);
    }

    @Override
    public boolean isEnabled()
    {
        // With a null owner nothing can disable the flag. Example: stored true with a DisableItem
        // on the owner gives false.
        return m_enabled && (m_owner == null || m_owner.getMarkupItem(DisableItem.class) == null);
    }

    public void setEnabled(final boolean enabled)
    {
        m_enabled = enabled;
    }

    /**
     * Writes the attribute when the configured value differs from the default.
     */
    @Override
    public Element append(final Node el)
    {
        XMLUtil.setAttributeNS((Element)el, Namespace.NULL, ATTR_ENABLED, m_enabled, m_default);
        return (Element)el;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = sb != null ? sb : new StringBuilder();
        ret.append(StringUtil.getSpaces(indent)).append("Enabled: ").append(isEnabled());
        // The note appears only when the stored value is true but the owner is disabled. A stored
        // false prints a plain "Enabled: false".
        if (m_enabled && !isEnabled())
        {
            ret.append(" (disabled by validation)");
        }
        return ret.append('\n');
    }

    @Override
    public boolean equals(final Object o)
    {
        // Owner, default and disable state are ignored, so two equal objects can still report
        // different isEnabled values.
        return o instanceof XmlHasIsEnabledImpl && m_enabled == ((XmlHasIsEnabledImpl)o).m_enabled;
    }

    @Override
    public int hashCode()
    {
        return Boolean.hashCode(m_enabled);
    }

    @Override
    public String toString()
    {
        // Unlike equals, this shows the value after any disable.
        return Boolean.toString(isEnabled());
    }
}
