/*
 * Stores an id and an optional display name, trimmed so that blank input counts as absent. It
 * reads them from or writes them to the no-namespace "id" and "displayName" attributes of an
 * element. The optional owner is used only for validation naming and context. Validation reports a
 * missing id as its only error. Equality and hashing use only the id and the display name, not the
 * owner.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Gives an owning {@link XMLBase} an id ({@code id} attribute) and a display name ({@code displayName}
 * attribute); the display name falls back to the id.
 */
public class XmlHasIdImpl implements HasId, HasDisplayName, HasValidation, CanAppend, HasBuildString, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String ATTR_ID = "id";
    public static final String ATTR_DISPLAY_NAME = "displayName";

    /**
     * Both attributes are declared as strings. getValidationItems adds this shared, unmodifiable
     * list to the caller's collection.
     */
    private static final Collection<ValidationItem> VALIDATION_DEFINITIONS = Collections.unmodifiableList(Arrays.asList(
        new AttrDefString(ATTR_ID),
        new AttrDefString(ATTR_DISPLAY_NAME)));

    private final XMLBase m_owner;
    private final String m_id;
    private final String m_displayName;

    public XmlHasIdImpl(final XMLBase owner, final String id, final String displayName)
    {
        m_owner = owner;
        // Stored trimmed. For example, " a1 " is stored as "a1", and "" or "   " is stored as
        // null.
        m_id = emptyToNull(id);
        m_displayName = emptyToNull(displayName);
    }

    public XmlHasIdImpl(final XMLBase owner, final Element e)
    {
        // Missing attributes yield whatever XMLUtil returns, and emptyToNull then maps blank
        // values to null.
        this(owner, XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_ID), XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_DISPLAY_NAME));
    }

    private static String emptyToNull(final String s)
    {
        // s.trim() runs twice, but both calls give the same value, so the stored string never has
        // surrounding whitespace.
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getDisplayName()
    {
        // Falls back to the id. For example, with id "k1" and no display name this returns "k1",
        // and it is null only when both are absent.
        return m_displayName != null ? m_displayName : m_id;
    }

    /**
     * @return true when a display name was given (not only the id)
     */
    public boolean isDisplayNameDefined()
    {
        return m_displayName != null;
    }

    @Override
    public Element append(final Node el)
    {
        // el must be an Element or the cast throws ClassCastException. Both attributes are written
        // from the trimmed fields, so a round trip through the Element constructor gives back an
        // equal object.
        XMLUtil.setAttributeNS((Element)el, Namespace.NULL, ATTR_ID, m_id);
        XMLUtil.setAttributeNS((Element)el, Namespace.NULL, ATTR_DISPLAY_NAME, m_displayName);
        return (Element)el;
    }

    /**
     * @return the id, or null when undefined
     */
    public String getValidationNameQualifier()
    {
        return m_id;
    }

    @Override
    public String getValidationName()
    {
        // Without an owner, a missing id gives the literal text "null" from String.valueOf.
        return m_owner != null ? m_owner.getValidationName() : String.valueOf(m_id);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        // With a non-null argument, that caller's collection is changed and returned. With null, a
        // new list holds just the two definitions.
        final Collection<ValidationItem> ret = items != null ? items : new ArrayList<>();
        ret.addAll(VALIDATION_DEFINITIONS);
        return ret;
    }

    @Override
    public void validate(final ValidationMessages messages)
    {
        if (m_id == null)
        {
            // The error is attached under the owner's context when there is one, otherwise under
            // this object. try-with-resources closes the pushed context after the message is
            // added.
            try (ValidationMessages ctx = m_owner != null ? messages.pushContext(m_owner) : messages.pushContext(this))
            {
                ctx.addError("Missing id.");
            }
        }
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = sb != null ? sb : new StringBuilder();
        // A null id prints as "Id: null". The display name line appears only when one was given,
        // not when it falls back to the id.
        ret.append(StringUtil.getSpaces(indent)).append("Id: ").append(m_id).append('\n');
        if (m_displayName != null)
        {
            ret.append(StringUtil.getSpaces(indent)).append("Display name: ").append(m_displayName).append('\n');
        }
        return ret;
    }

    @Override
    public boolean equals(final Object o)
    {
        // The owner is ignored, so two objects with the same trimmed id and display name are equal
        // even under different owners. This matches hashCode.
        return o instanceof XmlHasIdImpl && Objects.equals(m_id, ((XmlHasIdImpl)o).m_id) && Objects.equals(m_displayName, ((XmlHasIdImpl)o).m_displayName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_displayName);
    }
}
