package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefDynamicChild;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

//==============================================================================
/**
 * <p>
 * Defines the contract for a factory of known LoggerDrivers for the CFGO to use.
 *
 */
public interface LoggerDriverFactory extends ExecutableFactory<CFGOLogger>
{
    /**
     * ElementDef for defining a set of LoggerDriverFactory implementations.
     */
     public static final ElementDefDynamicChild ELEMENT_DEF_ZERO_OR_MORE =
        new ElementDefDynamicChild(LoggerDriverFactory.class.getName(), Cardinality.ZEROORMORE);

}   // End interface LoggerDriverFactory.
