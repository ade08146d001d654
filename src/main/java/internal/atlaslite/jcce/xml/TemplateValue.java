package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.xml.w3c.CanAppend;

import java.io.Serializable;
import java.util.Objects;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One attribute value with a default and an "explicitly set" state: only a set value is written, and a value
 * not set can be taken from a template.
 *
 * @param <V> the value type
 */
public abstract class TemplateValue<V> implements CanAppend, HasIsEmpty, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_attrName;
    private final V m_default;
    private V m_value;
    /**
     * This flag, not a non-null m_value, decides whether the default applies and whether the
     * attribute is written.
     */
    private boolean m_set;

    protected TemplateValue(final String attrName, final V def)
    {
        m_attrName = attrName;
        m_default = def;
    }

    public String getAttributeName()
    {
        return m_attrName;
    }

    protected V getValue()
    {
        return m_set ? m_value : m_default;
    }

    protected V getDefault()
    {
        return m_default;
    }

    protected void setValue(final V value)
    {
        m_value = value;
        m_set = true;
    }

    public boolean isSet()
    {
        return m_set;
    }

    @Override
    public boolean isEmpty()
    {
        return !m_set;
    }

    public void reset()
    {
        // Also drops the value, so a later copyFrom does not carry the old value to another
        // instance.
        m_value = null;
        m_set = false;
    }

    /**
     * @param text the attribute text
     * @return the value, or null when text is not valid
     */
    protected abstract V parse(String text);

    protected String format(final V value)
    {
        return String.valueOf(value);
    }

    /**
     * Reads the attribute (no namespace) from e when present and valid, and marks the value set.
     */
    public void set(final Element e)
    {
        // A null namespace matches only an unprefixed attribute. A null element or a missing
        // attribute leaves the state untouched.
        final Attr attr = e == null ? null : e.getAttributeNodeNS(null, m_attrName);
        if (attr != null)
        {
            // Surrounding whitespace is trimmed before parse. A null result is ignored rather than
            // reported.
            final V v = parse(attr.getValue().trim());
            if (v != null)
            {
                setValue(v);
            }
        }
    }

    /**
     * Writes the attribute only when the value is set.
     */
    @Override
    public Element append(final Node e)
    {
        // e must be an Element; a Document fails this cast.
        final Element el = (Element)e;
        // The default is never written, so an unset value leaves the element as it was.
        if (m_set && m_value != null)
        {
            el.setAttributeNS(null, m_attrName, format(m_value));
        }
        return el;
    }

    protected void copyFrom(final TemplateValue<? extends V> other)
    {
        if (other != null)
        {
            // Copies the set flag too, so an unset other unsets this one. The default stays this
            // instance's own.
            m_value = other.m_value;
            m_set = other.m_set;
        }
    }

    protected void applyTemplateFrom(final TemplateValue<? extends V> template)
    {
        // Only an unset value takes the template's, and only a value the template set explicitly;
        // defaults never propagate.
        if (!m_set && template != null && template.m_set)
        {
            setValue(template.m_value);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        final TemplateValue<?> other = (TemplateValue<?>)o;
        // Compares the effective value, so two unset instances with different defaults are not
        // equal.
        return m_set == other.m_set && Objects.equals(m_attrName, other.m_attrName) && Objects.equals(getValue(), other.getValue());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_attrName, m_set, getValue());
    }

    @Override
    public String toString()
    {
        return format(getValue());
    }
}
