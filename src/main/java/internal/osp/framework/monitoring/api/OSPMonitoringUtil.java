/*
 * Renders monitoring responses as either HTML or plain text, and checks command and output-type
 * strings. Each formatting getter switches on the MediaType's Type and returns the HTML variant
 * only for HTML; TEXT, OTHER and any other Type get the text variant. Callers can therefore build
 * one output buffer without branching on the format themselves. showFailure assembles its status
 * and reason lines from the same separator and line-end helpers.
 */
package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

public class OSPMonitoringUtil {

	/*
	 * Valid commands and output types
	 */
	
	private static final Collection<? extends String> COMMANDS = CollectionUtil.finalCollection(new String[] {
			OSPMonitoring.COMMAND_RESETALL,
			OSPMonitoring.COMMAND_RESET,
			OSPMonitoring.COMMAND_GET, 
			OSPMonitoring.COMMAND_SET});

	/**
	 * Holds the same two names that OSPMonitoring.handleOutputType maps to HTML and plain text;
	 * any other value there falls back to plain text.
	 */
	private static final Collection<? extends String> OUTPUT_TYPES = CollectionUtil.finalCollection(new String[] {
			OSPMonitoring.OUTPUT_HTML, 
			OSPMonitoring.OUTPUT_TEXT});
	
	/**
	 * @param value
	 * @return
	 */
	public static boolean isValidCommand(String value) {
		// A null or undefined value returns false before the lookup. COMMANDS accepts only
		// resetAll, reset, get and set, the four commands OSPMonitoring.handle dispatches; help,
		// add and remove are not accepted here.
		if (StringUtil.isDefined(value)) {
			return StringUtil.isStringIn(value, COMMANDS);
		}
		else {
			return false;
		}
	}
	
	/**
	 * @param value
	 * @return
	 */
	public static boolean isValidOutputType(String value) {
		// Same rule as isValidCommand: an undefined value is rejected without consulting
		// OUTPUT_TYPES.
		if (StringUtil.isDefined(value)) {
			return StringUtil.isStringIn(value, OUTPUT_TYPES);
		}
		else {
			return false;
		}
	}

	/*
	 * Output specific utilities per output type
	 */
	
	public static String getContentType(MediaType type) {

		String contentType = CONTENTTYPE_TEXT;
		
		// The default label maps every Type other than HTML to text, so the initial assignment
		// only matters if the switch is changed.
		switch (type.getType()) {
		case HTML: 	contentType = CONTENTTYPE_HTML; break;
		case OTHER:
		case TEXT:	
		default:	contentType = CONTENTTYPE_TEXT; break;
		}
		
		return contentType;
	}
	
	public static String getLineEnd(MediaType type) {
		
		String lineEnd = LINEEND_TEXT;
		
		switch (type.getType()) {
		case HTML: 	lineEnd = LINEEND_HTML; break;
		case OTHER:
		case TEXT:	
		default:	lineEnd = LINEEND_TEXT; break;
		}
		
		return lineEnd;
	}

	public static String getSeparator(MediaType type) {
		
		String separator = SEPARATOR_TEXT;
		
		switch (type.getType()) {
		case HTML: 	separator = SEPARATOR_HTML; break;
		case OTHER:
		case TEXT:	
		default:	separator = SEPARATOR_TEXT; break;
		}
		
		return separator;
	}

	public static String getSpaces(int tabCount, MediaType type) {
		
		// The capacity allows six characters per tab for the "&nbsp;" entity, plus one. For
		// example, tabCount 4 gives 24 characters in HTML but only 4 spaces in text, and tabCount
		// 0 gives an empty string. tabCount must not be negative, because a capacity below zero
		// makes the StringBuilder constructor throw.
		StringBuilder spaces = new StringBuilder(6 * tabCount + 1);
		
		for (int i = 0; i < tabCount; i++) {
			
			switch (type.getType()) {
			case HTML: 	spaces.append("&nbsp;"); break;
			case OTHER:
			case TEXT:	
			default:	spaces.append(" "); break;			
			}
		}
		
		return spaces.toString();
	}

	public static String getLessThan(MediaType type) {
		
		String lessThan = "<";
		
		switch (type.getType()) {
		// In HTML the entity is returned so that a literal angle bracket in data is shown rather
		// than parsed as markup.
		case HTML: 	lessThan = "&lt;"; break;
		case OTHER:
		case TEXT:	
		default:	lessThan = "<"; break;
		}
		
		return lessThan;
	}

	public static String getGreaterThan(MediaType type) {
		
		String greaterThan = ">";
		
		switch (type.getType()) {
		case HTML: 	greaterThan = "&gt;"; break;
		case OTHER:
		case TEXT:	
		default:	greaterThan = ">"; break;
		}
		
		return greaterThan;
	}
	
	public static String getAmpersand(MediaType type) {
		
		String ampersand = "&";
		
		switch (type.getType()) {
		case HTML: 	ampersand = "&amp;"; break;
		case OTHER:
		case TEXT:	
		default:	ampersand = "&"; break;
		}
		
		return ampersand;
	}

	
	public static String getTab(MediaType type) {
		
		String tab = TAB_TEXT;
		
		switch (type.getType()) {
		case HTML: 	tab = TAB_HTML; break;
		case OTHER:
		case TEXT:	
		default:	tab = TAB_TEXT; break;
		}
		
		return tab;
	}

	public static String getBoldOn(MediaType type) {
		
		// The text variants are empty strings, so bold markers add no characters to plain output.
		String boldOn = BOLDON_TEXT;
		
		switch (type.getType()) {
		case HTML: 	boldOn = BOLDON_HTML; break;
		case OTHER:
		case TEXT:	
		default:	boldOn = BOLDON_TEXT; break;
		}
		
		return boldOn;
	}

	public static String getBoldOff(MediaType type) {
		
		String boldOff = BOLDOFF_TEXT;
		
		switch (type.getType()) {
		case HTML: 	boldOff =  BOLDOFF_HTML; break;
		case OTHER:
		case TEXT:	
		default:	boldOff =  BOLDOFF_TEXT; break;
		}
		
		return boldOff;
	}

	public static void showFailure(StringBuilder output, String reason, MediaType type) {
		String reasons[];
		
		reasons = new String[1];
		reasons[0] = reason;
		showFailure(output, reasons, type);
	}
	
	public static void showFailure(StringBuilder output, String[] reasons, MediaType type) {

		// With reason "noDataSet" in text this writes "[status]: failure\n[reason]: noDataSet\n".
		output.append(OSPMonitoring.UITAG_STATUS).append(OSPMonitoringUtil.getSeparator(type)).append(OSPMonitoring.FAILURE).append(OSPMonitoringUtil.getLineEnd(type));
		// A null array writes only the status line. A null element is still appended, and
		// StringBuilder writes it as "null".
		if (null != reasons) {
			for (String reason : reasons) {
				output.append(OSPMonitoring.UITAG_REASON).append(OSPMonitoringUtil.getSeparator(type)).append(reason).append(OSPMonitoringUtil.getLineEnd(type));
			}
		}
		
		return;
	}
	
	
	/*
	 * Line delimiter
	 */
	
	public static final String LINEEND_HTML = "<br>\n";
	public static final String LINEEND_TEXT = "\n";

	/*
	 * Separator character (typically between name and value pair)
	 */
	
	public static final String SEPARATOR_HTML = ":&nbsp;";
	public static final String SEPARATOR_TEXT = ": ";
	
	/*
	 * Content types (used in HTTP header)
	 */
	
	public static final String CONTENTTYPE_HTML = "text/html";
	public static final String CONTENTTYPE_TEXT = "text/plain";

	/*
	 * Tabs
	 */

	public static final String TAB_HTML = "&nbsp;&nbsp;&nbsp;&nbsp;";
	/**
	 * The HTML tab above uses four non-breaking spaces because HTML collapses a tab character into
	 * ordinary whitespace.
	 */
	public static final String TAB_TEXT = "\t";
	
	/*
	 * Text boldness
	 */
	public static final String BOLDON_HTML = "<b>";
	public static final String BOLDON_TEXT = "";

	public static final String BOLDOFF_HTML = "</b>";
	public static final String BOLDOFF_TEXT = "";
	
}
