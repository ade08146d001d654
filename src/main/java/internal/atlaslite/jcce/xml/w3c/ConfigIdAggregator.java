/*
 * Holds the child configurations of one owner element as an ordered list that can be looked up by
 * id. Lookup and removal take the first entry whose id matches, either exactly or ignoring case,
 * depending on a flag fixed at construction. The list itself accepts entries with duplicate or
 * null ids, and duplicates are reported only when validate runs under the owner's validation
 * context. Writing to DOM and building strings go through each entry in list order. Equality
 * ignores order.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ordered collection of child configurations of an owner, looked up by id (ignoring case unless
 * case-sensitive ids are asked for).
 *
 * @param <T> the child type
 */
public class ConfigIdAggregator<T extends CanAppend & HasId & HasBuildString & HasValidation & HasLoggableName> implements CanAppend, HasValidation, HasBuildString, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Used only to name the validation context. Validation fails with NullPointerException if this
     * is null.
     */
    private final XMLBase m_owner;
    private final boolean m_caseSensitiveIds;
    /**
     * Insertion order is kept for append and buildString. Null entries are never stored.
     */
    private final List<T> m_values = new ArrayList<>();

    public ConfigIdAggregator(final XMLBase owner)
    {
        this(owner, false, null);
    }

    public ConfigIdAggregator(final XMLBase owner, final boolean caseSensitiveIds)
    {
        this(owner, caseSensitiveIds, null);
    }

    public ConfigIdAggregator(final XMLBase owner, final Collection<? extends T> values)
    {
        this(owner, false, values);
    }

    public ConfigIdAggregator(final XMLBase owner, final boolean caseSensitiveIds, final Collection<? extends T> values)
    {
        m_owner = owner;
        m_caseSensitiveIds = caseSensitiveIds;
        setValues(values);
    }

    protected XMLBase getOwner()
    {
        return m_owner;
    }

    private String key(final String id)
    {
        // Normalizes an id to the form used in the duplicate count. Without case sensitivity,
        // "Svc" and "SVC" both become "svc".
        return id == null || m_caseSensitiveIds ? id : id.toLowerCase(Locale.ROOT);
    }

    private boolean sameId(final String a, final String b)
    {
        // Two null ids match each other, but a null never matches a non-null id.
        return a == null ? b == null : (m_caseSensitiveIds ? a.equals(b) : a.equalsIgnoreCase(b));
    }

    public Collection<? extends T> getValues()
    {
        // Read-only view of the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(m_values);
    }

    public T getValue(final String id)
    {
        for (final T t : m_values)
        {
            if (sameId(t.getId(), id))
            {
                return t;
            }
        }
        return null;
    }

    /**
     * Clears first, so passing null or an empty collection empties the aggregator. Null elements
     * are skipped by addValue.
     */
    public void setValues(final Collection<? extends T> values)
    {
        m_values.clear();
        if (values != null)
        {
            for (final T t : values)
            {
                addValue(t);
            }
        }
    }

    public void addValue(final T value)
    {
        if (value != null)
        {
            m_values.add(value);
        }
    }

    /**
     * Removes only the first entry with a matching id, so duplicates need repeated calls.
     */
    public T removeValue(final String id)
    {
        for (final Iterator<T> it = m_values.iterator(); it.hasNext();)
        {
            final T t = it.next();
            if (sameId(t.getId(), id))
            {
                it.remove();
                return t;
            }
        }
        return null;
    }

    public boolean isEmpty()
    {
        return m_values.isEmpty();
    }

    @Override
    public String getValidationName()
    {
        return m_owner.getValidationName();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        // Adds no items: the children are described by the owner, not by this collection.
        return items;
    }

    /**
     * Validates each value; an id that occurs more than once is an error.
     */
    @Override
    public void validate(final ValidationMessages messages)
    {
        try (ValidationMessages ctx = messages.pushContext(m_owner))
        {
            final Map<String, Integer> counts = new HashMap<>();
            for (final T t : m_values)
            {
                t.validate(ctx);
                if (t.getId() != null)
                {
                    // Ids are counted in normalized form. Null ids are neither counted nor
                    // reported.
                    counts.merge(key(t.getId()), 1, Integer::sum);
                }
            }
            for (final T t : m_values)
            {
                // remove makes each duplicated id report once, at its first occurrence.
                // Case-insensitive ids "A", "a", "B" count {"a":2,"b":1}. "A" reports "Duplicate
                // id "A" (2 definitions)." and the later "a" finds no entry.
                final Integer n = t.getId() == null ? null : counts.remove(key(t.getId()));
                if (n != null && n > 1)
                {
                    ctx.addError("Duplicate id \"" + t.getId() + "\" (" + n + " definitions).");
                }
            }
        }
    }

    @Override
    public Element append(final Node parent)
    {
        for (final T t : m_values)
        {
            t.append(parent);
        }
        // Gives back the parent when it is an Element. It gives null when the parent is a
        // Document, since the children were added directly to it.
        return parent instanceof Element ? (Element)parent : null;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = sb != null ? sb : new StringBuilder();
        for (final T t : m_values)
        {
            t.buildString(ret, indent);
        }
        return ret;
    }

    /**
     * Equal when both hold equal values, in any order.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (!(o instanceof ConfigIdAggregator))
        {
            return false;
        }
        // Matches entries as a multiset: each match removes one copy, so [x, x, y] is not equal to
        // [x, y, y]. The id case flag is not compared.
        final List<?> other = new ArrayList<>(((ConfigIdAggregator<?>)o).m_values);
        if (other.size() != m_values.size())
        {
            return false;
        }
        for (final T t : m_values)
        {
            if (!other.remove(t))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        for (final T t : m_values)
        {
            // A sum, so the hash does not depend on order, in line with equals.
            hash += t.hashCode();
        }
        return hash;
    }

    @Override
    public String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
