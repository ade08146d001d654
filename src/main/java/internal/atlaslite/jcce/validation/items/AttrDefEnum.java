package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * An attribute holding the XML spelling of one constant of an {@link XMLEnum}. The constructor's constant is
 * only a sample used to reach the values; the default is set with {@link #defaultValue(XMLEnum)}.
 *
 * @param <E> the enumeration
 */
public class AttrDefEnum<E extends XMLEnum<E>> extends AttrDefItem
{
    private final E m_sample;

    public AttrDefEnum(final String name, final E sample)
    {
        this(name, Required.OPTIONAL, sample);
    }

    public AttrDefEnum(final String name, final Required required, final E sample)
    {
        super(name, required);
        // Must not be null: check reaches the constants through it.
        m_sample = sample;
    }

    public AttrDefEnum<E> defaultValue(final E value)
    {
        // A null default clears the default, so an invalid value then stays an error even when
        // errors are mitigated.
        setDefaultText(value == null ? null : value.toXml());
        return this;
    }

    @Override
    protected String check(final String value)
    {
        final String v = value.trim();
        final StringBuilder expected = new StringBuilder();
        // Every constant is tried. The XML spellings are gathered as it goes and are used only
        // when none matches.
        for (final E e : m_sample.enumValues())
        {
            // Case sensitivity comes from the enumeration, not from this attribute.
            if (m_sample.isIgnoreCase() ? v.equalsIgnoreCase(e.toXml()) : v.equals(e.toXml()))
            {
                return null;
            }
            expected.append(expected.length() == 0 ? "" : ", ").append(e.toXml());
        }
        return "expected one of " + expected;
    }
}
