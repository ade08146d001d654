/*
 * Wraps one resolution string for a health component and renders it in four forms: an XML element
 * named Resolution, a bare JSON string value, a "Resolution: value" text line and an indented
 * debug string. Every output reads the value through getResolution, and the value is fixed at
 * construction.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This JCE framework object encapsulates a <code>OSPHealthComponent</code> resolution.
 */
public class OSPHealthComponentResolution
		implements Serializable, HasToResponseTypes, HasBuildString, HasLoggableName {

    // =========================================================================
    // ----- constants -----
    // =========================================================================
    
    private static final String TAG_RESOLUTION = "Resolution";

    
    // =========================================================================
    // ----- constructors -----
    // =========================================================================
    
    /**
     * Constructor.
     * 
     * @param strResolution the resolution.
     */
    public OSPHealthComponentResolution(String strResolution) {
        // The value is stored as given; nothing here rejects null or empty text.
        this.m_strResolution = strResolution;
    }

    
    // =========================================================================
    // ----- getters -----
    // =========================================================================
    
    /**
     * @return the resolution.
     */
    public String getResolution() { return this.m_strResolution; }

    
    // =========================================================================
    // ----- HasToXML implementation -----
    // =========================================================================

    @Override
    public void toXml(XMLStreamWriter out) throws XMLStreamException {
        final String strResolution = getResolution();

        // The value goes through XMLUtil.fixForXML before XMLUtil.setNS places it under the
        // Resolution tag in the null namespace.
        XMLUtil.setNS(out, Namespace.NULL, TAG_RESOLUTION, XMLUtil.fixForXML(strResolution));
    }

    
    // =========================================================================
    // ----- HasToJSON implementation -----
    // =========================================================================
    
    @Override
    public void toJson(final JSONHandler out) throws IOException {
        final String strResolution = getResolution();
        
        // Only a value is written, with no field name, so the caller chooses its key;
        // OSPHealthComponentStructuredDataItem.toJson, for one, writes its name before delegating
        // to a HasToJson item.
        out.stringValue(strResolution);
    }


    // =========================================================================
    // ----- HasToText implementation -----
    // =========================================================================
    
    @Override
    public String toText() {
    	final String strResolution = getResolution();
    	final StringBuilder builder = new StringBuilder();
    	// The template has no single quotes, which MessageFormat would treat as quoting, and the
    	// arguments are inserted as plain text. For a value of "Restart the agent" the result is
    	// "Resolution: Restart the agent" followed by a newline.
    	final String strTemplate = "{0}: {1}\n";
    	final String strName = "Resolution";

    	builder.append(MessageFormat.format(strTemplate, strName, strResolution));
    	
        return builder.toString();
    }


    // =========================================================================
    // ----- HasToString implementation -----
    // =========================================================================

	@Override
	public String getLoggableName() {
		// Log output names this object by the raw resolution text alone, without the header that
		// buildString writes.
		final String strResolution = getResolution();

		return strResolution;
	}

	@Override
    public StringBuilder buildString(StringBuilder builder, int iIndent) {
		final String strResolution = getResolution();

        // The header for this object goes at iIndent and the Resolution field one level deeper, so
        // nested objects line up under their parent.
        StringUtil.toStringSimpleClass(builder, this, iIndent);

        StringUtil.toString(builder, TAG_RESOLUTION, strResolution, (iIndent + 1));

        return builder;
    }

    @Override
    public final String toString() {
        // Starts from an empty builder at indent 0; because this method is final, subclasses can
        // change the output only through buildString.
        return buildString(new StringBuilder(), 0).toString();
    }
    

    // =========================================================================
    // ----- private variables -----
    // =========================================================================
    
    private final String m_strResolution;
}
