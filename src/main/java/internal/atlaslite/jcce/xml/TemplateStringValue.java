/*
 * Holds a text attribute value; the one-argument constructor gives it a null default. `parse`
 * keeps the text exactly as given, blanks and surrounding spaces included.
 */
package internal.atlaslite.jcce.xml;

/**
 * A text attribute with a default (null unless given) and a set state.
 */
public class TemplateStringValue extends TemplateValue<String>
{
    private static final long serialVersionUID = 1L;

    public TemplateStringValue(final String attrName)
    {
        super(attrName, null);
    }

    public TemplateStringValue(final String attrName, final String def)
    {
        super(attrName, def);
    }

    public String get()
    {
        return getValue();
    }

    public void set(final String value)
    {
        // Null is never stored as a set value; it resets instead, as `TemplateEnumValue.set` does.
        if (value == null)
        {
            reset();
        }
        else
        {
            setValue(value);
        }
    }

    public void copy(final TemplateStringValue other)
    {
        copyFrom(other);
    }

    public void applyTemplate(final TemplateStringValue template)
    {
        applyTemplateFrom(template);
    }

    @Override
    protected String parse(final String text)
    {
        return text;
    }
}
