/*
 * Pairs a name with an arbitrary value and writes the pair as a JSON member, an XML element, a
 * text line or a debug string. Each writer picks its form from the value's runtime type. It
 * prefers the value's own serializer when the value implements one of the framework interfaces,
 * and falls back to toString otherwise.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This JCE framework object encapsulates a <code>OSPHealthComponentStructuredData</code> item.
 */
public class OSPHealthComponentStructuredDataItem
		implements HasToResponseTypes, HasBuildString, HasLoggableName {

	// =========================================================================
    // ----- constructors -----
    // =========================================================================
    
    /**
     * Constructor.
     * 
     * @param strName the name.
     * @param item the item.
     */
    public OSPHealthComponentStructuredDataItem(String strName, Object item) {
        // Neither argument is checked; the item may be any object, including one that implements
        // none of the writer interfaces.
        this.m_name = strName;
        this.m_item = item;
    }

    
    // =========================================================================
    // ----- getters -----
    // =========================================================================
    
    /**
     * @return the name.
     */
    protected String getName() { return this.m_name; }

    /**
     * @return the item.
     */
    protected Object getItem() { return this.m_item; }

    
    // =========================================================================
    // ----- HasToJSON implementation -----
    // =========================================================================
    
    @Override
    public void toJson(final JSONHandler out) throws IOException {
    	final String strName = getName();
		final Object item = getItem();
    	
        // The member name is written first, so whichever value branch runs below becomes that
        // member's value.
        out.name(strName);

        // Order matters: a value that serializes itself wins over the type checks, and Boolean is
        // tested before the numeric cases so it becomes a JSON literal. Integer and Long have
        // their own branches. Any other Number, such as a Double of 2.5, is written from its
        // toString as the number 2.5, and everything else becomes a JSON string.
        if (item instanceof HasToJson)
        	((HasToJson) item).toJson(out);
        else if (item instanceof Boolean)
        	out.booleanValue((Boolean) item);
        else if (item instanceof Integer)
        	out.numberValue(Integer.toString((Integer) item));
        else if (item instanceof Long)
        	out.numberValue(Long.toString((Long) item));
        else if (item instanceof Number)
        	out.numberValue(((Number) item).toString());
        else
        	out.stringValue(item.toString());
    }

    
    // =========================================================================
    // ----- HasToXML implementation -----
    // =========================================================================

    @Override
    public void toXml(XMLStreamWriter out) throws XMLStreamException {
    	final String strName = getName();
		final Object item = getItem();

        // An item that writes its own XML is nested inside an element named after this item. This
        // branch is checked before the JSON one, so an item supporting both formats gets XML
        // children.
        if (item instanceof HasToXmlStream) {
        	out.writeStartElement(strName);

        	((HasToXmlStream)item).toXml(out);
        	
        	out.writeEndElement();
        } else if (item instanceof HasToJson) {
            // A JSON-only item is serialized into a separate in-memory writer, and the resulting
            // JSON text is then placed as character data inside the element.
            final JSONSerializer jsonSerializer = new JSONSerializer(new StringWriter());

        	try {
				((HasToJson)item).toJson(jsonSerializer);
			} catch (IOException e) {
				// The IOException is wrapped because toXml may only declare XMLStreamException.
				throw new XMLStreamException(e);
			}

        	out.writeStartElement(strName);

            out.writeCharacters(jsonSerializer.getWriter().toString());

        	out.writeEndElement();
        } else {
        	// Any other value is written through XMLUtil.setNS in the null namespace as its
        	// toString text.
        	XMLUtil.setNS(out, Namespace.NULL, strName, item.toString());
        }
    }

    
    // =========================================================================
    // ----- HasToText implementation -----
    // =========================================================================
    
    @Override
    public String toText() {
        final StringBuilder builder = new StringBuilder(32);
        final Object item = getItem();

        // Only this branch uses the item's own text, and it appends no newline, while the fallback
        // below ends with one.
        if (item instanceof HasToText)
            builder.append(getName()).append(": ").append(((HasToText)item).toText());
        else {
            buildString(builder, 0);
            builder.append('\n');
        }
        
        return builder.toString();
    }


    // =========================================================================
    // ----- HasToString implementation -----
    // =========================================================================

    @Override
    public String getLoggableName() {
    	// Logs identify the item by the same "name: value" string that toString produces.
    	final String strResult = toString();

        return strResult;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int iIndent) {
    	final String strName = getName();
		final Object item = getItem();

        // iIndent is not used, so nested output is not indented; StringBuilder.append(Object)
        // prints a null item as "null".
        builder.append(strName).append(": ").append(item);

        return builder;
    }

    @Override
    public final String toString() {
        return buildString(new StringBuilder(32), 0).toString();
    }
    

    // =========================================================================
    // ----- private variables -----
    // =========================================================================
    
    private final String m_name;
    private final Object m_item;
}
