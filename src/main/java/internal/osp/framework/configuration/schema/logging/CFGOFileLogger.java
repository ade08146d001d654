/*
 * Models one file logger element of the configuration schema. The private element constructor
 * reads each attribute and turns missing or unrecognized values into a default or null. The
 * ConfigFileLoggingDriver getters hand the effective values to the logging driver, and
 * createElement writes the fields back, leaving out type, level and output format when they hold
 * their defaults. Validation adds this class's attribute definitions after those of the base class
 * and id helper, and disables an enabled logger whose checks report errors. configEquals compares
 * the effective values the driver sees, while equals and hashCode compare the raw fields.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver;
import internal.atlaslite.jcce.logging.driver.file.FileLoggingDriver;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefConstant;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIdImpl;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration element of a file log driver (FileLoggingDriver), found through
 * {@link CFGOFileLoggerFactory} as a {@link LoggerDriverFactory}:
 * <pre>
 * &lt;ospcfg:FileLogger id="main" displayName="Main log" level="INFO" fileName="osp.log"
 *     type="file" outputFormat="TEXT" fieldFormatIds="timestamp,level,logData" timeFormat="yyyy-MM-dd HH:mm:ss"
 *     fieldNameFormat="READABLE" stackFilter="internal.osp" fieldFilter="level!=FINEST" enabled="true"
 *     javaClass="internal.atlaslite.jcce.logging.driver.file.FileLoggingDriver"/&gt;
 * </pre>
 * Only id is required; a missing file name is "&lt;id&gt;.log" (relative names are resolved against the log
 * directory), type "audit" makes the driver receive audit events instead of log entries.
 */
public class CFGOFileLogger extends XMLBase implements CFGOLogger, ConfigFileLoggingDriver
{
    private static final long serialVersionUID = 1L;

    /**
     * Together with CFGOConstants.CFGO_NS this names the element that the factory recognizes and
     * that the constructors create.
     */
    public static final String TAG_NAME = "FileLogger";

    /**
     * The driver class used when the element does not name one.
     */
    public static final String DEFAULT_JAVA_CLASS = "internal.atlaslite.jcce.logging.driver.file.FileLoggingDriver";

    /**
     * All attribute names below are read and written in Namespace.NULL, meaning unqualified
     * attributes on the element.
     */
    private static final String ATTR_JAVA_CLASS = "javaClass";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_LEVEL = "level";
    private static final String ATTR_FILE_NAME = "fileName";
    private static final String ATTR_STACK_FILTER = "stackFilter";
    private static final String ATTR_FIELD_FILTER = "fieldFilter";
    private static final String ATTR_FIELD_FORMAT_IDS = "fieldFormatIds";
    private static final String ATTR_OUTPUT_FORMAT = "outputFormat";
    private static final String ATTR_FIELD_NAME_FORMAT = "fieldNameFormat";
    private static final String ATTR_TIME_FORMAT = "timeFormat";

    /**
     * Used when the level attribute is missing or unrecognized, or when setLevel gets null;
     * createElement also omits the level attribute when the level equals this.
     */
    private static final Level DEFAULT_LEVEL = Level.INFO;
    /**
     * Used when the output format is missing or not one of OUTPUT_FORMATS; createElement omits the
     * attribute when the value equals this.
     */
    private static final String DEFAULT_OUTPUT_FORMAT = "TEXT";

    /**
     * The only path from a parsed DOM element to an instance, since the element constructor is
     * private.
     */
    private static final XMLBaseFactory<CFGOFileLogger> FACTORY = new XMLBaseFactoryImpl<CFGOFileLogger>(CFGOConstants.CFGO_NS, TAG_NAME)
    {
        @Override
        public CFGOFileLogger newInstance(final Element element)
        {
            return new CFGOFileLogger(element);
        }
    };

    public static XMLBaseFactory<CFGOFileLogger> getFactory()
    {
        return FACTORY;
    }

    /**
     * Holds id and display name, and supplies this element's id attributes, validation items and
     * validation name qualifier.
     */
    private final XmlHasIdImpl m_idImpl;
    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    /**
     * Stays null unless the element names a class; getJavaClass substitutes DEFAULT_JAVA_CLASS,
     * but createElement writes this raw field.
     */
    private String m_javaClass;
    private LoggingType m_driverType = LoggingType.FILE;
    private Level m_level = DEFAULT_LEVEL;
    private String m_fileName;
    private String m_stackFilter;
    private String m_fieldFilter;
    /**
     * Either null, meaning the driver's default field list, or the non-empty unmodifiable list
     * built in the element constructor; nothing else assigns it.
     */
    private List<String> m_fieldFormatIds;
    private String m_outputFormat = DEFAULT_OUTPUT_FORMAT;
    private FieldNameFormat m_fieldNameFormat;
    private String m_timeFormat;

    /**
     * Builds a logger in code: enabled, type FILE, level INFO, output format TEXT, and every
     * optional attribute unset.
     */
    public CFGOFileLogger(final String id, final String displayName)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_idImpl = new XmlHasIdImpl(this, id, displayName);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
    }

    public CFGOFileLogger(final CFGOFileLogger other)
    {
        super(other);
        // Passes a display name only when the source defined one, so the copy keeps the same
        // defined or undefined state instead of fixing whatever getDisplayName returns.
        m_idImpl = new XmlHasIdImpl(this, other.getId(), other.m_idImpl.isDisplayNameDefined() ? other.getDisplayName() : null);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.m_isEnabledImpl);
        m_javaClass = other.m_javaClass;
        m_driverType = other.m_driverType;
        m_level = other.m_level;
        m_fileName = other.m_fileName;
        m_stackFilter = other.m_stackFilter;
        m_fieldFilter = other.m_fieldFilter;
        // Both objects may share this list, which is only ever null or the unmodifiable list from
        // the element constructor.
        m_fieldFormatIds = other.m_fieldFormatIds;
        m_outputFormat = other.m_outputFormat;
        m_fieldNameFormat = other.m_fieldNameFormat;
        m_timeFormat = other.m_timeFormat;
    }

    private CFGOFileLogger(final Element element)
    {
        super(element);
        m_idImpl = new XmlHasIdImpl(this, element);
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
        m_javaClass = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS));
        // The type and level go through the setters, so unknown values end up as FILE and INFO
        // rather than null.
        setDriverType(parseType(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE)));
        setLevel(parseLevel(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LEVEL)));
        setFileName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FILE_NAME));
        m_stackFilter = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_STACK_FILTER));
        m_fieldFilter = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FIELD_FILTER));
        final String ids = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FIELD_FORMAT_IDS);
        // Splits the attribute on commas, so "timestamp,level,logData" gives three ids.
        final List<String> list = new ArrayList<>(StringUtil.fromSingleString(ids, ","));
        // An empty split result is stored as null, so getFieldFormatIds falls back to the driver
        // defaults and createElement does not write an empty attribute.
        m_fieldFormatIds = list.isEmpty() ? null : Collections.unmodifiableList(list);
        final String format = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_OUTPUT_FORMAT);
        // The value is trimmed and upper-cased before the lookup, so " json " becomes "JSON" while
        // "csv" or a missing attribute gives "TEXT"; the null check keeps trim from running on a
        // missing attribute.
        m_outputFormat = OUTPUT_FORMATS.contains(format == null ? null : format.trim().toUpperCase(Locale.ROOT))
            ? format.trim().toUpperCase(Locale.ROOT) : DEFAULT_OUTPUT_FORMAT;
        m_fieldNameFormat = FieldNameFormat.fromString(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FIELD_NAME_FORMAT));
        m_timeFormat = StringUtil.notEmpty(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TIME_FORMAT));
    }

    private static LoggingType parseType(final String type)
    {
        // Only a trimmed, case-insensitive "audit" selects AUDIT: " Audit " gives AUDIT, while
        // "syslog" or null gives FILE.
        return type != null && LoggingType.AUDIT.name().equalsIgnoreCase(type.trim()) ? LoggingType.AUDIT : LoggingType.FILE;
    }

    /**
     * Matches the trimmed name case-insensitively against the nine levels in LEVELS, so "fine"
     * yields Level.FINE; a numeric value such as "800" matches no name and gives INFO.
     */
    private static Level parseLevel(final String level)
    {
        if (level != null)
        {
            for (final Level l : LEVELS)
            {
                if (l.getName().equalsIgnoreCase(level.trim()))
                {
                    return l;
                }
            }
        }
        return DEFAULT_LEVEL;
    }

    // CFGOLogger

    @Override
    public String getJavaClass()
    {
        return m_javaClass != null ? m_javaClass : DEFAULT_JAVA_CLASS;
    }

    @Override
    public LoggingType getDriverType()
    {
        return m_driverType;
    }

    public void setDriverType(final LoggingType driverType)
    {
        // A null argument resets the type to FILE, so getDriverType never returns null.
        m_driverType = driverType != null ? driverType : LoggingType.FILE;
    }

    @Override
    public CFGOLogger cloneLogger()
    {
        // Returns an independent logger built by the copy constructor; the field format list is
        // the only mutable-looking value the two share.
        return new CFGOFileLogger(this);
    }

    @Override
    public String getId()
    {
        return m_idImpl.getId();
    }

    @Override
    public String getDisplayName()
    {
        return m_idImpl.getDisplayName();
    }

    @Override
    public boolean isEnabled()
    {
        return m_isEnabledImpl.isEnabled();
    }

    public void setEnabled(final boolean enabled)
    {
        m_isEnabledImpl.setEnabled(enabled);
    }

    // ConfigFileLoggingDriver

    @Override
    public Level getLevel()
    {
        return m_level;
    }

    public void setLevel(final Level level)
    {
        // A null argument resets the level to INFO, so getLevel and equals never see a null level.
        m_level = level != null ? level : DEFAULT_LEVEL;
    }

    /**
     * @return the file name; "&lt;id&gt;.log" when none is set
     */
    @Override
    public String getFileName()
    {
        // Example: with no file name, id "main" gives "main.log", and a missing id gives
        // "osp.log".
        return m_fileName != null ? m_fileName : (getId() != null ? getId() : "osp") + ".log";
    }

    public void setFileName(final String fileName)
    {
        m_fileName = StringUtil.notEmpty(fileName);
    }

    @Override
    public String getStackFilter()
    {
        return m_stackFilter;
    }

    @Override
    public String getFieldFilter()
    {
        return m_fieldFilter;
    }

    /**
     * @return the fields to write; the driver's default list when none is configured
     */
    @Override
    public List<String> getFieldFormatIds()
    {
        // Returns the driver's shared default list when no field ids are configured.
        return m_fieldFormatIds != null ? m_fieldFormatIds : FileLoggingDriver.DEFAULT_FIELD_FORMAT_IDS;
    }

    @Override
    public String getOutputFormat()
    {
        return m_outputFormat;
    }

    @Override
    public FieldNameFormat getFieldNameFormat()
    {
        return m_fieldNameFormat;
    }

    @Override
    public String getTimeFormat()
    {
        return m_timeFormat;
    }

    /**
     * @return true when other writes the same file in the same way
     */
    @Override
    public boolean configEquals(final ConfigDriver other)
    {
        // Compares only what affects output. Id, display name, enabled flag and driver class are
        // ignored, so two loggers with different ids writing the same file the same way count as
        // equal here.
        if (!(other instanceof ConfigFileLoggingDriver))
        {
            return false;
        }
        final ConfigFileLoggingDriver o = (ConfigFileLoggingDriver)other;
        // Uses getters, so an unset file name for id "main" matches another driver's explicit
        // "main.log", whereas equals would treat them as different.
        return Objects.equals(getFileName(), o.getFileName()) && Objects.equals(getLevel(), o.getLevel())
            && Objects.equals(getStackFilter(), o.getStackFilter())
            && Objects.equals(getFieldFilter(), o.getFieldFilter())
            && Objects.equals(getFieldFormatIds(), o.getFieldFormatIds())
            && Objects.equals(getOutputFormat(), o.getOutputFormat())
            && getFieldNameFormat() == o.getFieldNameFormat() && Objects.equals(getTimeFormat(), o.getTimeFormat())
            && getDriverType() == o.getDriverType();
    }

    // XMLBase

    @Override
    protected String getValidationNameQualifier()
    {
        return m_idImpl.getValidationNameQualifier();
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element ret = super.createElement(document);
        m_idImpl.append(ret);
        m_isEnabledImpl.append(ret);
        // Writes the raw field, not getJavaClass, so an unset class does not become an explicit
        // DEFAULT_JAVA_CLASS attribute.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_JAVA_CLASS, m_javaClass);
        if (m_driverType != LoggingType.FILE)
        {
            // Lower-cased so AUDIT is written as "audit", which parseType reads back and the
            // validation constants "file" and "audit" accept.
            XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_TYPE, m_driverType.name().toLowerCase(Locale.ROOT));
        }
        if (!DEFAULT_LEVEL.equals(m_level))
        {
            XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_LEVEL, m_level.getName());
        }
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_FILE_NAME, m_fileName);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_STACK_FILTER, m_stackFilter);
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_FIELD_FILTER, m_fieldFilter);
        // Joined with commas, which the element constructor's split turns back into the same list.
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_FIELD_FORMAT_IDS, m_fieldFormatIds == null ? null : String.join(",", m_fieldFormatIds));
        if (!DEFAULT_OUTPUT_FORMAT.equals(m_outputFormat))
        {
            XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_OUTPUT_FORMAT, m_outputFormat);
        }
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_FIELD_NAME_FORMAT, m_fieldNameFormat == null ? null : m_fieldNameFormat.name());
        XMLUtil.setAttributeNS(ret, Namespace.NULL, ATTR_TIME_FORMAT, m_timeFormat);
        return ret;
    }

    /**
     * Must stay above VALIDATION_DEFINITIONS: static fields initialize in text order, and
     * names(LEVELS) would get null if this came later.
     */
    private static final List<Level> LEVELS = Collections.unmodifiableList(Arrays.asList(
        Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL));

    private static final Collection<String> OUTPUT_FORMATS = Collections.unmodifiableList(Arrays.asList("TEXT", "XML", "JSON"));

    /**
     * Turns allowed values into the strings validation expects: Level values by getName, such as
     * "INFO", and everything else by toString.
     */
    private static Collection<String> names(final Collection<?> values)
    {
        final Collection<String> ret = new ArrayList<>();
        for (final Object v : values)
        {
            ret.add(v instanceof Level ? ((Level)v).getName() : v.toString());
        }
        return ret;
    }

    /**
     * Describes each optional attribute with its allowed constants and defaults. The constant sets
     * match what the parsers accept, apart from the case-insensitivity the parsers add.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = Collections.unmodifiableList(Arrays.asList(new AttrDefItem[] {
        ATTR_DEF_ENABLED_DEFAULT_TRUE,
        new AttrDefString(ATTR_JAVA_CLASS),
        new AttrDefConstant(ATTR_TYPE, Required.OPTIONAL, Arrays.asList("file", "audit")).defaultValue("file"),
        new AttrDefConstant(ATTR_LEVEL, Required.OPTIONAL, names(LEVELS)).defaultValue(DEFAULT_LEVEL.getName()),
        new AttrDefString(ATTR_FILE_NAME),
        new AttrDefString(ATTR_STACK_FILTER),
        new AttrDefString(ATTR_FIELD_FILTER),
        new AttrDefString(ATTR_FIELD_FORMAT_IDS),
        new AttrDefConstant(ATTR_OUTPUT_FORMAT, Required.OPTIONAL, OUTPUT_FORMATS).defaultValue(DEFAULT_OUTPUT_FORMAT),
        new AttrDefConstant(ATTR_FIELD_NAME_FORMAT, Required.OPTIONAL, names(Arrays.asList(FieldNameFormat.values()))),
        new AttrDefString(ATTR_TIME_FORMAT)
    }));

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        // Starts from the base class items, lets the id helper add its own, then appends this
        // class's definitions.
        final Collection<ValidationItem> ret = m_idImpl.getValidationItems(super.getValidationItems(items));
        ret.addAll(VALIDATION_DEFINITIONS);
        return ret;
    }

    /**
     * Validates an enabled logger as an entity: a logger with errors is disabled.
     */
    @Override
    public void validate(final ValidationMessages messages)
    {
        // Disabled loggers are not validated at all, so their errors are neither reported nor
        // acted on.
        if (!isEnabled())
        {
            return;
        }
        // Errors are reported under this logger's entity context, and try-with-resources closes
        // that context even if validation throws.
        try (ValidationMessages ctx = messages.pushEntityContext(this))
        {
            super.validate(ctx);
            m_idImpl.validate(ctx);
            // Runs after both the base and id checks so that an error from either one disables the
            // logger.
            ConfigUtil.disableIfError(this, ctx);
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // Requires the base class fields to match as well as this class's fields.
        if (!super.equals(o) || !(o instanceof CFGOFileLogger))
        {
            return false;
        }
        final CFGOFileLogger other = (CFGOFileLogger)o;
        // Compares raw fields, so an unset file name differs from an explicit one even when
        // getFileName returns the same text.
        return m_idImpl.equals(other.m_idImpl) && m_isEnabledImpl.equals(other.m_isEnabledImpl)
            && Objects.equals(m_javaClass, other.m_javaClass) && m_driverType == other.m_driverType && m_level.equals(other.m_level)
            && Objects.equals(m_fileName, other.m_fileName) && Objects.equals(m_stackFilter, other.m_stackFilter)
            && Objects.equals(m_fieldFilter, other.m_fieldFilter) && Objects.equals(m_fieldFormatIds, other.m_fieldFormatIds)
            && m_outputFormat.equals(other.m_outputFormat) && m_fieldNameFormat == other.m_fieldNameFormat
            && Objects.equals(m_timeFormat, other.m_timeFormat);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields that equals compares, plus the base hash, keeping the two
        // consistent.
        return Objects.hash(super.hashCode(), m_idImpl, m_isEnabledImpl, m_javaClass, m_driverType, m_level, m_fileName,
            m_stackFilter, m_fieldFilter, m_fieldFormatIds, m_outputFormat, m_fieldNameFormat, m_timeFormat);
    }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int indent)
    {
        final StringBuilder ret = super.buildString(builder, indent);
        m_idImpl.buildString(ret, indent + 1);
        m_isEnabledImpl.buildString(ret, indent + 1);
        // Driver, type, level, file, output format and fields are shown as effective values from
        // the getters, while the optional filters and formats are shown only when set.
        StringUtil.toString(ret, "Driver", getJavaClass(), indent + 1);
        StringUtil.toString(ret, "Type", getDriverType(), indent + 1);
        StringUtil.toString(ret, "Level", getLevel(), indent + 1);
        StringUtil.toString(ret, "File", getFileName(), indent + 1);
        StringUtil.toString(ret, "Output format", getOutputFormat(), indent + 1);
        StringUtil.toString(ret, "Fields", getFieldFormatIds(), indent + 1);
        if (m_stackFilter != null)
        {
            StringUtil.toString(ret, "Stack filter", m_stackFilter, indent + 1);
        }
        if (m_fieldFilter != null)
        {
            StringUtil.toString(ret, "Field filter", m_fieldFilter, indent + 1);
        }
        if (m_fieldNameFormat != null)
        {
            StringUtil.toString(ret, "Field name format", m_fieldNameFormat, indent + 1);
        }
        if (m_timeFormat != null)
        {
            StringUtil.toString(ret, "Time format", m_timeFormat, indent + 1);
        }
        return ret;
    }
}
