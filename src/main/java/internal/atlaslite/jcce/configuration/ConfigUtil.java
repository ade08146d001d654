package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers for configuration objects that validation may disable.
 */
public final class ConfigUtil
{
    private ConfigUtil()
    {
    }

    /**
     * Disables target (attaches a {@link DisableItem}) when ctx, the view of its entity context, holds an error.
     */
    public static void disableIfError(final Markupable target, final ValidationMessages ctx)
    {
        // A null target returns before ctx is used. The existing-item check keeps one DisableItem
        // per target.
        if (target != null && ctx.anyErrors() && target.getMarkupItem(DisableItem.class) == null)
        {
            target.addMarkupItem(new DisableItem(target));
        }
    }

    /**
     * @return the enabled items, in a new list
     */
    public static <T extends HasIsEnabled> Collection<T> getEnabledInstances(final Collection<? extends T> items)
    {
        // Always a new list, never null, so callers may change it.
        final Collection<T> ret = new ArrayList<>();
        // A null collection gives an empty list, and null elements are skipped. Source order is
        // kept.
        if (items != null)
        {
            for (final T t : items)
            {
                if (t != null && t.isEnabled())
                {
                    ret.add(t);
                }
            }
        }
        return ret;
    }
}
