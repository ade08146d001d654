package internal.atlaslite.jcce.logging.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A configured field id that resolves to one field, or to a field group and its members. The id is compared
 * (ignoring case) with the ID and PARSEABLE names.
 */
public class FieldResolvableId
{
    private final String m_id;
    private IFieldGroup m_resolvedGroup;
    private Collection<? extends IField> m_resolved;

    public FieldResolvableId(final String id)
    {
        m_id = (null != id) ? id.trim() : "";
    }

    public String getId()
    {
        return m_id;
    }

    public boolean isResolved()
    {
        return null != m_resolved;
    }

    /**
     * @return the group when the id named a group, else null
     */
    public IFieldGroup getResolvedGroup()
    {
        return m_resolvedGroup;
    }

    /**
     * @return the field(s) the id stands for; empty while unresolved
     */
    public Collection<? extends IField> getResolved()
    {
        return (null != m_resolved) ? m_resolved : Collections.emptyList();
    }

    /**
     * Resolves the id against a field and its group, unless it is already resolved.
     *
     * @param candidate a field of an entry
     * @return true if the id is resolved now
     */
    public boolean resolve(final IField candidate)
    {
        if (isResolved() || null == candidate)
        {
            return isResolved();
        }
        if (matches(candidate.getIdentifier(FieldNameFormat.ID))
            || matches(candidate.getIdentifier(FieldNameFormat.PARSEABLE)))
        {
            m_resolved = Collections.singletonList(candidate);
            return true;
        }
        final IFieldGroup group = candidate.getGroup();
        if (null != group && (matches(group.getIdentifier(FieldNameFormat.ID))
                              || matches(group.getIdentifier(FieldNameFormat.PARSEABLE))))
        {
            m_resolvedGroup = group;
            m_resolved = Collections.unmodifiableList(new ArrayList<>(group.getGroupMembers()));
            return true;
        }
        return false;
    }

    private boolean matches(final String name)
    {
        return null != name && name.equalsIgnoreCase(m_id);
    }

    @Override
    public String toString()
    {
        return m_id;
    }
}
