package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ConstructionMessages;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.TemplateValue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The base of every configuration object that is one XML element. It holds the element name, the source element
 * (kept for validation only), the construction messages and the markup items, and it gives the helpers to parse
 * children, to serialize ({@link #createElement(Document)}) and to validate against the
 * {@link #getValidationItems(Collection) schema items} that each subclass declares.
 */
public abstract class XMLBase implements CanAppend, HasValidation, HasBuildString, HasLoggableName, HasIsEmpty, Markupable, Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all threads. XPathFactory is not guaranteed thread-safe, so getXPath creates
     * XPaths under a lock.
     */
    private static final XPathFactory s_xpathFactory = XPathFactory.newInstance();

    private final QName m_qname;
    /**
     * Transient and not copied. After deserialization, or in a copy, it is null, and validate then
     * reports only construction messages.
     */
    private final transient Element m_element;
    private transient ConstructionMessages m_constructionMessages;
    /**
     * Markup items are transient: they are lost on serialization and not carried over by the copy
     * constructor.
     */
    private transient List<MarkupItem> m_markup;

    protected XMLBase(final String localName, final Namespace ns)
    {
        m_qname = new QName(localName, ns);
        m_element = null;
    }

    protected XMLBase(final XMLBase other)
    {
        m_qname = other.m_qname;
        // A copy keeps the name only. Its source element, construction messages and markup start
        // empty.
        m_element = null;
    }

    protected XMLBase(final Element element)
    {
        m_qname = XMLUtil.getQName(element);
        m_element = element;
    }

    public QName getQName()
    {
        return m_qname;
    }

    public Namespace getNamespace()
    {
        return m_qname.getNamespace();
    }

    public String getLocalName()
    {
        return m_qname.getLocalName();
    }

    // Construction

    protected ConstructionMessages getConstructionMessages()
    {
        if (m_constructionMessages == null)
        {
            m_constructionMessages = new ConstructionMessages();
        }
        return m_constructionMessages;
    }

    /**
     * @return the object built from the first direct child of parent that f matches, or null
     */
    protected <T extends XMLBase> T newInstance(final Element parent, final XMLBaseFactory<? extends T> f)
    {
        for (final Element child : XMLUtil.getChildElements(parent))
        {
            if (f.matches(child))
            {
                // Only the first matching child is built. Later children with the same name are
                // ignored here.
                return f.newInstance(child);
            }
        }
        return null;
    }

    /**
     * @return the objects built from every direct child of parent that f matches, in document order
     */
    protected <T extends XMLBase> Collection<T> newCollection(final Element parent, final XMLBaseFactory<? extends T> f)
    {
        final List<T> ret = new ArrayList<>();
        for (final Element child : XMLUtil.getChildElements(parent))
        {
            if (f.matches(child))
            {
                final T t = f.newInstance(child);
                // A child that the factory refuses (null) is dropped rather than stored as null.
                if (t != null)
                {
                    ret.add(t);
                }
            }
        }
        return ret;
    }

    // Serialization

    /**
     * @return true to declare the namespace on the element itself
     */
    public boolean getAutoAddNamespaceDeclaration()
    {
        return false;
    }

    /**
     * Creates the element; subclasses call super first and then add their attributes and children.
     */
    public Element createElement(final Document doc)
    {
        final Element el = XMLUtil.createElementNS(doc, getNamespace(), getLocalName());
        if (getAutoAddNamespaceDeclaration())
        {
            // Declared before firstContent and before the subclass adds content, so the
            // declaration is in place first.
            XMLUtil.declareStickyNamespace(el, getNamespace());
        }
        // Runs before the subclass attributes and children, because subclasses call super first.
        firstContent(el);
        return el;
    }

    /**
     * Hook for content that must come before everything else; called by {@link #createElement(Document)}.
     */
    protected void firstContent(final Element el)
    {
    }

    @Override
    public Element append(final Node parent)
    {
        final Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        final Element el = createElement(doc);
        // A root element always declares its namespace, so the document carries its own
        // declaration.
        if (parent instanceof Document)
        {
            XMLUtil.declareStickyNamespace(el, getNamespace());
        }
        parent.appendChild(el);
        return el;
    }

    protected void append(final Element parent, final CanAppend child)
    {
        if (child != null)
        {
            child.append(parent);
        }
    }

    protected void append(final Element parent, final Iterable<? extends CanAppend> children)
    {
        if (children != null)
        {
            for (final CanAppend child : children)
            {
                append(parent, child);
            }
        }
    }

    protected void appendIfNotEmpty(final Element parent, final XMLBase child)
    {
        // An empty child is not written at all, not even as a bare element.
        if (child != null && !child.isEmpty())
        {
            child.append(parent);
        }
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    // Validation

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        // Subclasses add their items to the collection passed in. Passing null starts a new list.
        return items != null ? items : new ArrayList<>();
    }

    @Override
    public String getValidationName()
    {
        final String qualifier = getValidationNameQualifier();
        // For example, a local name "service" with qualifier "main" gives: service "main".
        return qualifier == null ? getLocalName() : getLocalName() + " \"" + qualifier + '"';
    }

    /**
     * @return the text that tells this object apart from its siblings (e.g. an id), or null
     */
    protected String getValidationNameQualifier()
    {
        return null;
    }

    /**
     * Reports the construction messages, then checks the source element (if any) against the validation items:
     * every item, plus a warning for each attribute or child element that no item describes. When errors are
     * mitigated, a refused attribute value gives way to the default in this object too (its TemplateValue is reset).
     */
    @Override
    public void validate(final ValidationMessages vm)
    {
        // try-with-resources pops the context on every exit, including the early return below.
        try (ValidationMessages ctx = vm.pushContext(this))
        {
            if (m_constructionMessages != null)
            {
                m_constructionMessages.report(ctx);
            }
            // Without a source element (a copy, or after deserialization), no schema checks are
            // made.
            if (m_element == null)
            {
                return;
            }
            final Collection<ValidationItem> items = getValidationItems(null);
            for (final ValidationItem item : items)
            {
                item.validate(m_element, ctx);
                // The reset runs after the item has validated, so the item has already decided
                // whether to use the default.
                if (item instanceof AttrDefItem && ((AttrDefItem)item).isDefaultUsed(m_element, ctx))
                {
                    resetTemplateValue(((AttrDefItem)item).getName());
                }
            }
            final NamedNodeMap attrs = m_element.getAttributes();
            for (int i = 0; i < attrs.getLength(); ++i)
            {
                final Node attr = attrs.item(i);
                final String uri = attr.getNamespaceURI();
                // Attributes in the xmlns, xml and XML Schema instance namespaces never get an
                // unknown-attribute warning. Only unqualified or other-namespace attributes are
                // checked.
                final boolean own = uri == null || uri.isEmpty() || !(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri)
                    || XMLConstants.XML_NS_URI.equals(uri) || XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri));
                if (own && !isDescribed(items, attr))
                {
                    ctx.addWarning("Unknown attribute \"" + attr.getNodeName() + "\" ignored.");
                }
            }
            for (final Element child : XMLUtil.getChildElements(m_element))
            {
                if (!isDescribed(items, child))
                {
                    ctx.addWarning("Unknown element \"" + child.getNodeName() + "\" ignored.");
                }
            }
        }
    }

    /**
     * A refused attribute value replaced by its default under mitigation: the {@link TemplateValue} of this object
     * read from that attribute (which keeps any value it could parse) goes back to its default.
     */
    private void resetTemplateValue(final String attrName)
    {
        // Walks from the runtime class up to, but not including, XMLBase. Every TemplateValue
        // field tied to the attribute is reset, not only the first.
        for (Class<?> c = getClass(); c != XMLBase.class; c = c.getSuperclass())
        {
            for (final Field f : c.getDeclaredFields())
            {
                if (!Modifier.isStatic(f.getModifiers()) && TemplateValue.class.isAssignableFrom(f.getType()))
                {
                    try
                    {
                        // Under the module system, setAccessible can throw a RuntimeException. The
                        // catch below covers that.
                        f.setAccessible(true);
                        final TemplateValue<?> v = (TemplateValue<?>)f.get(this);
                        if (v != null && attrName.equals(v.getAttributeName()))
                        {
                            v.reset();
                        }
                    }
                    catch (final IllegalAccessException | RuntimeException e)
                    {
                        // not accessible: the value stays as read
                    }
                }
            }
        }
    }

    private static boolean isDescribed(final Collection<ValidationItem> items, final Node node)
    {
        for (final ValidationItem item : items)
        {
            if (item.describes(node))
            {
                return true;
            }
        }
        return false;
    }

    protected void validate(final ValidationMessages vm, final HasValidation child)
    {
        if (child != null)
        {
            child.validate(vm);
        }
    }

    protected void validate(final ValidationMessages vm, final Iterable<? extends HasValidation> children)
    {
        if (children != null)
        {
            for (final HasValidation child : children)
            {
                validate(vm, child);
            }
        }
    }

    /**
     * Adds one error for each id (ignoring case) that occurs more than once.
     */
    protected void validateNoDuplicateIds(final ValidationMessages vm, final Iterable<? extends HasId> items)
    {
        if (items == null)
        {
            return;
        }
        final Map<String, Integer> counts = new HashMap<>();
        for (final HasId item : items)
        {
            if (item != null && item.getId() != null)
            {
                // Locale.ROOT keeps the case folding the same whatever the default locale is.
                counts.merge(item.getId().toLowerCase(Locale.ROOT), 1, Integer::sum);
            }
        }
        for (final HasId item : items)
        {
            // Removing the count makes each duplicated id produce one error, at its first
            // occurrence. For example, "A", "a", "b" gives a=2 and b=1, so there is one error, for
            // "A".
            final Integer count = (item != null && item.getId() != null) ? counts.remove(item.getId().toLowerCase(Locale.ROOT)) : null;
            if (count != null && count > 1)
            {
                vm.addError("Duplicate id \"" + item.getId() + "\".");
            }
        }
    }

    // Markup

    @Override
    public void addMarkupItem(final MarkupItem item)
    {
        if (item == null)
        {
            return;
        }
        if (m_markup == null)
        {
            // Most objects carry few markup items, so the list starts small.
            m_markup = new ArrayList<>(2);
        }
        if (item.singleObjectPerContainer())
        {
            // Only items of exactly the same class are replaced. Items of subclasses or
            // superclasses stay.
            m_markup.removeIf(m -> m.getClass() == item.getClass());
        }
        m_markup.add(item);
    }

    @Override
    public MarkupItem getMarkupItem(final Class<? extends MarkupItem> type)
    {
        if (m_markup != null)
        {
            for (final MarkupItem m : m_markup)
            {
                // Returns the first item that is an instance of type, subclasses included, in
                // insertion order.
                if (type.isInstance(m))
                {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * @return a new XPath that resolves the prefixes of namespaces
     */
    public static XPath getXPath(final Collection<? extends Namespace> namespaces)
    {
        final XPath xpath;
        synchronized (s_xpathFactory)
        {
            xpath = s_xpathFactory.newXPath();
        }
        // Every XPath gets its own context, built from the namespaces given on this call.
        xpath.setNamespaceContext(new NamespaceContextImpl(namespaces));
        return xpath;
    }

    // Object

    @Override
    public String getLoggableName()
    {
        return getValidationName();
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        final StringBuilder ret = sb != null ? sb : new StringBuilder();
        // Writes one line: indent spaces, the loggable name, then a newline.
        ret.append(StringUtil.getSpaces(indent)).append(getLoggableName()).append('\n');
        return ret;
    }

    @Override
    public String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }

    @Override
    public boolean equals(final Object o)
    {
        // Equality here uses the element name only, and hashCode is consistent with it.
        return o instanceof XMLBase && m_qname.equals(((XMLBase)o).m_qname);
    }

    @Override
    public int hashCode()
    {
        return m_qname.hashCode();
    }
}
