package internal.osp.framework.roles;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Organization Service Platform
 * Role model class
 *
 */

public class  OSPRole  implements  HasBuildString, HasLoggableName
{
    // Role strings are of the form setName::roleName, or just roleName
    // for a role without a set. The set ends at the first separator.

    private final static String ROLE_SET_SEPARATOR = "::";

    /** set, or {@code null} */
    private final String m_set;

    /** name */
    private final String m_name;


    // Constructor -------------------------------------------------------------

    /**
     * Constructor
     *
     * @param roleString  string to parse
     */
    public OSPRole(final String roleString)
    {
        // Only the first separator splits, so "a::b::c" gives set "a" and name "b::c".
        final int separatorIndex = roleString.indexOf(ROLE_SET_SEPARATOR);


        // Parse out any set
        String set = null;
        String name = null;

        // Greater than zero rather than not -1, so a string that starts with the separator, such
        // as "::x", keeps the whole text as its name and gets no set.
        if (separatorIndex > 0)
        {
            set = roleString.substring(0, separatorIndex);
            name = roleString.substring(separatorIndex + ROLE_SET_SEPARATOR.length(), roleString.length());
        }
        else
        {
            name = roleString;
        }

        // A set that StringUtil does not count as defined is stored as null, as in the
        // two-argument constructor, so equals treats roles from both constructors alike.
        m_set = StringUtil.isDefined(set) ? set : null;
        m_name = name;
    }

    /**
     * Constructor
     *
     * @param set   set, or {@code null}
     * @param name  name
     */
    public OSPRole(final String set, final String name)
    {
        m_set = StringUtil.isDefined(set) ? set : null;
        m_name = name;
    }


    // Accessors ---------------------------------------------------------------

    /** gets the set or {@code null} */
    public String getSet()
    {
        return m_set;
    }

    // gets the name
    public String getName()
    {
        return m_name;
    }


    // HasLoggableName support -------------------------------------------------

    @Override
    public String getLoggableName()
    {
        return toString();
    }


    // HasBuildString support --------------------------------------------------

    @Override
    public StringBuilder  buildString(final StringBuilder sb,
                                      final int indent)
    {
        // The separator is written only when a set exists, so a parsed string such as "hr::admin"
        // prints back unchanged.
        if (StringUtil.isDefined(getSet()))
            sb.append(getSet()).append(ROLE_SET_SEPARATOR);

        return sb.append(getName());
    }


    // Object support ----------------------------------------------------------

    @Override
    public int  hashCode()
    {
        // Combines the same two fields that equals compares; a change to one method must be
        // mirrored in the other.
        return HashCodeUtil.hash(HashCodeUtil.hash(0, getSet()), getName());
    }

    @Override
    public boolean  equals(final Object o)
    {
        if (this == o)
            return true;
        if (o instanceof OSPRole)
        {
            return
                (StringUtil.areReferencesEqual(getSet(), ((OSPRole)o).getSet())  &&
                 StringUtil.areReferencesEqual(getName(), ((OSPRole)o).getName()));
        }
        return false;
    }

    @Override
    public final String  toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
