package internal.osp.framework;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * <p>
 * The <code>PageToShow</code> class represents a page to show that has a map of attributes.
 * </p>
 * 
 */

public class PageToShow implements HasBuildString, HasLoggableName
    {
    //******************************************************************************************************************
    // Static Member Variables
    //******************************************************************************************************************

    private static final Collection<? extends String> SENSITIVE_ATTRIBUTE_NAMES = CollectionUtil.finalSortedSet(new String[] { "Authorization" }); //$NON-NLS-1$

    //******************************************************************************************************************
    // Private Member Variables
    //******************************************************************************************************************

    private final String m_Page;

    /**
     * Insertion order is kept so buildString lists attributes in the order they were added.
     * Re-adding an existing name replaces its value but keeps its original position.
     */
    private final Map<String, Object> m_AttrMap = new LinkedHashMap<String, Object>();

    /** A case-ignoring set of the attribute names that should be hidden from trace messages; this is <code>null</code>
     * until a sensitive attribute is added, and then also contains {@link #SENSITIVE_ATTRIBUTE_NAMES} */

    private Collection<String> m_sensitiveAttributeNames;

    //******************************************************************************************************************
    // Static Accessors
    //******************************************************************************************************************

    /**
     * <p>
     * Get a <code>PageToShow</code> instance for the resource that is targeted by the specified page specifier String.
     * </p>
     * 
     * @param pageSpec
     *        The page specifier whose resource will be returned.
     * 
     * @return a <code>PageToShow</code> instance for the specified resource. This method guarantees a non-
     *         <code>null</code> return value.
     */

    public static PageToShow getPageToShow(final String pageSpec)
        {
        return (new PageToShow(pageSpec));
        }

    //******************************************************************************************************************
    // Constructor
    //******************************************************************************************************************

    public PageToShow(final String aPage)
        {
        final StringBuilder sb = new StringBuilder();
        final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

        // If this is not an absolute URL, then make it one by defaulting to the
        // jsp directory for this request.

        if (aPage.indexOf('/') < 0)
            {
            sb.append('/');

            if (ctx.tenantExists())
                sb.append(ctx.getTenantId()).append('/');

            sb.append("jsp/"); //$NON-NLS-1$

            }

        sb.append(aPage);

        // ".jsp" is appended only when the page has no '.' at all, so "report.pdf" keeps its
        // extension.
        if (aPage.indexOf('.') < 0)
            sb.append(".jsp"); //$NON-NLS-1$

        m_Page = sb.toString();
        }

    //******************************************************************************************************************
    // Accessors
    //******************************************************************************************************************

    /**
     * <p>
     * The <code>getAttribute()</code> method returns the value for the specified attribute name.
     * </p>
     * 
     * @param aName
     *        Attribute Name
     * 
     * @return The value associated with the attribute name; <code>null</code> if none.
     */

    public Object getAttribute(final String aName)
        {
        return getAttributes().get(aName);
        }

    public void addAttribute(final String aName, final String aValue)
        {
        // The cast selects the Object overload; without it this call would resolve to itself.
        addAttribute(aName, (Object) aValue);
        }

    /**
     * <p>
     * Add an attribute to this <code>PageToShow</code>, optionally hiding it from trace messages.
     * </p>
     * 
     * @param aName
     *        The name of the attribute to add.
     * @param aValue
     *        The String value of the attribute.
     * @param sensitive
     *        <code>true</code> if the value should be hidden from trace messages, <code>false</code> if not.
     */

    public void addAttribute(final String aName, final String aValue, final boolean sensitive)
        {
        // The cast selects the Object overload; without it this call would resolve to itself.
        addAttribute(aName, (Object) aValue, sensitive);
        }

    /**
     * <p>
     * Add an attribute to this <code>PageToShow</code>.
     * </p>
     * 
     * @param aName
     *        The name of the attribute to add.
     * @param aValue
     *        The value of the attribute.
     */

    public void addAttribute(final String aName, final Object aValue)
        {
        addAttribute(aName, aValue, false);
        }

    /**
     * <p>
     * Add an attribute to this <code>PageToShow</code>, optionally hiding it from trace messages.
     * </p>
     * 
     * @param aName
     *        The name of the attribute to add.
     * @param aValue
     *        The value of the attribute.
     * @param sensitive
     *        <code>true</code> if the value should be hidden from trace messages, <code>false</code> if not.
     */

    public void addAttribute(final String aName, final Object aValue, final boolean sensitive)
        {
        // Add the attribute and mark it invisible, if so indicated. If we have
        // any invisible attributes, make sure that we've got the secure set
        // initialized.

        m_AttrMap.put(aName, aValue);

        // Marking is one-way. Re-adding the same name with sensitive false, or removing it, leaves
        // the name masked for the life of this object.
        if (sensitive)
            {
            if (m_sensitiveAttributeNames == null)
                {
                // The per-instance copy compares names ignoring case, so once any attribute is
                // marked sensitive, "AUTHORIZATION" and "authorization" are masked as well.
                m_sensitiveAttributeNames = new TreeSet<String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                m_sensitiveAttributeNames.addAll(SENSITIVE_ATTRIBUTE_NAMES);
                }

            m_sensitiveAttributeNames.add(aName);

            }

        }

    public void removeAttribute(final String name)
        {
        m_AttrMap.remove(name);
        }

    public String getJspPage()
        {
        return m_Page;
        }

    /**
     * <p>
     * Returns a readonly Map of attributes.
     * </p>
     * 
     * @return Attribute map; never <code>null</code>.
     */

    public Map<? extends String, ? extends Object> getAttributes()
        {
        // This is a live read-only view, so later additions and removals show through it.
        return Collections.unmodifiableMap(m_AttrMap);
        }

    /**
     * <p>
     * Get the set of attribute names whose values should be hidden from trace messages.
     * </p>
     * 
     * @return The set of attribute names whose values should be hidden. This method guarantees a non-<code>null</code>
     *         return value.
     */

    protected Collection<? extends String> getSensitiveAttributeNames()
        {
        // Returns the shared static set until some attribute is marked sensitive. Callers must not
        // rely on getting a per-instance collection.
        return (m_sensitiveAttributeNames != null) ? m_sensitiveAttributeNames : SENSITIVE_ATTRIBUTE_NAMES;
        }

    //******************************************************************************************************************
    // HasLoggableName Implementation
    //******************************************************************************************************************

    /**
     * @see HasLoggableName#getLoggableName()
     */

    @Override
    public String getLoggableName()
        {
        return getJspPage();
        }

    //******************************************************************************************************************
    // HasBuildString Implementation
    //******************************************************************************************************************

    /**
     * @see HasBuildString#buildString(StringBuilder, int)
     */

    @Override
    public StringBuilder buildString(StringBuilder sb, final int indent)
        {
        // Add our page and all of our attributes, roughly one per line. Because we can't predetermine what's a leaf or
        // not, we'll just show all attributes generically.

        StringUtil.toString(sb, "Page", getJspPage(), indent); //$NON-NLS-1$

        if (!getAttributes().isEmpty())
            {
            StringUtil.label(sb, "Attributes", indent + 1); //$NON-NLS-1$

            for (final Map.Entry<? extends String, ? extends Object> entry : getAttributes().entrySet())
                {
                sb.append(StringUtil.getSpaces(indent + 2)).append(entry.getKey()).append('=');

                // Only the value is masked; the attribute name is still printed.
                if (getSensitiveAttributeNames().contains(entry.getKey()) == true)
                    sb.append("*******"); //$NON-NLS-1$
                else
                    if (entry.getValue() instanceof HasBuildString)
                        StringUtil.appendWithIndent(sb, entry.getValue().toString(), indent + 3);
                    else
                        sb.append(entry.getValue());

                sb.append('\n');
                }

            }

        // All done.

        return sb;
        }

    /**
     * @see #buildString(StringBuilder, int)
     */

    public final String toString(final int indent)
        {
        return buildString(new StringBuilder(512), indent).toString();
        }

    //******************************************************************************************************************
    // Overidden Methods
    //******************************************************************************************************************

    @Override
    public String toString()
        {
        return toString(0);
        }

    }
