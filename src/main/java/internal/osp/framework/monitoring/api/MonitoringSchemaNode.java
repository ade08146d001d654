package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the monitoring schema. Each node holds the data sets available at
 * its monitoring path level and the subordinate nodes below it, and can render
 * help for itself and its subordinates according to the selected output type.
 */
public class MonitoringSchemaNode
    implements HasId
{
    /** The monitoring node path element by which this node is referenced. */
    private final String m_strId;
    /** List of subordinate data set data sets. */
    private List<MonitoringSchemaDataSet> m_alDataSets = new ArrayList<>();
    /** The references to lower-level monitoring nodes represented by this entity. */ 
    private List<MonitoringSchemaNode> m_alSubordinateNodes = new ArrayList<>();

    /**
     * Indent levels passed to getSpaces: the path header at 0, data sets at 2 and data points at
     * 4, giving a nested layout.
     */
    private static final int INDENT_PATH = 0; 
    private static final int INDENT_DATASET = INDENT_PATH + 2; 
    private static final int INDENT_DATAPOINT = INDENT_PATH + 4; 
    /**
     * HTML width attributes: the first column is 20%, the command column 10%, and the help column
     * takes the rest.
     */
    private static final String FIRST_COL_WIDTH = "width=\"20%\"";
    private static final String THIRD_COL_WIDTH = "width=\"10%\"";
    
    /**
     * <b>Description: </b>Node constructor.
     * @param strId The path element by which this node is referenced.
     */
    public MonitoringSchemaNode(String strId)
    {
        m_strId = strId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        return m_strId;
    }

    /**
     * <b>Description: </b>
     * Called to register a new data set data set that is represented
     * at the OSP monitoring path level represented by this object.
     *  
     * @param dataSet The data set data set
     * 
     * @see #getDataSet(String)
     */
    public void addDataSet(MonitoringSchemaDataSet dataSet)
    {
        // No duplicate check; getDataSet returns the first set registered under a name.
        m_alDataSets.add(dataSet);
    }

    /**
     * <b>Description: </b>Called to obtain the data set represented by this object with the 
     * specified name recognized in the monitoring servlet URL.
     *  
     * @param strDataSet The data set to query in this containing set
     * 
     * @see #addDataSet(MonitoringSchemaDataSet)
     */
    public MonitoringSchemaDataSet getDataSet(String strDataSet)
    {
        // A null name returns null without searching.
        if (null != strDataSet)
        {
            for (MonitoringSchemaDataSet dataSet : m_alDataSets)
            {
                if (StringUtil.areReferencesEqual(dataSet.getName(), strDataSet))
                {
                    return dataSet;
                }
            }
        }
        return null;
    }
    
    /**
     * <b>Description: </b>
     * Called to add a subordinate node structure under this
     * node level.
     * @param subordinateSet The next lower level monitoring node structure 
     *                       represented under this node.
     */
    public void addSubordinate(MonitoringSchemaNode subordinateSet)
    {
        m_alSubordinateNodes.add(subordinateSet);
    }
    
    /**
     * <b>Description: </b>Called to obtain the subordinate monitoring node 
     * represented by a specified path element value. 
     * 
     * @param id The ID of the subordinate node. The value is case-sensitive.
     * 
     * @return The subordinate node with the specified ID, or <code>null</code> if none exists. 
     */
    public MonitoringSchemaNode getSubordinate(String id)
    {
        // Matches by getId(), which is the path element given to the constructor.
        return CollectionUtil.findById(id, m_alSubordinateNodes);
    }
    
    /**
     * <b>Description: </b>
     * Show a baseline set of information of in the URL path 
     * schema applicable for end nodes.
     * 
     * @param sbDisplay The stream to which the information is to be appended.
     * @param outputType The format in which the data within the buffer is to be displayed.
     * @param strParentPath The path element that leads to this node.  
     */
    public void showHelp(StringBuilder sbDisplay, MediaType outputType, String strParentPath)
    {
        if (!StringUtil.isDefined(strParentPath))
        {
            
        }
        
        // E.g. a null parent gives "/" + "a" = "/a", and parent "/a" gives "/a/b". Parent "/a/"
        // also gives "/a/b", since a slash is added only when missing.
        String strPath = StringUtil.isDefined(strParentPath) ? strParentPath : "/";
        if (!strPath.endsWith("/"))
        {
            strPath = strPath + "/";
        }
        strPath = strPath + getId();
        
        // Any non-HTML type, including text/plain, takes the plain-text branch. outputType must
        // not be null.
        if (MediaType.Type.HTML == outputType.getType())
        {
            // The path row has two cells; data set and data point rows add a third cell for the
            // commands.
            sbDisplay.append("<table style=\"font:10pt Courier\" border=\"0\"><tr><td ")
                     .append(FIRST_COL_WIDTH).append(">");

            sbDisplay
                .append(OSPMonitoringUtil.getSpaces(INDENT_PATH, outputType))
                .append("<b><u>")
                .append(strPath)
                .append("</u></b>");

            sbDisplay
                .append("</td><td>")
                .append("Issuing a monitor request at this URL path level will allow command actions to be processed against the following data sets and data points")
                .append("</td></tr>");
            
            for (int iIndex = 0; iIndex < m_alDataSets.size(); iIndex++)
            {
                MonitoringSchemaDataSet dataSet = m_alDataSets.get(iIndex);

                sbDisplay.append("<tr><td ")
                         .append(FIRST_COL_WIDTH).append(">");

                sbDisplay
                    .append(OSPMonitoringUtil.getSpaces(INDENT_DATASET, outputType))
                    .append("<b>")
                    .append(dataSet.getName())
                    .append("</b>");

                sbDisplay
                    .append("</td><td>")
                    .append(dataSet.getHelp());

                sbDisplay
                    .append("</td><td align=\"center\" valign=\"middle\"")
                    .append(THIRD_COL_WIDTH).append(">");

                // Data sets list get, plus reset when resettable. set is never listed for them,
                // which matches the parser rejecting set without a data point.
                String strCommands = "get";
                if (dataSet.isResettable())
                {
                    strCommands = strCommands + " reset";
                }
                sbDisplay
                    .append("<b>")
                    .append(strCommands)
                    .append("</b>");

                sbDisplay.append("</td></tr>");
                
                for (MonitoringSchemaDataPoint dataPoint : dataSet.getSchemaDataPoints())
                {
                    sbDisplay.append("<tr><td ")
                             .append(FIRST_COL_WIDTH).append(">");

                    
                    sbDisplay
                        .append(OSPMonitoringUtil.getSpaces(INDENT_DATAPOINT, outputType))
                        .append(dataPoint.getName());

                    sbDisplay
                        .append("</td><td>")
                        .append(dataPoint.getHelp());

                    sbDisplay
                        .append("</td><td align=\"center\" valign=\"middle\"")
                        .append(THIRD_COL_WIDTH).append(">");

                    // Recomputed for each point, e.g. a settable, removable point shows "get set
                    // remove".
                    strCommands = "get";
                    if (dataPoint.isSettable())
                    {
                        strCommands = strCommands + " set";
                    }
                    if (dataPoint.isAddable())
                    {
                        strCommands = strCommands + " add";
                    }
                    if (dataPoint.isRemovable())
                    {
                        strCommands = strCommands + " remove";
                    }

                    sbDisplay
                        .append("<b>")
                        .append(strCommands)
                        .append("</b>");

                    sbDisplay.append("</td></tr>");
                }
            }
            sbDisplay.append("</table>");
        }
        else
        {
            // Plain text has no command column; each line is the name, " - " and the help text.
            sbDisplay
                .append(OSPMonitoringUtil.getSpaces(INDENT_PATH, outputType))
                .append(strPath)
                .append(OSPMonitoringUtil.getLineEnd(outputType));
            
            for (int iIndex = 0; iIndex < m_alDataSets.size(); iIndex++)
            {
                MonitoringSchemaDataSet dataSet = m_alDataSets.get(iIndex);
                
                sbDisplay
                    .append(OSPMonitoringUtil.getSpaces(INDENT_DATASET, outputType))
                    .append(dataSet.getName());

                sbDisplay
                    .append(" - ")
                    .append(dataSet.getHelp())
                    .append(OSPMonitoringUtil.getLineEnd(outputType));

                for (MonitoringSchemaDataPoint dataPoint : dataSet.getSchemaDataPoints())
                {
                    sbDisplay
                        .append(OSPMonitoringUtil.getSpaces(INDENT_DATAPOINT, outputType))
                        .append(dataPoint.getName());

                    sbDisplay
                        .append(" - ")
                        .append(dataPoint.getHelp())
                        .append(OSPMonitoringUtil.getLineEnd(outputType));
                }
            }
        }
        
        // Depth-first: this node's sets come before each subordinate, and each child's path is
        // prefixed with this node's path. The subordinate graph must be acyclic, or the recursion
        // never ends.
        for (int iIndex = 0; iIndex < m_alSubordinateNodes.size(); iIndex++)
        {
            m_alSubordinateNodes.get(iIndex).showHelp(sbDisplay, outputType, strPath);
        }
    }
}
