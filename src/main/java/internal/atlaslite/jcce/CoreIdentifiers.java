package internal.atlaslite.jcce;

import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * The immutable identifier and display name of a component, e.g. a service.
 */
public abstract class CoreIdentifiers implements HasId, HasDisplayName, HasLoggableName
{
    private final String m_id;
    private final String m_displayName;

    /**
     * Both values are stored as given, with no null check; being final, they cannot change after
     * construction.
     */
    protected CoreIdentifiers(final String id, final String displayName)
    {
        m_id = id;
        m_displayName = displayName;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * @return "display name (id)", or the id alone when there is no other display name.
     */
    @Override
    public String getLoggableName()
    {
        // The format is left to StringUtil, so every component's loggable name looks the same.
        return StringUtil.buildLoggableName(this);
    }
}
