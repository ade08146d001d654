package internal.atlaslite.jcce.interfaces.base;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object that serialises itself as XML to a StAX writer.
 */
public interface HasToXmlStream
{
    /**
     * Writes this object as an XML element.
     *
     * @param out The writer.
     * @throws XMLStreamException If writing fails.
     */
    void toXml(XMLStreamWriter out) throws XMLStreamException;
}
