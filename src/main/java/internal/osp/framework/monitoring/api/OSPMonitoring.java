package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class OSPMonitoring {
	
	/**
	 * Handle servlet request, response, and parameter processing
	 * 
	 * @param req
	 * @param res
	 * @return
	 */
	public static Map<String, Object> handleParameters(
			HttpServletRequest req, 
			HttpServletResponse res)  {
		
		Map<String, Object> values = new HashMap<String, Object>();
		
		/*
		 * Handle query string, tokenizing the passed-in attribute-value pairs
		 */
		String queryString = req.getQueryString();
		if (null != queryString && queryString.length() != 0) {
			// StringTokenizer drops empty tokens, so "a=1&&b=2" yields two pairs and a trailing
			// "&" adds nothing. Names and values are stored as the raw query-string text.
			StringTokenizer stAV = new StringTokenizer(queryString, "&", false);
			while (stAV.hasMoreElements()) {
				String attributeValuePair = stAV.nextToken();
				// A pair is kept only if it splits into exactly two non-empty parts. "a=" and "=1"
				// give one part and "a=1=2" gives three, so all are dropped. "a==1" collapses to
				// "a" and "1" and is stored. A repeated name keeps its last value: "x=1&x=2" gives
				// x="2".
				StringTokenizer stNameVal = new StringTokenizer(attributeValuePair, "=", false);
				if (2 == stNameVal.countTokens()) {
					String name = stNameVal.nextToken();
					String value = stNameVal.nextToken();
					values.put(name, value);
				}
			}
		}
		
		/*
		 * If a POST method handle, process the servlet parameters
		 */
		if (req.getMethod().equalsIgnoreCase("POST")) {
			Enumeration<String> paramNames = req.getParameterNames();
			while (paramNames.hasMoreElements()) {
				String paramName = paramNames.nextElement();
				// A name already taken from the query string is skipped, so query-string values
				// win over request parameters of the same name.
				if (null == values.get(paramName)) {
					String[] paramValues = req.getParameterValues(paramName);
					if (null != paramValues) {
						/*
						 * We expect the case for a single parameter with a single value
						 */
						if (1 == paramValues.length) {
							values.put(paramName, paramValues[0]);
						}
						else {
							// A multi-valued parameter is stored under indexed keys only. "p" with
							// values {"a","b","c"} becomes p0="a", p1="b", p2="c", and no "p"
							// entry exists. A zero-length array adds nothing.
							for (int i = 0; i < paramValues.length; i++) {
								values.put((paramName + i), paramValues[i]);
							}
						}
					}
				}
			}		
		}
		
		// Every value put into this map is a String, which the (String) casts in the callers
		// depend on.
		return values;
	}
	
	/**
	 * Handle output type parameter
	 * 
	 * @param values
	 * @return
	 */
	public static MediaType handleOutputType(Map<String, Object> values) {
		String outputType = (String)values.get(PARAMETER_OUTPUT);
		return handleOutputType(outputType);
	}
	
	/**
	 * Given an output type string, get the corresponding MediaType
	 * 
	 * @param outputType
	 * @return
	 */
	public static MediaType handleOutputType(String outputType) {

		// A null, empty or unrecognised output value falls through to the default.
		// equalsIgnoreCase(null) returns false, and "HTML" matches as well as "html".
		MediaType type = OUTPUT_VALUE_DEFAULT;
		
		if (OUTPUT_HTML.equalsIgnoreCase(outputType)) {
			type = MediaType.TEXT_HTML;
		}
		else if (OUTPUT_TEXT.equalsIgnoreCase(outputType)) {
			type = MediaType.TEXT_PLAIN;
		}
		
		return type;
	}
	
	/**
	 * Do any pre-command work
	 * 
	 * @param req
	 * @param res
	 * @param values
	 * @param type
	 * @param output
	 */
	public static void handlePreCommand(
			HttpServletRequest req, 
			HttpServletResponse res, 
			Map<String, Object> values, 
			MediaType type, 
			StringBuilder output) {
		
		/*
		 * The first value is for a HTTP refresh rate, in seconds
		 */
		if (MediaType.Type.HTML == type.getType()) {
			
			// -1 means no Refresh tag. A missing or non-numeric refresh parameter leaves it at -1,
			// while "0" still emits a tag.
			int refresh = -1;
			
			String sRefresh = (String)values.get(PARAMETER_REFRESH);
			if (null != sRefresh) {
				try {
					refresh = Integer.parseInt(sRefresh);
				}
				catch (NumberFormatException e) {
					// we have a default of -1
				}
			}

			output.append("<html>");
			output.append("<head>");
			output.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
			/*
			 * If the refresh is specified then insert
			 */
			if (-1 != refresh) {
				String requestURL = req.getRequestURL().toString();
				String queryString = req.getQueryString();
				String fullURL = requestURL + "?" + queryString;
				// escape the URL for use inside the attribute value
				fullURL = fullURL.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
				output.append("<meta http-equiv=\"Refresh\" content=\"").append(refresh).append(";url=").append(fullURL).append("\">");
			}
			output.append("</head>");
			output.append("<body bgcolor=\"#fffff\" text=\"#000000\">");
			// The div, body and html opened here are closed only by handlePostCommand, so both
			// must be called with the same type.
			output.append("<div style=\"font:10pt Courier\">");
		}
	}
	
	/**
	 * Do any post-command work
	 * @param req
	 * @param res
	 * @param values
	 * @param type
	 * @param output
	 */
	public static void handlePostCommand(
			HttpServletRequest req, 
			HttpServletResponse res, 
			Map<String, Object> values, 
			MediaType type, 
			StringBuilder output) {

		// Text output gets no wrapper, matching handlePreCommand, which writes nothing for
		// non-HTML types.
		if (MediaType.Type.HTML == type.getType()) {
			output.append("</div></body></html>");
		}
	}
	
	/**
	 * Handle Monitoring command:
	 * 
	 * @param output			Output buffer filled in by this method
	 * @param values			Parameters passed
	 * @param type				Output type
	 * @param dataSetsMap		Map of dataSets (keyed by name)
	 * @param path				The parsed monitoring path
	 */
	
	public static void handle(
			StringBuilder output, 
			Map<String, Object> values, 
			MediaType type, 
			Map<String, Object> dataSetsMap, 
			MonitoringParsedPath path) {

		/*
		 * First, see if the path indicates some display text
		 */
		
		String displayText = path.getDisplayText();
		// Display text takes precedence, and the command is then not looked at.
		if (StringUtil.isDefined(displayText)) {
			output.append(displayText);
		}

		/*
		 * Handle the command
		 */
		
		else {
			
			// Commands are matched case-sensitively and only these four are dispatched. "help",
			// "add", "remove" or any other value appends nothing here.
			String command = path.getCommand();
			if (command.equals(COMMAND_RESETALL)) {
				OSPMonitoring.handleResetAll(output, values, type, dataSetsMap);
			}
			else if (command.equals(COMMAND_RESET)) {
				OSPMonitoring.handleReset(output, values, type, dataSetsMap, path);
			}	
			else if (command.equals(COMMAND_GET)) {
				OSPMonitoring.handleGet(output, values, type, dataSetsMap, path);
			}	
			else if (command.equals(COMMAND_SET)) {
				OSPMonitoring.handleSet(output, values, type, dataSetsMap, path);
			}	
		}
	}
	
	/**
	 * Reset all dataSets monitored data for all schemaDataSets in the hierarchy
	 * 
	 * @param output			Output buffer filled in by this method
	 * @param values			Parameters passed 
	 * @param type				Output type
	 * @param dataSetsMap		Map of dataSets (keyed by name) views of this dataSet
	 */
	private static void handleResetAll(
			StringBuilder output, 
			Map<String, Object> values,
			MediaType type, 
			Map<String, Object> dataSetsMap) {

		// The output is the "success" status word followed by the line end for the type.
		output.append(SUCCESS).append(OSPMonitoringUtil.getLineEnd(type));
		
	}
	
	/**
	 * Reset dataSet monitored data for all schemaDataSets in the hierarchy
	 * rooted at the path specified
	 * 
	 * @param output			Output buffer filled in by this method
	 * @param values			Parameters passed 
	 * @param type				Output type
	 * @param dataSetsMap		Map of dataSets (keyed by name) views of this dataSet
	 * @param path				The parsed path
	 */
	private static void handleReset(
			StringBuilder output, 
			Map<String, Object> values,
			MediaType type, 
			Map<String, Object> dataSetsMap, 
			MonitoringParsedPath path) {

		/*
		 * Handle a reset
		 */
		
		path.getLastDataSet().getMonitoringDataSetImpl().reset(output, values, dataSetsMap, path);
		
		// The data set implementation receives no output type, so it writes whatever format it
		// produces itself.
		return;

	}

	/**
	 * Get a set of dataPoints (name=value) within the set of dataSets
	 * rooted with a dataSet and path
	 * 
	 * @param output			Output buffer filled in by this method
	 * @param values			Parameters passed 
	 * @param type				Output type
	 * @param dataSetsMap		Map of dataSets (keyed by name) views of this dataSet
	 * @param path				The parsed path
	 */
	private static void handleGet(
			StringBuilder output, 
			Map<String, Object> values, 
			MediaType type, 
			Map<String, Object> dataSetsMap, 
			MonitoringParsedPath path) {

		/*
		 * Handle a get
		 */

		path.getLastDataSet().getMonitoringDataSetImpl().get(output, values, dataSetsMap, path);
		
		// The last data set in the parsed path decides how the get is answered.
		return;
	}
	
	/**
	 * Set a single dataPoint for a schemaDataPoint within a dataSet
	 * designated by a path
	 * 
	 * @param output			Output buffer filled in by this method
	 * @param values			Parameters passed 
	 * @param type				Output type
	 * @param dataSetsMap		Map of dataSets (keyed by name) views of this dataSet
	 * @param path				The parsed path
	 */
	private static void handleSet(
			StringBuilder output, 
			Map<String, Object> values,
			MediaType type, 
			Map<String, Object> dataSetsMap, 
			MonitoringParsedPath path) {

		/*
		 * Handle a set
		 */
		
		path.getLastDataSet().getMonitoringDataSetImpl().set(output, values, dataSetsMap, path);
		
		// As with get and reset, the last data set on the path handles the request.
		return;
	}

	
	/**
	 * Append help for the command action argument
	 * 
	 * @param output
	 * @param type
	 */
	public static void showCommandHelp(StringBuilder output, MediaType type) {
		
		if (MediaType.Type.HTML == type.getType()) {
			// Only table rows are written, so the caller must have opened a table. The name is
			// indented 2 and each value 4, as &nbsp; entities.
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND, type)).append(OSPMonitoringUtil.getBoldOn(type)).append(PARAMETER_COMMAND).append(OSPMonitoringUtil.getBoldOff(type)).append("</td><td>").append("Specifies the action that will be performed").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_GET).append("</td><td>").append("Get monitored data for the specified dataSet or dataPoint. A valid dataSet or dataPoint is required to accompany this command. Some \"").append(COMMAND_GET).append("\" commands also require additional parameters to be set in ").append(PARAMETER_PARAM1).append(", ").append(PARAMETER_PARAM2).append(", or ").append(PARAMETER_PARAM3).append(" If additional parameters are required, the help for the given dataSet or datapoint will specify the syntax and semantics of the required parameters.").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_SET).append("</td><td>").append("Set data associated with the specified dataPoint. Only a small number of the dataPoints are \"settable\" and their help description will indicate as such. A valid dataPoint and value are required to accompany this command").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_ADD).append("</td><td>").append("Add data associated with the specified dataPoint. Only a small number of the dataPoints are \"addable\" and their help description will indicate as such. A valid dataPoint and value are required to accompany this command").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_REMOVE).append("</td><td>").append("Remove data associated with the specified dataPoint. Only a small number of the dataPoints are \"removable\" and their help description will indicate as such. A valid dataPoint and value are required to accompany this command").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_RESET).append("</td><td>").append("Reset monitored data associated with the specified dataSet or dataPoint. Most monitored data is \"resettable,\" but not all. A valid dataSet is required to accompany this command. DataPoints are not individually  \"resettable\"").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_RESETALL).append("</td><td>").append("Reset all \"resettable\" monitored data").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(COMMAND_HELP).append("</td><td>").append("Display this help screen").append("</td></tr>");
		}
		else {
			// The 15-space indent below lines each value up under the first one. 6 spaces +
			// "command" (7) + ": " (2) = 15.
			output.append(OSPMonitoringUtil.getSpaces(6, type)).append(PARAMETER_COMMAND).append(OSPMonitoringUtil.getSeparator(type)).append(COMMAND_GET).append(" - Get monitored data for the specified dataSet or dataPoint. A valid dataSet or dataPoint is required to accompany this command. One of param1, param2, or param3 may be required.").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(COMMAND_SET).append(" - Set data associated with the specified dataPoint.  Only a small number of the dataPoints are \"settable\" and their help description will indicate as such. A valid dataPoint and value are required to accompany this command").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(COMMAND_RESET).append(" - Reset monitored data associated with the specified dataSet or dataPoint.  Most monitored data is \"resettable,\" but not all. A valid dataSet or dataPoint is required to accompany this command").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(COMMAND_RESETALL).append(" - Reset all \"resettable\" monitored data").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(COMMAND_HELP).append(" - Display this help screen").append(OSPMonitoringUtil.getLineEnd(type));
		}
	}
	
	/**
	 * Append help for the output action argument
	 * 
	 * @param output
	 * @param type
	 */
	public static void showOutputTypeHelp(StringBuilder output, MediaType type) {
		
		if (MediaType.Type.HTML == type.getType()) {
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND, type)).append(OSPMonitoringUtil.getBoldOn(type)).append(PARAMETER_OUTPUT).append(OSPMonitoringUtil.getBoldOff(type)).append("</td><td>").append("Specifies the output type that will be used.").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(OUTPUT_HTML).append("</td><td>").append("Format the output response in HTML.").append("</td></tr>");
			output.append("<tr><td>").append(OSPMonitoringUtil.getSpaces(INDENT_COMMAND_VALUE, type)).append(OUTPUT_TEXT).append("</td><td>").append("Format the output response in plain ASCII text.").append("</td></tr>");
		}
		else {
			output.append(OSPMonitoringUtil.getSpaces(6, type)).append(PARAMETER_OUTPUT).append(OSPMonitoringUtil.getSeparator(type)).append("Specifies the output type that will be used.").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(OUTPUT_HTML).append(" - Format the output response in HTML.").append(OSPMonitoringUtil.getLineEnd(type));
			output.append(OSPMonitoringUtil.getSpaces(15, type)).append(OUTPUT_TEXT).append(" - Format the output response in plain ASCII text.").append(OSPMonitoringUtil.getLineEnd(type));
		}
	}
	
	/**
	 * Append help for the dataSet arguments
	 * 
	 * @param output
	 * @param type
	 * @param schemaDataSet
	 */
	public static void showDataSetHelp(StringBuilder output, MediaType type, MonitoringSchemaDataSet schemaDataSet) {

		// Data sets are listed before data points, and either section is left out when its
		// collection is null or empty.
		showDataSets(output, type, schemaDataSet);
		showDataPoints(output, type, schemaDataSet);
	}
		
	/**
	 * Show the dataSets for this schemaDataSet. Defined as the immediate children
	 * of this schemaDataSet in the hierarchy.
	 * 
	 * @param output
	 * @param type
	 * @param schemaDataSet
	 */
	public static void showDataSets(StringBuilder output, MediaType type, MonitoringSchemaDataSet schemaDataSet) {

		/*
		 * Get the children (immediate schemaDataSets) of this schemaDataSet in the hierarchy
		 */
		
		Collection<? extends MonitoringSchemaDataSet> children = schemaDataSet.getSchemaDataSets();
		// Null or empty children produce no output at all, not even the heading.
		if (null != children && 0 != children.size()) {
			
			if (MediaType.Type.HTML == type.getType()) {
				
				// Each section opens and closes its own table, so it can be appended without any
				// surrounding table.
				output.append("<table style=\"font:10pt Courier\" border=\"0\"><tr><td ").append(FIRST_COL_WIDTH).append(">"); 
				output.append(OSPMonitoringUtil.getSpaces(INDENT_PATH, type)).append("<b><u>").append("DataSet(s) available under ").append(schemaDataSet.getName()).append("</u></b>");
				output.append("</td><td>");
				output.append("Issuing a monitor request at this URL path level will allow command actions to be processed against the following data sets");
				output.append("</td></tr>");
		
				for (MonitoringSchemaDataSet childDataSet : children) {
					output.append("<tr><td ").append(FIRST_COL_WIDTH).append(">").append(OSPMonitoringUtil.getSpaces((INDENT_DATASET + INDENT_PATH), type)).append("<b>").append(childDataSet.getName()).append("</b>");
					output.append("</td><td>").append(childDataSet.getHelp());
					output.append("</td><td align=\"center\" valign=\"middle\"").append(THIRD_COL_WIDTH).append(">");

					// "get" is always offered, and "reset" is appended after it with a single
					// space.
					String commands = COMMAND_GET;
					if (schemaDataSet.isResettable()) {
						commands += " " + COMMAND_RESET;
					}
					
					output.append("<b>").append(commands).append("</b>");
					output.append("</td></tr>");
				}
				
				output.append("</table>");
			}
			else {
				// The text form is machine-readable. For example, "[DataSetCount]: 2" is followed
				// by "[DataSet.0]: a" and "[DataSet.1]: b", indexed from 0 in the collection's
				// iteration order.
				output.append("[DataSetCount]: ").append(children.size()).append(OSPMonitoringUtil.getLineEnd(type));
				int index = 0;
				for (MonitoringSchemaDataSet childDataSet : children) {
					output.append("[DataSet.").append(index).append("]: ").append(childDataSet.getName()).append(OSPMonitoringUtil.getLineEnd(type));
					index++;
				}
			}
		}
	}
	
	/**
	 * Show the dataPoints for this dataSet
	 * 
	 * @param output
	 * @param type
	 * @param schemaDataSet
	 */
	public static void showDataPoints(StringBuilder output, MediaType type, MonitoringSchemaDataSet schemaDataSet) {

		/*
		 * Get the dataPoints (immediate dataPoints) of this schemaDataSet in the hierarchy
		 */
		
		Collection<? extends MonitoringSchemaDataPoint> dataPoints = schemaDataSet.getSchemaDataPoints();
		if (null != dataPoints && 0 != dataPoints.size()) {

			if (MediaType.Type.HTML == type.getType()) {

				output.append("<table style=\"font:10pt Courier\" border=\"0\"><tr><td ").append(FIRST_COL_WIDTH).append(">"); 
				output.append(OSPMonitoringUtil.getSpaces(INDENT_PATH, type)).append("<b><u>").append("DataPoint(s) available under ").append(schemaDataSet.getName()).append("</u></b>");
				output.append("</td><td>");
				output.append("Issuing a monitor request at this URL path level will allow command actions to be processed against the following data points");
				output.append("</td></tr>");
		
				for (MonitoringSchemaDataPoint dataPoint : dataPoints) {

					// Data points are indented 4 against 2 for data sets, and their names are not
					// bolded.
					output.append("<tr><td ").append(FIRST_COL_WIDTH).append(">").append(OSPMonitoringUtil.getSpaces((INDENT_PATH + INDENT_DATAPOINT), type)).append(dataPoint.getName());
					output.append("</td><td>").append(dataPoint.getHelp());
					output.append("</td><td align=\"center\" valign=\"middle\"").append(THIRD_COL_WIDTH).append(">");

					// Commands are always listed in the order get, set, add, remove, each one
					// present only when its flag allows it.
					String commands = COMMAND_GET;
					if (dataPoint.isSettable()) {
						commands += " " + COMMAND_SET;
					}
					
					if (dataPoint.isAddable()) {
						commands += " " + COMMAND_ADD;
					}
					
					if (dataPoint.isRemovable()) {
						commands += " " + COMMAND_REMOVE;
					}
					
					output.append("<b>").append(commands).append("</b>");
					output.append("</td></tr>");
				}
				
				output.append("</table>");
			}
			else {
				// Same layout as the data set listing, e.g. "[DataPointCount]: 1" then
				// "[DataPoint.0]: name".
				output.append("[DataPointCount]: ").append(dataPoints.size()).append(OSPMonitoringUtil.getLineEnd(type));
				int index = 0;
				for (MonitoringSchemaDataPoint dataPoint : dataPoints) {
					output.append("[DataPoint.").append(index).append("]: ").append(dataPoint.getName()).append(OSPMonitoringUtil.getLineEnd(type));
					index++;
				}
			}
		}
	}
	
	/*
	 * Format related constants
	 */
	
	public static final String PARAMETER_COMMAND = "command";
	public static final String COMMAND_HELP = "help";
	public static final String COMMAND_RESET = "reset";
	public static final String COMMAND_RESETALL = "resetAll";
	public static final String COMMAND_GET = "get";
	public static final String COMMAND_SET = "set";
	public static final String COMMAND_ADD = "add";
	public static final String COMMAND_REMOVE = "remove";
	/**
	 * COMMAND_DEFAULT is the same string as COMMAND_GET.
	 */
	public static final String COMMAND_DEFAULT = COMMAND_GET;
		
	public static final String PARAMETER_DATASET = "dataSet";
	public static final String PARAMETER_DATAPOINT = "dataPoint";	
	
	public static final String PARAMETER_OUTPUT = "output";
	public static final String OUTPUT_HTML = "html";
	public static final String OUTPUT_TEXT = "text";
	/**
	 * Used by handleOutputType whenever the output parameter is absent or unrecognised.
	 */
	public static final MediaType OUTPUT_VALUE_DEFAULT = MediaType.TEXT_PLAIN;

	public static final String PARAMETER_REFRESH = "refresh";
	
	public static final String PARAMETER_VALUE = "value";
	public static final String PARAMETER_PARAM1 = "param1";
	public static final String PARAMETER_PARAM2 = "param2";
	public static final String PARAMETER_PARAM3 = "param3";

	public static final String UITAG_INTERFACES = "[interfaces]";
	public static final String UITAG_DEVICEID = "[deviceId]";
	public static final String UITAG_TENANTID = "[tenantId]";
	public static final String UITAG_SERVICEID = "[serviceId]";
	public static final String UITAG_STATUS = "[status]";
	public static final String UITAG_REASON = "[reason]";

	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	public static final String FAILURE_BADURL = "badUrl";
	public static final String FAILURE_INCOMPLETEURL = "incompleteUrl";
	public static final String FAILURE_NOCOMMAND = "noCommand";
	public static final String FAILURE_UNKNOWNCOMMAND = "unknownCommand";
	public static final String FAILURE_NOOUTPUTTYPE = "noOutputType";
	public static final String FAILURE_NODATASET = "noDataSet";
	public static final String FAILURE_NOIMPL = "noImpl";
	public static final String FAILURE_UNKNOWNDATASET = "unknownDataSet";
	public static final String FAILURE_BADUSEOFDATASET = "badUseOfDataSet";
	public static final String FAILURE_NODATAPOINT = "noDataPoint";	
	public static final String FAILURE_UNKNOWNDATAPOINT = "unknownDataPoint";
	public static final String FAILURE_BADUSEOFDATAPOINT = "badUseOfDataPoint";
	public static final String FAILURE_NOLISTENER = "noListener";
	public static final String FAILURE_DATASET_DOESNOT_SUPPORT_GET = "dataSetDoesNotSupportGet";
	public static final String FAILURE_DATASET_DOESNOT_SUPPORT_RESET = "dataSetDoesNotSupportReset";
	public static final String FAILURE_DATASET_DOESNOT_SUPPORT_SET = "dataSetDoesNotSupportSet";
	public static final String FAILURE_DATAPOINT_DOESNOT_SUPPORT_SET = "dataPointDoesNotSupportSet";
	
	public static final String FAILURE_DATASET_DOESNOT_SUPPORT_DATAPOINTS = "dataSetDoesNotSupportDataPoints";
	public static final String FAILURE_NODATA = "noData";
	public static final String FAILURE_NOVALUE = "noValue";
	public static final String FAILURE_BADNUMBERFORMAT = "badNumberFormat";
	public static final String FAILURE_BADBOOLEANFORMAT = "badBooleanFormat";
	public static final String FAILURE_VALUENOTFOUND = "valueNotFound";
	public static final String FAILURE_VALUEISDUPLICATE = "valueIsDuplicate";
	public static final String FAILURE_INTERNALERROR = "internalError";
	public static final String FAILURE_NOPARAM1 = "noParam1";
	public static final String FAILURE_NOPARAM2 = "noParam2";
	public static final String FAILURE_NOPARAM3 = "noParam3";
	
	private static final int INDENT_COMMAND = 2;
	/**
	 * 2 + 2 = 4, so values sit two steps deeper than the parameter name.
	 */
	private static final int INDENT_COMMAND_VALUE = (INDENT_COMMAND + INDENT_COMMAND);
	/**
	 * Inserted right after "<td " and so must be a complete attribute.
	 */
	private static final String FIRST_COL_WIDTH = "width=\"20%\"";
	
	private static final int INDENT_PATH = 0;
	/**
	 * 0 + 2 = 2; data points use 0 + 4 = 4, one level deeper.
	 */
	private static final int INDENT_DATASET = (INDENT_PATH + 2);
	private static final int INDENT_DATAPOINT = (INDENT_PATH + 4);
	
	private static final String THIRD_COL_WIDTH = "width=\"10%\"";
}
