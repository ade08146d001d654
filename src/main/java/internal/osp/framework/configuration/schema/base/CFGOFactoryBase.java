package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * Base XMLBaseFactory implementation with {@link internal.atlaslite.jcce.xml.w3c.Namespace} hard-coded.
 *
 * @param <T> the type of the object that this factory will produce.
 */
public abstract class CFGOFactoryBase<T extends XMLBase> extends XMLBaseFactoryImpl<T> {
    /**
     * Fixes the namespace to CFGO_NS, so subclasses pass only the local element name.
     */
    protected CFGOFactoryBase(String localName) {
        super(CFGOConstants.CFGO_NS, localName);
    }
}
