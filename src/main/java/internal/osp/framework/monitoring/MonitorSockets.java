package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.collections.CounterMap;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerMapFormatterMonitoring;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerPairMap;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton for gathering socket statistics for monitoring.
 * 
 * 
 */
public class MonitorSockets
   {
// data:
   public static final String COUNTER_SOCKET_CREATED_PREFIX = "SocketCreated:";      // created, followed by host and port
   public static final String COUNTER_TIMEOUT_PREFIX = "Timeout:";                  // timeout, followed by value in milliseconds
   public static final String COUNTER_EXCEPTION_PREFIX = "Exception:";               // name of exception class

   /**
    * Created eagerly. The private constructor leaves this as the only instance.
    */
   private static final MonitorSockets INSTANCE = new MonitorSockets();
   
   private CounterMap m_namedValues;                  // Special counters
   private SpectrometerPairMap m_specCreateSockets;   // Socket creation time

// methods:
   /**
    * @return The singleton instance.
    */
   public static MonitorSockets getInstance()
      {
         return INSTANCE;
      }

   /**
    * Default constructor.
    */
   private MonitorSockets()
      {
         reset();
      }

   /**
    * Resets monitoring data.
    */
   public void reset()
      {
         m_namedValues = new CounterMap();
         m_specCreateSockets = new SpectrometerPairMap(300,300);
      }

   /**
    * Increments named value by 1.
    * 
    * @param key Key to increment
    */
   public void incNamedValue(String key)
      {
         m_namedValues.inc(key);
      }

   /**
    * Increment a named event for a host and port combination.
    * 
    * @param host Host name
    * @param port Port number
    */
   public void incSocketCreated(String host, int port)
      {
         // For example, host "db1" and port 5432 give "SocketCreated:db1:5432". A null host
         // becomes "null" through string concatenation.
         m_namedValues.inc(COUNTER_SOCKET_CREATED_PREFIX + host + ":" + port);
      }

   /**
    * Increment a named event for a host and port combination, also indicating
    * that a local host creation was specified.
    * 
    * @param host Host name
    * @param port Port number
    */
   public void incSocketCreatedWithLocal(String host, int port)
      {
         // The suffix makes this a separate counter from the plain host:port key.
         m_namedValues.inc(COUNTER_SOCKET_CREATED_PREFIX + host + ":" + port + ":LocalHostSpecified");
      }

   /**
    * Increment a named event for a host address and port combination.
    * The textual IP address of the host is used as the key.
    * 
    * @param addr Host address
    * @param port Port number
    */
   public void incSocketCreated(InetAddress addr, int port)
      {
         // Any Throwable, including one from a null address, is swallowed, and that count is lost.
         try
            {
               // Keyed by textual IP. The same host counted by name and by address ends up under
               // two different keys.
               m_namedValues.inc(COUNTER_SOCKET_CREATED_PREFIX + addr.getHostAddress() + ":" + port);
            }
         catch (Throwable t)
            {
               // Supress exceptions
            }
      }

   /**
    * Increment a named event for a host address and port combination, also indicating
    * that a local host creation was specified.
    * The textual IP address of the host is used as the key.
    * 
    * @param addr Host address
    * @param port Port number
    */
   public void incSocketCreatedWithLocal(InetAddress addr, int port)
      {
         try
            {
               m_namedValues.inc(COUNTER_SOCKET_CREATED_PREFIX + addr.getHostAddress() + ":" + port + ":LocalHostSpecified");
            }
         catch (Throwable t)
            {
               // Supress exceptions
            }
      }

   /**
    * Increment a timeout value.
    * 
    * @param timeout Timeout milliseconds value
    */
   public void incTimeout(long timeout)
      {
         // Each distinct timeout value gets its own counter. For example, 5000 gives
         // "Timeout:5000".
         m_namedValues.inc(COUNTER_TIMEOUT_PREFIX + timeout);
      }

   /**
    * Increment an exception event, keyed by the exception's class name.
    * 
    * @param e Exception
    */
   public void incException(Exception e)
      {
         // Null exceptions are ignored. The key holds the fully qualified class name.
         if (null != e)
        	 m_namedValues.inc(COUNTER_EXCEPTION_PREFIX + e.getClass().getName());
      }

   /**
    * Add socket creation time.
    * 
    * @param host Host name
    * @param port Port
    * @param value Creation time
    */
   public void addCreateSocket(String host, int port, long value)
      {
         // The key here is bare "host:port" with no counter prefix.
         m_specCreateSockets.add(host + ":" + port, value);
      }

   /**
    * Add socket creation time.
    * 
    * @param addr Host address
    * @param port Port
    * @param value Creation time
    */
   public void addCreateSocket(InetAddress addr, int port, long value)
      {
         try
            {
               m_specCreateSockets.add(addr.getHostAddress() + ":" + port, value);
            }
         catch (Throwable t)
            {
               // Suppress exceptions
            }
      }

   /**
    * Get all of our named counter values in a map as a copy
    * so that iteration should not suffer from concurrent modification
    * exceptions.
    * 
    * @return Copy of our named counter values.
    */
   public Map<String,Long> getNamedValues()
      {
         // The returned map is independent of the counters. Values are read one key at a time, so
         // it is not an atomic snapshot.
         Map<String,Long> m = new HashMap<String,Long>();
         for (String key : m_namedValues.keySet())
            m.put(key, m_namedValues.get(key));
         return m;
      }
   /**
    * Get just the "socket created" values out of a generic result set.
    * 
    * @param namedValues Set of all values
    * @return Just the subset
    */
   public static Map<String,Long> getSocketCreatedNamedValues(Map<String,Long> namedValues)
      {
         return getSubset(COUNTER_SOCKET_CREATED_PREFIX, namedValues);
      }
   
   /**
    * Get just the exception values out of a generic result set.
    * 
    * @param namedValues Set of all values
    * @return Just the subset
    */
   public static Map<String,Long> getExceptionNamedValues(Map<String,Long> namedValues)
      {
         return getSubset(COUNTER_EXCEPTION_PREFIX, namedValues);
      }
   
   /**
    * Get just the timeout values out of a generic result set.
    * 
    * @param namedValues Set of all values
    * @return Just the subset
    */
   public static Map<String,Long> getTimeoutNamedValues(Map<String,Long> namedValues)
      {
         return getSubset(COUNTER_TIMEOUT_PREFIX, namedValues);
      }
   
   /**
    * Reusable method to get the subset of data for a given prefix out
    * of a generic result set.
    * 
    * @param prefix Keys of interest
    * @param namedValues Set of all values
    * @return Just the subset
    */
   private static Map<String,Long> getSubset(String prefix, Map<String,Long> namedValues)
      {
         Map<String,Long> m = new HashMap<String,Long>();
         // Matches by prefix, so the "SocketCreated:" subset also includes the
         // ":LocalHostSpecified" keys.
         for (String key : namedValues.keySet())
            if (key.startsWith(prefix))
                  m.put(key, namedValues.get(key));
         return m;
      }

   /**
    * Format out statistics.
    * 
    * @param strJustification Justification for monitoring data.
    * @param iMediaType Media type for monitoring data.
    * @return Formatted output.
    */
   public String formatForMonitoring(String strJustification, MediaType iMediaType)
      {
         // Templates for pair, chain, nth and unit aggregates. Each line is prefixed with the
         // justification, and the ${...} tags are filled in by the formatter.
         final String DEFAULT_PER_PAIR_FORMAT_OUTPUT = strJustification + "${DataPointTag}.Pair=${DataPointValueTag}${LineEndTag}";
         final String DEFAULT_PER_CHAIN_FORMAT_OUTPUT = strJustification + "${DataPointTag}.Pair.${SpectrometerChainIdxTag}=${DataPointValueTag}${LineEndTag}";
         final String DEFAULT_PER_NTH_FORMAT_OUTPUT = strJustification + "${DataPointTag}.Pair.${SpectrometerChainIdxTag}.Chain.${SpectrometerNthTag}=${DataPointValueTag}${LineEndTag}";
         final String DEFAULT_PER_UNIT_FORMAT_OUTPUT = strJustification + "${DataPointTag}.Pair.${SpectrometerChainIdxTag}.Chain.${SpectrometerNthTag}.${UnitSpaceNthTag}=${DataPointValueTag}${LineEndTag}";

         return m_specCreateSockets.format(new SpectrometerMapFormatterMonitoring(
                  DEFAULT_PER_PAIR_FORMAT_OUTPUT, // Formatter for pair aggregates
                  DEFAULT_PER_CHAIN_FORMAT_OUTPUT, // Formatter for single chain aggregates
                  DEFAULT_PER_NTH_FORMAT_OUTPUT, // Formatter for nth aggregates
                  DEFAULT_PER_UNIT_FORMAT_OUTPUT, // Formatter for unit aggregates
                  iMediaType, // Data mode
                  new UnitSpaceFormatterMilliseconds())); // Unit formatter for milliseconds
      }
   }
