package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

import java.util.concurrent.TimeUnit;

/**
 * An attribute holding an int within a range; with {@link #period(TimeUnit)} a period-suffixed value
 * (e.g. {@code 5m}) is also accepted and converted to the unit before the range check.
 */
public class AttrDefInteger extends AttrDefItem
{
    private final int m_min;
    private final int m_max;
    /**
     * Null means plain numbers only.
     */
    private TimeUnit m_unit;

    public AttrDefInteger(final String name, final int min, final int max)
    {
        super(name, Required.OPTIONAL);
        m_min = min;
        m_max = max;
    }

    public AttrDefInteger period(final TimeUnit unit)
    {
        m_unit = unit;
        return this;
    }

    public AttrDefInteger defaultValue(final int value)
    {
        setDefaultText(Integer.toString(value));
        return this;
    }

    @Override
    protected String check(final String value)
    {
        // Uses the long parser, so a value beyond int range fails the range check, not the parse.
        // With 0..100, "5000000000" reports "not within 0..100".
        return AttrDefLong.checkRange(value, m_unit, m_min, m_max);
    }
}
