/*
 * Validates a long attribute against an inclusive range, optionally reading the value as a period
 * in a time unit. `checkRange` does the parsing and range test and is shared with
 * `AttrDefInteger`, which passes its int bounds widened to long.
 */
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.concurrent.TimeUnit;

/**
 * An attribute holding a long within a range; with {@link #period(TimeUnit)} a period-suffixed value
 * (e.g. {@code 30s}) is also accepted and converted to the unit before the range check.
 */
public class AttrDefLong extends AttrDefItem
{
    private final long m_min;
    private final long m_max;
    private TimeUnit m_unit;

    public AttrDefLong(final String name)
    {
        // With the full long range, only text that fails to parse is refused, including numbers
        // past the long range.
        this(name, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public AttrDefLong(final String name, final long min, final long max)
    {
        super(name, Required.OPTIONAL);
        m_min = min;
        m_max = max;
    }

    public AttrDefLong period(final TimeUnit unit)
    {
        m_unit = unit;
        return this;
    }

    public AttrDefLong defaultValue(final long value)
    {
        setDefaultText(Long.toString(value));
        return this;
    }

    @Override
    protected String check(final String value)
    {
        return checkRange(value, m_unit, m_min, m_max);
    }

    static String checkRange(final String value, final TimeUnit unit, final long min, final long max)
    {
        final long v;
        try
        {
            // Without a unit the text is trimmed and read by `Long.parseLong`; with one,
            // `XMLUtil.parsePeriod` reads it in that unit. A `NumberFormatException` from either
            // becomes the reason.
            v = unit != null ? XMLUtil.parsePeriod(value, unit) : Long.parseLong(value.trim());
        }
        catch (final NumberFormatException e)
        {
            return unit != null ? "not a number or a period" : "not a number";
        }
        // Bounds are inclusive: with 1..65535, "0" and "70000" give "not within 1..65535", while
        // "65535" passes.
        return v < min || v > max ? "not within " + min + ".." + max : null;
    }
}
