package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.collections.AgedObjectString;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.monitoring.AgedObjectMonitor;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerFormatterMonitoring;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;
import internal.atlaslite.jcce.util.SystemUtil;
import internal.osp.common.statistics.monitoring.PerSecond;

import java.util.Collection;
import java.util.Map;

/**
 * Gathers HTTP request statistics.
 * 
 *
 */
public class MonitorIncomingHTTP
   {
// members:
   private AgedObjectMonitor<AgedObjectString> m_agedMonitor; // Monitor all incoming web requests for monitoring and debugging
   /**
    * Fed only when a request finishes, with that request's age.
    */
   private PerSecond m_perSecond;                     // Per second calculation for http incoming requests
   private boolean m_trackFreeMemory;                 // Track free memory?
   private int m_maxFreeMemoryPercentage;             // Track max free memory percentage seen
   private int m_minFreeMemoryPercentage;             // Track min free memory percentage seen

// constructors:
   /**
    * Default constructor. Also initializes the m_agedMonitor.
    */
   public MonitorIncomingHTTP()
      {
         m_agedMonitor = new AgedObjectMonitor<AgedObjectString>("Incoming HTTP Requests", 60000L);
         m_perSecond = new PerSecond();
         m_trackFreeMemory = false;
         // Starts with the inverted range max 0 / min 100, so isFreeMemoryWellDefined() is false
         // until the first sample.
         resetFreeMemory();
      }

   /**
    * Call when an incoming request has started
    */
   public void add()
      {
         // Keyed by the current thread's name. remove() looks up by the same name, so add and
         // remove must run on the same thread.
         m_agedMonitor.add(new AgedObjectString(Thread.currentThread().getName(), ""));
         // Free memory is sampled only when a request starts, and only if tracking is enabled.
         handleTrackFreeMemory();
      }

   /**
    * Call when an incoming request has started
    * 
    * @param key identifier for the incoming request
    */
   public void add(String key)
      {
         m_agedMonitor.add(new AgedObjectString(Thread.currentThread().getName(), key));
         handleTrackFreeMemory();
      }

   /**
    * Call when the incoming web request is finished
    */
   public void remove()
      {
         AgedObjectString agedRequest = m_agedMonitor.remove(Thread.currentThread().getName());
         
         // A remove with no matching entry records nothing in the per-second rate.
         if (null != agedRequest)
            {
               m_perSecond.add(agedRequest.getAge());
            }
      }

   /**
    * Call to reset the monitoring data
    * 
    */
   public void reset()
      {
         m_agedMonitor.reset();
         m_perSecond.reset();
         resetFreeMemory();
      }

   /**
    * Internal method to reset the held free memory values.
    */
   private void resetFreeMemory()
      {
         m_maxFreeMemoryPercentage = 0;
         // The first sample overwrites both bounds. For example, a reading of 40 gives max 40 and
         // min 40.
         m_minFreeMemoryPercentage = 100;
      }

   /**
    * @return Number of total requests since start.
    */
   public long getTotalRequests()
      {
         return m_agedMonitor.getTotal();
      }

   /**
    * @return Number of total active requests.
    */
   public long getTotalActiveRequests()
      {
         return m_agedMonitor.size();
      }

   /**
    * @return Maximum number of active requests seen.
    */
   public long getMaxActiveRequests()
      {
         return m_agedMonitor.getPeakConcurrentCount();
      }

   /**
    * @return Number of times that the maximum number of active requests has been seen.
    */
   public long getMaxActiveRequestsSeenCount()
      {
         return m_agedMonitor.getPeakConcurrentCountSeen();
      }

   /**
    * @param iAgeMS Length of time (milliseconds) that an aged object must exist to consider it old.
    * @return Map of old requests.
    */
   public Map<String, Long> getSuspiciouslyOldRequests(long iAgeMS, Collection<AgedObjectString> aged)
      {
         return m_agedMonitor.getSuspiciouslyOldRequests(iAgeMS, aged);
      }

   /**
    * @return Age of oldest item in our map. 
    */
   public long getOldestAge()
      {
         return m_agedMonitor.getOldestAge();
      }

   /**
    * @return List of all aged objects associated with the incoming requests.
    */
   public Collection<AgedObjectString> getAgedObjects()
      {
         return m_agedMonitor.getAll();
      }

   /**
    * Format out aged monitor.
    * 
    * @param strJustification Justification for monitoring data.
    * @param iMediaType Media type for monitoring data.
    * @return Formatted output.
    */
   public String formatForMonitoring(String strJustification, MediaType iMediaType)
      {
         // Each output line is prefixed with the justification. The ${...} tags are filled in by
         // the formatter.
         final String DEFAULT_PER_CHAIN_FORMAT_OUTPUT = strJustification + "${DataPointTag}=${DataPointValueTag}${LineEndTag}";
         final String DEFAULT_PER_NTH_FORMAT_OUTPUT = strJustification + "${DataPointTag}.${SpectrometerNthTag}=${DataPointValueTag}${LineEndTag}";
         final String DEFAULT_PER_UNIT_FORMAT_OUTPUT = strJustification + "${DataPointTag}.${SpectrometerNthTag}.${UnitSpaceNthTag}=${DataPointValueTag}${LineEndTag}";

         return m_agedMonitor.getStatistics().format(new SpectrometerFormatterMonitoring(
                  DEFAULT_PER_CHAIN_FORMAT_OUTPUT, // Formatter for single chain aggregates
                  DEFAULT_PER_NTH_FORMAT_OUTPUT, // Formatter for nth aggregates
                  DEFAULT_PER_UNIT_FORMAT_OUTPUT, // Formatter for unit aggregates
                  iMediaType, // Data mode
                  new UnitSpaceFormatterMilliseconds())); // Unit formatter for milliseconds
      }

   /**
    * @return Current incoming requests per second.
    */
   public double getPerSecond()
      {
         return m_perSecond.getEventsPerSecond();
      }

   /**
    * Set the "per second" sampling interval.
    * @param sampleIntervalMs Rate calculation interval in milliseconds.
    */
   public void setPerSecondSamplingInterval(long sampleIntervalMs)
      {
         m_perSecond.setSamplingInterval(sampleIntervalMs);
      }

   /**
    * Get the "per second" sampling interval.
    * @return Rate calculation interval in milliseconds.
    */
   public long getPerSecondSamplingInterval()
      {
         return m_perSecond.getSamplingInterval();
      }

   /**
    * Return whether or not this object is currently tracking system memory.
    * 
    * @return m_trackFreeMemory
    */
   public boolean getTrackFreeMemory()
      {
         return m_trackFreeMemory;
      }

   /**
    * Set this object's tracking of free memory. Resets the max/min
    * free memory seen. Default is false.
    * 
    * @param mCompareMemoryPercentage Whether to track free memory
    */
   public void setTrackFreeMemory(boolean mCompareMemoryPercentage)
      {
         m_trackFreeMemory = mCompareMemoryPercentage;
         // Resets the bounds on every call, including when tracking is turned off.
         resetFreeMemory();
      }

   /**
    * Returns whether or not the free memory percentages are well-defined, i.e. at least
    * one measurement was taken since the last reset.
    * 
    * @return (getMaxFreeMemory() >= getMinFreeMemory())
    */
   public boolean isFreeMemoryWellDefined()
      {
         // Before any sample this is 0 >= 100, which is false. After a single sample of 40 it is
         // 40 >= 40, which is true.
         return getMaxFreeMemory() >= getMinFreeMemory();
      }

   /**
    * Get the maximum amount of free memory seen in the history,
    * or as reset by {@link #resetFreeMemory()} or {@link #setTrackFreeMemory(boolean)}.
    * Returns 0% if no measurement has been taken since the last reset.
    * 
    * @return The max amount of free system memory
    */
   public int getMaxFreeMemory()
      {
         return m_maxFreeMemoryPercentage;
      }

   /**
    * Get the minimum amount of free memory seen in the history,
    * or as reset by {@link #resetFreeMemory()} or {@link #setTrackFreeMemory(boolean)}.
    * Returns 100% if no measurement has been taken since the last reset.
    * 
    * @return The min amount of free system memory
    */
   public int getMinFreeMemory()
      {
         return m_minFreeMemoryPercentage;
      }

   /**
    * If {@link #m_trackFreeMemory} is set, measures the free memory percentage
    * and updates the max/min values seen.
    */
   private void handleTrackFreeMemory()
      {
         if (m_trackFreeMemory)
            {
               int ratio = SystemUtil.getFreeMemoryPercentage();
               if (m_maxFreeMemoryPercentage < ratio)
                  m_maxFreeMemoryPercentage = ratio;
               if (m_minFreeMemoryPercentage > ratio)
                  m_minFreeMemoryPercentage = ratio;
            }
      }
   }
