/*
 * Holds an `XMLEnum` attribute value with a default. `parse` and `format` convert between a
 * constant and its XML spelling. `set(null)` resets instead of storing null.
 */
package internal.atlaslite.jcce.xml;

/**
 * An {@link XMLEnum} attribute with a default and a set state; setting null resets it.
 *
 * @param <E> the enumeration
 */
public class TemplateEnumValue<E extends XMLEnum<E>> extends TemplateValue<E>
{
    private static final long serialVersionUID = 1L;

    public TemplateEnumValue(final String attrName, final E def)
    {
        super(attrName, def);
    }

    public E get()
    {
        return getValue();
    }

    public void set(final E value)
    {
        if (value == null)
        {
            reset();
        }
        else
        {
            setValue(value);
        }
    }

    public void copy(final TemplateEnumValue<E> other)
    {
        copyFrom(other);
    }

    public void applyTemplate(final TemplateEnumValue<E> template)
    {
        applyTemplateFrom(template);
    }

    @Override
    protected E parse(final String text)
    {
        // The default constant supplies the list of constants, so `getDefault()` must not be null.
        // The text is not trimmed, and case is ignored only when the enumeration says so.
        for (final E e : getDefault().enumValues())
        {
            if (getDefault().isIgnoreCase() ? e.toXml().equalsIgnoreCase(text) : e.toXml().equals(text))
            {
                return e;
            }
        }
        // Text matching no constant yields null.
        return null;
    }

    @Override
    protected String format(final E value)
    {
        return value == null ? null : value.toXml();
    }
}
