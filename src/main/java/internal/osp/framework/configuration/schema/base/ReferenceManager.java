/*
 * Stores an owner's configuration references grouped by reference type, and rejects any reference
 * whose type is not in the allowed set given at construction. Every add goes through
 * addReference(CFGOReference, ReferenceType). It first removes any reference with the same
 * identifier and decorator, then stores a new CFGOReference in a per-type container. Each
 * container keeps an ordered list plus an index of identifiers, either string or integer. Rejected
 * types are kept as construction messages and only reported when validate runs. Reads, XML
 * appending, string building, equality and validation all walk the types in TreeMap key order and
 * then each type's references in insertion order.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Manages the references of an owner, grouped by reference type.
 */
public class ReferenceManager implements HasValidation, HasReferenceValidation, HasBuildString, CanAppend
{
    /**
     * Initial capacity of each container's identifier index set.
     */
    private static final int DEFAULT_SET_SIZE = 10;

    private final XMLBase                               m_owner;
    /**
     * Fixed at construction; a reference of any other type is never stored, only recorded as a
     * construction message.
     */
    private final Collection<? extends ReferenceType>   m_allowedTypes;
    /**
     * A TreeMap, so getReferences, append and buildString visit types in ReferenceType's natural
     * order. A type with no entry means no references were ever added or the type was cleared; an
     * entry may still exist but be empty after removals.
     */
    private final Map<ReferenceType, TypeContainer>     m_referenceTypes        = new TreeMap<>();
    /**
     * Created lazily on the first rejected type. No clear method resets it, so a rejection stays
     * reported by validate even after the references are replaced.
     */
    private Collection<ConstructionMessage>             m_constructionMessages  = null;

    public ReferenceManager(final XMLBase owner, final Collection<? extends ReferenceType> types)
    {
        m_owner = owner;

        // A single type is stored as an immutable singleton; several types go into the set built
        // by CollectionUtil.finalHashSet.
        if (types.size() == 1)
        {
            m_allowedTypes = Collections.singleton(types.iterator().next());
        }
        else
        {
            m_allowedTypes = CollectionUtil.finalHashSet(types);
        }
    }

    public ReferenceManager(final XMLBase owner, final ReferenceManager toCopy)
    {
        // Each source reference is rebuilt through deepCopy and then re-added through
        // setReferences, so it is also re-created with the new owner's namespace.
        this(owner, new ArrayList<>(toCopy.getAllowedTypes()),deepCopy(toCopy.getReferences()));
    }

    public ReferenceManager(final XMLBase owner, final Collection<? extends ReferenceType> allowedTypes, final Collection<? extends CFGOReference> references)
    {
        this(owner, allowedTypes);
        setReferences(references);
    }

    /**
     * String identifiers are only accepted when referenceType is not an integer type; see
     * setRefIds.
     */
    public ReferenceManager(final XMLBase owner, final Collection<? extends ReferenceType> allowedTypes, final Collection<? extends String> references, final ReferenceType referenceType)
    {
        this(owner, allowedTypes);
        setRefIds(references, referenceType);
    }

    /**
     * Integer identifiers are only accepted when referenceType is an integer type; see setRefNIds.
     */
    public ReferenceManager(final XMLBase owner, final Collection<? extends ReferenceType> allowedTypes, final ReferenceType referenceType, final Collection<? extends Integer> references)
    {
        this(owner, allowedTypes);
        setRefNIds(references, referenceType);
    }

    public ReferenceManager(final XMLBase owner, final Collection<? extends ReferenceType> allowedTypes, final Element e)
    {
        this(owner, allowedTypes);

        final XMLBaseFactory refFactory = CFGOReference.getFactory();

        // Only direct children whose namespace and local name match the CFGOReference factory are
        // read. Each child is built by that factory and passed through the normal add path, so
        // children of disallowed types become construction messages.
        for (final Element child : XMLUtil.getChildElementsNS(e, refFactory.getNamespace(), refFactory.getLocalName()))
        {
            addReference((CFGOReference)refFactory.newInstance(child));
        } 
    }

    /**
     * Returns t1 itself, not a copy, when t2 is null or empty. Otherwise it returns a new list of
     * t1 followed by t2 with duplicates kept; for example {A,B} and {B} give [A,B,B].
     */
    public static Collection<? extends ReferenceType> aggregateReferenceTypes(final Collection<? extends ReferenceType> t1, final Collection<? extends ReferenceType> t2)
    {
        Collection<? extends ReferenceType> allowed = t1;

        if (!CollectionUtil.isEmpty(t2))
        {
            final Collection<ReferenceType> tmp = new ArrayList<>(t1.size() + t2.size());
            tmp.addAll(t1);
            tmp.addAll(t2);
            allowed = tmp;
        }

        return allowed;
    }

    protected XMLBase getOwner()
    {
        return m_owner;
    }

    protected Collection<? extends ReferenceType> getAllowedTypes()
    {
        return m_allowedTypes;
    }

    protected Namespace getNamespace()
    {
        return getOwner().getNamespace();
    }

    /**
     * Read-only view of the live map, used by the query methods; mutating methods work on
     * m_referenceTypes directly.
     */
    protected Map<ReferenceType, TypeContainer> getRefMap()
    {
        return Collections.unmodifiableMap(m_referenceTypes);
    }

    protected boolean isTypeAllowed(final ReferenceType t) {
        return getAllowedTypes().contains(t);
    }

    /**
     * Returns an immutable empty list for null or empty input; otherwise it builds a new list with
     * one CFGOReference(r) per element, in iteration order.
     */
    public static Collection<? extends CFGOReference> deepCopy(final Collection<? extends CFGOReference> toCopy) {
        if (CollectionUtil.isEmpty(toCopy)) {
            return Collections.emptyList();
        }

        final Collection<CFGOReference> result = new ArrayList<>(toCopy.size());
        for (final CFGOReference r : toCopy) {
            result.add(new CFGOReference(r));
        }

        return result;
    }

    public void clear()
    {
        m_referenceTypes.clear();
    }

    /**
     * Removes the whole container for the type, so hasAny and getReferences(t) see nothing until a
     * new reference of that type is added.
     */
    public void clear(final ReferenceType t)
    {
        m_referenceTypes.remove(t);
    }

    /**
     * tc.get returns a separate list, so removing from tc while looping over it does not disturb
     * the iteration.
     */
    protected void clear(TypeContainer tc, final String decorator)
    {
        for (final CFGOReference ref : tc.get(decorator))
        {
            tc.remove(ref);
        }
    }

    /**
     * Does nothing when the type has no container. A null decorator is passed on unchanged and
     * removes the references that StringUtil.areReferencesEqualIgnoreCase matches with null.
     */
    public void clear(final ReferenceType t, final String decorator)
    {
        TypeContainer tc = m_referenceTypes.get(t);

        if (null != tc)
        {
            clear(tc, decorator);
        }
    }

    public void clear(final String decorator)
    {
        // An undefined decorator makes this overload a no-op, unlike clear(ReferenceType, String).
        if (StringUtil.isDefined(decorator))
        {
            for (TypeContainer tc : m_referenceTypes.values())
            {
                clear(tc, decorator);
            }
        }
    }

    /**
     * Sums container sizes through ReferenceCollection, so types whose containers were emptied by
     * removals still count as empty.
     */
    public boolean isEmpty()
    {
         return getReferences().isEmpty();
    }

    /**
     * Checks isEmpty as well as presence, because a container can remain in the map after all its
     * references were removed.
     */
    public boolean hasAny(final ReferenceType type)
    {
        TypeContainer refs = getRefMap().get(type);

        return refs != null && !refs.isEmpty();
    }

    /**
     * Looks up the container's string identifier index. For an integer type that index is always
     * the empty set, so the result is false.
     */
    public boolean hasRefId(final String refId, final ReferenceType reftype)
    {
        boolean haz = false;

        TypeContainer tc = m_referenceTypes.get(reftype);

        if (null != tc)
        {
            haz = tc.getRefIds().contains(refId);
        }

        return haz;
    }

    /**
     * Looks up the container's integer index. For a string type that index is always the empty
     * set, so the result is false.
     */
    public boolean hasRefNId(final int refNId, final ReferenceType reftype)
    {
        boolean haz = false;

        TypeContainer tc = m_referenceTypes.get(reftype);

        if (null != tc)
        {
            haz = tc.getRefNIds().contains(refNId);
        }

        return haz;
    }

    /**
     * Replaces everything; a null argument leaves the manager empty.
     */
    public void setReferences(final Iterable<? extends CFGOReference> references)
    {
        clear();

        if ( references != null )
        {
            for (CFGOReference r : references)
            {
                addReference(r);
            }
        }
    }

    /**
     * Only references whose own type is identical to type are added; others are silently skipped
     * by addReference's type check.
     */
    public void setReferences(final Iterable<? extends CFGOReference> refIds, final ReferenceType type)
    {
        clear(type);

        if (refIds != null)
        {
            for (CFGOReference ref : refIds)
            {
                addReference(ref, type);
            }
        }
    }

    /**
     * The type is cleared first, even when the guard below then adds nothing.
     */
    public void setRefIds(final Iterable<? extends String> refIds, final ReferenceType type)
    {
        clear(type);

        // For a null or integer type the type ends up empty.
        if (refIds != null && type != null && !type.isInteger())
        {
            for (String ref : refIds)
            {
                addReference(new CFGOReference(ref, type));
            }
        }
    }

    /**
     * The type is cleared first, even when the guard below then adds nothing.
     */
    public void setRefNIds(final Iterable<? extends Integer> refNIds, final ReferenceType type)
    {
        clear(type);

        // For a null or non-integer type the type ends up empty.
        if (refNIds != null && type != null && type.isInteger())
        {
            for (Integer ref : refNIds)
            {
                addReference(new CFGOReference(ref, type, getNamespace()));
            }
        }
    }

    /**
     * Passing the reference's own type always satisfies the type-identity check in the
     * two-argument overload.
     */
    public void addReference(final CFGOReference r)
    {
        this.addReference(r, r.getType());
    }

    public void addReference(final String refId, final ReferenceType type)
    {
        this.addReference(refId, type, null);
    }

    public void addReference(final String refId, final ReferenceType type, final String decorator)
    {
        // An identifier that StringUtil.isDefined rejects is skipped without a construction
        // message.
        if (StringUtil.isDefined(refId))
        {
            this.addReference(new CFGOReference(refId, type, decorator, getNamespace()));
        }
    }

    /**
     * Unlike the string overloads, no check is made on the identifier value.
     */
    public void addReference(final int refNId, final ReferenceType type)
    {
        this.addReference(new CFGOReference(refNId, type, getNamespace()));
    }

    public void addReference(final int refNId, final ReferenceType type, final String decorator)
    {
        this.addReference(new CFGOReference(refNId, type, decorator, getNamespace()));
    }

    /**
     * Central add path that every other add and set method ends in.
     */
    public void addReference(final CFGOReference r, final ReferenceType type)
    {
        // Drops null references, and references whose type is not the same instance as type, with
        // no message.
        if ((r != null) && (r.getType() == type))
        {
            // A disallowed type is not stored. It becomes an ERROR message when the type is
            // INVALID and a WARNING otherwise, and either is replayed later by
            // validate(ValidationMessages).
            if (!isTypeAllowed(r.getType()))
            {
                if (m_constructionMessages == null)
                {
                    m_constructionMessages = new ArrayList<>();
                }

                if (r.getType() == ReferenceType.INVALID)
                {
                    m_constructionMessages.add(new ConstructionMessage(ValidationMessage.Level.ERROR, "Missing or invalid reference type."));
                }
                else
                {
                    String typeString = ((r.getType() != null) ? r.getType().toXml() : "<null>");
                    m_constructionMessages.add(new ConstructionMessage(ValidationMessage.Level.WARNING, "Invalid reference type " + typeString));
                }
            }
            else
            {
                // replace any existing matching reference
                this.removeReference(r);

                // The container kind follows type.isInteger(), so one type always keeps either
                // string or integer identifiers, never both.
                TypeContainer tc = m_referenceTypes.get(r.getType());

                if (null == tc)
                {
                    tc = (type.isInteger() ? new RefNIdTypeContainer() : new RefIdTypeContainer());
                    m_referenceTypes.put(r.getType(), tc);
                }

                // Stores a new CFGOReference built from r and this manager's namespace rather than
                // r itself, so later lookups return the stored instance, not the caller's.
                tc.add(new CFGOReference(r, getNamespace()));
            }
        }
    }

    /**
     *  Returns the default of the specified type.
     *  
     *  <p>
     *  NOTE: there should be at most one reference of a type marked as the default.
     *  </p>
     */
    public CFGOReference getDefault(final ReferenceType type)
    {
        CFGOReference defaultRef = null;

        TypeContainer tc = m_referenceTypes.get(type);

        if (null != tc)
        {
            defaultRef = CFGOReference.getDefault(tc.getReferences());
        }

        return defaultRef;
    }

    /**
     * Clears the default flag on each stored reference of the type, then adds a new default
     * reference. That add replaces any reference with the same identifier and a null decorator. If
     * the type is not allowed, the flags are still cleared but nothing is added.
     */
    public void setDefaultReference(final String refId, final ReferenceType type)
    {
        for (final CFGOReference current : getReferences(type))
        {
            current.setDefault(false);
        }

        // Created without a namespace; addReference rebuilds it with this manager's namespace.
        CFGOReference defaultRef = new CFGOReference(refId, type);
        defaultRef.setDefault(true);
        addReference(defaultRef);
    }

    /**
     * Returns null when there is no default for the type.
     */
    public String getDefaultRefId(final ReferenceType type)
    {
        CFGOReference ref = getDefault(type);
        return((ref != null) ? ref.getRefId() : null);
    }

    /**
     * Returns the first match in insertion order, ignoring decorators, or null when there is no
     * match or no container.
     */
    public CFGOReference getReference(final String refId, final ReferenceType type)
    {
        CFGOReference result = null;

        TypeContainer tc = m_referenceTypes.get(type);

        if (null != tc)
        {
            for (CFGOReference r : tc.getReferences())
            {
                if (r.getRefId().equals(refId))
                {
                    result = r;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Compares numeric identifiers only, returning the first match in insertion order, or null.
     */
    public CFGOReference getReference(final int refNId, final ReferenceType type)
    {
        CFGOReference result = null;

        TypeContainer tc = m_referenceTypes.get(type);

        if (null != tc)
        {
            for (CFGOReference r : tc.getReferences())
            {
                if (r.getRefNId() == refNId)
                {
                    result = r;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Collects matching references across all types in type order. It returns an immutable empty
     * list when nothing matches, and a new list otherwise.
     */
    public Collection<? extends CFGOReference> getByDecorator(final String decorator)
    {
        Collection<CFGOReference> result = null;

        for (TypeContainer tc : m_referenceTypes.values())
        {
            Collection<? extends CFGOReference> decRefs = tc.get(decorator);

            if ( !CollectionUtil.isEmpty(decRefs))
            {
                if (result == null)
                {
                    result = new ArrayList<>();
                }

                result.addAll(decRefs);
            }
        }

        return ((result != null) ? result : Collections.emptyList());
    }

    /**
     * Integer types are matched by numeric identifier and other types by string identifier. Both
     * also require an equal decorator, as checked by StringUtil.areReferencesEqualIgnoreCase.
     */
    public CFGOReference removeReference(final CFGOReference reference)
    {
        if (reference.getType().isInteger())
        {
            return this.removeReference(reference.getRefNId(), reference.getType(), reference.getDecorator());
        }
        else
        {
            return this.removeReference(reference.getRefId(), reference.getType(), reference.getDecorator());
        }
    }

    /**
     * Passes a null decorator, so only references whose decorator that comparison treats as equal
     * to null can be removed.
     */
    public CFGOReference removeReference(final String refId, final ReferenceType type)
    {
        return this.removeReference(refId, type, null);
    }

    public CFGOReference removeReference(final String refId, final ReferenceType type, final String decorator)
    {
        CFGOReference old = null;

        TypeContainer tc = m_referenceTypes.get(type);

        if (null != tc)
        {
            old = tc.remove(refId, decorator);
        }

        return old;
    }

    public CFGOReference removeReference(final int refNId, final ReferenceType type)
    {
        return this.removeReference(refNId, type, null);
    }

    public CFGOReference removeReference(final int refNId, final ReferenceType type, final String decorator)
    {
        CFGOReference old = null;

        TypeContainer tc = m_referenceTypes.get(type);

        if (null != tc)
        {
            old = tc.remove(refNId, decorator);
        }

        return old;
    }

    /**
     * Returns the removed references, or an immutable empty list when the type has no container,
     * the decorator is undefined, or nothing matched.
     */
    public Collection<? extends CFGOReference> removeByDecorator(final ReferenceType type, final String decorator)
    {
        Collection<? extends CFGOReference> result = null;

        final TypeContainer tc = m_referenceTypes.get(type);   
        
        // tc.get returns a separate list, which lets the loop remove from tc and also serves as
        // the return value.
        if ((tc != null) && StringUtil.isDefined(decorator))
        {
            result = tc.get(decorator);
            
            if(!CollectionUtil.isEmpty(result))
            {
                for (final CFGOReference ref : result)
                {
                    tc.remove(ref);
                }
            }
        }
        
        if (result == null)
        {
            result = Collections.emptyList();
        }

        return result;
    }
    
    /**
     * Returns a read-only view of the type's live list, so it reflects later adds and removals; an
     * absent type gives an empty set.
     */
    public Collection<? extends CFGOReference> getReferences(final ReferenceType type)
    {
        TypeContainer refs = getRefMap().get(type);
        return (refs != null ? refs.getReferences() : Collections.emptySet());
    }

    /**
     * First reference of the type in insertion order. A replaced reference moves to the end,
     * because addReference removes and re-appends it.
     */
    public CFGOReference getSingletonReference(final ReferenceType type)
    {
        return CollectionUtil.getFirst(getReferences(type));
    }

    /**
     * Only string-identifier containers fill this index; integer types yield an empty collection.
     */
    public Collection<? extends String> getRefIds(final ReferenceType type)
    {
        TypeContainer refs = getRefMap().get(type);
        return (refs != null ? refs.getRefIds() : Collections.emptySet());
    }

    public Collection<? extends Integer> getRefNIds(final ReferenceType type)
    {
        TypeContainer refs = getRefMap().get(type);
        return (refs != null ? refs.getRefNIds() : Collections.emptySet());
    }

    /**
     * A live read-only view over all types; each call creates a lightweight wrapper and copies
     * nothing.
     */
    public Collection<? extends CFGOReference> getReferences()
    {
        return new ReferenceCollection();
    }

    /**
     * Returns the identifier of the first reference in insertion order, whatever its decorator, or
     * null when the type is empty.
     */
    public String getSingletonRefId(final ReferenceType type)
    {
        Collection<? extends CFGOReference> references = getReferences(type);

        return references.isEmpty() ? null : references.iterator().next().getRefId();
    }

    /**
     * Replaces every reference of the type. If refId is undefined, the type is simply left empty.
     */
    public void setSingletonRefId(final String refId, final ReferenceType type)
    {
        clear(type);
        addReference(refId, type);
    }

    /**
     * Lookup by decorator is delegated to CFGOReference.findByDecorator over the type's
     * references.
     */
    public String getSingletonRefId(final ReferenceType type, final String decorator)
    {
        CFGOReference ref = CFGOReference.findByDecorator(decorator, getReferences(type));

        return ref == null ? null : ref.getRefId();
    }

    /**
     * Only references of the type with a matching decorator are replaced; other decorators of the
     * same type stay.
     */
    public void setSingletonRefId(final String refId, final ReferenceType type, final String decorator)
    {
        clear(type, decorator);
        addReference(refId, type, decorator);
    }

    /**
     * Returns defaultRefNId when the type has no references, otherwise the numeric identifier of
     * the first one.
     */
    public int getSingletonRefNId(final ReferenceType type, final int defaultRefNId)
    {
        Collection<? extends CFGOReference> references = getReferences(type);

        return references.isEmpty() ? defaultRefNId : references.iterator().next().getRefNId();
    }

    public void setSingletonRefNId(final int refId, final ReferenceType type)
    {
        clear(type);
        addReference(refId, type);
    }

    /**
     * Returns defaultRefNId when no reference of the type carries the decorator.
     */
    public int getSingletonRefNId(final ReferenceType type, final String decorator, final int defaultRefNId)
    {
        CFGOReference ref = CFGOReference.findByDecorator(decorator, getReferences(type));

        return ref == null ? defaultRefNId : ref.getRefNId();
    }

    /**
     * Clears only the matching decorator, so references of the same type with other decorators are
     * kept.
     */
    public void setSingletonRefNId(final int refId, final ReferenceType type, final String decorator)
    {
        clear(type, decorator);
        addReference(refId, type, decorator);
    }

    /**
     * Uses CFGOReference.equals within the reference's own type container, and returns false for
     * null.
     */
    public boolean contains(final CFGOReference ref)
    {
        boolean result = false;

        if ( ref != null )
        {
            TypeContainer references = getRefMap().get(ref.getType());

            if ( references != null )
            {
                for (CFGOReference current : references.getReferences())
                {
                    if (current.equals(ref))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Unlike aggregateReferenceTypes, this always returns a new list, accepts a null in either
     * argument, and keeps duplicates.
     */
    public static Collection<? extends ReferenceType> aggregate(final Collection<? extends ReferenceType> t1, final Collection<? extends ReferenceType> t2)
    {
        final List<ReferenceType> result = new ArrayList<>();

        if (null != t1)
        {
            result.addAll(t1);
        }

        if (null != t2)
        {
            result.addAll(t2);
        }

        return result;
    }

    //
    // HasValidation Methods
    //

    @Override
    public String getValidationName()
    {
        return getOwner().getValidationName();
    }

    /**
     * Adds no validation items of its own and returns the given collection unchanged.
     */
    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        return items;
    }

    @Override
    public void validate(final ValidationMessages messages)
    {
        try(ValidationMessages sub = messages.pushContext(getOwner()))
        {
            // Construction messages are replayed first, at their recorded level, inside the
            // owner's context.
            if (m_constructionMessages != null)
            {
                for (ConstructionMessage msg : m_constructionMessages)
                {
                    sub.add(msg.getLevel(), msg.getMessage());
                }
            }

            // Counts references marked as default per type while each reference validates itself.
            // The map is only created once a default is seen.
            Map<ReferenceType, Integer> defaultMap = null;
            for (final CFGOReference current : getReferences())
            {
               current.validate(sub);
               if (current.isDefault())
               {
                   if (defaultMap == null)
                   {
                       defaultMap = new HashMap<>();
                   }
                   Integer count = defaultMap.get(current.getType());
                   if (count == null)
                   {
                       count = 0;
                   }
                   defaultMap.put(current.getType(), count + 1);
               }
            }
            if (defaultMap != null)
            {
                for (Map.Entry<ReferenceType, Integer> entry : defaultMap.entrySet())
                {
                    // Two or more defaults in one type, for example a count of 2, produce a
                    // warning when errors are mitigated and an error otherwise.
                    if (entry.getValue() > 1)
                    {
                        if (sub.isMitigateErrors())
                        {
                            sub.addWarning("More than one reference of type " + entry.getKey().toXml() + " is marked as the default. Only the first will be considered as the default.");
                        }
                        else
                        {
                            sub.addError("More than one reference of type " + entry.getKey().toXml() + " is marked as the default.");
                        }
                    }
                }
            }
        }
    }

    /**
     *  Validates all references using the specified resolver.
     */
    @Override
    public void validate(final ReferenceResolver resolver, final ValidationMessages messages)
    {
        try (ValidationMessages sub = messages.pushContext(getOwner()))
        {
            // Each reference is resolved against the resolver by ReferenceUtil under the owner's
            // context.
            ReferenceUtil.validate(resolver, sub, getReferences());
        }
    }

    /**
     *  Validates that a required reference is present and then delegates to
     *  {@link #validateOptionalSingleton(ReferenceResolver, ValidationMessages, ReferenceType)}
     */
    public void validateSingleton(final ReferenceResolver resolver, final ValidationMessages messages, final ReferenceType type)
    {
        validateSingleton(resolver, messages, type, null);
    }

    /**
     *  Validates that a required reference with the specified decorator is present and then delegates
     *  to {@link #validateOptionalSingleton(ReferenceResolver, ValidationMessages, ReferenceType, String)}
     */
    public void validateSingleton(final ReferenceResolver resolver, final ValidationMessages messages, final ReferenceType type, final String decorator)
    {
        try (final ValidationMessages sub = messages.pushContext(getOwner()))
        {
            Collection<? extends CFGOReference> references = getReferences(type);

            // Without a decorator, any reference of the type satisfies the requirement; with one,
            // a matching reference must exist.
            if(decorator == null)
            {
                if (references.isEmpty())
                {
                    messages.addError("Missing required reference to " + type.toXml());
                }
            }
            else if(CFGOReference.findByDecorator(decorator, references) == null)
            {
                messages.addError("Missing required reference to " + type.toXml() + " with decorator " + decorator);
            }

            // Always runs, so a present but duplicated reference is reported as well as a missing
            // one.
            validateOptionalSingleton(resolver, messages, type, decorator);
        }
    }

    /**
     *  Assumes that the reference is not required and checks that it is defined at most once.
     */
    public void validateOptionalSingleton(final ReferenceResolver resolver, final ValidationMessages messages, final ReferenceType type)
    {
        validateOptionalSingleton(resolver, messages, type, null);
    }

    /**
     *  Assumes that a reference with the specified decorator is not required and checks that it is defined
     *  at most once.  This tests for more than one reference with the specified decorator but there is no test for
     *  more than one reference that has no decorator.
     */
    public void validateOptionalSingleton(final ReferenceResolver resolver, final ValidationMessages messages, final ReferenceType type, final String decorator)
    {
        try (final ValidationMessages sub = messages.pushContext(getOwner()))
        {
            Collection<? extends CFGOReference> references = getReferences(type);

            // With an undefined decorator, all references of the type are counted, decorated or
            // not.
            if(!StringUtil.isDefined(decorator))
            {
                if (references.size() > 1)
                {
                    if(sub.isMitigateErrors())
                    {
                        messages.addWarning("More than a single reference to " + type.toXml() + ". Only the first will be used.");
                    }
                    else
                    {
                        messages.addError("More than a single reference to " + type.toXml());
                    }
                }
            }
            else
            {
                // Counts decorators that match case-insensitively; for example "a", "A" and null,
                // checked against "a", give 2 and are reported.
                int matches = 0;

                for (CFGOReference ref : references)
                {
                    if (StringUtil.isDefined(ref.getDecorator()) && ref.getDecorator().equalsIgnoreCase(decorator))
                    {
                        matches++;
                    }
                }

                if (matches > 1)
                {
                    if(sub.isMitigateErrors())
                    {
                        messages.addWarning("More than a single reference to " + type.toXml() + " with decorator " + decorator + ". Only the first will be used.");
                    }
                    else
                    {
                        messages.addError("More than a single reference to " + type.toXml() + " with decorator " + decorator + ".");
                    }
                }
            }
        }
    }

    //
    //  CanAppend methods
    //

    @Override
    public Element append(Node apendee)
    {
        // References are appended in type order, then in insertion order within each type.
        for (CFGOReference ref : getReferences())
        {
            ref.append(apendee);
        }

        // Returns the node as an Element only when it is an element node; other node kinds, such
        // as a document, give null.
        return((apendee.getNodeType() == Node.ELEMENT_NODE) ? (Element)apendee : null);
    }

    //
    //  HasBuildString methods
    //

    @Override
    public StringBuilder buildString(final StringBuilder b, final int level)
    {
        // Each reference is written one level deeper than the given level.
        for (final CFGOReference r : getReferences())
        {
            StringUtil.toString(b, r, level + 1);
        }

        return b;
    }

    //
    // Object Overrides
    //

    @Override
    public int hashCode()
    {
        // Combines the allowed types with the references, hashing the references without regard to
        // order, to agree with equals. The owner and construction messages are not included.
        return HashCodeUtil.hashIgnoreOrder(HashCodeUtil.hash(0, getAllowedTypes()), getReferences());
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o instanceof ReferenceManager)
        {
            final ReferenceManager rm = (ReferenceManager)o;
            // Two managers are equal when their allowed types and references match regardless of
            // order, whatever their owners.
            return CollectionUtil.equalsIgnoreOrder(getAllowedTypes(), rm.getAllowedTypes()) && CollectionUtil.equalsIgnoreOrder(getReferences(), rm.getReferences());
        }

        return false;
    }

    @Override
    public final String toString()
    {
        // Final so that it always uses buildString starting at level 0.
        return buildString(new StringBuilder(), 0).toString();
    }

    /**
     * Holds one type's references in insertion order in an ArrayList. Subclasses add an identifier
     * index that they keep in step through add and remove(CFGOReference).
     */
    private static abstract class TypeContainer
    {
        /**
         * May hold several references with the same identifier as long as their decorators differ,
         * because addReference removes only exact identifier-and-decorator matches.
         */
        private final Collection<CFGOReference> m_references;

        protected TypeContainer()
        {
            m_references = new ArrayList<>();
        }

        public boolean isEmpty()
        {
            return m_references.isEmpty();
        }

        public int size()
        {
            return m_references.size();
        }

        public Collection<? extends CFGOReference> getReferences()
        {
            return Collections.unmodifiableCollection(m_references);
        }

        /**
         * The base container returns empty sets; only the matching subclass returns a real index.
         */
        public Collection<? extends String> getRefIds()
        {
            return Collections.emptySet();
        }

        public Collection<? extends Integer> getRefNIds()
        {
            return Collections.emptySet();
        }

        public void add(CFGOReference r)
        {
            m_references.add(r);
        }

        /**
         * Protected and overridden so that every removal path also updates the subclass index.
         */
        protected boolean remove(CFGOReference r)
        {
            return m_references.remove(r);
        }

        /**
         * Removes only the first reference whose identifier matches and whose decorator matches
         * case-insensitively. It returns that reference, or null.
         */
        public CFGOReference remove(final String refId, final String decorator)
        {
            for (Iterator<CFGOReference> i = m_references.iterator(); i.hasNext(); )
            {
                CFGOReference r = i.next();

                if (r.getRefId().equals(refId) && StringUtil.areReferencesEqualIgnoreCase(r.getDecorator(), decorator))
                {
                    // Goes through the overridable remove so the index is updated. It returns
                    // right away, so the iterator is not used again after the list has changed.
                    remove(r);
                    return r;
                }
            }

            return null;
        }

        public CFGOReference remove(final int refNId, final String decorator)
        {
            for (Iterator<CFGOReference> i = m_references.iterator(); i.hasNext(); )
            {
                CFGOReference r = i.next();

                if (r.getRefNId() == refNId && StringUtil.areReferencesEqualIgnoreCase(r.getDecorator(), decorator))
                {
                    remove(r);
                    return r;
                }
            }

            return null;
        }

        /**
         * Returns a new list of matches, or an immutable empty list, so callers can remove from
         * the container while looping over the result.
         */
        public Collection<? extends CFGOReference> get(final String decorator)
        {
            Collection<CFGOReference> results = null;

            for (CFGOReference r : getReferences())
            {
                if (StringUtil.areReferencesEqualIgnoreCase(r.getDecorator(), decorator))
                {
                    if (results == null)
                    {
                        results = new ArrayList<>();
                    }

                    results.add(r);
                }
            }

            return((results != null) ? results : Collections.<CFGOReference>emptyList());
        }

        /**
         * @return true if a reference left in this container has the identifier of the given one.
         */
        protected boolean hasRefIdOf(final CFGOReference r)
        {
            // Called after r has already left the list, so a match means another reference,
            // typically with a different decorator, still uses the same identifier. Comparing
            // getRefIdString lets both container kinds share this check.
            for (CFGOReference other : m_references)
            {
                if (other.getRefIdString().equals(r.getRefIdString()))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Container for string-identifier types; m_refIds indexes the distinct identifiers.
     */
    private static class RefIdTypeContainer extends TypeContainer
    {
        /**
         * A LinkedHashSet keeps each identifier once, in first-added order. For example, adding
         * "x" with decorator "a" and again with "b" leaves two list entries but one index entry.
         */
        private final Collection<String> m_refIds;

        RefIdTypeContainer()
        {
            m_refIds = new LinkedHashSet<>(DEFAULT_SET_SIZE);
        }

        @Override
        public Collection<? extends String> getRefIds()
        {
            return Collections.unmodifiableCollection(m_refIds);
        }

        @Override
        public void add(CFGOReference r)
        {
            super.add(r);
            m_refIds.add(r.getRefId());
        }

        @Override
        protected boolean remove(CFGOReference r)
        {
            final boolean removed = super.remove(r);

            // Removing the "a" entry in that example keeps "x" indexed, because the "b" entry
            // still uses it; removing the last one drops "x".
            if (removed && !hasRefIdOf(r))
            {
                m_refIds.remove(r.getRefId());
            }

            return removed;
        }
    }

    /**
     * Container for integer-identifier types, mirroring RefIdTypeContainer with a set of numeric
     * identifiers.
     */
    private static class RefNIdTypeContainer extends TypeContainer
    {
        private final Collection<Integer> m_refNIds;

        RefNIdTypeContainer()
        {
            m_refNIds = new LinkedHashSet<>(DEFAULT_SET_SIZE);
        }

        @Override
        public Collection<? extends Integer> getRefNIds()
        {
            return Collections.unmodifiableCollection(m_refNIds);
        }

        @Override
        public void add(CFGOReference r)
        {
            super.add(r);
            m_refNIds.add(r.getRefNId());
        }

        @Override
        protected boolean remove(CFGOReference r)
        {
            final boolean removed = super.remove(r);

            if (removed && !hasRefIdOf(r))
            {
                // Boxes the identifier so that the set removes the Integer value.
                m_refNIds.remove(Integer.valueOf(r.getRefNId()));
            }

            return removed;
        }
    }

    /**
     * Live read-only view of all references across types. Size and membership are computed from
     * the containers on each call rather than stored.
     */
    private class ReferenceCollection extends AbstractCollection<CFGOReference>
    {
        @Override
        public Iterator<CFGOReference> iterator()
        {
            return new Iterator<CFGOReference>()
            {
                // Walks the containers in TreeMap order and opens an iterator on each container's
                // list as it goes.
                private final Iterator<TypeContainer> containerIt = getRefMap().values().iterator();
                private Iterator<? extends CFGOReference> refIt = null;

                @Override
                public boolean hasNext()
                {
                    // Skips over empty containers, so hasNext stays true until a non-empty
                    // container is found or none are left.
                    while ((refIt == null || !refIt.hasNext()) && containerIt.hasNext())
                    {
                        final TypeContainer container = containerIt.next();
                        refIt = container.getReferences().iterator();
                    }

                    return refIt != null && refIt.hasNext();
                }

                @Override
                public CFGOReference next()
                {
                    if (hasNext())
                    {
                        CFGOReference result = refIt.next();
                        // Drops the exhausted iterator so the next hasNext moves on to the
                        // following container.
                        if (!refIt.hasNext())
                        {
                            refIt = null;
                        }

                        return result;
                    }
                    throw new NoSuchElementException();
                }

                @Override
                public void remove()
                {
                    // The view is read-only; removal must go through the manager's own methods.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public int size()
        {
            // Summed from the containers each time, so the result follows changes to the manager.
            int size = 0;
            for (TypeContainer current : getRefMap().values())
            {
                size += current.size();
            }
            return size;
        }

        @Override
        public boolean isEmpty()
        {
            return size() == 0;
        }

        @Override
        public boolean contains(Object obj)
        {
            if (obj instanceof CFGOReference)
            {
                CFGOReference ref = (CFGOReference)obj;
                // Checks only the container for the object's own type, instead of scanning every
                // type.
                TypeContainer refs = getRefMap().get(ref.getType());
                return refs != null && refs.getReferences().contains(ref);
            }
            return false;
        }
    }

    /**
     * Level and text of a type rejection recorded by addReference, kept until validate reports it.
     */
    private static class ConstructionMessage
    {
        private final ValidationMessage.Level m_level;
        private final String                  m_message;

        ConstructionMessage(final ValidationMessage.Level level, final String message)
        {
            m_level = level;
            m_message = message;
        }

        public ValidationMessage.Level getLevel()
        {
            return m_level;
        }

        public String getMessage()
        {
            return m_message;
        }

        @Override
        public String toString()
        {
            return getLevel().toString() + ": " + getMessage();
        }
    }
}
