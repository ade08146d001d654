/*
 * Holds a counter for one message type and subtype pair, with an optional description, and renders
 * it as text, JSON or XML. The count starts at the constructor value and changes only through
 * package-private addToCount, so code outside the package can read it but not change it. Both the
 * JSON and XML writers leave out the description when StringUtil.isDefined rejects it.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ClusterMessageCount implements HasBuildString, HasToJson, HasToXmlStream
{
    private static final String TAG_TYPE = "type";
    private static final String TAG_SUBTYPE = "subtype";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_COUNT = "count";
    private static final String TAG_MESSAGE = "message";

    private final int m_type, m_subtype;
    private final String m_description;
    /**
     * The only field that changes; addToCount adds to it, so a count of 5 followed by
     * addToCount(3) gives 8, and a negative argument lowers it.
     */
    private long m_count;

    ClusterMessageCount(final int type, final int subtype, final String description, final long count)
    {
        m_type = type;
        m_subtype = subtype;
        m_description = StringUtil.notEmpty(description);
        m_count = count;
    }

    public int getType()
    {
        return m_type;
    }

    public int getSubtype()
    {
        return m_subtype;
    }

    public String getDescription()
    {
        return m_description;
    }

    public long getCount()
    {
        return m_count;
    }

    void addToCount(long count)
    {
        m_count += count;
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        handler.startObject();
        // Numbers go to numberValue as decimal strings, so type 2 is passed as "2".
        handler.name(TAG_TYPE).numberValue(Integer.toString(getType()));
        handler.name(TAG_SUBTYPE).numberValue(Integer.toString(getSubtype()));
        if(StringUtil.isDefined(getDescription())) handler.name(TAG_DESCRIPTION).stringValue(getDescription());
        handler.name(TAG_COUNT).numberValue(Long.toString(getCount()));
        handler.endObject();
    }
    
    @Override
    public void toXml(final XMLStreamWriter writer) throws XMLStreamException
    {
        // Emits one empty message element that holds every value as an attribute: type, subtype,
        // the optional description, and count.
        writer.writeStartElement(TAG_MESSAGE);
        writer.writeAttribute(TAG_TYPE, Integer.toString(getType()));
        writer.writeAttribute(TAG_SUBTYPE, Integer.toString(getSubtype()));
        if(StringUtil.isDefined(getDescription())) writer.writeAttribute(TAG_DESCRIPTION, getDescription());
        writer.writeAttribute(TAG_COUNT, Long.toString(getCount()));
        writer.writeEndElement();
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        StringUtil.toStringSimpleClass(sb,this,indent);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Subtype", getSubtype(), indent + 1);
        StringUtil.toString(sb, "Description", getDescription(), indent + 1);
        StringUtil.toString(sb, "Count", getCount(), indent + 1);
        return sb;
    }

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(64), 0).toString();
    }
}
