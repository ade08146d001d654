/*
 * Base for annotated-attribute XMLBase factories that fixes the namespace to CFGO_NS, so
 * subclasses pass only the element's local name and wrapper class.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseAnnotatedAttrsFactoryImpl;

public abstract class CFGOAnnotatedAttrsFactoryBase<T extends XMLBase> extends XMLBaseAnnotatedAttrsFactoryImpl<T> {
    protected CFGOAnnotatedAttrsFactoryBase(String localName, Class<T> xmlWrapperType) {
        super(CFGOConstants.CFGO_NS, localName, xmlWrapperType);
    }
}
