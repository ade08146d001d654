/*
 * Static helpers for configuration XML: typed attribute getters and setters on DOM elements,
 * child-element lookup and text handling, hardened parsing, UTF-8 serialization through one shared
 * TransformerFactory, and StAX writers that mirror the DOM setters. Getters and setters are
 * paired: a value equal to its default is left out on write and comes back as that default on
 * read. Namespaces arrive as Namespace objects, and uri and qualified turn them into the DOM form,
 * with Namespace.NULL meaning no namespace and no prefix.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLStreamWriterWrapper;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM and StAX helpers. Attribute helpers use the no-namespace form for {@link Namespace#NULL}; a get on a
 * missing attribute returns the default, a set skips null values and values equal to the default.
 */
public final class XMLUtil
{
    /**
     * Matches one "<number><unit>" part of a period, with optional whitespace around it.
     * parsePeriod applies it repeatedly from where the previous part ended, so "1h 30m" is two
     * parts. Matching ignores case, so "5M" means five minutes.
     */
    private static final Pattern PERIOD_PART = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Created once, with external DTD and stylesheet access shut off. transform synchronizes on it
     * while creating a Transformer.
     */
    private static final TransformerFactory s_transformerFactory = newTransformerFactory();
    /**
     * Matches every character outside the XML 1.0 Char production. The braced range covers
     * supplementary code points, while lone surrogates fall outside every range and are therefore
     * removed.
     */
    private static final Pattern ILLEGAL_XML_CHARS = Pattern.compile("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

    private XMLUtil()
    {
    }

    // Attributes (DOM)

    private static String uri(final Namespace ns)
    {
        // Null for a null namespace and for Namespace.NULL, which is the form DOM uses for no
        // namespace.
        return ns == null ? null : ns.getURIValue();
    }

    private static String qualified(final Namespace ns, final String localName)
    {
        final String prefix = ns == null ? null : ns.getPrefixValue();
        // A prefix is added only when the namespace has a URI and a non-empty prefix. Otherwise
        // the bare local name is used.
        return ns == null || ns.getURI() == null || prefix == null || prefix.isEmpty() ? localName : prefix + ':' + localName;
    }

    public static String getAttributeNS(final Element e, final Namespace ns, final String name)
    {
        if (e == null)
        {
            return null;
        }
        // getAttributeNodeNS with a null URI finds only unprefixed attributes, so Namespace.NULL
        // reads plain attributes. A null element reads as absent.
        final Attr attr = e.getAttributeNodeNS(uri(ns), name);
        return attr == null ? null : attr.getValue();
    }

    public static int getIntegerAttributeNS(final Element e, final Namespace ns, final String name, final int def)
    {
        // Both a missing value and an unparsable value give def.
        final Integer v = getIntegerClassAttributeNS(e, ns, name);
        return v != null ? v : def;
    }

    public static Integer getIntegerClassAttributeNS(final Element e, final Namespace ns, final String name)
    {
        final String s = getAttributeNS(e, ns, name);
        try
        {
            // Whitespace is trimmed first, so " 42 " reads as 42. Text that is not a decimal int,
            // including values out of range such as "3000000000", gives null instead of an
            // exception.
            return s == null ? null : Integer.valueOf(s.trim());
        }
        catch (final NumberFormatException x)
        {
            return null;
        }
    }

    public static long getLongAttributeNS(final Element e, final Namespace ns, final String name, final long def)
    {
        final String s = getAttributeNS(e, ns, name);
        try
        {
            // Missing or unparsable text gives def. Whitespace around the number is ignored.
            return s == null ? def : Long.parseLong(s.trim());
        }
        catch (final NumberFormatException x)
        {
            return def;
        }
    }

    public static boolean getBooleanAttributeNS(final Element e, final Namespace ns, final String name, final boolean def)
    {
        final String s = getAttributeNS(e, ns, name);
        if (s != null)
        {
            // Only "true" and "false" count, in any case. Values such as "1", "yes" or an empty
            // value fall back to def.
            if ("true".equalsIgnoreCase(s.trim()))
            {
                return true;
            }
            if ("false".equalsIgnoreCase(s.trim()))
            {
                return false;
            }
        }
        return def;
    }

    public static <E extends XMLEnum<E>> E getEnumAttributeNS(final Element e, final Namespace ns, final String name, final E def)
    {
        final String s = getAttributeNS(e, ns, name);
        // def supplies both the fallback and the parser, so it must not be null when the attribute
        // is present.
        return s == null ? def : def.fromXml(s);
    }

    /**
     * Reads a period: a plain number is in unit; a suffixed value (ms, s, m, h, d; parts may be combined as in
     * {@code 1h30m}) is converted to unit. The default is returned when the attribute is absent or invalid.
     */
    public static long getLongPeriodAttributeNS(final Element e, final Namespace ns, final String name, final TimeUnit unit, final long def)
    {
        final String s = getAttributeNS(e, ns, name);
        try
        {
            // The NumberFormatException from parsePeriod covers empty, malformed and overflowing
            // text, and all of these fall back to def.
            return s == null ? def : parsePeriod(s, unit);
        }
        catch (final NumberFormatException x)
        {
            return def;
        }
    }

    /**
     * @param value a plain number (in unit) or a period with unit suffixes
     * @param unit the unit of the result
     * @return the period in unit
     * @throws NumberFormatException when value is not a period
     */
    public static long parsePeriod(final String value, final TimeUnit unit)
    {
        final String v = value.trim();
        if (v.isEmpty())
        {
            throw new NumberFormatException("empty period");
        }
        // Text ending in a digit is taken as a plain number already in unit, so "90" with SECONDS
        // is 90 seconds. "1h30" also ends in a digit, so parseLong refuses it.
        if (Character.isDigit(v.charAt(v.length() - 1)))
        {
            return Long.parseLong(v);
        }
        // Each suffixed part is added up in milliseconds, and the total is converted once at the
        // end.
        final Matcher m = PERIOD_PART.matcher(v);
        long millis = 0;
        int pos = 0;
        while (pos < v.length())
        {
            // find(pos) resets the matcher and searches from pos. Requiring the match to start
            // exactly at pos rejects stray text between parts, such as "1hx30m".
            if (!m.find(pos) || m.start() != pos)
            {
                throw new NumberFormatException("invalid period: " + value);
            }
            try
            {
                final long n = Long.parseLong(m.group(1));
                // The pattern allows only five suffixes, so the default branch means days.
                // Lowercasing is needed because the pattern matched regardless of case.
                switch (m.group(2).toLowerCase(Locale.ROOT))
                {
                    case "ms":
                        // addExact turns an overflowing sum into an ArithmeticException, which is
                        // rethrown below as NumberFormatException. TimeUnit.toMillis saturates one
                        // oversized part at Long.MAX_VALUE rather than throwing.
                        millis = Math.addExact(millis, n);
                        break;
                    case "s":
                        millis = Math.addExact(millis, TimeUnit.SECONDS.toMillis(n));
                        break;
                    case "m":
                        millis = Math.addExact(millis, TimeUnit.MINUTES.toMillis(n));
                        break;
                    case "h":
                        millis = Math.addExact(millis, TimeUnit.HOURS.toMillis(n));
                        break;
                    default:
                        millis = Math.addExact(millis, TimeUnit.DAYS.toMillis(n));
                }
            }
            catch (final ArithmeticException e)
            {
                throw new NumberFormatException("period too long: " + value);
            }
            // The next part must begin exactly here. Whitespace after a unit was already consumed
            // by the pattern's trailing \s*.
            pos = m.end();
        }
        // For example, "1h30m" sums to 5,400,000 ms, which gives 5400 with SECONDS. convert
        // truncates, so "1500ms" in SECONDS is 1.
        return unit.convert(millis, TimeUnit.MILLISECONDS);
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final String value)
    {
        // A null value writes nothing, so an existing attribute is left as it was rather than
        // removed.
        if (value != null)
        {
            // For Namespace.NULL this is setAttributeNS(null, name, value), a plain unprefixed
            // attribute. Otherwise the qualified name uses the preferred prefix when there is one.
            e.setAttributeNS(uri(ns), qualified(ns, name), value);
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final int value)
    {
        setAttributeNS(e, ns, name, Integer.toString(value));
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final Integer value)
    {
        if (value != null)
        {
            setAttributeNS(e, ns, name, value.toString());
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final int value, final int def)
    {
        // The default is skipped. The matching getter returns the same def when the attribute is
        // absent, so the value round-trips.
        if (value != def)
        {
            setAttributeNS(e, ns, name, Integer.toString(value));
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final long value, final long def)
    {
        if (value != def)
        {
            setAttributeNS(e, ns, name, Long.toString(value));
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final boolean value, final boolean def)
    {
        if (value != def)
        {
            setAttributeNS(e, ns, name, Boolean.toString(value));
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final XMLEnum<?> value)
    {
        if (value != null)
        {
            setAttributeNS(e, ns, name, value.toXml());
        }
    }

    public static void setAttributeNS(final Element e, final Namespace ns, final String name, final XMLEnum<?> value, final XMLEnum<?> def)
    {
        // value is compared with def by identity, not equals. A null value writes nothing.
        if (value != null && value != def)
        {
            setAttributeNS(e, ns, name, value.toXml());
        }
    }

    /**
     * Writes value (in unit) unless it equals def; it reads back through {@link #getLongPeriodAttributeNS}.
     */
    public static void setPeriodAttributeNS(final Element e, final Namespace ns, final String name, final TimeUnit unit, final long value, final long def)
    {
        // Only the plain number is written, never a suffixed form. Because it ends in a digit,
        // getLongPeriodAttributeNS reads it back as a count in whatever unit that call is given.
        setAttributeNS(e, ns, name, value, def);
    }

    // Elements (DOM)

    public static QName getQName(final Element e)
    {
        final String prefix = e.getPrefix();
        // An empty URI and an empty prefix become null, so an explicit empty namespace and no
        // namespace give the same QName.
        final String uri = QName.emptyToNull(e.getNamespaceURI());
        final Namespace ns = uri == null ? Namespace.NULL
            : Namespace.get(NamespaceURI.get(uri), prefix == null || prefix.isEmpty() ? null : NamespacePrefix.get(prefix));
        // Without namespace-aware parsing getLocalName is null, so the node name is used instead.
        return new QName(e.getLocalName() != null ? e.getLocalName() : e.getNodeName(), ns);
    }

    public static Element getChildElementNS(final Element parent, final Namespace ns, final String localName)
    {
        // Returns only the first matching direct child. Deeper descendants are not searched.
        return getChildElementNS(parent, new QName(localName, ns));
    }

    public static Element getChildElementNS(final Element parent, final QName name)
    {
        if (parent != null)
        {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            {
                // name.matches compares the URI and local name only, so the prefix written in the
                // document does not matter.
                if (n.getNodeType() == Node.ELEMENT_NODE && name.matches(n))
                {
                    return (Element)n;
                }
            }
        }
        return null;
    }

    public static Iterable<Element> getChildElementsNS(final Element parent, final Namespace ns, final String localName)
    {
        final QName name = new QName(localName, ns);
        final List<Element> ret = new ArrayList<>();
        for (final Element child : getChildElements(parent))
        {
            if (name.matches(child))
            {
                ret.add(child);
            }
        }
        // Returns direct children only, in document order. A null parent gives an empty list.
        return ret;
    }

    /**
     * @return the direct element children of parent in document order (empty for null)
     */
    public static List<Element> getChildElements(final Element parent)
    {
        // A fresh list is built on each call, so later changes to the DOM do not alter a list
        // already returned.
        final List<Element> ret = new ArrayList<>();
        if (parent != null)
        {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    ret.add((Element)n);
                }
            }
        }
        return ret;
    }

    public static Element createElementNS(final Document doc, final Namespace ns, final String localName)
    {
        // Namespace handling is the same as in qualified: the name is unprefixed for
        // Namespace.NULL or an empty prefix.
        return doc.createElementNS(uri(ns), qualified(ns, localName));
    }

    /**
     * Declares ns on e with an {@code xmlns:prefix} attribute, so serialization keeps the declaration there.
     */
    public static void declareStickyNamespace(final Element e, final Namespace ns)
    {
        // Namespace.NULL needs no declaration, so nothing is added.
        if (ns == null || ns.getURI() == null)
        {
            return;
        }
        final String prefix = ns.getPrefixValue();
        // The declaration is placed in the xmlns namespace URI, as DOM requires. An empty prefix
        // declares the default namespace with a bare "xmlns".
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
            prefix == null || prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ':' + prefix, ns.getURIValue());
    }

    public static String getText(final Element e)
    {
        // getTextContent joins the text of all descendants, unlike getFullChildText, which reads
        // direct children only.
        return e == null ? null : e.getTextContent();
    }

    public static void setText(final Element e, final String text)
    {
        // Every child is removed, elements included, before the new text is added. Null text
        // leaves the element empty.
        while (e.getFirstChild() != null)
        {
            e.removeChild(e.getFirstChild());
        }
        if (text != null)
        {
            e.appendChild(e.getOwnerDocument().createTextNode(text));
        }
    }

    /**
     * @return the concatenated text and CDATA children of e, null for a null element
     */
    public static String getFullChildText(final Element e)
    {
        if (e == null)
        {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Text inside child elements is skipped. An element with no text children gives ""
            // rather than null.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /**
     * Inserts newChild before refChild (appends when refChild is null) and repeats the whitespace that precedes
     * refChild, so the indentation stays intact.
     */
    public static void insertBeforeWithFormatting(final Element parent, final Node newChild, final Node refChild)
    {
        // The whitespace examined is the node just before refChild or, when appending, the last
        // child before the closing tag.
        Node ws = refChild != null ? refChild.getPreviousSibling() : parent.getLastChild();
        if (ws != null && ws.getNodeType() == Node.TEXT_NODE && ws.getNodeValue().trim().isEmpty())
        {
            final String indent = ws.getNodeValue();
            if (refChild != null)
            {
                // For example, in [ws, A, ws, B], inserting X before B gives [ws, A, ws, X, ws',
                // B]: X takes B's old indentation and a copy is placed before B.
                parent.insertBefore(newChild, refChild);
                parent.insertBefore(parent.getOwnerDocument().createTextNode(indent), refChild);
            }
            else
            {
                // When appending, the trailing whitespace stays last so the closing tag keeps its
                // indentation: [..., B, ws] becomes [..., B, ws', X, ws].
                parent.insertBefore(parent.getOwnerDocument().createTextNode(indent), ws);
                parent.insertBefore(newChild, ws);
            }
        }
        else
        {
            // Without whitespace to copy, the node is inserted as is. A null refChild appends, as
            // DOM insertBefore defines.
            parent.insertBefore(newChild, refChild);
        }
    }

    /**
     * @return str without the characters that XML 1.0 does not allow (null for null)
     */
    public static String fixForXML(final String str)
    {
        // Characters are removed, not escaped. Markup characters such as < stay and are escaped
        // later by the serializer; only code points that no XML 1.0 document may contain are
        // dropped.
        return str == null ? null : ILLEGAL_XML_CHARS.matcher(str).replaceAll("");
    }

    // Parsing and serialization

    /**
     * Parses a namespace-aware document; DTDs and external entities are refused.
     */
    public static Document documentFromInputStream(final InputStream in) throws XmlParseException
    {
        try
        {
            return newDocumentBuilder().parse(in);
        }
        catch (final SAXException | IOException | ParserConfigurationException e)
        {
            // Parser, I/O and configuration failures all surface as one XmlParseException, with
            // the cause kept.
            throw new XmlParseException("Unable to parse the XML document: " + e.getMessage(), e);
        }
    }

    /**
     * @return a new empty namespace-aware document
     */
    public static Document newDocument()
    {
        try
        {
            return newDocumentBuilder().newDocument();
        }
        catch (final ParserConfigurationException e)
        {
            // Only builder configuration can fail here, and it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
    {
        // A new factory and builder are made on every call, so nothing is shared between threads.
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed: without it getLocalName returns null, and QName matching
        // would see node names that still carry prefixes.
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // This Apache Xerces feature rejects any DOCTYPE, which also rules out external entities.
        // A parser that does not know the feature makes setFeature throw
        // ParserConfigurationException, which both callers wrap.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        return dbf.newDocumentBuilder();
    }

    public static void documentToStream(final Document doc, final OutputStream out, final XmlSerializationConfig cfg) throws XmlTransformException
    {
        try
        {
            transform(doc, new StreamResult(out), cfg);
        }
        catch (final TransformerException e)
        {
            throw new XmlTransformException("Unable to serialize the XML document: " + e.getMessage(), e);
        }
    }

    private static TransformerFactory newTransformerFactory()
    {
        final TransformerFactory tf = TransformerFactory.newInstance();
        // An empty string permits no protocol, so neither a document nor a stylesheet can make the
        // transformer fetch external DTDs or stylesheets.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }

    private static void transform(final Node node, final Result result, final XmlSerializationConfig cfg) throws TransformerException
    {
        final Transformer t;
        // Only Transformer creation is synchronized. Each call then works with its own
        // Transformer.
        synchronized (s_transformerFactory)
        {
            t = s_transformerFactory.newTransformer();
        }
        // The encoding is fixed at UTF-8. It is what the declaration names and, for an
        // OutputStream target, also the byte encoding.
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // A null cfg writes the declaration and does not indent.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, cfg != null && cfg.isOmitDeclaration() ? "yes" : "no");
        if (cfg != null && cfg.isIndent())
        {
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property of the Apache-based transformer sets four spaces per
            // indentation level.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            if (node instanceof Document)
            {
                // on a copy: serializing must not change the caller's document
                final Document copy = (Document)node.cloneNode(true);
                // Without stripping, the indenter adds its own line breaks on top of the existing
                // whitespace text. Stripping is done on the clone, so the caller's document is
                // untouched.
                removeWhitespace(copy.getDocumentElement());
                t.transform(new DOMSource(copy), result);
                return;
            }
        }
        // Non-document nodes, and every node when not indenting, are serialized with their
        // whitespace as it stands.
        t.transform(new DOMSource(node), result);
    }

    private static void removeWhitespace(final Element e)
    {
        if (e == null)
        {
            return;
        }
        Node n = e.getFirstChild();
        // Stays true only while every text child is blank and there is no CDATA. Comments and
        // other node kinds do not affect it.
        boolean elementsOnly = true;
        for (Node c = n; c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().trim().isEmpty() || c.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                elementsOnly = false;
            }
        }
        while (n != null)
        {
            // The next sibling is read first because removeChild detaches n from its siblings.
            final Node next = n.getNextSibling();
            // Text is removed only under elements holding nothing but elements and blank text, so
            // mixed content such as "<p>a <b>b</b></p>" keeps its spaces. A whitespace-only
            // element such as "<c> </c>" loses its text and becomes empty.
            if (elementsOnly && n.getNodeType() == Node.TEXT_NODE)
            {
                e.removeChild(n);
            }
            else if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                // Recurses into every child element, whether or not this element's whitespace was
                // stripped.
                removeWhitespace((Element)n);
            }
            n = next;
        }
    }

    /**
     * @param indent true to pretty-print
     * @return the serialized node, with an XML declaration
     */
    public static String toString(final Node node, final boolean indent)
    {
        // Only the indent flag is set; every other setting keeps the XmlSerializationConfig
        // defaults.
        return toString(node, new XmlSerializationConfig().indent(indent));
    }

    public static String toString(final Node node, final XmlSerializationConfig cfg)
    {
        final StringWriter sw = new StringWriter();
        try
        {
            transform(node, new StreamResult(sw), cfg);
        }
        catch (final TransformerException e)
        {
            // A TransformerException while writing to memory is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return sw.toString();
    }

    // StAX

    public static void startElementNS(final XMLStreamWriter w, final Namespace ns, final String localName) throws XMLStreamException
    {
        if (ns == null || ns.getURI() == null)
        {
            // Namespace.NULL writes an unprefixed start tag with no namespace.
            w.writeStartElement(localName);
        }
        else
        {
            // Without a preferred prefix, the element uses the default namespace, written as
            // prefix "".
            final String prefix = ns.getPrefixValue() == null ? "" : ns.getPrefixValue();
            // The writer's context is read before the start tag opens, so it reflects the
            // enclosing scope. The namespace is declared only when that prefix is not already
            // bound to this URI, and an unbound prefix compares unequal, so it is declared.
            final boolean declare = !ns.getURIValue().equals(w.getNamespaceContext() == null ? null : w.getNamespaceContext().getNamespaceURI(prefix));
            w.writeStartElement(prefix, localName, ns.getURIValue());
            if (declare)
            {
                // writeNamespace must come right after writeStartElement, which is why the check
                // is made first and the declaration written afterwards.
                w.writeNamespace(prefix, ns.getURIValue());
            }
        }
    }

    public static void endElementNS(final XMLStreamWriter w) throws XMLStreamException
    {
        w.writeEndElement();
    }

    public static void setAttributeNS(final XMLStreamWriter w, final Namespace ns, final String name, final String value) throws XMLStreamException
    {
        if (value == null)
        {
            // A null value writes nothing, as in the DOM setter.
            return;
        }
        if (ns == null || ns.getURI() == null)
        {
            w.writeAttribute(name, value);
        }
        else
        {
            // A missing prefix is passed as "", since the four-argument writeAttribute takes a
            // non-null prefix.
            w.writeAttribute(ns.getPrefixValue() == null ? "" : ns.getPrefixValue(), ns.getURIValue(), name, value);
        }
    }

    public static void setAttributeNS(final XMLStreamWriter w, final Namespace ns, final String name, final XMLEnum<?> value) throws XMLStreamException
    {
        if (value != null)
        {
            setAttributeNS(w, ns, name, value.toXml());
        }
    }

    /**
     * Writes {@code <name>text</name>}; nothing when text is null.
     */
    public static void setNS(final XMLStreamWriter w, final Namespace ns, final String name, final String text) throws XMLStreamException
    {
        if (text != null)
        {
            startElementNS(w, ns, name);
            // writeCharacters escapes markup characters, so callers pass raw text.
            w.writeCharacters(text);
            endElementNS(w);
        }
    }

    /**
     * A writer that never writes the XML declaration.
     */
    public static class XMLStreamWriterNoDecl extends XMLStreamWriterWrapper
    {
        /**
         * When this is false, close only flushes, and the delegate stays open for its owner.
         */
        private final boolean m_closeDelegate;

        /**
         * @param delegate the writer
         * @param closeDelegate true to pass {@link #close()} on to the delegate
         */
        public XMLStreamWriterNoDecl(final XMLStreamWriter delegate, final boolean closeDelegate)
        {
            super(delegate);
            m_closeDelegate = closeDelegate;
        }

        /**
         * The declaration calls are ignored, so this writer can emit a fragment into a stream that
         * already has its own declaration.
         */
        @Override
        public void writeStartDocument()
        {
        }

        @Override
        public void writeStartDocument(final String version)
        {
        }

        @Override
        public void writeStartDocument(final String encoding, final String version)
        {
        }

        @Override
        public void close() throws XMLStreamException
        {
            if (m_closeDelegate)
            {
                super.close();
            }
            else
            {
                // Flushing pushes buffered output to the delegate's target while leaving it open
                // for more writing.
                getDelegate().flush();
            }
        }
    }
}
