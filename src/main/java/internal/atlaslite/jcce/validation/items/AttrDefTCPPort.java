/*
 * A port rule with range 1..65535, so 0 is refused. `defaultValue` is overridden only to return
 * this subtype for chaining.
 */
package internal.atlaslite.jcce.validation.items;

/**
 * An attribute holding a TCP port (1..65535).
 */
public class AttrDefTCPPort extends AttrDefInteger
{
    public AttrDefTCPPort(final String name)
    {
        super(name, 1, 65535);
    }

    @Override
    public AttrDefTCPPort defaultValue(final int value)
    {
        super.defaultValue(value);
        return this;
    }
}
