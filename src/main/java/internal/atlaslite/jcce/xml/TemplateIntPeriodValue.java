package internal.atlaslite.jcce.xml;

import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;

/**
 * A period attribute (int in a time unit) with a default and a set state; the attribute may also hold a
 * period-suffixed value (e.g. {@code 5m}), converted to the unit when read.
 */
public class TemplateIntPeriodValue extends TemplateIntValue
{
    private static final long serialVersionUID = 1L;

    private final TimeUnit m_unit;

    public TemplateIntPeriodValue(final String attrName, final TimeUnit unit, final int def)
    {
        super(attrName, def);
        m_unit = unit;
    }

    @Override
    protected Integer parse(final String text)
    {
        try
        {
            // toIntExact refuses results outside int range, e.g. "3000000000" gives null, the same
            // as unparseable text.
            return Math.toIntExact(XMLUtil.parsePeriod(text, m_unit));
        }
        catch (final NumberFormatException | ArithmeticException e)
        {
            return null;
        }
    }
}
