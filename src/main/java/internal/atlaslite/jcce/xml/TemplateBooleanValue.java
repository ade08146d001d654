/*
 * Holds a boolean attribute value with a default, passing storage, copying and template merging to
 * `TemplateValue`. `parse` turns attribute text into a `Boolean`.
 */
package internal.atlaslite.jcce.xml;

/**
 * A boolean attribute with a default and a set state.
 */
public class TemplateBooleanValue extends TemplateValue<Boolean>
{
    private static final long serialVersionUID = 1L;

    public TemplateBooleanValue(final String attrName, final boolean def)
    {
        super(attrName, def);
    }

    public boolean get()
    {
        return getValue();
    }

    public void set(final boolean value)
    {
        setValue(value);
    }

    public void copy(final TemplateBooleanValue other)
    {
        copyFrom(other);
    }

    public void applyTemplate(final TemplateBooleanValue template)
    {
        applyTemplateFrom(template);
    }

    @Override
    protected Boolean parse(final String text)
    {
        // No trimming: only true or false, in any case, give a value, so " true" or yes yield
        // null.
        return "true".equalsIgnoreCase(text) ? Boolean.TRUE : ("false".equalsIgnoreCase(text) ? Boolean.FALSE : null);
    }
}
