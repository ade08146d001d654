/*
 * A port rule with range 1..65535, so 0 is refused. `defaultValue` is overridden only to return
 * this subtype for chaining.
 */
package internal.atlaslite.jcce.validation.items;

/**
 * An attribute holding a UDP port (1..65535).
 */
public class AttrDefUDPPort extends AttrDefInteger
{
    public AttrDefUDPPort(final String name)
    {
        super(name, 1, 65535);
    }

    @Override
    public AttrDefUDPPort defaultValue(final int value)
    {
        super.defaultValue(value);
        return this;
    }
}
