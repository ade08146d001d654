package internal.osp.framework.configuration.tenant;

//==============================================================================
/**
 * <p>
 * Allow for Multi-Tenant OSGi Service.
 */
@SuppressWarnings(value = "PMD.LooseCoupling")
public interface HasTenantClassLoader
{
    /**
     * Obtain the Java ClassLoader dedicated for a Tenant.
     * @param p_tenant    Tenant Identifier.
     * @return the Java ClassLoader dedicated for a Tenant.
     */
    public ClassLoader getTenantClassLoader(String p_tenant);


    /**
     * Clear the cache Tenant Java ClassLoader.
     * @param p_tenant    Tenant Identifier.
     */
    public void clearTenantClassLoader(String p_tenant);

}   // End interface HasTenantClassLoader.
