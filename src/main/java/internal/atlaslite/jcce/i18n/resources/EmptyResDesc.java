package internal.atlaslite.jcce.i18n.resources;

import java.util.Collections;

/**
 * A descriptor with no bundles that owns no key: lookups through it find nothing.
 */
public class EmptyResDesc extends ResDesc
{
    public EmptyResDesc(final String groupId)
    {
        // A null key prefix means isTagForThisDescriptor always returns false.
        super(groupId, null, Collections.emptyList(), Collections.emptyList());
    }
}
