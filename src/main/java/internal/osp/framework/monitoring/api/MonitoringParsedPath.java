package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * OSP monitoring request specifies the data and/or operation issued at the monitoring 
 * servlet are described by this object.
 */
public class MonitoringParsedPath
    implements HasBuildString
{
    /**
     * Content types of which this monitoring servlet is capable of 
     * generating.
     */
    private static final Collection<? extends MediaType> SUPPORTED_CONTENT_TYPES =
            CollectionUtil.finalHashSet(
                    MediaType.TEXT_HTML, 
                    MediaType.TEXT_PLAIN);
    
    /** The monitoring command of the path. */
    private final String m_strCommand;
    /** The output format used to render the monitoring request results. */
    private final MediaType m_outputType;
    /**
     * The data sets that were recognized in the request path. The schema data sets
     * are the model representation. The schema data sets added up to and including 
     * the data set that was last recognized.
     */
    private final List<MonitoringSchemaDataSet> m_alDataSets = new ArrayList<>();
    /** If recognized, the data point instance representing the path. */
    private final MonitoringSchemaDataPoint m_dataPoint;
    /** 
     * The path element following the data point, used as the value to be set
     * in a monitoring set operation. 
     */
    private final String m_strValueToBeSet;
    /**
     * Contains the help text response indicating if this path was recognize as a 
     * request path or partial path that cannot be fulfilled. 
     */
    private StringBuilder m_sbDisplayText = new StringBuilder();
    
    /**
     * <b>Description: </b>Construct an instance of this class by parsing the
     * monitoring path of the current OSP request.
     * 
     * @param rootDataSet The root schema data set.          
     */
    public MonitoringParsedPath(MonitoringSchemaDataSet rootDataSet)
    {
        // Defaults used when the path never names a command or reaches a data point. The finally
        // block below copies these locals into the final fields, so every early return still
        // leaves the object fully initialized.
        String strCommand = "get";
        MonitoringSchemaDataPoint dataPoint = null;
        String strValueToBeSet = null;

        // Resolved before parsing so that failure text written before the output-type element is
        // reached is already in the client's format. An output type named in the path replaces it
        // further down.
        MediaType outputType = getMonitoringType();
        // the final fields are assigned on every exit path
        try 
        {
            // path elements following the monitoring element
            List<String> path = 
                    OSPRequestContext.getThreadLocal().getPathFollowingElement("monitor");
            // no path following the monitoring element
            if (null == path)
            {
                // Nothing follows the monitor element. The command stays "get" and no data sets
                // are recorded.
                OSPMonitoringUtil.showFailure(m_sbDisplayText, "badUrl", outputType);
                return;
            }
            // create iterator to parse the path
            Iterator<String> iter = path.iterator();
            String strPathElement = null;

            // the first element may name the command
            if (iter.hasNext())
            {
                strPathElement = iter.next();
            }
            // the command may be omitted, in which case get is used
            if (OSPMonitoringUtil.isValidCommand(strPathElement))
            {
                // Clearing the element marks it consumed, so the next step reads a fresh element
                // instead of retesting this one.
                strCommand = strPathElement;
                strPathElement = null;
            }
            // an empty first element is an error
            else if (!StringUtil.isDefined(strPathElement))
            {
                // Reached when the path is empty or its first element is empty. A defined first
                // element that is not a command is kept and tested as the output type next.
                OSPMonitoringUtil.showFailure(m_sbDisplayText, "noCommand", outputType);
                // list the available commands
                OSPMonitoring.showCommandHelp(m_sbDisplayText, outputType);
                return;
            }
            
            // the next element may name the output type
            if (!StringUtil.isDefined(strPathElement) && iter.hasNext())
            {
                // Read only when the previous element was consumed; an unconsumed element is
                // carried forward to the next test.
                strPathElement = iter.next();
            }

            // The output type is optional. A defined element that is not a valid output type falls
            // through unconsumed and is tried as a data set name.
            if (!StringUtil.isDefined(strPathElement))
            {
                // Parsing does not stop here. When the path has ended, the noDataSet check below
                // adds its own failure after this one; an empty element lets parsing go on with
                // the next element.
                OSPMonitoringUtil.showFailure(m_sbDisplayText, "noOutputType", outputType);
                OSPMonitoring.showOutputTypeHelp(m_sbDisplayText, outputType);
            }
            else if (OSPMonitoringUtil.isValidOutputType(strPathElement))
            {
                // output type explicitly requested in the path
                outputType = OSPMonitoring.handleOutputType(strPathElement);
                // element consumed
                strPathElement = null;
            }

            // the next element should name a data set
            if (!StringUtil.isDefined(strPathElement) && iter.hasNext())
            {
                strPathElement = iter.next();
            }
            
            if (!StringUtil.isDefined(strPathElement))
            {
                OSPMonitoringUtil.showFailure(m_sbDisplayText, "noDataSet", outputType);
                // list the available data sets
                OSPMonitoring.showDataSetHelp(m_sbDisplayText, outputType, rootDataSet);
                return;
            }
            
            // iterate over data set element path, collecting the data sets while there are any
            // when the last data set is found the data point entry should follow
            // if any path elements follow the data point, this is an error
            MonitoringSchemaDataSet currentDataSet = rootDataSet;
            MonitoringSchemaDataSet nextDataSet = null;
            // Each element is looked up both as a data set and as a data point of the current set,
            // and a data set of the same name wins. The root set itself is never added to
            // m_alDataSets, so a data point directly under the root leaves the list empty.
            while (StringUtil.isDefined(strPathElement))
            {
                // search for end data points 'inside' a set represented by this
                // data set;
                MonitoringSchemaDataPoint schemaDataPoint = 
                        currentDataSet.getSchemaDataPoint(strPathElement);
                // in the case of data set sub-data set paths
                // search for the next data set enclosed by this data set
                nextDataSet = currentDataSet.getSchemaDataSet(strPathElement);
                // until a data point is found, elements are matched against
                // data sets first, then data points
                if (null == dataPoint)
                {
                    if (null != nextDataSet)
                    {
                        // descend into the data set
                        m_alDataSets.add(nextDataSet);
                        currentDataSet = nextDataSet; 
                    }
                    // a path element that represents a data point has been
                    // found; a following element is taken as the value to be set
                    else if (null != schemaDataPoint)
                    {
                        // currentDataSet stays on the set holding the data point, so the
                        // implementation check below applies to that set.
                        dataPoint = schemaDataPoint;
                    }
                    else
                    {
                        // element matches neither a data set nor a data point
                        OSPMonitoringUtil.showFailure(m_sbDisplayText, "unknownDataSet", outputType);
                        // echo the last recognized path element
                        m_sbDisplayText
                            .append("[Last Recognized Path Element]: ")
                            .append(currentDataSet.getName())
                            .append(OSPMonitoringUtil.getLineEnd(outputType));
                        OSPMonitoring.showDataSetHelp(m_sbDisplayText, outputType, currentDataSet);
                        return;
                    }

                    strPathElement = null;
                    if (iter.hasNext())
                    {
                        strPathElement = iter.next();
                    }
                    
                    // the path ended at a data set that has no implementation
                    if (null == strPathElement && null == currentDataSet.getMonitoringDataSetImpl())
                    {
                        // Checked only when no element follows (strPathElement null); an empty
                        // trailing element ends the loop without this check. After a data point,
                        // it tests the set that contains the point.
                        OSPMonitoringUtil.showFailure(m_sbDisplayText, "incompleteUrl", outputType);
                        // list subordinate data sets / data points
                        OSPMonitoring.showDataSetHelp(m_sbDisplayText, outputType, currentDataSet);
                        return;
                    }
                }
                // a data point was found; the only element allowed after it
                // is the value to be set
                else
                {
                    // Any element after a data point is taken as the value, even under get or
                    // reset, where the command checks below reject the data point.
                    strValueToBeSet = strPathElement;
                    if (iter.hasNext())
                    {
                        // The value must be the final element, e.g. point/5/extra is rejected.
                        OSPMonitoringUtil.showFailure(m_sbDisplayText, "badUrl", outputType);
                        return;
                    }
                    // Ends the loop, so at most one value is accepted.
                    strPathElement = null;
                }
            }
            
            // validate the parsed path against the command
            if (strCommand.equals("get"))
            {
                // get addresses data sets only
                if (null != dataPoint)
                {
                    // get addresses data sets only. A path ending at a data point, with or without
                    // a value, is rejected.
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "badUrl", outputType);
                    return;
                }
            }
            else if (strCommand.equals("set"))
            {
                if (null == dataPoint)
                {
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "noDataPoint", outputType);
                    if (null != currentDataSet)
                    {
                        // list the available data sets / data points
                        OSPMonitoring.showDataSetHelp(m_sbDisplayText, outputType, currentDataSet);
                    }
                    return;
                }
                // Tested before the value check, so a read-only point reports that failure even
                // when a value was given.
                if (!dataPoint.isSettable())
                {
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "dataPointDoesNotSupportSet", outputType);
                    return;
                }
                if (null == strValueToBeSet)
                {
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "valueNotFound", outputType);
                    return;
                }
            }
            else if (strCommand.equals("reset"))
            {
                // the last data set must support reset
                if (null == dataPoint && !getLastDataSet().isResettable())
                {
                    // The null check short-circuits first, so getLastDataSet is called only when
                    // no data point was found. In that case the loop has added at least one set,
                    // so it is not null here.
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "dataSetDoesNotSupportReset", outputType);
                    return;
                }
                // reset addresses data sets only
                if (null != dataPoint)
                {
                    OSPMonitoringUtil.showFailure(m_sbDisplayText, "badUrl", outputType);
                    return;
                }
            }
        }
        finally {
            // Runs on every return and on exceptions, giving each final field exactly one
            // assignment as Java requires. The values reflect how far parsing got.
            m_strCommand = strCommand;
            m_outputType = outputType;
            m_strValueToBeSet = strValueToBeSet;
            m_dataPoint = dataPoint;
        }
    }

    /**
     * <b>Description: </b> Called to obtain the monitoring command line that was 
     * submitted with the OSP request.
     * 
     * @return The monitoring command to be executed.     
     */
    public String getCommand()
    {
        return m_strCommand;
    }
    
    /**
     * <b>Description: </b> Called to obtain the monitoring output type supported by 
     * this monitoring servlet and rendered data has been requested in. 
     * 
     * @return The monitoring output type
     */
    public MediaType getOutputType()
    {
        return m_outputType;
    }

    /**
     * <b>Description: </b>Called to obtain a list of data sets that have been
     * recognized in the monitoring URL.
     * 
     * <p>Each data set in the list represents a <code>data set</code> in 
     * the monitoring path. For example on a monitoring request of 
     * <code>get/text/renderers</code>, if a <code>renderers</code> data set
     * is recognized, there is one item in the list.</p> 
     * 
     * <p>The data set names are the monitoring path elements of recognized
     * data sets in ascending order.</p>
     * 
     * @return The data set path elements
     * 
     * @see #getLastDataSet()
     */
    public Collection<? extends MonitoringSchemaDataSet> getDataSets()
    {
        // Read-only view in path order with the root excluded, e.g. a path a/b yields [a, b].
        return Collections.unmodifiableCollection(m_alDataSets);
    }
    
    /**
     * <b>Description: </b>Called to obtain a monitoring schema data set instance
     * with a specific name. 
     * 
     * @param strDataSet The name of the requested data set
     * 
     * @return A monitoring schema data set instance with the specified
     *         name. Returns <code>null</code> if no such data set is 
     *         recognized.  
     */
    public MonitoringSchemaDataSet getDataSet(String strDataSet)
    {
        // The first match wins when two recognized sets share a name.
        for (MonitoringSchemaDataSet dataSet : getDataSets())
        {
            if (StringUtil.areReferencesEqual(dataSet.getName(), strDataSet))
            {
                return dataSet;
            }
        }
        return null;
    }
    
    /**
     * <b>Description: </b>Called to obtain the monitoring schema data set instance
     * that follows the specified data set in the monitoring path. 
     * 
     * @param strDataSet The name of the requested data set
     * 
     * @return A monitoring data set instance which follows the specified
     *         data set instance in the monitoring path.
     *         Returns <code>null</code> if no such data set is found.  
     */
    public MonitoringSchemaDataSet getNextDataSet(String strDataSet)
    {
        boolean bHasSeenDataSet = false;
        for (MonitoringSchemaDataSet dataSet : m_alDataSets)
        {
            // Returns the set right after the first match. The result is null when the name is
            // absent or matches the last set.
            if (bHasSeenDataSet)
            {
                return dataSet;
            }
            
            if (StringUtil.areReferencesEqual(dataSet.getName(), strDataSet))
            {
                bHasSeenDataSet = true;
            }
        }
        return null;
    }

    /**
     * <b>Description: </b>Called to obtain the monitoring schema data set instance
     * that precedes the specified data set in the monitoring path. 
     * 
     * @param strDataSet The name of the requested data set
     * 
     * @return A monitoring data set instance which precedes the specified
     *         data set instance in the monitoring path. Returns <code>null</code>
     *         if the specified data set is the first one; returns the last data
     *         set if the specified data set is not found.  
     */
    public MonitoringSchemaDataSet getPrevoiusDataSet(String strDataSet)
    {
        // E.g. for [a, b, c]: "b" gives a, "a" gives null, and an unknown name gives c because the
        // loop runs to the end.
        MonitoringSchemaDataSet previousDataSet = null;
        for (MonitoringSchemaDataSet dataSet : m_alDataSets)
        {
            if (StringUtil.areReferencesEqual(dataSet.getName(), strDataSet))
            {
                break;
            }
            previousDataSet = dataSet;
        }

        return previousDataSet;
    }
    
    /**
     * <b>Description: </b>Called to obtain the last monitoring schema data set 
     * instance recognized in the monitoring URL.
     * 
     * <p>The last data set recognized in the URL contains the schema 
     * data to which the request is addressed.</p>
     * 
     * <p>Data set containers to the left of the last data set
     * in a URL can be obtained from {@link #getDataSets()}.</p>
     * 
     * @return The data set path element for the data set requested
     *         in the path.
     */
    public MonitoringSchemaDataSet getLastDataSet()
    {
        // null when no data set was recognized: after an early parse failure, or for a data point
        // directly under the root.
        return m_alDataSets.size() > 0 ? m_alDataSets.get(m_alDataSets.size() - 1) : null;
    }

    /**
     * Called to obtain the data point path upon which the operation was to 
     * have been performed. This object is only set if the path contained, 
     * as the terminator of the path, a value referencing a schema data point.
     * 
     * @return The schema data point instance representing the end node of this path.
     */
    public MonitoringSchemaDataPoint getDataPoint()
    {
        return m_dataPoint;
    }
    
    /**
     * In the process of parsing the path of a set commands call, the monitoring 
     * servlet may uncover the value to be set. No processing of the value occurs
     * during the processing of the URI; the interpretation of the value is carried
     * out in the code that services the data set request. 
     * 
     * @return The value to be set, or <code>null</code> if none was found.
     */
    public String getValueToBeSet()
    {
        return m_strValueToBeSet;
    }
    
    /**
     * <b>Description: </b>Called to obtain the failure and help text produced
     * while parsing the path.
     * 
     * @return The display text.
     */
    public String getDisplayText()
    {
        return m_sbDisplayText.toString(); 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indentLevel)
    {
        StringUtil.label(sb, "Monitoring parsed path", indentLevel);
        
        StringUtil.toString(sb, "Command", getCommand(), indentLevel + 1);
        StringUtil.toString(sb, "Output type", getOutputType(), indentLevel + 1);
        
        if (!CollectionUtil.isEmpty(m_alDataSets))
        {
            StringUtil.label(sb, "Data sets", indentLevel + 1);
            for (MonitoringSchemaDataSet dataSet : m_alDataSets)
            {
                StringUtil.message(sb, dataSet.getName(), indentLevel + 2);
            }
        }
        
        if (null != getDataPoint())
        {
            StringUtil.toString(sb, "Data point type", getDataPoint().getName(), indentLevel + 1);
        }
        
        return sb;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(128), 0).toString();
    }
    
    /**
     * If the OSP request specifies that data be output in a specific media format,
     * the call provides the media format in which the data is to be returned.
     * 
     * @return The media format in which the data is to be returned.
     */
    public static MediaType getMonitoringType()
    {
        MediaType monitoringType = null; 
        // Reads the current thread's OSP request context, so it reflects only the request being
        // served on this thread.
        List<String> path = 
                OSPRequestContext.getThreadLocal().getPathFollowingElement("monitor");
        // Precedence is path element, then the output request parameter, then the Accept header,
        // then the default. html beats text when both appear.
        if (StringUtil.isStringIn("html", path))
        {
            monitoringType = MediaType.TEXT_HTML;
        }
        else if (StringUtil.isStringIn("text", path))
        {
            monitoringType = MediaType.TEXT_PLAIN;
        }

        // if the media type has not been specified in the path,
        // check the output request parameter
        if (null == monitoringType)
        {
            String strOutputType = 
                OSPRequestContext.getThreadLocal().getParameter("output");
            // The parameter is compared ignoring case.
            if ("html".equalsIgnoreCase(strOutputType))
            {
                monitoringType = MediaType.TEXT_HTML;
            }
            else if ("text".equalsIgnoreCase(strOutputType))
            {
                monitoringType = MediaType.TEXT_PLAIN;
            }
        }

        // choose a content type to return data in to the client
        // by examining the client-specified content types in the request
        if (null == monitoringType)
        {
            // order must be preserved
            final Set<MediaType> acceptTypes = 
                new LinkedHashSet<>(
                    ServletHttpUtil.getAcceptTypes(OSPRequestContext.getThreadLocal().getRequest()));
            // retain only the types that could be generated
            // by this servlet, in the same order of the client 
            // accept header list
            acceptTypes.retainAll(SUPPORTED_CONTENT_TYPES);
            // retainAll keeps the LinkedHashSet's insertion order, so this is the first supported
            // type in Accept header order. A null result falls to the default below.
            monitoringType = CollectionUtil.getFirst(acceptTypes);
        }

        if (null == monitoringType)
        {
            // fall back to the default output type
            monitoringType = OSPMonitoring.OUTPUT_VALUE_DEFAULT;
        }
        
        return monitoringType;
    }
}
