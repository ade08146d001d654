package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.NamedValuesImpl;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.logging.CFGOLogger;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;

import java.io.File;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class is the base one for system definitions.
 * It contains loggers and named values.
 *
 */
public abstract class CFGOSystemBase
extends XMLBase
implements HasLoggingConfig, HasNamedValues, HasXmlSource, HasFileLocation
{
	/**
	 * This initializer passes this before any constructor body runs, so the named values owner is
	 * set in every constructor.
	 */
	private final NamedValuesImpl
		m_namedValuesImpl = new NamedValuesImpl(this);

	private final ConfigIdAggregator<CFGOLogger>
		m_loggers;

	private InputSource
		m_xmlSource;

	private File
		m_location;

	/**
	 * Constructor for using a system definition base class.
	 *
	 * @param localName
	 *     The local name for the XML element, prefixed with the configuration namespace
	 */
	protected CFGOSystemBase(String localName)
	{
		super(localName, CFGOConstants.CFGO_NS);
		// m_loggers is final and assigned in each constructor. Here it starts empty.
		m_loggers = new ConfigIdAggregator<>(this);
	}

	/**
	 * Copy constructor for the base system definition class.
	 *
	 * @param systemBase
	 *     base system definition to copy
	 */
	protected CFGOSystemBase(CFGOSystemBase systemBase)
	{
		super(systemBase);
		// Only loggers are copied in this constructor. Named values, XML source and location are
		// not set here.
		m_loggers = new ConfigIdAggregator<>(this);

		// Each logger goes through cloneLogger, so the copy does not add the source's logger
		// instances directly. addLogger keys them by id.
		for ( CFGOLogger logger : systemBase.getLoggers() )
			addLogger(logger.cloneLogger());
	}

	/**
	 * Constructor for using a system definition base class.
	 *
	 * @param element
	 *     DOM element for the element to process
	 */
	protected CFGOSystemBase(Element element)
	{
		super(element);
		// newLoggerDrivers is overridable and runs inside this constructor, before any subclass
		// field initializers. An override must not rely on subclass state.
		m_loggers = new ConfigIdAggregator<>(this, newLoggerDrivers(element, getClass().getClassLoader()));
		// Named values are read from the same element using the configuration namespace factory.
		setNamedValues(newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS)));
	}

	/**
	 * Gets the collection of new logger drivers that were loaded from the
	 * specified XML element.
	 *
	 * @param element The XML element from which to load new logger drivers.
	 * @param loader The {@link ClassLoader} to use when instantiating new
	 *     logger driver instances.
	 *
	 * @return A {@link Collection} of {@link CFGOLogger} instances that
	 *     were loaded from the specified XML element.
	 */
	protected Collection<? extends CFGOLogger> newLoggerDrivers(
		Element element,
		ClassLoader loader)
	{ return ExecutableFactoryImpl.newExecutables(getQName(), element,
		LoggerDriverFactory.class, loader); }

	/**
	 * Gets the built-in implementation to assist in the processing of named values
	 * for this configuration type.
	 * @return the built-in implementation to assist in the processing of named values
	 */
	protected NamedValuesImpl getNamedValuesImpl() { return m_namedValuesImpl; }

	/**
	 * Gets the aggregator for the logging configuration types.
	 *
	 * @return The aggregator for the logging configuration types.
	 */
	protected ConfigIdAggregator<CFGOLogger> getLoggerAggregator() { return m_loggers; }

	//****************************************************************************************
	// START HasXMLSource methods
	//****************************************************************************************
	
	@Override
	public InputSource getXmlSource() { return m_xmlSource; }
	/**
	 * The XML source and the location are not read from the element. They stay null until they are
	 * set from outside.
	 */
	@Override
	public void setXmlSource(InputSource xmlSource) { this.m_xmlSource = xmlSource; }
	/**
	 * The location is the base for resolving relative keystore paths in CFGOSystemHasKeyStores
	 * when no resolver is set.
	 */
	@Override
	public void setLocation(File location) { this.m_location = location; }
	@Override
	public File getLocation() { return m_location; }

	//****************************************************************************************
	// END HasXMLSource methods
	//****************************************************************************************
	
	//****************************************************************************************
	// START HasLoggingConfig methods
	//****************************************************************************************
	
	/**
	 * Gets a collection of loggers for the profile that has a unique identifier.
	 *
	 * @return collection of loggers for the profile
	 */
	@Override
	public Collection<? extends CFGOLogger> getLoggers() { return getLoggerAggregator().getValues(); }
	/**
	 * Gets the logger of the profile that has the given identifier.
	 *
	 * @param id
	 *     identifier of the logger in the profile to find
	 * @return logger of the profile with the identifier
	 */
	public CFGOLogger getLogger(String id) { return getLoggerAggregator().getValue(id); }

	/**
	 * Sets a collection of loggers for the profile that have a unique identifier.
	 *
	 * @param loggers
	 *     collection of loggers for the configuration elements of the profile
	 */
	public void setLoggers(Collection<? extends CFGOLogger> loggers) { getLoggerAggregator().setValues(loggers); }

	/**
	 * Adds a logger to the collection of loggers for the profile.
	 *
	 * @param logger
	 *     logger to add to the collection of loggers for the profile
	 */
	public void addLogger(CFGOLogger logger) { getLoggerAggregator().addValue(logger); }

	/**
	 * Removes a logger from the collection of loggers for the profile if it exists.
	 * The logger will be removed if it can be found using its identifier.
	 *
	 * @param id
	 *     identifier of the logger to remove to the collection of loggers for the profile
	 */
	public CFGOLogger removeLogger(String id) { return getLoggerAggregator().removeValue(id); }

	/**
	 * Removes a logger from the collection of loggers for the profile if it exists.
	 * The logger will be removed if it can be found using its identifier.
	 *
	 * @param logger
	 *     logger to remove to the collection of loggers for the profile
	 */
	public CFGOLogger removeLogger(CFGOLogger logger)
	{
		// A null logger returns null and leaves the aggregator untouched.
		CFGOLogger removedLogger = null;
		// Removal is by id, so any stored logger with the same id is removed, even a different
		// instance.
		if ( null != logger ) removedLogger = removeLogger(logger.getId());
		return removedLogger;
	}

	/**
	 * Replaces a logger in the collection of loggers.
	 * The new logger will replace any logger already in the collection.
	 *
	 * @param logger
	 *     logger to replace in the collection of loggers
	 */
	public CFGOLogger replaceLogger(CFGOLogger logger)
	{
		// The removal by id runs first, so the add below replaces an existing logger with the same
		// id. The removed logger, or null, is returned.
		CFGOLogger removedLogger = removeLogger(logger);
		addLogger(logger);
		return removedLogger;
	}

	//****************************************************************************************
	// END HasLoggingConfig methods
	//****************************************************************************************

	//****************************************************************************************
	// START HasNamedValues methods
	//****************************************************************************************
	
	@Override
	public ConfigNamedValues getNamedValues() { return getNamedValuesImpl().getNamedValues(); }
	@Override
	public void setNamedValues(ConfigNamedValues namedValues) { getNamedValuesImpl().setNamedValues(namedValues); }
	@Override
	public void addNamedValue(String name, String value) { getNamedValuesImpl().addNamedValue(name, value); }
	@Override
	public void addNamedValue(ConfigNamedValue namedValue) { getNamedValuesImpl().addNamedValue(namedValue); }
	@Override
	public void removeNamedValue(String name) { getNamedValuesImpl().removeNamedValue(name); }

	//****************************************************************************************
	// END HasNamedValues methods
	//****************************************************************************************

	//****************************************************************************************
	// START XML processing methods
	//****************************************************************************************
	
	private static final Collection<? extends ValidationItem>
		VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			LoggerDriverFactory.ELEMENT_DEF_ZERO_OR_MORE,
			ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE
		);

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		validationItems = super.getValidationItems(validationItems);
		if ( null != validationItems ) validationItems.addAll(VALIDATION_DEFINITIONS);
		return validationItems;
	}

	@Override
	public void validate(ValidationMessages validationMessages)
	{
		try (ValidationMessages validator = validationMessages.pushContext(this))
		{
			super.validate(validator);
			// Loggers are validated after the base element, under the same pushed context.
			validate(validator, getLoggerAggregator());
			getNamedValuesImpl().validate(validator);
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// Loggers are appended before named values, in the order of VALIDATION_DEFINITIONS.
		append(element, getLoggerAggregator());
		// Named values are left out of the output when empty, matching their zero-or-one
		// cardinality.
		appendIfNotEmpty(element, getNamedValues());
		return element;
	}

	//****************************************************************************************
	// END XML processing methods
	//****************************************************************************************

	@Override
	public StringBuilder buildString(StringBuilder builder, int level)
	{
		builder = super.buildString(builder, level);
		StringUtil.toString(builder, getLoggerAggregator(), level + 1);
		StringUtil.toString(builder, getNamedValues(), level + 1);
		return builder;
	}

}
