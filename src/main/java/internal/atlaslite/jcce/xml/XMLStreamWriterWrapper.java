/*
 * Implements XMLStreamWriter by passing every call unchanged to one delegate writer given at
 * construction. The wrapper keeps no state of its own, so all element nesting, namespace bindings
 * and output belong to the delegate. A subclass overrides only the calls it wants to change and
 * calls super to let the write through. It reaches the delegate through getDelegate() when it
 * needs to write without going through its own overrides.
 */
package internal.atlaslite.jcce.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An {@link XMLStreamWriter} that forwards every call to a delegate; subclasses override single methods.
 */
public class XMLStreamWriterWrapper implements XMLStreamWriter
{
    /**
     * The only state of the wrapper. It is final, so the target cannot change after construction.
     */
    private final XMLStreamWriter m_delegate;

    public XMLStreamWriterWrapper(final XMLStreamWriter delegate)
    {
        // The delegate is not checked for null here. A null delegate makes the first forwarded
        // call throw NullPointerException.
        m_delegate = delegate;
    }

    /**
     * Lets subclasses write to the underlying writer directly. The indenting subclass uses this to
     * emit whitespace without passing back through its own overridden methods.
     */
    protected XMLStreamWriter getDelegate()
    {
        return m_delegate;
    }

    @Override
    public void writeStartElement(final String localName) throws XMLStreamException
    {
        // The three overloads of writeStartElement are forwarded separately. A subclass that
        // changes element output must therefore override all three, and likewise the three
        // writeEmptyElement forms.
        m_delegate.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(final String namespaceURI, final String localName) throws XMLStreamException
    {
        m_delegate.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException
    {
        m_delegate.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(final String namespaceURI, final String localName) throws XMLStreamException
    {
        m_delegate.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException
    {
        m_delegate.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(final String localName) throws XMLStreamException
    {
        m_delegate.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException
    {
        // The delegate decides which element this closes, so the wrapper needs no stack of its own
        // to stay correct.
        m_delegate.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        m_delegate.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException
    {
        // Closing is left wholly to the delegate. The wrapper adds no resource handling, so what
        // close does to the underlying output is whatever the delegate does.
        m_delegate.close();
    }

    @Override
    public void flush() throws XMLStreamException
    {
        m_delegate.flush();
    }

    @Override
    public void writeAttribute(final String localName, final String value) throws XMLStreamException
    {
        m_delegate.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(final String prefix, final String namespaceURI, final String localName, final String value) throws XMLStreamException
    {
        m_delegate.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(final String namespaceURI, final String localName, final String value) throws XMLStreamException
    {
        m_delegate.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(final String prefix, final String namespaceURI) throws XMLStreamException
    {
        // Namespace declarations and prefix bindings live in the delegate. getPrefix and
        // getNamespaceContext below therefore see bindings made through either the wrapper or the
        // delegate.
        m_delegate.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(final String namespaceURI) throws XMLStreamException
    {
        m_delegate.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(final String data) throws XMLStreamException
    {
        m_delegate.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(final String target) throws XMLStreamException
    {
        m_delegate.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(final String target, final String data) throws XMLStreamException
    {
        m_delegate.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(final String data) throws XMLStreamException
    {
        m_delegate.writeCData(data);
    }

    @Override
    public void writeDTD(final String dtd) throws XMLStreamException
    {
        m_delegate.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(final String name) throws XMLStreamException
    {
        m_delegate.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException
    {
        m_delegate.writeStartDocument();
    }

    @Override
    public void writeStartDocument(final String version) throws XMLStreamException
    {
        m_delegate.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(final String encoding, final String version) throws XMLStreamException
    {
        m_delegate.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(final String text) throws XMLStreamException
    {
        // Text is passed through as is. Escaping of characters such as "<" and "&" is done by the
        // delegate under the StAX contract, not here.
        m_delegate.writeCharacters(text);
    }

    @Override
    public void writeCharacters(final char[] text, final int start, final int len) throws XMLStreamException
    {
        m_delegate.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(final String uri) throws XMLStreamException
    {
        return m_delegate.getPrefix(uri);
    }

    @Override
    public void setPrefix(final String prefix, final String uri) throws XMLStreamException
    {
        m_delegate.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(final String uri) throws XMLStreamException
    {
        m_delegate.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(final NamespaceContext context) throws XMLStreamException
    {
        m_delegate.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext()
    {
        // Returns the delegate's own context object, so changes made through it act on the
        // delegate.
        return m_delegate.getNamespaceContext();
    }

    @Override
    public Object getProperty(final String name)
    {
        // Properties come from the delegate. The wrapper defines none of its own.
        return m_delegate.getProperty(name);
    }
}
