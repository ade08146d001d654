/*
 * Maps a TenantStartup element in the CFGO namespace to an object holding a single mode, either
 * sequential or parallel. Parsing goes through the static factory, which calls the private Element
 * constructor. That constructor reads the unqualified mode attribute and falls back to PARALLEL
 * when it is absent. Every path that sets the mode goes through setMode, which turns null into
 * PARALLEL. createElement writes the mode back with PARALLEL as the default, and equals and
 * hashCode look at the mode alone.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOTenantStartup extends XMLBase
{
    //////////
    // Types
    //

    public enum Mode implements XMLEnum<Mode>
    {
        /**
         * Each constant carries the exact attribute text it is read from and written as; toXml
         * returns that text.
         */
        SEQUENTIAL("sequential"),
        PARALLEL("parallel");

        private final String m_xml;

        Mode(final String xml)
        {
            m_xml = xml;
        }

        @Override
        public Mode fromXml(final String xml)
        {
            // The lookup is delegated to XMLEnumImpl with this constant as the enum instance, and
            // enumValues below supplies the full set of constants to match against.
            return XMLEnumImpl.fromXml(xml, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public Mode[] enumValues()
        {
            return values();
        }
    }


    ///////////////
    // Definitions
    //

    private final static String TAG_NAME = "TenantStartup";

    /**
     * The attribute is unqualified: it is read, written and validated under Namespace.NULL.
     */
    private final static String ATTR_MODE = "mode";


    /////////
    // Fields
    //

    private Mode m_mode;


    /////////////
    // Factories
    //

    private static final XMLBaseFactory<CFGOTenantStartup> FACTORY = new XMLBaseFactoryImpl<CFGOTenantStartup>(CFGOConstants.CFGO_NS, TAG_NAME)
    {
        @Override
        public CFGOTenantStartup newInstance(final Element element)
        {
            return new CFGOTenantStartup(element);
        }
    };

    public static XMLBaseFactory<CFGOTenantStartup> getFactory()
    {
        return FACTORY;
    }


    /**
     * Must stay declared after FACTORY, because static fields initialise in textual order and
     * getFactory() would otherwise return null here.
     */
    public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);


    ///////////////
    // Constructor
    //

    public CFGOTenantStartup()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);

        // Passing null stores PARALLEL, so a new object starts out in the default mode and
        // isEmpty() is true.
        setMode(null);
    }


    public CFGOTenantStartup(final CFGOTenantStartup startup)
    {
        super(startup);

        // Copies only the mode, routed through setMode like every other path.
        setMode(startup.getMode());
    }


    private CFGOTenantStartup(final Element element)
    {
        super(element);

        // A missing attribute yields PARALLEL, matching the default used when writing and
        // validating.
        setMode(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_MODE, Mode.PARALLEL));
    }


    ///////////////////
    // Getters/setters
    //


    // Parallel is the default mode, so an element holding it carries no information
    @Override
    public boolean isEmpty()
    {
        return getMode() == Mode.PARALLEL;
    }


    public Mode getMode()
    {
        return m_mode;
    }


    public void setMode(final Mode mode)
    {
        // Because null becomes PARALLEL, m_mode is non-null after any constructor, which lets
        // equals compare with == and isEmpty test a single constant.
        m_mode = mode != null ? mode : Mode.PARALLEL;
    }


    ///////////////////////
    // XMLBase overridden 
    //

    private static final Collection<? extends ValidationItem> VALIDATION_DEFS = CollectionUtil.finalCollection(
        new AttrDefEnum<Mode>(ATTR_MODE, Mode.PARALLEL)
            .defaultValue(Mode.PARALLEL)
    );


    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        final Collection<ValidationItem> ret = super.getValidationItems(items);
        // The base class may return null, so the attribute definition is appended only to a real
        // collection.
        if (ret != null)
        {
            ret.addAll(VALIDATION_DEFS);
        }

        return ret;
    }


    @Override
    public Element createElement(final Document document)
    {
        final Element ret = super.createElement(document);

        // PARALLEL is passed as the default value for this attribute.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_MODE, getMode(), Mode.PARALLEL);

        return ret;
    }


    @Override
    public StringBuilder buildString(final StringBuilder builder, final int indent)
    {
        final StringBuilder ret = super.buildString(builder, indent);

        StringUtil.toString(ret, "Mode", getMode(), indent+1);

        return ret;
    }


    //////////
    // Object
    //

    @Override
    public int hashCode()
    {
        int hash = 0;
        // The hash is built from the mode alone, the same single field that equals compares.
        hash = HashCodeUtil.hash(hash, getMode());

        return hash;
    }


    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (other instanceof CFGOTenantStartup)
        {
            // Enum constants are singletons, so == is an identity comparison of the two modes.
            return getMode() == ((CFGOTenantStartup)other).getMode();
        }

        return false;
    }
}
