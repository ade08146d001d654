package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;

/**
 * An attribute holding any text; when required it must not be blank.
 */
public class AttrDefString extends AttrDefItem
{
    public AttrDefString(final String name)
    {
        this(name, Required.OPTIONAL);
    }

    public AttrDefString(final String name, final Required required)
    {
        super(name, required);
    }

    @Override
    protected String check(final String value)
    {
        // Any text passes; for required attributes the base class checks for blank text before
        // this is called.
        return null;
    }
}
