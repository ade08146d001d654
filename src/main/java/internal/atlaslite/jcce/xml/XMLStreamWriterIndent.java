/*
 * Pretty-prints a StAX writer's output by adding whitespace text before elements. m_stack holds
 * one single-slot flag per open element, and the flag records whether that element has received an
 * element child. Every start or empty element marks its parent's flag and writes a newline
 * indented by the current depth. writeEndElement pops the flag and puts a newline before the end
 * tag only when the flag is set. As a result, an element that holds only text keeps its end tag on
 * the same line.
 */
package internal.atlaslite.jcce.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Pretty-prints: writes a newline and indentation before start and empty elements, and before the end tag of
 * elements that have element children.
 */
public class XMLStreamWriterIndent extends XMLStreamWriterWrapper
{
    private static final String INDENT = "  ";

    /**
     * Each entry is a one-element array so that the flag of the top entry can be changed in place
     * through peek().
     */
    private final Deque<boolean[]> m_stack = new ArrayDeque<>();
    /**
     * Only element calls set this, so the first element gets no leading newline, even if a
     * document declaration was written before it.
     */
    private boolean m_started;

    public XMLStreamWriterIndent(final XMLStreamWriter delegate)
    {
        super(delegate);
    }

    private void newLine(final int depth) throws XMLStreamException
    {
        if (m_started)
        {
            // The whitespace goes straight to the delegate through getDelegate(). At depth 2 it
            // writes "\n" followed by four spaces.
            getDelegate().writeCharacters("\n" + INDENT.repeat(depth));
        }
        m_started = true;
    }

    private void beforeChild() throws XMLStreamException
    {
        if (!m_stack.isEmpty())
        {
            // Sets the parent's flag so that its end tag later moves to its own line.
            m_stack.peek()[0] = true;
        }
        // Depth is taken before any push, so a child of the root is indented one step. For
        // <a><b/></a>, the output is "<a>", then "\n  <b/>", then "\n</a>".
        newLine(m_stack.size());
    }

    @Override
    public void writeStartElement(final String localName) throws XMLStreamException
    {
        beforeChild();
        // Each start element pushes a fresh flag, and the matching writeEndElement pops it. Empty
        // elements push nothing because they get no end call.
        m_stack.push(new boolean[1]);
        super.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(final String namespaceURI, final String localName) throws XMLStreamException
    {
        beforeChild();
        m_stack.push(new boolean[1]);
        super.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException
    {
        beforeChild();
        m_stack.push(new boolean[1]);
        super.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(final String localName) throws XMLStreamException
    {
        beforeChild();
        super.writeEmptyElement(localName);
    }

    @Override
    public void writeEmptyElement(final String namespaceURI, final String localName) throws XMLStreamException
    {
        beforeChild();
        super.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException
    {
        beforeChild();
        super.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEndElement() throws XMLStreamException
    {
        // poll gives null on an empty stack, so an unmatched end call adds no whitespace and goes
        // straight to the delegate.
        final boolean[] hadChildren = m_stack.poll();
        if (hadChildren != null && hadChildren[0])
        {
            // Depth is read after the pop, so the end tag lines up with its own start tag.
            newLine(m_stack.size());
        }
        super.writeEndElement();
    }
}
