package internal.osp.framework.monitoring.api;

import java.util.Map;

/**
 * An instance providing access to an end implementation of a monitoring data 
 * set must provide this interface.
 */
public interface IMonitoringDataSetImpl
{
    /**
     * Called to obtain the schema leaf node that represents the 
     * data set's implementation. The implementation returned should 
     * return the correct data point type so that the framework 
     * can validate end call data point references. 
     * <p>
     * Implementing classes must not solely depend on the data point 
     * schema provided by the returned node for correct operation. A
     * monitoring request can only be processed if the schema 
     * returned by this call can be found to represent the instance
     * targeted by the monitoring request. Any monitoring requests that 
     * are not found by the framework to allow data point requests to be 
     * serviced correctly will be handled as errors by the framework. 
     * 
     * @param params       The call parameters.
     * @return The data set leaf node schema that represents the data set.
     */
    MonitoringSchemaDataSet getDataSet(
        Map<String, Object> params); 
    
    /**
     * Service a monitoring get request. 
     * 
     * @param sbDisplay The monitoring command result is to be appended to this buffer.
     * @param params The parameters that were passed to this call to which a problem 
     *               was encountered.
     * @param operations The operations that were successfully completed prior to an error 
     *               occurring. 
     * @param parsedPath The parsed path used to access this call. Includes the monitoring
     *                   command line that was used to cause this data set and data point 
     *                   to be called.
     */
    void get(StringBuilder sbDisplay, Map<String, Object> params, Map<String, Object> operations, MonitoringParsedPath parsedPath); 
    
    /**
     * Service a monitoring set request. 
     * 
     * @param sbDisplay The monitoring command result is to be appended to this buffer.
     * @param params The parameters that were passed to this call to which a problem 
     *               was encountered.
     * @param operations The operations that were successfully completed prior to an error 
     *               occurring. 
     * @param parsedPath The parsed path used to access this call. Includes the monitoring
     *                   command line that was used to cause this data set and data point 
     *                   to be called.
     */
    void set(StringBuilder sbDisplay, Map<String, Object> params, Map<String, Object> operations, MonitoringParsedPath parsedPath);

    /**
     * Service a monitoring reset request. 
     * 
     * @param sbDisplay The monitoring command result is to be appended to this buffer.
     * @param params The parameters that were passed to this call to which a problem 
     *               was encountered.
     * @param operations The operations that were successfully completed prior to an error 
     *               occurring. 
     * @param parsedPath The parsed path used to access this call. Includes the monitoring
     *                   command line that was used to cause this data set and data point 
     *                   to be called.
     */
    void reset(StringBuilder sbDisplay, Map<String, Object> params, Map<String, Object> operations, MonitoringParsedPath parsedPath);
}
