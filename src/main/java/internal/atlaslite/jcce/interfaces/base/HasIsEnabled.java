package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;

/**
 * A configuration element with an {@code enabled} attribute, and the shared validation definitions of that
 * attribute.
 */
public interface HasIsEnabled
{
    /** The {@code enabled} attribute, true by default. */
    AttrDefBoolean ATTR_DEF_ENABLED_DEFAULT_TRUE = new AttrDefBoolean("enabled").defaultValue(true);

    /** The {@code enabled} attribute, false by default. */
    AttrDefBoolean ATTR_DEF_ENABLED_DEFAULT_FALSE = new AttrDefBoolean("enabled").defaultValue(false);

    /**
     * @return True if the element is enabled.
     */
    boolean isEnabled();
}
