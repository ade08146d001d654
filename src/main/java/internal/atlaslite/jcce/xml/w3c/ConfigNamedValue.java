/*
 * Immutable name and value pair. Either part may be null. Equality and hash are null-safe and
 * based on both parts.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Objects;

/**
 * One name/value entry of a {@link ConfigNamedValues} element, written as {@code <NamedValue name="…" value="…"/>}.
 */
public final class ConfigNamedValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final String m_value;

    public ConfigNamedValue(final String name, final String value)
    {
        m_name = name;
        m_value = value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ConfigNamedValue && Objects.equals(m_name, ((ConfigNamedValue)o).m_name) && Objects.equals(m_value, ((ConfigNamedValue)o).m_value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_value);
    }

    @Override
    public String toString()
    {
        // Null parts print as "null", so ("a", null) gives "a=null".
        return m_name + '=' + m_value;
    }
}
