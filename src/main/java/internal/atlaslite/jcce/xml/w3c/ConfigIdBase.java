/*
 * Adds an id and an optional display name, stored as attributes, to an XML-backed configuration
 * object. All id work is delegated to one helper, which is built from the arguments, copied from
 * another instance, or read from a parsed element. Each overridden step calls the superclass first
 * and then passes its result through the helper, so the id attributes, validation items, checks
 * and string output come after the base content.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An {@link XMLBase} with an id and a display name, kept in the {@code id} and {@code displayName} attributes.
 */
public abstract class ConfigIdBase extends XMLBase implements HasId, HasDisplayName
{
    private static final long serialVersionUID = 1L;

    /**
     * Created with this as its owner, so it can refer back to this object.
     */
    private final XmlHasIdImpl m_idImpl;

    protected ConfigIdBase(final String id, final String displayName, final String localName, final Namespace ns)
    {
        super(localName, ns);
        m_idImpl = new XmlHasIdImpl(this, id, displayName);
    }

    protected ConfigIdBase(final ConfigIdBase other)
    {
        super(other);
        // The display name is copied only when it was explicitly defined. This keeps an undefined
        // name undefined, so the copy still falls back to its own id.
        m_idImpl = new XmlHasIdImpl(this, other.m_idImpl.getId(), other.isDisplayNameDefined() ? other.m_idImpl.getDisplayName() : null);
    }

    protected ConfigIdBase(final Element e)
    {
        super(e);
        m_idImpl = new XmlHasIdImpl(this, e);
    }

    @Override
    public String getId()
    {
        return m_idImpl.getId();
    }

    /**
     * @return the display name, or the id when none is defined
     */
    @Override
    public String getDisplayName()
    {
        return m_idImpl.getDisplayName();
    }

    protected boolean isDisplayNameDefined()
    {
        return m_idImpl.isDisplayNameDefined();
    }

    @Override
    protected String getValidationNameQualifier()
    {
        return m_idImpl.getValidationNameQualifier();
    }

    @Override
    public Element createElement(final Document doc)
    {
        // The base element is created first and the helper then adds the id attributes to it.
        return m_idImpl.append(super.createElement(doc));
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        return m_idImpl.getValidationItems(super.getValidationItems(items));
    }

    @Override
    public void validate(final ValidationMessages vm)
    {
        // Base and id checks run inside this object's context, so their messages are attributed to
        // it.
        try (ValidationMessages ctx = vm.pushContext(this))
        {
            super.validate(ctx);
            m_idImpl.validate(ctx);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // Equal only when the base state and both the id and the display-name state match.
        return super.equals(o) && o instanceof ConfigIdBase && m_idImpl.equals(((ConfigIdBase)o).m_idImpl);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + m_idImpl.hashCode();
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        // The id details are indented one level deeper than the base output.
        return m_idImpl.buildString(super.buildString(sb, indent), indent + 1);
    }
}
