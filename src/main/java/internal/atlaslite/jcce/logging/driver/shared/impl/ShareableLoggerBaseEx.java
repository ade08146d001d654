/*
 * Filters log entries and hands the ones that pass to a subclass's output, keeping counters and
 * per-call timing for monitor data. An entry is output only if it passes three checks in turn: its
 * level against the current configuration, the stack filter, then the field filter. The current
 * configuration is always a copy of the start-up or most-verbose ProcessedConfig, sharing their
 * filter and formatting objects but holding its own level. After close() the current configuration
 * is null, so log only records timing and the monitor data reports the driver as inactive.
 */
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.ILoggingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigLoggingDriver;
import internal.atlaslite.jcce.logging.entry.FieldNameFormat;
import internal.atlaslite.jcce.logging.entry.FieldResolvableId;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.IFieldGroup;
import internal.atlaslite.jcce.logging.entry.IFormattableField;
import internal.atlaslite.jcce.logging.entry.IFormattableFieldGroup;
import internal.atlaslite.jcce.logging.entry.schema.LevelFields;
import internal.atlaslite.jcce.statistics.spectrometer.Spectrometer;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ConstructionMessage;
import internal.atlaslite.jcce.validation.HasConstructionMessages;
import internal.atlaslite.jcce.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public abstract class ShareableLoggerBaseEx<C extends ConfigLoggingDriver> implements ILoggingDriverEx, HasBuildString
{
  /**
   * Passed as the data-point limit to every Spectrometer this class creates.
   */
  private static final int SPECTROMETER_MAX_DATA_POINTS = 200;
  /**
   * 5 minutes
   */
  private static final long SPECTROMETER_INTERVAL = 1000 * 60 * 5;
  /**
   * Processed start-up configuration, never replaced; revertLogLevel and isShareable both read
   * from it.
   */
  private final ProcessedConfig m_config;
  private final DriverContext m_context;
  /**
   * Copy of either the start-up or the most-verbose configuration; null after close(), which log
   * and populateMonitorData both check for.
   */
  private ProcessedConfig m_currentConfiguration;
  /**
   * Same as the start-up configuration, except that the Level is overridden with the most
   * verbose value.
   */
  private ProcessedConfig m_mostVerboseConfiguration;
  /**
   * Records how long each log call took; replaced when an interval expires and on
   * resetMonitorData.
   */
  private Spectrometer m_spectrometer;
  private long m_lLastIntervalStart;
  /**
   * Counts only calls to the public isLoggable, not the level checks made inside log.
   */
  private long m_lTotalIsLoggable;
  private long m_lTotalLogged;
  private long m_lTotalFieldFiltered;
  /**
   * Counts stack-filter rejections from both isLoggable and log.
   */
  private long m_lTotalStackFiltered;

  protected ShareableLoggerBaseEx(final C config, final DriverContext objContext)
  {
    // ProcessedConfig is an inner class, so it can only be built once this instance exists; the
    // filter and formatting objects are built from the raw config here, once.
    m_config = new ProcessedConfig(config);
    m_context = objContext;
    // Both copies share the start-up filter objects but have their own level, so changing their
    // level never alters m_config.
    m_currentConfiguration = new ProcessedConfig(getOriginalConfiguration());
    m_mostVerboseConfiguration = new ProcessedConfig(getOriginalConfiguration());
    // Level.ALL has the lowest intValue, so the level check passes for every entry level.
    m_mostVerboseConfiguration.setLevel(Level.ALL);
    m_spectrometer = new Spectrometer(SPECTROMETER_MAX_DATA_POINTS);
    m_lLastIntervalStart = System.currentTimeMillis();
  }

  /**
   * The configuration used at start up.
   *
   * @return the configuration
   */
  protected ProcessedConfig getOriginalConfiguration()
  {
    return m_config;
  }

  protected C getConfig()
  {
    // Reads the raw config behind the current configuration, not behind the start-up one.
    return getCurrentConfiguration().getConfig();
  }

  protected DriverContext getContext()
  {
    return m_context;
  }

  protected abstract void output(LogEntry entry);

  // reported as the destination in the monitor data
  protected abstract String getDestinationIdentifier();

  @Override
  public void close() throws CoreException
  {
    // A later setMostVerboseLogLevel passes null to setCurrentConfiguration, which then falls back
    // to a copy of the start-up configuration.
    m_currentConfiguration = null;
    m_mostVerboseConfiguration = null;
  }

  @Override
  public void setLogLevel(Level eLevel)
  {
    // Changes only the current copy; setMostVerboseLogLevel and revertLogLevel replace that copy
    // and drop the change.
    getCurrentConfiguration().setLevel(eLevel);
  }

  @Override
  public boolean isLoggable(Level eLevel)
  {
    m_lTotalIsLoggable++;
    return isLoggableInternal(eLevel);
  }

  private boolean isLoggableInternal(Level eLevel)
  {
    Level cLevel = getCurrentConfiguration().getLevel();
    // Numeric comparison: with the current level at INFO (800), a WARNING entry (900) passes and a
    // FINE entry (500) fails; a null level lets nothing through.
    if (null != cLevel && cLevel.intValue() <= eLevel.intValue())
    {
      // now checking the stack filter to see if this should really be logged
      boolean zLoggable = getCurrentConfiguration().getStackFilter().evaluate();
      if (!zLoggable)
      {
        m_lTotalStackFiltered++;
      }

      return zLoggable;
    }
    else
    {
      return false;
    }
  }

  @Override
  public final synchronized void log(LogEntry entry)
  {
    // Timing spans the whole call, so calls whose entries are filtered out are recorded too.
    final long lStartedAt = System.currentTimeMillis();

    if (null != getCurrentConfiguration())
    {
      // An entry without a level field is dropped without being counted in any total.
      final Level cLevel = (Level) entry.get(LevelFields.FIELD_LEVEL);
      if (null != cLevel && isLoggableInternal(cLevel))
      {
        if (true == getCurrentConfiguration().getFieldFilter().evaluate(entry))
        {
          m_lTotalLogged++;
          output(entry);
        }
        else
        {
          m_lTotalFieldFiltered++;
        }
      }
    }

    long lElapsed = System.currentTimeMillis() - lStartedAt;

    // The interval rolls over before the sample is added, so a call after expiry becomes the first
    // sample of the new interval.
    resetSpectrometer();
    m_spectrometer.add(lElapsed);
  }

  @Override
  public synchronized Map<String, Object> populateMonitorData()
  {
    Map<String, Object> mapData = new HashMap<>();
    if (null == getCurrentConfiguration())
    {
      mapData.put("Active", false);
      // A closed driver reports OFF as its level.
      mapData.put("Level", Level.OFF.toString());
    }
    else
    {
      mapData.put("Active", true);
      mapData.put("Level", getCurrentConfiguration().getLevel().toString());
    }
    mapData.put("Type", "file");
    mapData.put("Impl", getClass().getName());
    mapData.put("Destination", getDestinationIdentifier());
    mapData.put("TotalIsLoggable", m_lTotalIsLoggable);
    mapData.put("TotalLog", m_lTotalLogged);
    mapData.put("TotalFieldFiltered", m_lTotalFieldFiltered);
    mapData.put("TotalStackFiltered", m_lTotalStackFiltered);

    // Rolls an expired interval first, so the statistics never describe an interval older than
    // SPECTROMETER_INTERVAL.
    resetSpectrometer();
    List<Spectrometer.BasicStatistics> listLikeAnArray =
      m_spectrometer.statistics(Spectrometer.SpectrometerDepth.CURRENT_SPECTROMETER_ONLY);
    mapData.put("Interval", SPECTROMETER_INTERVAL);
    // Milliseconds since the current interval started; just after the roll-over check this is at
    // most about Interval.
    mapData.put("IntervalPenetration", System.currentTimeMillis() - m_lLastIntervalStart);
    mapData.put("IntervalLogCount", listLikeAnArray.get(0).getNumericEventCount());
    mapData.put("IntervalLogMax", listLikeAnArray.get(0).getMaximum());
    mapData.put("IntervalLogMin", listLikeAnArray.get(0).getMinimum());
    mapData.put("IntervalLogMean", listLikeAnArray.get(0).getMean());

    // the remaining data needs a configuration, which is gone after close()
    if (null != getCurrentConfiguration())
    {
      mapData.put("Id", getConfig().getId());
      mapData.put("DisplayName", getConfig().getDisplayName());

      getCurrentConfiguration().getStackFilter().populateMonitorData(mapData);
      getCurrentConfiguration().getFieldFilter().populateMonitorData(mapData);
      getCurrentConfiguration().getFieldFormatting().populateMonitorData(mapData);
      getCurrentConfiguration().getFieldNameFormatting().populateMonitorData(mapData);
      getCurrentConfiguration().getTimeFormatting().populateMonitorData(mapData);
      getCurrentConfiguration().getOutputFormatting().populateMonitorData(mapData);
    }

    return mapData;
  }

  /**
   * Adds the construction messages to the monitor data, numbered separately per level.
   *
   * @param mapData in-place update
   * @param odinst  the HasConstructionMessages object that can give us some messages.
   */
  public static void populateConstructionMessageMonitorData(Map<String, Object> mapData, HasConstructionMessages odinst)
  {
    // Each level keeps its own counter from 0: messages ERROR, WARNING, ERROR give
    // InitializationError.{$LOGGERNUMBER}.0, InitializationWarning.{$LOGGERNUMBER}.0 and
    // InitializationError.{$LOGGERNUMBER}.1; messages of any other level are skipped and the
    // placeholder stays literally in the key.
    if (!odinst.isEmpty())
    {
      int iErrorIdx = 0;
      int iWarningIdx = 0;
      int iInformationIdx = 0;
      // post the messages by level
      for (ConstructionMessage cmESW : odinst.getConstructionMessages())
      {
        if (ValidationMessage.Level.ERROR == cmESW.getLevel())
        {
          mapData.put("InitializationError.{$LOGGERNUMBER}." + (iErrorIdx++),
                      cmESW.getMessage());
        }
        else if (ValidationMessage.Level.WARNING == cmESW.getLevel())
        {
          mapData.put("InitializationWarning.{$LOGGERNUMBER}." + (iWarningIdx++),
                      cmESW.getMessage());
        }
        else if (ValidationMessage.Level.INFORMATION == cmESW.getLevel())
        {
          mapData.put("InitializationInformation.{$LOGGERNUMBER}." + (iInformationIdx++),
                      cmESW.getMessage());
        }
      }
    }
  }

  @Override
  public synchronized void resetMonitorData()
  {
    // Clears only the statistics; the level and the configuration stay as they are.
    m_lTotalIsLoggable = 0;
    m_lTotalLogged = 0;
    m_lTotalFieldFiltered = 0;
    m_lTotalStackFiltered = 0;

    m_spectrometer = new Spectrometer(SPECTROMETER_MAX_DATA_POINTS);
    m_lLastIntervalStart = System.currentTimeMillis();
  }

  private void resetSpectrometer()
  {
    // setup for a new interval?
    long lNow = System.currentTimeMillis();
    // Rolls only when strictly more than the interval has passed: with a start at 0, now = 300000
    // keeps the interval and 300001 starts a new one whose start is the call time. Roll-over
    // happens only during log and populateMonitorData, so an idle period extends the old interval
    // until the next call.
    if (m_lLastIntervalStart + SPECTROMETER_INTERVAL < lNow)
    {
      m_spectrometer = new Spectrometer(SPECTROMETER_MAX_DATA_POINTS);
      m_lLastIntervalStart = lNow;
    }
  }

  @Override
  public boolean isShareable(ConfigDriver config)
  {
    // if the configuration results in the same logger, then it's shareable.
    return getOriginalConfiguration().getConfig().configEquals(config);
  }

  @Override
  public void setMostVerboseLogLevel()
  {
    // A fresh copy is installed, so a later setLogLevel does not change the stored most-verbose
    // configuration.
    setCurrentConfiguration(getMostVerboseConfiguration());
  }

  @Override
  public void revertLogLevel()
    throws CoreException
  {
    // setCurrentConfiguration copies m_config, so the start-up level stays unchanged by later
    // setLogLevel calls.
    setCurrentConfiguration(m_config);
  }


  protected ProcessedConfig getCurrentConfiguration()
  {
    return m_currentConfiguration;
  }

  protected void setCurrentConfiguration(ProcessedConfig objConfig)
  {
    // Always installs a copy; null falls back to the start-up configuration.
    m_currentConfiguration = new ProcessedConfig(objConfig != null ? objConfig : getOriginalConfiguration());
  }

  protected ProcessedConfig getMostVerboseConfiguration()
  {
    return m_mostVerboseConfiguration;
  }

  protected void setMostVerboseConfiguration(ProcessedConfig objConfig)
  {
    // Unlike setCurrentConfiguration this stores the given object itself; setMostVerboseLogLevel
    // copies it when it is applied.
    m_mostVerboseConfiguration = objConfig != null ? objConfig : getOriginalConfiguration();
  }

  protected void fieldFormat(StringBuilder sbFormatted, LogEntry entry, FieldNameFormat format)
  {
    // Fields are resolved against this entry first, so the isResolved checks below apply to this
    // entry.
    getCurrentConfiguration().getFieldFormatting().resolveFields(entry);

    // The list order is the output order; pieces are appended one after another with no separator
    // added here.
    List<FieldResolvableId> listOrderedFields = getCurrentConfiguration().getFieldFormatting().getFields();
    if (null != listOrderedFields && !listOrderedFields.isEmpty())
    {
      for (FieldResolvableId fldri : listOrderedFields)
      {
        if (fldri.isResolved())
        {
          IFieldGroup objFS = fldri.getResolvedGroup();
          // a formattable field group formats itself as a whole
          if (objFS instanceof IFormattableFieldGroup)
          {
            sbFormatted.append(
              ((IFormattableFieldGroup) objFS).format(
                entry,
                getCurrentConfiguration().getFieldFormattingObjects()));
          }
          else
          {
            // otherwise format each resolved field
            for (IField fldResolved : fldri.getResolved())
            {
              Object oValue = entry.get(fldResolved);
              // only fields with a value are printed
              if (null != oValue)
              {
                // Stays false when the field is not an IFormattableField or its format returns
                // false; the metadata formatter is then used instead.
                boolean zProceed = false;

                if (fldResolved instanceof IFormattableField)
                {
                  zProceed = ((IFormattableField) fldResolved).format(
                    sbFormatted,
                    oValue,
                    getCurrentConfiguration().getFieldFormattingObjects());
                }

                // fall back to the field metadata when the field did not format itself
                if (!zProceed)
                {
                  sbFormatted.append(fldResolved.getMetadata().format(oValue, getCurrentConfiguration().getFieldFormattingObjects()));
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int iLevel)
  {
    sb.append(StringUtil.getIndent(iLevel)).append("Console Log:\n");
    // Reports active while the current configuration is set, i.e. until close().
    StringUtil.toString(sb, "Active (Init successful)", Boolean.valueOf(null != getCurrentConfiguration()), iLevel + 1);

    return sb;
  }

  @Override
  public final String toString()
  {
    // Final, so subclasses change the text through buildString.
    return buildString(new StringBuilder(128), 0).toString();
  }

  /**
   * All the processed pieces of a driver configuration in one place.
   */
  public class ProcessedConfig
  {
    private final C m_config;
    private final StackFilterConfiguration m_stackFilter;
    private final FieldFilterConfiguration m_fieldFilter;
    private final FieldFormattingConfiguration m_fieldFormatting;
    private final OutputFormatConfiguration m_outputFormatting;
    private final FieldNameFormatConfiguration m_fieldNameFormatting;
    private final TimeFormatConfiguration m_timeFormatting;
    private Level m_level;
    private List<Object> m_fieldFormattingObjects;

    /**
     * The level is taken as is from the raw config and may be null, which the level check treats
     * as logging nothing.
     */
    ProcessedConfig(C config)
    {
      m_config = config;
      m_stackFilter = new StackFilterConfiguration(config.getStackFilter());
      m_fieldFilter = new FieldFilterConfiguration(config.getFieldFilter());
      m_fieldFormatting = new FieldFormattingConfiguration(config.getFieldFormatIds());
      m_outputFormatting = new OutputFormatConfiguration(config.getOutputFormat());
      m_fieldNameFormatting = new FieldNameFormatConfiguration(config.getFieldNameFormat());
      m_timeFormatting = new TimeFormatConfiguration(config.getTimeFormat());
      m_level = config.getLevel();
    }

    /**
     * Shares every filter and formatting object with the source; m_fieldFormattingObjects is not
     * copied, so each copy builds its own list on first use.
     */
    ProcessedConfig(ProcessedConfig processedConfig)
    {
      m_config = processedConfig.getConfig();
      m_stackFilter = processedConfig.getStackFilter();
      m_fieldFilter = processedConfig.getFieldFilter();
      m_fieldFormatting = processedConfig.getFieldFormatting();
      m_outputFormatting = processedConfig.getOutputFormatting();
      m_fieldNameFormatting = processedConfig.getFieldNameFormatting();
      m_timeFormatting = processedConfig.getTimeFormatting();
      m_level = processedConfig.getLevel();
    }

    public Level getLevel()
    {
      return m_level;
    }

    public void setLevel(Level level)
    {
      // Null becomes OFF, whose intValue is the highest, so only entries at level OFF would pass
      // the level check.
      m_level = level != null ? level : Level.OFF;
    }

    public C getConfig()
    {
      return m_config;
    }

    public StackFilterConfiguration getStackFilter()
    {
      return m_stackFilter;
    }

    public FieldFilterConfiguration getFieldFilter()
    {
      return m_fieldFilter;
    }

    public FieldFormattingConfiguration getFieldFormatting()
    {
      return m_fieldFormatting;
    }

    public OutputFormatConfiguration getOutputFormatting()
    {
      return m_outputFormatting;
    }

    public FieldNameFormatConfiguration getFieldNameFormatting()
    {
      return m_fieldNameFormatting;
    }

    public TimeFormatConfiguration getTimeFormatting()
    {
      return m_timeFormatting;
    }

    /**
     * List to help printing - built lazily from the time, field name and output formatting
     *
     * @return List
     */
    public List<Object> getFieldFormattingObjects()
    {
      // Built once, in time, field-name, output order; later changes to those pieces are not
      // reflected in the cached list.
      if (null == m_fieldFormattingObjects)
      {
        m_fieldFormattingObjects = new ArrayList<>();
        getTimeFormatting().getFieldFormattingObjects(m_fieldFormattingObjects);
        getFieldNameFormatting().getFieldFormattingObjects(m_fieldFormattingObjects);
        getOutputFormatting().getFieldFormattingObjects(m_fieldFormattingObjects);
      }
      return m_fieldFormattingObjects;
    }
  }
}
