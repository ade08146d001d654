/*
 * Holds the settings of a ThreadPool element in the CFGO namespace: core and maximum pool sizes, a
 * keep-alive period and a maximum shutdown wait in milliseconds, and three ternary flags about
 * tasks at and after shutdown. Instances come from the default constructor, the copy constructor,
 * or the factory's private Element constructor. All three routes first create the two period
 * holders and then fill every field through the same normalising setters. The setters map
 * out-of-range or null input to a fixed fallback: 10 for the core size, null for the maximum size,
 * and UNDEFINED for the flags. createElement writes the settings back as unqualified attributes,
 * and validate checks that the maximum is not below the core size. equals and hashCode combine the
 * base class result with every field.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateLongPeriodValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOThreadPool extends XMLBase
{
    /////////////
    // Constants
    //

    private static final String ELEMENT_THREADPOOL = "ThreadPool";

    /**
     * Attribute names are unqualified; each is read and written under Namespace.NULL.
     */
    private static final String ATTR_CORE_POOL_SIZE = "corePoolSize";
    private static final String ATTR_MAXIMUM_POOL_SIZE = "maxPoolSize";
    private static final String ATTR_KEEP_ALIVE_TIME = "keepAliveTime";
    private static final String ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN = "continueExistingPeriodicTasksAfterShutdown";
    private static final String ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN = "executeExistingDelayedTasksAfterShutdown";
    private static final String ATTR_REMOVE_ON_CANCEL = "removeOnCancel";
    private static final String ATTR_MAX_SHUTDOWN_WAIT_TIME = "maxShutdownWaitTime";

    /**
     * Used both when the attribute is missing and whenever setCorePoolSize receives a value of
     * zero or less.
     */
    private static final int DEFAULT_CORE_POOL_SIZE = 10;


    ///////////////
    // Definitions
    //

    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(ELEMENT_THREADPOOL, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);


    /////////////
    // Factories
    //

    private static final XMLBaseFactory<CFGOThreadPool> FACTORY = new XMLBaseFactoryImpl<CFGOThreadPool>(CFGOConstants.CFGO_NS, ELEMENT_THREADPOOL)
    {
        @Override
        public CFGOThreadPool newInstance(final Element element)
        {
            return new CFGOThreadPool(element);
        }
    };

    public static XMLBaseFactory<CFGOThreadPool> getFactory()
    {
        return FACTORY;
    }


    /////////
    // Fields
    //

    private int m_corePoolSize;
    /**
     * Null means no maximum was configured; buildString prints it as "default" and validate skips
     * its check.
     */
    private Integer m_maxPoolSize;
    /**
     * Final holders: set, reset and copy change the value inside them rather than replacing the
     * object, and each holder knows its own attribute name and millisecond unit.
     */
    private final TemplateLongPeriodValue m_keepAliveTime;
    /**
     * UNDEFINED means not configured; it is the parse fallback, the default passed when writing,
     * and shown as "default" in buildString.
     */
    private TernaryValue m_continueExistingPeriodicTasksAfterShutdown;
    private TernaryValue m_executeExistingDelayedTasksAfterShutdown;
    private TernaryValue m_removeOnCancel;
    private final TemplateLongPeriodValue m_maxShutdownWaitTime;


    public CFGOThreadPool()
    {
        super(ELEMENT_THREADPOOL, CFGOConstants.CFGO_NS);

        // m_maxPoolSize is left at its field default of null.
        m_corePoolSize = DEFAULT_CORE_POOL_SIZE;
        m_keepAliveTime = new TemplateLongPeriodValue(ATTR_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, 0);
        m_continueExistingPeriodicTasksAfterShutdown = TernaryValue.UNDEFINED;
        m_executeExistingDelayedTasksAfterShutdown = TernaryValue.UNDEFINED;
        m_removeOnCancel = TernaryValue.UNDEFINED;
        m_maxShutdownWaitTime = new TemplateLongPeriodValue(ATTR_MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS, 0);
    }


    public CFGOThreadPool(final CFGOThreadPool other)
    {
        super(other);

        // The final holders must exist before copy() can be called on them, and the other fields
        // get defaults before being overwritten from the source.
        m_corePoolSize = DEFAULT_CORE_POOL_SIZE;
        m_keepAliveTime = new TemplateLongPeriodValue(ATTR_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, 0);
        m_continueExistingPeriodicTasksAfterShutdown = TernaryValue.UNDEFINED;
        m_executeExistingDelayedTasksAfterShutdown = TernaryValue.UNDEFINED;
        m_removeOnCancel = TernaryValue.UNDEFINED;
        m_maxShutdownWaitTime = new TemplateLongPeriodValue(ATTR_MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS, 0);

        setCorePoolSize(other.getCorePoolSize());
        setMaxPoolSize(other.getMaxPoolSize());
        // copy() fills this object's own holder, so the two pools do not share one mutable period
        // object.
        getKeepAliveTimeValue().copy(other.getKeepAliveTimeValue());
        setContinueExistingPeriodicTasksAfterShutdown(other.getContinueExistingPeriodicTasksAfterShutdown());
        setExecuteExistingDelayedTasksAfterShutdown(other.getExecuteExistingDelayedTasksAfterShutdown());
        setRemoveOnCancel(other.getRemoveOnCancel());
        getMaxShutdownWaitTimeValue().copy(other.getMaxShutdownWaitTimeValue());
    }


    private CFGOThreadPool(final Element element)
    {
        super(element);

        // The holders are created first because set(element) reads the matching attribute into
        // them.
        m_keepAliveTime = new TemplateLongPeriodValue(ATTR_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, 0);
        m_maxShutdownWaitTime = new TemplateLongPeriodValue(ATTR_MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS, 0);

        // A missing attribute gives 10, and a parsed value of zero or less is also turned into 10
        // by the setter.
        setCorePoolSize(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CORE_POOL_SIZE, DEFAULT_CORE_POOL_SIZE));
        // The setter turns null or a non-positive result into null.
        setMaxPoolSize(XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_MAXIMUM_POOL_SIZE));
        getKeepAliveTimeValue().set(element);
        setContinueExistingPeriodicTasksAfterShutdown(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED));
        setExecuteExistingDelayedTasksAfterShutdown(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED));
        setRemoveOnCancel(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REMOVE_ON_CANCEL, TernaryValue.UNDEFINED));
        getMaxShutdownWaitTimeValue().set(element);
    }


    //////////////////
    // Accessors
    //

    protected TemplateLongPeriodValue getKeepAliveTimeValue()
    {
        return m_keepAliveTime;
    }


    protected TemplateLongPeriodValue getMaxShutdownWaitTimeValue()
    {
        return m_maxShutdownWaitTime;
    }


    public int getCorePoolSize()
    {
        return m_corePoolSize;
    }


    public void setCorePoolSize(final int corePoolSize)
    {
        // For example, 0 or -5 stores 10, while 4 stores 4, so the core size stays positive.
        m_corePoolSize = corePoolSize > 0 ? corePoolSize : DEFAULT_CORE_POOL_SIZE;
    }


    public Integer getMaxPoolSize()
    {
        return m_maxPoolSize;
    }


    public void setMaxPoolSize(final Integer maxPoolSize)
    {
        // For example, 0 or -3 stores null, which means unset, not zero.
        m_maxPoolSize = maxPoolSize != null && maxPoolSize > 0 ? maxPoolSize : null;
    }


    public Long getKeepAliveTime()
    {
        // Returns null rather than a number when nothing was set, so callers can tell unset from
        // an explicit 0.
        return getKeepAliveTimeValue().isSet() ? getKeepAliveTimeValue().get() : null;
    }


    public void setKeepAliveTime(final Long timeoutMs)
    {
        if (timeoutMs != null)
        {
            getKeepAliveTimeValue().set(timeoutMs.longValue());
        }
        else
        {
            // A null argument clears the holder, after which getKeepAliveTime() returns null and
            // buildString prints "default".
            getKeepAliveTimeValue().reset();
        }
    }


    /**
     * Primitive overload: a call with a long argument picks this one and always stores a value.
     */
    public void setKeepAliveTime(final long timeoutMs)
    {
        getKeepAliveTimeValue().set(timeoutMs);
    }


    public Long getMaxShutdownWaitTime()
    {
        return getMaxShutdownWaitTimeValue().isSet() ? getMaxShutdownWaitTimeValue().get() : null;
    }


    public void setMaxShutdownWaitTime(final Long maxShutdownWaitTime)
    {
        if (maxShutdownWaitTime != null)
        {
            // longValue() yields a primitive, so this resolves to the long overload rather than
            // recursing into this method.
            setMaxShutdownWaitTime(maxShutdownWaitTime.longValue());
        }
        else
        {
            getMaxShutdownWaitTimeValue().reset();
        }
    }


    public void setMaxShutdownWaitTime(final long maxShutdownWaitTime)
    {
        getMaxShutdownWaitTimeValue().set(maxShutdownWaitTime);
    }


    public TernaryValue getContinueExistingPeriodicTasksAfterShutdown()
    {
        return m_continueExistingPeriodicTasksAfterShutdown;
    }


    public void setContinueExistingPeriodicTasksAfterShutdown(final TernaryValue continueExistingPeriodicTasksAfterShutdown)
    {
        // Null is stored as UNDEFINED, so the getter never returns null; the next two setters
        // follow the same rule.
        m_continueExistingPeriodicTasksAfterShutdown = continueExistingPeriodicTasksAfterShutdown != null ? continueExistingPeriodicTasksAfterShutdown : TernaryValue.UNDEFINED;
    }


    public TernaryValue getExecuteExistingDelayedTasksAfterShutdown()
    {
        return m_executeExistingDelayedTasksAfterShutdown;
    }


    public void setExecuteExistingDelayedTasksAfterShutdown(final TernaryValue executeExistingDelayedTasksAfterShutdown)
    {
        m_executeExistingDelayedTasksAfterShutdown = executeExistingDelayedTasksAfterShutdown != null ? executeExistingDelayedTasksAfterShutdown : TernaryValue.UNDEFINED;
    }


    public TernaryValue getRemoveOnCancel()
    {
        return m_removeOnCancel;
    }


    public void setRemoveOnCancel(final TernaryValue removeOnCancel)
    {
        m_removeOnCancel = removeOnCancel != null ? removeOnCancel : TernaryValue.UNDEFINED;
    }


    ///////////////////////
    // XMLBase overridden
    //

    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[] {
        new AttrDefInteger(ATTR_CORE_POOL_SIZE, 0, Integer.MAX_VALUE)
            .defaultValue(DEFAULT_CORE_POOL_SIZE),
        new AttrDefInteger(ATTR_MAXIMUM_POOL_SIZE, 0, Integer.MAX_VALUE)
            .defaultValue(DEFAULT_CORE_POOL_SIZE),
        new AttrDefLong(ATTR_KEEP_ALIVE_TIME, 0L, Long.MAX_VALUE)
            .period(TimeUnit.MILLISECONDS)
            .defaultValue(0L),
        new AttrDefEnum<TernaryValue>(ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED)
            .defaultValue(TernaryValue.UNDEFINED),
        new AttrDefEnum<TernaryValue>(ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED)
            .defaultValue(TernaryValue.UNDEFINED),
        new AttrDefEnum<TernaryValue>(ATTR_REMOVE_ON_CANCEL, TernaryValue.UNDEFINED)
            .defaultValue(TernaryValue.UNDEFINED),
        new AttrDefLong(ATTR_MAX_SHUTDOWN_WAIT_TIME, 0L, Long.MAX_VALUE)
            .period(TimeUnit.MILLISECONDS)
            .defaultValue(0L)
    });


    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        // The base class may return null, so the definitions are appended only to a real
        // collection.
        final Collection<ValidationItem> ret = super.getValidationItems(items);
        if (null != ret)
        {
            ret.addAll(VALIDATION_DEFINITIONS);
        }

        return ret;
    }


    @Override
    public void validate(final ValidationMessages messages)
    {
        // try-with-resources closes the pushed context when the block ends, including when
        // super.validate throws.
        try (final ValidationMessages context = messages.pushContext(this))
        {
            super.validate(messages);

            // Checked only when a maximum is set; for example, a core size of 10 and a maximum of
            // 4 is reported, while a maximum of 10 passes.
            if (getMaxPoolSize() != null && getMaxPoolSize() < getCorePoolSize())
            {
                // In mitigation mode the mismatch is a warning; otherwise it is an error.
                if (context.isMitigateErrors())
                {
                    context.addWarning("Maximum pool size value must be greater than or equal to core pool size (" + getCorePoolSize() + "). Core pool size will be used as maximum.");
                }
                else
                {
                    context.addError("Maximum pool size value must be greater than or equal to core pool size (" + getCorePoolSize() + ").");
                }
            }
        }
    }


    @Override
    public Element createElement(final Document document)
    {
        final Element ret = super.createElement(document);

        // The core size is written with 10 as its default; the maximum is written without a
        // default argument.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CORE_POOL_SIZE, getCorePoolSize(), DEFAULT_CORE_POOL_SIZE);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_MAXIMUM_POOL_SIZE, getMaxPoolSize());
        // Each period holder appends its own attribute to the element.
        getKeepAliveTimeValue().append(ret);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, getContinueExistingPeriodicTasksAfterShutdown(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, getExecuteExistingDelayedTasksAfterShutdown(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_REMOVE_ON_CANCEL, getRemoveOnCancel(), TernaryValue.UNDEFINED);
        getMaxShutdownWaitTimeValue().append(ret);

        return ret;
    }


    //////////
    // Object
    //

    @Override
    public int hashCode()
    {
        // Starts from the base class hash and mixes in the fields in the same order that equals
        // compares them.
        int hash = super.hashCode();

        hash = HashCodeUtil.hash(hash, getCorePoolSize());
        hash = HashCodeUtil.hash(hash, getMaxPoolSize());
        hash = HashCodeUtil.hash(hash, getKeepAliveTimeValue());
        hash = HashCodeUtil.hash(hash, getContinueExistingPeriodicTasksAfterShutdown());
        hash = HashCodeUtil.hash(hash, getExecuteExistingDelayedTasksAfterShutdown());
        hash = HashCodeUtil.hash(hash, getRemoveOnCancel());
        hash = HashCodeUtil.hash(hash, getMaxShutdownWaitTimeValue());

        return hash;
    }


    @Override
    public boolean equals(final Object other)
    {
        // The base class must agree before any field of this class is compared.
        if (!super.equals(other) || !(other instanceof CFGOThreadPool))
        {
            return false;
        }

        return getCorePoolSize() == ((CFGOThreadPool)other).getCorePoolSize() &&
               ObjectUtil.areReferencesEqual(getMaxPoolSize(), ((CFGOThreadPool)other).getMaxPoolSize()) &&
               ObjectUtil.areReferencesEqual(getKeepAliveTimeValue(), ((CFGOThreadPool)other).getKeepAliveTimeValue()) &&
               ObjectUtil.areReferencesEqual(getContinueExistingPeriodicTasksAfterShutdown(), ((CFGOThreadPool)other).getContinueExistingPeriodicTasksAfterShutdown()) &&
               ObjectUtil.areReferencesEqual(getExecuteExistingDelayedTasksAfterShutdown(), ((CFGOThreadPool)other).getExecuteExistingDelayedTasksAfterShutdown()) &&
               ObjectUtil.areReferencesEqual(getRemoveOnCancel(), ((CFGOThreadPool)other).getRemoveOnCancel()) &&
               ObjectUtil.areReferencesEqual(getMaxShutdownWaitTimeValue(), ((CFGOThreadPool)other).getMaxShutdownWaitTimeValue());
    }


    @Override
    public StringBuilder buildString(final StringBuilder builder, final int indent)
    {
        final StringBuilder ret = super.buildString(builder, indent);

        StringUtil.toString(ret, "Core pool size", Integer.valueOf(getCorePoolSize()), indent+1);
        // An unset maximum is printed as "default"; the cast makes both branches Object so the
        // same toString overload applies.
        StringUtil.toString(ret, "Max pool size", getMaxPoolSize() == null ? "default" : (Object)getMaxPoolSize(), indent+1);
        if (!getKeepAliveTimeValue().isSet())
        {
            StringUtil.toString(ret, "Keepalive time", "default", indent+1);
        }
        else
        {
            // Reached only when isSet() is true, so getKeepAliveTime() returns a non-null Long
            // here.
            StringUtil.toStringPeriod(ret, "Keepalive time", getKeepAliveTime().longValue(), indent+1);
        }
        // UNDEFINED flags are printed as "default" rather than by their constant name.
        StringUtil.toString(ret, "Continue existing periodic tasks after shutdown", getContinueExistingPeriodicTasksAfterShutdown() == TernaryValue.UNDEFINED ? "default" : (Object)getContinueExistingPeriodicTasksAfterShutdown(), indent+1);
        StringUtil.toString(ret, "Execute existing delayed tasks after shutdown", getExecuteExistingDelayedTasksAfterShutdown() == TernaryValue.UNDEFINED ? "default" : (Object)getExecuteExistingDelayedTasksAfterShutdown(), indent+1);
        StringUtil.toString(ret, "Remove on cancel", getRemoveOnCancel() == TernaryValue.UNDEFINED ? "default" : (Object)getRemoveOnCancel(), indent+1);
        if (!getMaxShutdownWaitTimeValue().isSet())
        {
            StringUtil.toString(ret, "Max shutdown wait time", "default", indent+1);
        }
        else
        {
            // Reached only when the holder is set, so getMaxShutdownWaitTime() returns a non-null
            // Long here.
            StringUtil.toStringPeriod(ret, "Max shutdown wait time", getMaxShutdownWaitTime().longValue(), indent+1);
        }

        return ret;
    }
}
