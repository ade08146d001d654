package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;

/**
 * A period attribute (long in a time unit) with a default and a set state; the attribute may also hold a
 * period-suffixed value (e.g. {@code 30s}), converted to the unit when read.
 */
public class TemplateLongPeriodValue extends TemplateValue<Long>
{
    private static final long serialVersionUID = 1L;

    /**
     * Unit of get(), set() and the default; suffixed text such as 30s is converted into it when
     * read.
     */
    private final TimeUnit m_unit;

    public TemplateLongPeriodValue(final String attrName, final TimeUnit unit, final long def)
    {
        super(attrName, def);
        m_unit = unit;
    }

    public long get()
    {
        return getValue();
    }

    public void set(final long value)
    {
        setValue(value);
    }

    public void copy(final TemplateLongPeriodValue other)
    {
        copyFrom(other);
    }

    public void applyTemplate(final TemplateLongPeriodValue template)
    {
        applyTemplateFrom(template);
    }

    @Override
    protected Long parse(final String text)
    {
        try
        {
            // Only NumberFormatException is caught. Text rejected that way leaves the value
            // unchanged instead of failing the read.
            return XMLUtil.parsePeriod(text, m_unit);
        }
        catch (final NumberFormatException e)
        {
            return null;
        }
    }
}
