package internal.osp.framework.monitoring.api;

/**
 * An instance of this class provides the monitoring framework with basic descriptive information 
 * on a data point and the operations it supports.
 */
public class MonitoringSchemaDataPoint
{
    /** The textual name of the data point by which it can be referenced by the monitoring servlet. */
    private String m_strDataPoint;
    /** The brief help text to be used in help rendering for this data point. */
    private String m_strHelp;
    /** Flag used to indicate if this data point is a data point to be set. */
    private boolean m_bSettable; 
    /** 
     * Marked as true if a child data point can be created using a child key or index 
     * value. 
     */
    private boolean m_bAddable; 
    /** 
     * Marked as true if a child data point can be removed using a child key or index 
     * value. 
     */
    private boolean m_bRemovable; 
    
    /** Constant terms to make an invokation calling implementation clearer. */
    public static final boolean SETTABLE = true, NOTSETTABLE = false; 
    /** Constant terms to make an invokation calling implementation clearer. */
    public static final boolean ADDABLE = true, NOTADDABLE = false; 
    /** Constant terms to make an invokation calling implementation clearer. */
    public static final boolean REMOVABLE = true, NOTREMOVABLE = false; 
    
    /**
     * <b>Description: </b>
     * Constructor for not settable data points.
     * 
     * @param strDataPoint The data point name which can be referenced by the monitoring servlet.
     * @param strHelp The brief help text to display for this data set.
     */
    public MonitoringSchemaDataPoint(String strDataPoint, String strHelp)
    {
        // All flags false: a read-only point that offers only get.
        this(strDataPoint, strHelp, false, false, false);
    }

    /**
     * <b>Description: </b>
     * Constructor for explicit settable or not settable values.
     * @param strDataPoint The data point name which can be referenced by the monitoring servlet.
     * @param strHelp The brief help text to display for this data set.
     * @param bSettable Flag which is set to <code>true</code> if the data point value can be 
     *        altered through its path data point entry.
     */
    public MonitoringSchemaDataPoint(String strDataPoint, String strHelp, boolean bSettable)
    {
        // Add and remove default to false.
        this(strDataPoint, strHelp, bSettable, false, false);
    }

    /**
     * <b>Description: </b>
     * Constructor for data points with child data point add and remove supported values.
     * @param strDataPoint The data point name which can be referenced by the monitoring servlet.
     * @param strHelp The brief help text to display for this data set.
     * @param bSettable Flag indicating if the data point value can be set.
     * @param bAddable Flag indicating if child data points can be added.
     * @param bRemovable Flag indicating if child data points can be removed.
     */
    public MonitoringSchemaDataPoint(
            String strDataPoint, String strHelp, 
            boolean bSettable,
            boolean bAddable,
            boolean bRemovable)
    {
        // Values are stored as given, without validation.
        m_strDataPoint = strDataPoint;
        m_strHelp = strHelp;
        m_bSettable = bSettable;
        m_bAddable = bAddable;
        m_bRemovable = bRemovable;
    }
 
    /**
     * <b>Description: </b>
     * Called to obtain the name of the data point by which it can be referenced in a 
     * monitoring request path.
     *  
     * @return The name of the data point by which it can be referenced.
     * @see #getName()
     */
    public String getDataPoint()
    {
        // Returns the same field as getName().
        return m_strDataPoint;
    }

    /**
     * <b>Description: </b>
     * Called to obtain the brief help text to display by the monitoring utility help
     * renderers to help clarify the nature of the specific data point value.
     *
     * @return the brief help text to display for this data point.
     */
    public String getHelp()
    {
        return m_strHelp;
    }
    
    /**
     * <b>Description: </b>Called to obtain the name of the data point.
     * The data point name is the instance by which monitoring servlet recognized data points are 
     * compared.
     *  
     * @return The name of the data point as used in the monitoring servlet.
     * 
     * @see #getDataPoint()
     */
    public String getName()
    {
        // This is the name compared against path elements by
        // MonitoringSchemaDataSet.getSchemaDataPoint.
        return m_strDataPoint;
    }
    
    /**
     * <b>Description: </b>
     * Called to obtain a settable flag indicator, indicating if a data point settable.
     * Data point, or leaf node, url targets are either settable or output only.
     * 
     * @return The settable flag indicator for this data point.
     */
    public boolean isSettable()
    {
        // MonitoringParsedPath rejects a set command on a point for which this is false, before it
        // checks for a value.
        return m_bSettable;
    }

    /**
     * <b>Description: </b>
     * Called to obtain a addable flag indicator indicating if a data point is addable.
     * 
     * @return The addable flag indicator for this data point; <code>true</code> if keyed child data
     *         points can be created, otherwise <code>false</code>
     */
    public boolean isAddable()
    {
        // Shown as "add" in the help command column by MonitoringSchemaNode; the path parser does
        // not consult it.
        return m_bAddable;
    }

    /**
     * <b>Description: </b>
     * Called to obtain a removable flag indicator indicating if a data point is removable.
     * 
     * @return The removable flag indicator for this data point; <code>true</code> if keyed child data
     *         points can be removed, otherwise <code>false</code>
     */
    public boolean isRemovable()
    {
        // Shown as "remove" in the help command column by MonitoringSchemaNode; the path parser
        // does not consult it.
        return m_bRemovable;
    }
}
