package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Data sets are containers for data points and subordinate data sets.
 */
public class MonitoringSchemaDataSet
{
    /**
     * Named values for the bResettable constructor argument, so that calls do not pass a bare true
     * or false.
     */
    public static final boolean RESETTABLE = true, NOTRESETTABLE = false; 

    /** The textual name of the data set by which it can be referenced by the monitoring servlet. */
    private String m_strDataSet;
    /** The brief help text to be used in help rendering for this data set. */
    private String m_strHelp;
    /** Flag indicating if this data set supports reset. */
    private boolean m_bResettable;
    
    /** The subordinate data sets contained in this data set. */
    private List<MonitoringSchemaDataSet> m_alDataSets = new ArrayList<>();
    /** The leaf data point instances represented in this data set. */
    private List<MonitoringSchemaDataPoint> m_alDataPoints = new ArrayList<>();

    /**
     * This interface reference implementing class must handle the 
     * processing for get, set and reset operations.
     * 
     * A null reference is possible for schema nodes that represent a container. 
     */
    private IMonitoringDataSetImpl m_dataSetImpl = null; 

    /**
     * <b>Description: </b>
     * Constructor for asserting that a data set is not resettable.
     * @param strDataSet The data set name which can be referenced by the monitoring servlet.
     * @param strHelp The brief help text to be used to display for the help for this data set.
     */
    public MonitoringSchemaDataSet(String strDataSet, String strHelp)
    {
        // Not resettable, so a reset command whose path ends at this set fails with
        // dataSetDoesNotSupportReset.
        this(strDataSet, strHelp, false);
    }

    /**
     * <b>Description: </b>
     * Constructor for asserting if a data set is or is not resettable.
     * @param strDataSet The data set name which can be referenced by the monitoring servlet.
     * @param strHelp The brief help text to be used to display for the help for this data set.
     * @param bResettable Flag indicating if a data set is resettable.
     */
    public MonitoringSchemaDataSet(String strDataSet, String strHelp, boolean bResettable)
    {
        // No implementation is attached here. Until setMonitoringDataSetImpl is called the set
        // acts as a container, and a path that ends at it fails with incompleteUrl.
        m_strDataSet = strDataSet;
        m_strHelp = strHelp;
        m_bResettable = bResettable;
    }

    /**
     * <b>Description: </b>
     * Called to register a data point with this data set.
     * @param dataPoint The data point to be represented under this data set.
     */
    public void addDataPoint(MonitoringSchemaDataPoint dataPoint)
    {
        // Duplicates are not checked. Lookups return the first registered point of a name, so a
        // later point with the same name cannot be reached by path.
        m_alDataPoints.add(dataPoint);
    }
    
    /**
     * <b>Description: </b>
     * Called to obtain a listing of the data points directly represented under this data set.
     * @return A listing of the data points represented within this data set.
     */
    public Collection<? extends MonitoringSchemaDataPoint> getSchemaDataPoints()
    {
        // Returns the live list, not a copy, so changes made through it alter the schema.
        return m_alDataPoints;
    }

    /**
     * <b>Description: </b>
     * Called to obtain a data point as represented by this data set schema. The name
     * should be unique within the containing data set.
     * @param strDataPointName The name of the requested data point. The request is case sensitive.
     * @return The requested data point, or <code>null</code> if not found.
     */
    public MonitoringSchemaDataPoint getSchemaDataPoint(String strDataPointName)
    {
        for (MonitoringSchemaDataPoint dataPoint : m_alDataPoints)
        {
            if (StringUtil.areReferencesEqual(dataPoint.getName(), strDataPointName))
            {
                return dataPoint;
            }
        }
        
        return null;
    }
    
    /**
     * <b>Description: </b>
     * Called to add a data set as represented by subordinate data set representation.
     * @param subordinateSet The subordinate data set to be represented.
     */
    public void addDataSet(MonitoringSchemaDataSet subordinateSet)
    {
        m_alDataSets.add(subordinateSet);
    }

    /**
     * <b>Description: </b>
     * Called to add one or more data sets represented by this data set schema.
     * @param dataSets The data set or data set set to be represented.
     */
    public void addDataSets(Collection<? extends MonitoringSchemaDataSet> dataSets)
    {
        if (null != dataSets)
        {
            // A null collection is ignored; otherwise the sets are appended in the collection's
            // iteration order.
            m_alDataSets.addAll(dataSets);
        }
    }
    
    /**
     * <b>Description: </b>Called to obtain a listing of subordinate data set schemas.
     * @return The listing of subordinate data set schemas.
     */
    public Collection<? extends MonitoringSchemaDataSet> getSchemaDataSets()
    {
        // Returns the live list, not a copy.
        return m_alDataSets;
    }

    /**
     * <b>Description: </b>
     * Called to obtain a subordinate data set as represented by this data set schema. The name
     * should be unique within the containing data set.
     * @param strDataSetName The name of the requested data set. The request is case sensitive.
     * @return  The data set schema representing the requested data set, or <code>null</code> if not found.
     */
    public MonitoringSchemaDataSet getSchemaDataSet(String strDataSetName)
    {
        // The first match wins. MonitoringParsedPath tries this lookup before the data point
        // lookup, so a subordinate set shadows a data point of the same name.
        for (MonitoringSchemaDataSet dataSet : m_alDataSets)
        {
            if (StringUtil.areReferencesEqual(dataSet.getName(), strDataSetName))
            {
                return dataSet;
            }
        }
        
        return null;
    }

    /**
     * <b>Description: </b>
     * Called to obtain the brief help text to display by the monitoring utility help
     * renderers to help clarify the nature of the specific data set value.
     *
     * @return the brief help text to display for this data set.
     */
    public String getHelp()
    {
        return m_strHelp;
    }

    /**
     * <b>Description: </b>
     * Called to determine whether a monitoring request which specifies data set as a referent
     * matches this data set.
     * @param strDataSet A data set name as specified in the monitoring request. 
     * @return <code>true</code> if this data set is the target of the call otherwise <code>false</code>.
     */
    public boolean represents(String strDataSet)
    {
        // Uses String.equals on the stored name, so the name must be non-null here. The lookup
        // methods use StringUtil.areReferencesEqual instead.
        return m_strDataSet.equals(strDataSet);
    }
    
    /**
     * <b>Description: </b>Called to obtain the name of the data set.
     * The data set name is the instance by which monitoring servlet recognized data sets are 
     * compared.
     *  
     * @return The name of the data set as used in the monitoring servlet.
     */
    public String getName()
    {
        return m_strDataSet;
    }
    
    /**
     * <b>Description: </b>
     * Called to obtain a reset flag indicator indicating if this data set supports reset.
     * 
     * @return The reset flag indicator for this data set.
     */
    public boolean isResettable()
    {
        // Consulted by the path parser only when a reset path ends at a data set rather than at a
        // data point.
        return m_bResettable;
    }

    /**
     * <b>Description: </b>
     * If this schema data set node represents a call to a data set end 
     * point, this instance identifies the instance through which the 
     * operations are to be invoked.
     * 
     * @param impl The implementation object for this data set end point call.
     */
    public void setMonitoringDataSetImpl(IMonitoringDataSetImpl impl)
    {
        // Passing null makes the set a container again.
        m_dataSetImpl = impl;
    }

    /**
     * <b>Description: </b>
     * Called to obtain the instance implementing data point operations. 
     * 
     * @return The instance implementing data point operations. 
     */
    public IMonitoringDataSetImpl getMonitoringDataSetImpl()
    {
        // null for container sets.
        return m_dataSetImpl;
    }
}
