package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefDynamicChild;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * The service type of the factories (found with {@link java.util.ServiceLoader}) that create
 * {@link CFGOPersistentStorage} elements.
 */
public interface PersistentStorageFactory
extends ExecutableFactory<CFGOPersistentStorage>
{
    /** Validation definition: any number of persistent storage elements. */
    ElementDefDynamicChild ZERO_OR_MORE =
        new ElementDefDynamicChild(PersistentStorageFactory.class.getName(), Cardinality.ZEROORMORE);
}
