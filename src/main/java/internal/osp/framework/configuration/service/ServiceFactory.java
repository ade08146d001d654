package internal.osp.framework.configuration.service;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefDynamicChild;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;

//==============================================================================
/**
 * <p>
 * Defines the contract for a factory of known Services for the OSPConfig to use.
 *
 */
public interface ServiceFactory extends ExecutableFactory<CFGOService>
{
    /**
     * Obtain the Executable Factory implementations used to build classes for the AdapterManager.
     *
     * @return the Executable Factory implementations used to build classes for the AdapterManager.
     */
    public Collection<? extends Class<? extends ExecutableFactory<?>>> getExecutableFactoryClasses();


    /**
     * Obtain the Collection of additional Factories for use within Password configuration.
     *
     * <p><b>Note:</b> Primitive String or String-wrapper types should NOT be registered.<br>
     * These should use a Map (ClassName-to-XmlCoercion).
     *
     * @return the Collection of additional Factories for use within Password configuration.
     */
    public Collection<? extends XMLBaseFactory<?>> getPasswordAttrConfigFactories();


    /**
     * ElementDef for defining a set of ServiceFactory implementations.
     */
     public static final ElementDefDynamicChild ELEMENT_DEF_ZERO_OR_MORE =
        new ElementDefDynamicChild(ServiceFactory.class.getName(), Cardinality.ZEROORMORE);

}   // End interface ServiceFactory.
