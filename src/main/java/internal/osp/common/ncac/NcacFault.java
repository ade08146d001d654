package internal.osp.common.ncac;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 *  Defines an NCAC fault.
 */
public class NcacFault implements HasToJson, HasToXmlStream, HasBuildString, HasLoggableName, HasHttpStatus {

    //  Names
    private static final String VALUE_SENDER = "Sender";
    private static final String VALUE_RECEIVER = "Receiver";
    private static final String NAME_FAULT = "Fault";
    private static final String NAME_CODE= "Code";
    private static final String NAME_SUBCODE = "Subcode";
    private static final String NAME_REASON = "Reason";
    private static final String NAME_TEXT = "Text";
    private static final String NAME_VALUE = "Value";
    //  Members
    private final int m_httpStatus;
    private final String m_code;
    private final String m_subcode;
    private final String m_reason;
    
    /**
     *  Create a new NCAC fault.
     *  @param httpStatus The HTTP status.
     *  @param subcode The fault subcode.
     *  @param reason The fault reason.
     */
    public NcacFault(int httpStatus, String subcode, String reason) {
        m_httpStatus = httpStatus; 
        // Statuses of 500 and above are blamed on the receiver, all others on the sender; for
        // example, 404 gives Sender and 503 gives Receiver.
        m_code = httpStatus >= 500 ? VALUE_RECEIVER : VALUE_SENDER;
        m_subcode = subcode;
        m_reason = reason;
    }

    /**
     *  Create a new NCAC fault.
     *  @param httpStatus The HTTP status.
     *  @param outcome The outcome.
     *  @param reason The fault reason.
     */
    public NcacFault(int httpStatus, XdasOutcome outcome, String reason) {
        // The outcome's XML form becomes the subcode string.
        this(httpStatus, outcome.toXml(), reason);
    }

    /**
     *  Create a new NCAC fault.
     *  @param locale The locale of the supplying client.
     *  @param exception The core request exception.
     */
    public NcacFault(Locale locale, CoreRequestException exception) {
        // The exception's reason becomes the subcode, and its message, localized for the client,
        // becomes the human-readable reason.
        this(exception.getHttpStatus(), exception.getReason(), exception.getLocalizedMessage(locale));
    }
    
    /**
     *  Get the HTTP status.  This is needed to generate the response and will 
     *  not appear in the output XML.
     *  @return The HTTP status.
     */
    @Override
    public int getHttpStatus() {
        return m_httpStatus;
    }
    
    /**
     *  @return The code; either sender or receiver.
     */
    public String getCode() {
        return m_code;
    }
    
    /**
     *  @return The subcode; which is an XDAS-style that indicates an error
     *      protocol, outcome and reason.
     */
    public String getSubcode() {
        return m_subcode;
    }
    
    /**
     *  @return The optional human-readable explanation of the fault reason.
     */
    public String getReason() {
        return m_reason;
    }
    
    /**
     *  @return The loggable name.
     */
    @Override
    public String getLoggableName() {
        StringBuilder builder = new StringBuilder();
        // Yields "Code:Subcode", with ":Reason" appended only when a reason is defined; for
        // example, "Sender:abc" or "Sender:abc:text".
        builder.append(getCode()).append(':').append(getSubcode());
        if (StringUtil.isDefined(getReason())) {
            builder.append(':').append(getReason());
        }
        return builder.toString();
    }
    
    /**
     *  Emit the class as XML.
     *  @param writer Writer.
     *  @throws XMLStreamException On write error.
     */
    @Override
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        // Elements carry no namespace. Subcode is nested inside Code, so Code must stay open until
        // Subcode is ended, and the end calls must pair up in reverse order.
        Namespace kNull = Namespace.NULL;
        XMLUtil.startElementNS(writer, kNull, NAME_FAULT);
        XMLUtil.startElementNS(writer, kNull, NAME_CODE);
        XMLUtil.setNS(writer, kNull, NAME_VALUE, getCode());
        XMLUtil.startElementNS(writer, kNull, NAME_SUBCODE);
        XMLUtil.setNS(writer, kNull, NAME_VALUE, getSubcode());
        XMLUtil.endElementNS(writer); //  End the subcode
        XMLUtil.endElementNS(writer); //  End the code
        // The Reason element is omitted entirely when no reason is defined, matching the loggable
        // name.
        if (StringUtil.isDefined(getReason())) {
            XMLUtil.startElementNS(writer, kNull, NAME_REASON);
            XMLUtil.setNS(writer, kNull, NAME_TEXT, getReason());
            XMLUtil.endElementNS(writer);
        }
        XMLUtil.endElementNS(writer); //  End the fault

    }

    /**
     *  Emit the class as JSON.
     *  @param json JSON handler.
     *  @throws IOException on fatal error.
     */
    @Override
    public void toJson(JSONHandler json) throws IOException {
        // The outer object wraps a single "Fault" member, mirroring the XML root element; the two
        // final endObject calls close Fault and then this wrapper.
        json.startObject();
        json.name(NAME_FAULT).startObject();
        json.name(NAME_CODE).startObject();
        json.name(NAME_VALUE).stringValue(getCode());
        json.name(NAME_SUBCODE).startObject();  //  Note the value of the subcode hash is a JSON object but the value of that object is the subcode
        json.name(NAME_VALUE).stringValue(getSubcode());
        json.endObject();
        json.endObject();
        // As in the XML form, Reason is left out when undefined rather than written as empty.
        if (StringUtil.isDefined(getReason())) {
            json.name(NAME_REASON).startObject();
            json.name(NAME_TEXT).stringValue(getReason());
            json.endObject();
        }
        json.endObject();
        json.endObject();
    }

    /**
     *  Build an identifying string for this object.
     *  @param builder String builder.
     *  @param indentLevel Indent level.
     *  @return The provided string builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        // The HTTP status is listed here for diagnostics even though the XML and JSON forms leave
        // it out.
        StringUtil.toString(builder, "HTTP status", getHttpStatus(), indentLevel+1);
        StringUtil.toString(builder, "Code", getCode(), indentLevel+1);
        StringUtil.toString(builder, "Subcode", getSubcode(), indentLevel+1);
        StringUtil.toString(builder, "Reason", getReason(), indentLevel+1);
        return builder;
    }
    
    /**
     *  Get a string representation of this object.
     *  @return The string representation.
     */
    @Override
    public final String toString() {
        return buildString(new StringBuilder(), 0).toString();
    }

}
