/*
 * Holds an int attribute value with a default. `parse` reads attribute text with `Integer.valueOf`
 * and gives null when that fails.
 */
package internal.atlaslite.jcce.xml;

/**
 * An int attribute with a default and a set state.
 */
public class TemplateIntValue extends TemplateValue<Integer>
{
    private static final long serialVersionUID = 1L;

    public TemplateIntValue(final String attrName, final int def)
    {
        super(attrName, def);
    }

    public int get()
    {
        return getValue();
    }

    public void set(final int value)
    {
        setValue(value);
    }

    public void copy(final TemplateIntValue other)
    {
        copyFrom(other);
    }

    public void applyTemplate(final TemplateIntValue template)
    {
        applyTemplateFrom(template);
    }

    @Override
    protected Integer parse(final String text)
    {
        try
        {
            // No trimming: "+5" parses, but " 5" and "2147483648", which is past the int range,
            // throw and give null.
            return Integer.valueOf(text);
        }
        catch (final NumberFormatException e)
        {
            return null;
        }
    }
}
