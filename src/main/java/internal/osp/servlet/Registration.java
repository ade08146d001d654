package internal.osp.servlet;

import java.util.Map;
import java.util.Set;

/**
 * Common part of the servlet and filter registrations
 *
 * @see javax.servlet.Registration
 */
public interface Registration
{
    /**
     * @return Name of the servlet or filter
     */
    public String getName();

    /**
     * @return Fully qualified class name of the servlet or filter
     */
    public String getClassName();

    /**
     * @param name Name of init parameter
     * @param value Value of init parameter
     * @return false if a parameter of that name is already set
     */
    public boolean setInitParameter(final String name, final String value);

    /**
     * @param name Name of init parameter
     * @return Value of init parameter or null
     */
    public String getInitParameter(final String name);

    /**
     * @param initParameters Init parameters to set
     * @return Names of the parameters that were already set and left unchanged
     */
    public Set<String> setInitParameters(final Map<String, String> initParameters);

    /**
     * @return Init parameters
     */
    public Map<String, String> getInitParameters();

    /**
     * Settings of a registration that can still be configured. It does not extend Registration: the Dynamic
     * interfaces of ServletRegistration and FilterRegistration extend both, and a second inherited member type
     * named Dynamic would make that simple name ambiguous in their implementations.
     */
    public interface Dynamic
    {
        /**
         * @param isAsyncSupported Whether async operations are supported
         */
        public void setAsyncSupported(final boolean isAsyncSupported);

    }

}
