package internal.osp.framework.health.check;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.util.CallerDescriptor;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.healthcheck.HealthCheckDefinitions;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckCustomPing;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;
import internal.osp.framework.health.OSPHealthCheckPing;
import internal.osp.framework.health.OSPHealthCheckPolicies;
import internal.osp.framework.health.OSPHealthCheckPolicy;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.MonitorSystemEvents;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Convenience methods for reporting equipment status within the healthcheck facility.
 */
public class OSPHealthChecker
   implements HealthCheckDefinitions
{
   /**
    * Normalizes the identifiers of health components; used by {@link #getSystemEvents}
    */

   public interface HasComponentIdNormalization
   {

       /**
        * Normalizes the specified component identifier
        * @param componentId  the identifier to be subjected to normalization
        * @return             the normalized ID
        */

      public String normalizeComponentId(String componentId);
   }

   /**
    * This is the data source for the shared audit builder. It lets system-wide and tenant audit
    * reports supply monitor data through a lambda.
    */
   private interface HasPopulateMonitorData
   {

      /**
       * Returns the monitor data map for the specified driver handle.
       * @param pHandle the driver handle
       * @return the monitor data
       */

      public Map<String , Object> populateMonitorData( DriverHandle pHandle );
   }

   public static final OSPHealthCheckPolicy NULL_POLICY = new OSPHealthCheckPolicy( "}null{", false, false, Integer.MAX_VALUE );

   private final OSPHealthCheckPolicies m_healthCheckPolicies;
   /**
    * This list is filled only in the constructor. getHealthCheckPings returns this same list, not
    * a copy.
    */
   private final Collection<OSPHealthCheckPing> m_healthCheckPings = new ArrayList<>();

   /**
    * Creates an instance of this object for the given config
    *
    * @param pConfig the config with which to associate this handler.
    */
   public OSPHealthChecker( CFGOHealthCheck pConfig )
   {
      // A null or disabled config is replaced by a default-constructed one, so the policies and
      // pings below always come from a non-null config.
      CFGOHealthCheck config = pConfig != null && pConfig.isEnabled() ? pConfig : new CFGOHealthCheck();

      //get the policies
      m_healthCheckPolicies = new OSPHealthCheckPolicies( Collections.singleton( config ) );
      // Only enabled policy nodes are added, on top of the policies built from the config itself.
      for( CFGOHealthCheckPolicy node : config.getHealthCheckPolicies() )
      {
         if( node.isEnabled() )
            m_healthCheckPolicies.add( node );
      }

      //get the pings
      for( CFGOHealthCheckCustomPing ping : config.getHealthCheckCustomPings() )
      {
         // Only enabled custom pings become ping checks.
         if( ping.isEnabled() )
            m_healthCheckPings.add( new OSPHealthCheckPing( ping ) );
      }
   }

   protected OSPHealthCheckPolicies getHealthCheckPolicies()
   {
      return m_healthCheckPolicies;
   }

   /**
    * The returned collection is the live field that the ping checks iterate.
    */
   protected Collection<OSPHealthCheckPing> getHealthCheckPings()
   {
      return m_healthCheckPings;
   }

   /**
    * Returns a report of the system events whose identifiers begin with the specified prefix.
    *
    * @param pIdentifier       the health component identifier to be used for the report
    * @param pEventPrefix      the event prefix; event identifiers that begin with this string are included
    * @param pLocale           the locale for the return message
    * @param pIdNormalizer     normalizes the component identifiers of the events; may be {@code null}
    * @param pMessageBuilder   data that regards the activity a message
    * @param pIndentLevel      the indent level for the log messages
    * <p>
    * @return the report
    */

   public static OSPHealthComponent getSystemEvents( String pIdentifier, String pEventPrefix, Locale pLocale, HasComponentIdNormalization pIdNormalizer, LogMessageBuilder pMessageBuilder, final int pIndentLevel )
   {
      StringUtil.labelTerse( pMessageBuilder, "Assemble system events", pIndentLevel );
      StringUtil.toStringTerse( pMessageBuilder, "identifier", pIdentifier, pIndentLevel+1 );

      OSPHealthComponent retVal = new OSPHealthComponent( pIdentifier );
      retVal.addStructuredDataItem( "type", "system.events" );
      // Time is in Unix seconds by truncation. For example, 12,999 ms becomes 12.
      retVal.addStructuredDataItem( "time", Long.valueOf( System.currentTimeMillis() / 1000 ) );

      // An empty monitor skips the prefix lookup. Like an empty lookup result, it returns a
      // component with only type and time items, no children and no status set here.
      if( 0 != MonitorSystemEvents.getInstance().size() )
      {
         Map<? extends String, ? extends Collection<? extends MonitoredEvent>> tmpEventsMap = MonitorSystemEvents.getInstance().getEventsByPrefix( pEventPrefix );
         if( CollectionUtil.isEmpty( tmpEventsMap ) )
            return retVal;

         for( Map.Entry<? extends String, ? extends Collection<? extends MonitoredEvent>> tmpType : tmpEventsMap.entrySet())
         {
            for( MonitoredEvent tmpEvent : tmpType.getValue() )
            {
               // Skip events at the monitored level
               if(tmpEvent.isMonitoredLevel())
                  continue;

               // The normalizer runs once per event, not once per key, and a null normalizer keeps
               // the raw key. Several events under one key become sibling children that share the
               // same identifier.
               final String tmpEventId = (pIdNormalizer == null) ? tmpType.getKey() : pIdNormalizer.normalizeComponentId( tmpType.getKey() );
               OSPHealthComponent tmpHealthComponent = new OSPHealthComponent( tmpEventId );
               // Only FUNCTIONAL_LOSS and WARNING set a status. Any other level leaves the status
               // the component was created with.
               switch ( tmpEvent.getLevel() )
               {
                  case FUNCTIONAL_LOSS:
                     tmpHealthComponent.setStatus(OSPHealthComponent.Status.FAILED);
                     break;
                  case WARNING:
                     tmpHealthComponent.setStatus(OSPHealthComponent.Status.WARNING);
                     break;
               }

               // Only an "exception" entry holding a Throwable becomes a nested child. An
               // "exception" entry of any other type is added as ordinary structured data.
               for( Map.Entry<? extends String , ? extends Object> tmpStructuredData : tmpEvent.getStructuredData().entrySet() )
               {
                  // Handle exception
                  if( "exception".equals( tmpStructuredData.getKey() ) && tmpStructuredData.getValue() instanceof Throwable )
                     tmpHealthComponent.addHealthComponent( createExceptionComponent( (Throwable) tmpStructuredData.getValue() ) );

                  // Other data
                  else
                     tmpHealthComponent.addStructuredDataItem( tmpStructuredData.getKey(), tmpStructuredData.getValue() );
               }

               // Simplify event types created by configuration validation
               if (null != tmpEvent.getType())
               {
                  String tmpAssemblyType = tmpEvent.getType();
                  // Any type ending in ".config.validation" is collapsed to the bare
                  // "config.validation". For example, "a.b.config.validation" becomes
                  // "config.validation".
                  if( tmpAssemblyType.endsWith( ".config.validation" ) )
                     tmpAssemblyType = "config.validation";

                  tmpHealthComponent.addStructuredDataItem( "type", tmpAssemblyType );
               }

               // Add (Unix) time and compressed event count information
               if( 1 >= tmpEvent.getOccurrenceCount() )
                  tmpHealthComponent.addStructuredDataItem("time", Long.valueOf(tmpEvent.getCreationTime() / 1000));
               else
               {
                  // The count 0 and count 1 case reports only the creation time. With a repeated
                  // event, a creation time of 10,000 ms, 3 occurrences and a last time of 70,000
                  // ms give time 10, count 3 and last 70.
                  tmpHealthComponent.addStructuredDataItem("time", Long.valueOf(tmpEvent.getCreationTime() / 1000));
                  tmpHealthComponent.addStructuredDataItem("count", Long.valueOf(tmpEvent.getOccurrenceCount()));
                  tmpHealthComponent.addStructuredDataItem("last", Long.valueOf(tmpEvent.getLastOccurrenceTime() / 1000));
               }

               // Add descriptions
               for( String tmpComment : tmpEvent.getComments() )
                  tmpHealthComponent.addDescription(tmpComment);

               retVal.addHealthComponent( tmpHealthComponent );
            }
         }
      }

      return retVal;
   }

   /**
    * Creates the health component for the specified exception.
    * @param pThrowable the exception
    * @return the health component
    */

   protected static OSPHealthComponent createExceptionComponent( Throwable pThrowable )
   {
      // Configure exception output
      final OSPHealthComponent tmpRetVal = new OSPHealthComponent( "exception" );
      // Exception components are always FAILED. Each cause in the chain adds one nested child
      // below its parent.
      tmpRetVal.setStatus( OSPHealthComponent.Status.FAILED );
      // The type item holds the fully qualified class name, such as "java.io.IOException".
      tmpRetVal.addStructuredDataItem( "type", pThrowable.getClass().getName() );

      // Exception message
      if( StringUtil.isDefined( pThrowable.getMessage()) )
         tmpRetVal.addStructuredDataItem( "message", pThrowable.getMessage() );

      // Exception stack
      final String tmpTopOfStack = StackUtil.getTopOfStack( pThrowable );
      if( StringUtil.isDefined( tmpTopOfStack ) )
         tmpRetVal.addStructuredDataItem( "location", tmpTopOfStack );

      // Nested Exceptions
      if( pThrowable.getCause() != null )
         tmpRetVal.addHealthComponent( createExceptionComponent( pThrowable.getCause() ) );

      // Finished output
      return tmpRetVal;
   }

   /**
    * Returns a report for the incoming HTTP requests of the system.
    * <p>
    *
    * @param pIdentifier the health component identifier to be used for the report
    *
    * @param pIncomingHttpMonitor the incoming http monitor
    * @param pLocale The locale (can be null)
    * @param pLogMessageBuilder data that regards the activity a message
    * @param pIndentLevel      The indent level for the log messages
    *
    * @return the report
    */

   public static OSPHealthComponent healthCheckHttpIn( String pIdentifier, MonitorIncomingHTTP pIncomingHttpMonitor, Locale pLocale, LogMessageBuilder pLogMessageBuilder, final int pIndentLevel )
   {
      StringUtil.labelTerse( pLogMessageBuilder, "Examine HTTP request data", pIndentLevel );
      StringUtil.toStringTerse( pLogMessageBuilder, "Identifier", pIdentifier, pIndentLevel+1 );

      // The threshold passed to the monitor is 2*60*1000 = 120,000 ms, that is, two minutes.
      final long tmpSuspiciouslyOldRequestsThreshold = 2*60*1000;
      OSPHealthComponent tmpRetVal = new OSPHealthComponent( pIdentifier );
      tmpRetVal.addStructuredDataItem( "type", "incoming.http" );


      // The map must hold "oldest", "youngest" and "count". Each value is unboxed to a long, so a
      // missing entry throws NullPointerException.
      Map<String, Long> tmpSuspiciouslyOldResults = pIncomingHttpMonitor.getSuspiciouslyOldRequests( tmpSuspiciouslyOldRequestsThreshold, null );
      long tmpOldestStartTime = tmpSuspiciouslyOldResults.get( "oldest" );
      long tmpYoungestStartTime = tmpSuspiciouslyOldResults.get( "youngest" );
      long tmpNumOldRequests = tmpSuspiciouslyOldResults.get( "count" );
      // With no old requests, the component carries only its type, with no status, count or
      // description.
      if( 0 != tmpNumOldRequests )
      {
         // Start times are converted from milliseconds to seconds by truncation. For example,
         // 1,234,567 ms becomes 1,234.
         final long tmpOldestSeconds = tmpOldestStartTime / 1000;
         final long tmpYoungestSeconds = tmpYoungestStartTime / 1000;
         tmpRetVal.addStructuredDataItem( "count", Long.valueOf( tmpNumOldRequests ) );
         tmpRetVal.addStructuredDataItem( "time", Long.valueOf( tmpOldestSeconds ) );

         // Both the many-request case and the single-request case are warnings. Only the
         // many-request case adds "last", which holds the youngest start in seconds.
         if( 1 < tmpNumOldRequests )
         {
            tmpRetVal.setStatus( OSPHealthComponent.Status.WARNING );
            tmpRetVal.addStructuredDataItem( "last", Long.valueOf( tmpYoungestSeconds ) );

            tmpRetVal.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.15940", pLocale, "" + tmpNumOldRequests, "" + tmpOldestSeconds, "" + tmpYoungestSeconds ) );
         }
         else if( 1 == tmpNumOldRequests )
         {
            tmpRetVal.setStatus( OSPHealthComponent.Status.WARNING );
            tmpRetVal.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.15945", pLocale, "" + tmpOldestSeconds ) );
         }
      }

      return tmpRetVal;
   }

   /**
    * Returns the report data for the specified pings.
    * @param pIdentifier      the component identifier the health component
    * @param pPings           the pings
    * @param pHostNameVerify  implements a callback method to custom-handle mismatches between the requested URL hostname and the hostname of the server presenting the certificate(s)
    * @param pSocketFactory   implements the ability to build SSL/TLS involved sockets
    * @param pLocale          the locale for any message return
    * @param pForce           {@code true}&rarr;force ping regardless of elapsed interval time; {@code false}&rarr;honor elapsed interval time
    * @param pMessageBuilder  data that regards the activity a message
    * @param pIndentLevel     the indent level for the log messages
    * @return the report data or {@code null} if none are to be reported
    */

   public static OSPHealthComponent healthCheckPings( final String pIdentifier, final Collection<? extends OSPHealthCheckPing> pPings, final HostnameVerifier pHostNameVerify, final SSLSocketFactory pSocketFactory, final Locale pLocale, final boolean pForce, final LogMessageBuilder pMessageBuilder, final int pIndentLevel )
   {
      //any pings?
      OSPHealthComponent retVal = null;
      // A null or empty ping collection returns null, not an empty container. Callers test for
      // null before adding the result.
      if( !CollectionUtil.isEmpty( pPings ) )
      {
         StringUtil.messageTerse( pMessageBuilder, "Examining configured custom pings", pIndentLevel );

         // The two resolution texts are looked up once and reused for every ping.
         final String resolutionConfig = ResourceManager.getInstance().
            getString( OSPContext.getOSPContext(), "OSPENDUSER.16065", pLocale );
         final String resolutionPKIX = ResourceManager.getInstance().
            getString( OSPContext.getOSPContext(), "OSPENDUSER.16066", pLocale );

         //root container for child components
         retVal = new OSPHealthComponent( pIdentifier );
         retVal.addStructuredDataItem( "type", "custom.pings" );

         //check each ping
         for( final OSPHealthCheckPing ping : pPings )
         {
            //prevent concurrent ping requests
            try( ReadWriteLock.LockState tmpLockState = ping.lock() )
            {
               //start the component
               final OSPHealthComponent pingComp = new OSPHealthComponent( ping.getUrl() );
               // The ping's lock is held for the whole of this body, including the request. It is
               // released by try-with-resources even when an exception escapes.
               pingComp.addStructuredDataItem( "httpMethod", ping.getMethod().toXml() );

               //if not forcing the request, is this a valid time?
               if( !pForce && !ping.isTimeToIssueRequest() )
               {
                  StringUtil.toStringTerse( pMessageBuilder, "Ping to", ping.getUrl(), pIndentLevel+1 );
                  StringUtil.toStringTerse( pMessageBuilder, "Interval elapsed", ping.isTimeToIssueRequest(), pIndentLevel+2 );
                  StringUtil.messageTerse( pMessageBuilder, "Reporting data from last request", pIndentLevel+2 );
                  // Start time and duration are those of the last completed request, as stored by
                  // setRequestResult.
                  pingComp.addStructuredDataItem( "time", Long.valueOf( ping.getLastRequestStartTime() / 1000 ) );
                  pingComp.addStructuredDataItem( "milliseconds", Long.valueOf( ping.getLastRequestElapsedTime() ) );
                  // This is the cached branch, and it rebuilds the report from the stored result.
                  // A positive status code is shown as httpStatus with the 16055 description. A
                  // status of 0 or below gets the 16060 description, and the PKIX resolution is
                  // chosen only in that case.
                  if( !ping.wasLastRequestSuccess() )
                  {
                     pingComp.setStatus( OSPHealthComponent.Status.FAILED );
                     String resolution = resolutionConfig;
                     // The stored exception is checked only when no HTTP status was recorded. This
                     // mirrors the live branch, where an exception is stored only from the catch
                     // block with a status of 0.
                     if (ping.getLastRequestStatusCode() > 0)
                     {
                        pingComp.addStructuredDataItem("httpStatus", Integer.valueOf(ping.getLastRequestStatusCode()));
                     }
                     else if(null != ping.getLastRequestException()
                           && ping.getLastRequestException() instanceof SSLHandshakeException
                           && null != ping.getLastRequestException().getMessage()
                           && ping.getLastRequestException().getMessage().contains("PKIX path building failed"))
                     {
                        resolution = resolutionPKIX;
                     }
                     if (ping.getLastRequestStatusCode() <= 0)
                     {
                        pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16060", pLocale, ping.getUrl(), Integer.toString( ping.getLastRequestStatusCode() ) ) );
                        pingComp.addResolution(resolution);
                     }
                     else
                     {
                        pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16055", pLocale, ping.getUrl(), Integer.toString( ping.getLastRequestStatusCode() ) ) );
                        pingComp.addResolution(resolution);
                     }
                  }
                  else
                  {
                     pingComp.setStatus( OSPHealthComponent.Status.PASSED );
                     pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16070", pLocale, ping.getUrl(), Integer.toString( ping.getLastRequestStatusCode() ) ) );
                  }

                  retVal.addHealthComponent( pingComp );
               }

               //perform the request
               else
               {
                  StringUtil.toStringTerse( pMessageBuilder, "Ping to", ping.getUrl(), pIndentLevel+1 );
                  StringUtil.toStringTerse( pMessageBuilder, "Force", pForce, pIndentLevel+2 );
                  StringUtil.toStringTerse( pMessageBuilder, "Interval elapsed", ping.isTimeToIssueRequest(), pIndentLevel+2 );
                  // The status stays 0 when the request throws anything other than HttpException.
                  // A status of 0 is treated as "no HTTP status": it is never added as httpStatus,
                  // and it selects the 16060 description in the cached branch.
                  int httpStatus = 0;
                  String message = null;
                  // Elapsed time comes from nanoTime, which is monotonic, while the reported start
                  // comes from the wall clock. For example, 250,000,000 ns between start and end
                  // is recorded as 250 ms.
                  final long nsStartTime = System.nanoTime();
                  final long msStartTime = System.currentTimeMillis(); // wall clock, as "time" and the interval read it
                  try
                  {
                     HttpRequest<String> httpRequest = null;
                     // This is 0 only until the request returns or throws HttpException, and both
                     // paths set it before the duration is computed.
                     long nsEndTime = 0;
                     try
                     {
                        //perform the request
                        httpRequest = new HttpRequest<>( ping.getMethod(), ping.getUrl(), null, pSocketFactory, pHostNameVerify );
                        httpRequest.setConnectTimeout( ping.getConnectTimeout() );
                        httpRequest.setReadTimeout( ping.getReadTimeout() );
                        httpRequest.setLogMessageBuilder( pMessageBuilder );
                        httpRequest.setLogIndentLevel( pIndentLevel + 2 );
                        httpRequest.issue();

                        //update time
                        nsEndTime = System.nanoTime();

                        //the status
                        httpStatus = httpRequest.getHttpStatus();
                     }
                     catch( final HttpException e )
                     {
                        // HttpExceptions are assumed to be related to HTTP status codes

                        //update time
                        nsEndTime = System.nanoTime();

                        //the status
                        httpStatus = e.getHttpStatus();

                        // An HttpException is not a failure by itself. Execution falls through to
                        // the success-code check below, so a status that the ping lists as a
                        // success code is still reported as PASSED.
                        StringUtil.toStringTerse( pMessageBuilder, "HTTP error status", httpStatus, pIndentLevel+2 );

                        // An empty exception message is stored as null, the same as no message.
                        if (StringUtil.isDefined(e.getMessage()))
                           message = e.getMessage();
                        else
                           message = null;
                     }

                     //was the status in the desired range?
                     if( !ping.isSuccessStatusCode( httpStatus ) )
                     {
                        // Success is decided by the ping's own success codes, not by a fixed
                        // range. The same status therefore passes for one ping and fails for
                        // another.
                        StringUtil.messageTerse( pMessageBuilder, "Request status not in success codes", pIndentLevel+2 );

                        //record the result
                        ping.setRequestResult( msStartTime, ( nsEndTime - nsStartTime ) / 1000000, httpStatus, message, null );

                        pingComp.setStatus( OSPHealthComponent.Status.FAILED );
                        pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16055", pLocale, ping.getUrl(), Integer.toString( httpStatus ) ) );
                        pingComp.addResolution(resolutionConfig);
                     }

                     //success
                     else
                     {
                        StringUtil.messageTerse( pMessageBuilder, "Request status indicates success", pIndentLevel+2 );

                        //record the result
                        ping.setRequestResult( msStartTime, ( nsEndTime - nsStartTime ) / 1000000, httpStatus, message, null );

                        pingComp.setStatus( OSPHealthComponent.Status.PASSED );
                        pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16070", pLocale, ping.getUrl(), Integer.toString( httpStatus ) ) );
                     }
                  }
                  catch( Throwable t )
                  {
                     //update time
                     final long nsEndTime = System.nanoTime();

                     //record the result
                     ping.setRequestResult( msStartTime, ( nsEndTime - nsStartTime ) / 1000000, 0, t.toString(), t );

                     // An exception that is not an HttpException is stored together with the
                     // ping's result. This is what lets the cached branch later recognise a PKIX
                     // failure.
                     StringUtil.toStringTerse( pMessageBuilder, "Error making request", t.toString(), pIndentLevel+2 );
                     //error
                     pingComp.addHealthComponent( createExceptionComponent( t ) );
                     pingComp.setStatus( OSPHealthComponent.Status.FAILED );
                     pingComp.addDescription( ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16060", pLocale, ping.getUrl(), t.toString() ) );
                     // PKIX failures are recognised only by an SSLHandshakeException whose message
                     // contains "PKIX path building failed". Any other handshake or connection
                     // error gets the configuration resolution.
                     String resolution = resolutionConfig;
                     if (t instanceof SSLHandshakeException
                           && null != t.getMessage() && t.getMessage().contains("PKIX path building failed"))
                        resolution = resolutionPKIX;

                     pingComp.addResolution(resolution);
                  }

                  // The httpStatus item is added only for positive codes. Exceptions other than
                  // HttpException leave it out.
                  if( httpStatus > 0 )
                     pingComp.addStructuredDataItem( "httpStatus", Integer.valueOf( httpStatus ) );
                  // These values are read back from the ping rather than from local variables.
                  // Every path above must call setRequestResult before reaching this point, or the
                  // previous request's start time and duration would be reported.
                  pingComp.addStructuredDataItem( "time", Long.valueOf( ping.getLastRequestStartTime() / 1000 ) );
                  pingComp.addStructuredDataItem( "milliseconds", Long.valueOf( ping.getLastRequestElapsedTime() ) );
                  retVal.addHealthComponent( pingComp );
               }
            }//ping lock
         }//loop through the pings

         // A container left without children is also returned as null.
         if( CollectionUtil.isEmpty( retVal.getHealthComponents() ) )
            retVal = null;
      }

      return retVal;
   }

   /**
    * Returns the new health check policy based on the specified base config and the configs for the providers.
    * @param pBaseConfig        the base configuration from which to aggregate the common configuration
    * @param pProviderConfigs   the configs from which to aggregate the provider configuration; pass {@code null} or an empty collection to simply construct a new object from the base config
    * @return the new object with the aggregated configuration
    */

   public static OSPHealthCheckPolicies loadHealthCheckPolicy( final CFGOHealthCheck pBaseConfig, final Iterable<? extends CFGOHealthCheck> pProviderConfigs )
   {
      OSPHealthCheckPolicies retVal;

      // The base config comes first, followed by the provider configs. The policy nodes added
      // below come from the base config only, and pBaseConfig must not be null.
      if( null != pProviderConfigs )
         retVal = new OSPHealthCheckPolicies( CollectionUtil.aggregate( Collections.singleton( pBaseConfig ), pProviderConfigs ) );
      else
         retVal = new OSPHealthCheckPolicies( Collections.singleton( pBaseConfig ) );

      for( CFGOHealthCheckPolicy node : pBaseConfig.getHealthCheckPolicies() )
      {
         if( node.isEnabled() )
            retVal.add( node );
      }

      return retVal;
   }

   /**
    * Returns the custom ping health checks for the specified configuration items.
    * @param pBaseConfig the custom ping configuration items
    * @return the custom ping health checks
    */

   public static Collection<? extends OSPHealthCheckPing> loadCustomPings( final Collection<? extends CFGOHealthCheckCustomPing> pBaseConfig )
   {
      Collection<OSPHealthCheckPing> retVal;

      // A null or empty input returns Collections.emptyList(), which cannot be added to. Otherwise
      // the list is sized to the whole input, disabled entries included.
      if( !CollectionUtil.isEmpty(pBaseConfig) )
      {
         retVal = new ArrayList<>( pBaseConfig.size() );
         for( final CFGOHealthCheckCustomPing ping : pBaseConfig )
         {
            if( ping.isEnabled() )
               retVal.add( new OSPHealthCheckPing( ping ) );
         }
      }
      else
         retVal = Collections.emptyList();

      return retVal;
   }

   /**
    * Returns a report for the system state.
    *
    * @param pLocale The locale (can be null)
    * @param pLogMessageBuilder data that regards the activity a message
    * @param pIndentLevel      The indent level for the log messages
    *
    * @return the report
    */

   public OSPHealthComponent getHealth( Locale pLocale, LogMessageBuilder pLogMessageBuilder, final int pIndentLevel )
   {
      StringUtil.messageTerse( pLogMessageBuilder, "Starting system health check", pIndentLevel );

      // get health components
      List<OSPHealthComponent> tmpSubComponents = new ArrayList<>();
      // Any exception thrown here, including one from a policy lookup, stops the remaining checks.
      // Components gathered before the exception are kept, and a FAILED component is appended
      // after them.
      try
      {
         // get the policies
         OSPHealthCheckPolicy tmpSystemEventsPolicy = getHealthCheckPolicies().get( "osp.system.events" );
         OSPHealthCheckPolicy tmpCustomPingsPolicy = getHealthCheckPolicies().get( "osp.custom.pings" );
         OSPHealthCheckPolicy tmpIncomingHttpPolicy = getHealthCheckPolicies().get( "osp.incoming.http" );
         OSPHealthCheckPolicy tmpAuditPolicy = getHealthCheckPolicies().get( "osp.audit.status" );

         // get the health data
         if( tmpSystemEventsPolicy.forHealthCheck() )
         {
            OSPHealthComponent tmpSystemEvents = getSystemEvents( "osp.system.events", "osp.system.events", pLocale, null, pLogMessageBuilder, pIndentLevel+1 );
            if( null != tmpSystemEvents )
               tmpSubComponents.add( tmpSystemEvents );
         }
         if( tmpIncomingHttpPolicy.forHealthCheck() )
         {
          OSPHealthComponent tmpIncomingHttp = healthCheckHttpIn( "osp.incoming.http", OSPContext.getOSPContext().getIncomingHTTPMonitor(), pLocale, pLogMessageBuilder, pIndentLevel+1 );
          if( null != tmpIncomingHttp )
          tmpSubComponents.add( tmpIncomingHttp );
         }
         if( tmpCustomPingsPolicy.forHealthCheck() )
         {
            // getHealth always passes pForce as true, so the interval check in healthCheckPings is
            // bypassed. Every health report issues a live request to each enabled ping, and the
            // cached-result branch is never taken from here.
            OSPHealthComponent tmpPings = healthCheckPings( "osp.custom.pings", getHealthCheckPings(), HttpsURLConnection.getDefaultHostnameVerifier(), OSPContext.getOSPContext().getTrust().getSocketFactory(), pLocale, true, pLogMessageBuilder, pIndentLevel+1 );
            if( null != tmpPings )
               tmpSubComponents.add( tmpPings );
         }
         if( tmpAuditPolicy.forHealthCheck() )
         {
            OSPHealthComponent tmpAuditData = healthCheckAudit(pLogMessageBuilder, pIndentLevel+1);
            if (tmpAuditData != null)
               tmpSubComponents.add(tmpAuditData);
         }
      }
      // unexpected error, report for the facility
      catch( Throwable t )
      {
         StackUtil.logThrowable( pLogMessageBuilder, "Unexpected error while performing OSP health check", t, pIndentLevel+1 );
         String tmpIdentifier = "Health report is unavailable or incomplete.";
         String tmpObjectName = "identity provider";
         String tmpMsg = t.getMessage();
         if( null == tmpMsg )
            tmpMsg = t.toString();

         //health component
         OSPHealthComponent tmpHealthComponent = new OSPHealthComponent( tmpIdentifier );
         tmpHealthComponent.setStatus( OSPHealthComponent.Status.FAILED );
         // A null message falls back to toString, and the text is passed through XMLUtil.fixForXML
         // before it goes into the description.
         tmpHealthComponent.addDescription( "The following error occurred during health reporting: " + XMLUtil.fixForXML( tmpMsg ) );
         tmpHealthComponent.addResolution( "Fix the cause of the error and restart the " + tmpObjectName + "." );
         tmpSubComponents.add( tmpHealthComponent );

         StringUtil.toString( pLogMessageBuilder, "Health reporting not available", t, pIndentLevel+1 );
      }

      //components
      StringUtil.toString( pLogMessageBuilder, "Total number of system health components", tmpSubComponents.size(), pIndentLevel+1 );
      // The root reuses the identifier "osp.system.events", which is also the identifier of its
      // system-events child, and it is typed as "system".
      final OSPHealthComponent retVal = new OSPHealthComponent( "osp.system.events" );
      retVal.addStructuredDataItem( "type", "system" );
      retVal.addHealthComponents( tmpSubComponents );

      //all done
      return retVal;
   }

   /**
    * Returns the reportable infrastructure items of the framework.
    * @param pLocale            the locale for any message return
    * @param pLogMessageBuilder  data that regards the activity a message
    * @param pIndentLevel       the indent level for the log messages
    * @return the infrastructure report; the health components have been aggregated under a common parent
    */

   public OSPHealthComponent getHeartbeat( Locale pLocale, LogMessageBuilder pLogMessageBuilder, final int pIndentLevel )
   {
      StringUtil.messageTerse( pLogMessageBuilder, "Starting system heartbeat", pIndentLevel );

      Collection<OSPHealthComponent> tmpComponents = new ArrayList<>();

      //any unexpected errors?
      try
      {
         // get the policies
         final OSPHealthCheckPolicy tmpSystemEventsPolicy = getHealthCheckPolicies().get( "osp.system.events" );
         // The heartbeat has no audit check. It looks up only these three policies and consults
         // their heartbeat flags.
         final OSPHealthCheckPolicy tmpCustomPingsPolicy = getHealthCheckPolicies().get( "osp.custom.pings" );
         final OSPHealthCheckPolicy tmpIncomingHttpPolicy = getHealthCheckPolicies().get( "osp.incoming.http" );

         //get the health data
         if( tmpSystemEventsPolicy.forHeartBeat() )
         {
            OSPHealthComponent tmpSystemEvents = getSystemEvents( "osp.system.events", "osp.system.events", pLocale, null, pLogMessageBuilder, pIndentLevel+1 );
            // System events and incoming HTTP are included only when their status is not PASSED,
            // so a quiet heartbeat contains no child for them.
            if (null != tmpSystemEvents && tmpSystemEvents.getStatus() != OSPHealthComponent.Status.PASSED)
               tmpComponents.add( tmpSystemEvents );
         }
         if( tmpIncomingHttpPolicy.forHeartBeat() )
         {
          OSPHealthComponent tmpIncomingHttp = healthCheckHttpIn( "osp.incoming.http", OSPContext.getOSPContext().getIncomingHTTPMonitor(), pLocale, pLogMessageBuilder, pIndentLevel+1 );
          if (null != tmpIncomingHttp && tmpIncomingHttp.getStatus() != OSPHealthComponent.Status.PASSED)
             tmpComponents.add( tmpIncomingHttp );
         }
         if( tmpCustomPingsPolicy.forHeartBeat() )
         {
            // The heartbeat also forces every ping. Unlike the system-events and incoming-HTTP
            // results, the pings container is added whatever its status, as long as it is not
            // null.
            OSPHealthComponent tmpCustomPing = healthCheckPings( "osp.custom.pings", getHealthCheckPings(), HttpsURLConnection.getDefaultHostnameVerifier(), OSPContext.getOSPContext().getTrust().getSocketFactory(), pLocale, true, pLogMessageBuilder, pIndentLevel+1 );
            if( null != tmpCustomPing )
               tmpComponents.add( tmpCustomPing );
         }
      }
      //report the error
      catch( final Throwable t )
      {
         //identifier
         String tmpIdentifier = "Unexpected error while performing heartbeat health check";
         OSPHealthComponent tmpHealthComponent;
         // The localized identifier is used when the resource lookup returns a message. Otherwise
         // the English default above is kept.
         String tmpMsg = ResourceManager.getInstance().getString( OSPContext.getOSPContext(), "OSPENDUSER.16000", pLocale );
         if( null != tmpMsg )
            tmpIdentifier = tmpMsg;
         tmpHealthComponent = new OSPHealthComponent( tmpIdentifier );
         tmpMsg = t.getLocalizedMessage();
         if( null == tmpMsg )
         {
            tmpMsg = t.toString();
            if( null == tmpMsg )
               tmpMsg = CallerDescriptor.stackTraceToDisplayString( t );
         }

         //health component
         tmpHealthComponent.setStatus( OSPHealthComponent.Status.FAILED );
         tmpHealthComponent.addDescription( tmpMsg );
         tmpComponents.add( tmpHealthComponent );
      }//error handler

      //all done
      final OSPHealthComponent retVal = new OSPHealthComponent( "osp.system.events" );
      // Unlike getHealth, the heartbeat root has no "type" item, and it has no children when
      // nothing was added.
      if( !CollectionUtil.isEmpty( tmpComponents ) )
      {
         for( OSPHealthComponent tmpComponent : tmpComponents )
            retVal.addHealthComponent( tmpComponent );
      }
      return retVal;
   }

   /**
    * Returns a report for the tenant keys.
    * @param pTenant  the tenant
    * @param pWarnLeafCertExpirationInDays    days from current evaluation time at which the health
    *                                         report should raise a warning to signal that the
    *                                         leaf certificate is about to expire
    * @return the report data
    */

   public static OSPHealthComponent healthCheckKeys( final OSPTenant pTenant, final int pWarnLeafCertExpirationInDays )
   {
      final OSPHealthComponent retVal = new OSPHealthComponent( "tenant.keys" );
      retVal.addStructuredDataItem( "type", "keys" );
      // The tenant must not be null. A null key library yields a FAILED component with no key
      // children.
      final KeyLibrary tmpKeyLib = pTenant.getKeyLibrary();

      // No keys
      if( null == tmpKeyLib )
      {
         retVal.addDescription( "No keys are available for tenant; configuration is invalid." );
         retVal.setStatus( OSPHealthComponent.Status.FAILED );
      }
      // Keys
      else
      {
         // One timestamp is shared by all five keys, so every certificate is judged against the
         // same instant.
         final long tmpCurrentEvaluationTimeInMillSecs = System.currentTimeMillis();
         addKeyData( retVal, "internal.osp.framework.signing-pk", "internal.osp.framework.signing-cert", "signing", "signing", true, pWarnLeafCertExpirationInDays, tmpCurrentEvaluationTimeInMillSecs, tmpKeyLib );
         addKeyData( retVal, "internal.osp.framework.enc-pk", "internal.osp.framework.enc-cert", "encryption", "encryption", true, pWarnLeafCertExpirationInDays, tmpCurrentEvaluationTimeInMillSecs, tmpKeyLib );
         // The TLS client key and both rolled keys are optional, so their absence adds nothing to
         // the report. The signing and encryption keys are required.
         addKeyData( retVal, "internal.osp.framework.ssl-pk", "internal.osp.framework.ssl-cert", "clientTLS", "TLS client", false, pWarnLeafCertExpirationInDays, tmpCurrentEvaluationTimeInMillSecs, tmpKeyLib );
         addKeyData( retVal, "internal.osp.framework.signing-pk-aged", "internal.osp.framework.signing-cert-aged", "rolled-signing", "rolled signing", false, pWarnLeafCertExpirationInDays, tmpCurrentEvaluationTimeInMillSecs, tmpKeyLib );
         addKeyData( retVal, "internal.osp.framework.enc-pk-aged", "internal.osp.framework.enc-cert-aged", "rolled-encryption", "rolled encryption", false, pWarnLeafCertExpirationInDays, tmpCurrentEvaluationTimeInMillSecs, tmpKeyLib );
      }

      return retVal;
   }

   /**
    * Adds the key data for the specified key.
    * @param pHealthComponent the health component to which the child key health component will be added
    * @param pKeyAlias        the key alias
    * @param pCertLabel       the associated certificate label
    * @param pCompId          the component ID for the key component
    * @param pPurpose         the key purpose (e.g. "signing")
    * @param pNecessary       {@code true}&rarr;key/certificate must exist; {@code false}&rarr;not an error if
    *                         they do not exist
    * @param pWarnLeafCertExpirationInDays    days from current evaluation time at which the health
    *                                         report should raise a warning to signal that the
    *                                         leaf certificate is about to expire
    * @param pCurrentEvaluationTimeInMillSecs the current time in millisecs used for the evaluation
    * @param pKeyLib          the key library for tenant keys
    */

   private static void addKeyData( final OSPHealthComponent pHealthComponent, final String pKeyAlias, final String pCertLabel, final String pCompId, final String pPurpose, final boolean pNecessary, final int pWarnLeafCertExpirationInDays, final long pCurrentEvaluationTimeInMillSecs, final KeyLibrary pKeyLib )
   {
      // The private key
      final Key tmpKey = pKeyLib.getKey( pKeyAlias );
      OSPHealthComponent tmpHealthKeyComponent = new OSPHealthComponent( pCompId );
      // The "exists" item survives only when the key is present. If a necessary key is missing,
      // the component is rebuilt below, so the FAILED component carries no "exists" item. A
      // missing optional key adds no child at all.
      tmpHealthKeyComponent.addStructuredDataItem( "exists", Boolean.valueOf(tmpKey != null) );

      // Private key exists
      if( tmpKey != null )
         // Add certificate info
         addCertificateData( tmpHealthKeyComponent, pCertLabel, pPurpose, pWarnLeafCertExpirationInDays, pCurrentEvaluationTimeInMillSecs, pKeyLib );

      // Private key does not exist
      else
         // Necessary key does not exist
         if( pNecessary )
         {
            // Reset health component to be an error
            tmpHealthKeyComponent = new OSPHealthComponent( pCompId );
            tmpHealthKeyComponent.setStatus( OSPHealthComponent.Status.FAILED );
            tmpHealthKeyComponent.addDescription( "Required " + pPurpose + " key is not available." );
         }
         else
            return;

      // Add key component to root component
      pHealthComponent.addHealthComponent( tmpHealthKeyComponent );
   }

   /**
    * Adds the certificate information for the specified certificate; a missing certificate marks the key as failed.
    * @param pHealthKeyComponent the health component for the key to which the certificate health component will be added
    * @param pCertLabel            the certificate label
    * @param pPurpose              the key purpose (e.g. "signing")
    * @param pWarnLeafCertExpirationInDays    days from current evaluation time at which the health
    *                                         report should raise a warning to signal that the
    *                                         leaf certificate is about to expire
    * @param pCurrentEvaluationTime the current time in millisecs used for the evaluation
    * @param pKeyLib               the keylibrary for the keys for this tenant
    */

   private static void addCertificateData( final OSPHealthComponent pHealthKeyComponent, final String pCertLabel, final String pPurpose, final int pWarnLeafCertExpirationInDays, final long pCurrentEvaluationTime, final KeyLibrary pKeyLib )
   {
      // Get certificate for key
      X509Certificate tmpCertificate = (X509Certificate) pKeyLib.getCertificate(pCertLabel);
      // Key has a certificate
      if( tmpCertificate != null )
      {
         OSPHealthComponent tmpHealthCertComponent = new OSPHealthComponent( "certificate" );

         tmpHealthCertComponent.addStructuredDataItem( "subject", tmpCertificate.getSubjectDN().toString() );
         final long tmpValidityInMillSecs = (tmpCertificate.getNotAfter().getTime() - pCurrentEvaluationTime);
         // Whole days are counted with truncating division by 86,400,000 ms. For example, 36 hours
         // left gives 1 day and 23 hours left gives 0 days. A certificate with 0 whole days left
         // is still valid and gets a warning whenever the threshold is 0 or more.
         final long tmpValidityInDays = (tmpValidityInMillSecs / (24 * 60 * 60 * 1000));
         // Certificate expired
         if( tmpValidityInMillSecs <= 0 )
         {
            // A certificate counts as expired once its notAfter time is at or before the
            // evaluation time. Expired certificates carry "expired" instead of "validity".
            tmpHealthCertComponent.addStructuredDataItem( "expired", Boolean.TRUE );
            tmpHealthCertComponent.setStatus( OSPHealthComponent.Status.FAILED );
         }
         // Expiration in the future
         else
         {
            tmpHealthCertComponent.addStructuredDataItem( "validity", Long.valueOf( tmpValidityInDays ) );
            // Certificate close to expiration
            if( tmpValidityInDays <= pWarnLeafCertExpirationInDays )
            {
               // The threshold is inclusive. With a threshold of 30, a certificate with exactly 30
               // whole days left is a WARNING and one with 31 days left is PASSED.
               final String tmpDescription = "Public key certificate for the " + pPurpose + " key expires in " + tmpValidityInDays + " days.";
               tmpHealthCertComponent.setStatus( OSPHealthComponent.Status.WARNING );
               tmpHealthCertComponent.addDescription( tmpDescription );
            }
            // Certificate OK
            else
               tmpHealthCertComponent.setStatus( OSPHealthComponent.Status.PASSED );
         }
         pHealthKeyComponent.addHealthComponent( tmpHealthCertComponent );
      }
      // Key does not have a public key certificate
      else
      {
         // Set the health of the key to be an error
         final String tmpDescription = "No public key certificate for the " + pPurpose + " key was found.";
         // A key without a certificate fails the key component itself, and no certificate child is
         // added. When a certificate is found, its status stays on the child and the key
         // component's status is not touched here.
         pHealthKeyComponent.setStatus( OSPHealthComponent.Status.FAILED );
         pHealthKeyComponent.addDescription( tmpDescription );
      }
   }

   /**
    * Returns the health component for the system audit drivers.
    * @param pLogMessageBuilder  data that regards the activity a message
    * @param pIndentLevel        the indent level for the log messages
    * @return the audit health data; {@code null} if none is available
    */

   public static OSPHealthComponent healthCheckAudit( final LogMessageBuilder pLogMessageBuilder, final int pIndentLevel )
   {
      // get the handles
      Collection<? extends DriverHandle> tmpHandles = OSPLogging.getDriverSet() != null ? OSPLogging.getDriverSet().getAllAuditDriverHandles() : Collections.emptyList();
      // A null driver set becomes an empty handle list, and the private overload then returns
      // null.
      if(!CollectionUtil.isEmpty(tmpHandles) && pLogMessageBuilder.isLoggableTerse())
         StringUtil.messageTerse(pLogMessageBuilder, "Examining system audit drivers", pIndentLevel);

      // The lambda adapts the system audit data to the private data-source interface, so system
      // and tenant reports share one builder.
      return healthCheckAudit( "osp.audit.status", tmpHandles, ( DriverHandle pHandle ) -> OSPLogging.populateMonitorData( pHandle ) );
   }

   /**
    * Returns the health component for the audits inherent to the specified tenant.
    * @param pTenant  the tenant
    * @param pMsgBuilder Data that regards the activity a message
    * @param pIndentLevel The indent level for the log messages
    * @return the audit health data; {@code null} if none is available
    */

   public static OSPHealthComponent healthCheckAudit( final OSPTenant pTenant, final LogMessageBuilder pMsgBuilder, final int pIndentLevel )
   {
      // get the handles
      Collection<? extends DriverHandle> tmpHandles = pTenant.getAllAuditDriverHandles();
      if(!CollectionUtil.isEmpty(tmpHandles) && pMsgBuilder.isLoggableTerse())
         StringUtil.messageTerse(pMsgBuilder, "Examining tenant audit drivers", pIndentLevel);

      return healthCheckAudit( "tenant.audit.status", tmpHandles, (DriverHandle pHandle ) -> pTenant.populateMonitorData( pHandle ) );
   }

   /**
    * Returns the data for the specified handles.
    * @param pIdentifier the identifier for the events health component
    * @param pHandles    the handles for which the data will be retrieved
    * @param pDataSource the data source
    * @return the data; {@code null} if there are no handles
    */

   private static OSPHealthComponent healthCheckAudit( final String pIdentifier, final Collection<? extends DriverHandle> pHandles, final HasPopulateMonitorData pDataSource )
   {
      // The result stays null only when there are no handles, and every handle adds one driver
      // child.
      OSPHealthComponent retVal = null;

      //for each handle
      for( DriverHandle handle : pHandles )
      {
         //load up the status
         final Map<String, Object> tmpData = pDataSource.populateMonitorData( handle );

         //create the system root component, if necessary
         if( null == retVal )
            retVal = new OSPHealthComponent( pIdentifier );

         //generate the node
         String tmpName = (String)tmpData.get( "id" );
         String tmpDisplayName = (String)tmpData.get( "displayName" );
         // A missing or empty "id" falls back to "Unknown (" followed by the handle's id and a
         // closing parenthesis.
         if( !StringUtil.isDefined( tmpName ) )
            tmpName = "Unknown (" + handle.getId() + ")";

         final OSPHealthComponent tnmpHcDriver = new OSPHealthComponent( tmpName );
         retVal.addHealthComponent( tnmpHcDriver );

         //node data
         tnmpHcDriver.addStructuredDataItem( "type", "driver" );
         tnmpHcDriver.addStructuredDataItem( "displayName", tmpDisplayName );
         // Map values are cast directly. A "displayName" that is not a String, or a count that is
         // not a Long, throws ClassCastException.
         tnmpHcDriver.addStructuredDataItem( "destination", tmpData.get( "Destination" ) );

         //there is queue data?
         Long tmpEventQueueCount = (Long)tmpData.get( "DriverSpecific:EventsQueued" );
         Long tmpEventQueueSize = (Long)tmpData.get( "DriverSpecific:BytesQueued" );
         // The queue child appears when either the count or the size is present. An absent value
         // is passed on as null.
         if( null != tmpEventQueueCount || null != tmpEventQueueSize )
         {
            final OSPHealthComponent tmpHcQueue = new OSPHealthComponent( "queue" );
            tnmpHcDriver.addHealthComponent( tmpHcQueue );

            tmpHcQueue.addStructuredDataItem( "count", tmpEventQueueCount );
            tmpHcQueue.addStructuredDataItem( "size", tmpEventQueueSize );

            // This variable is reused here for the queue file name. A present name adds a file
            // child beneath the queue.
            tmpName = (String)tmpData.get( "DriverSpecific:QueueFilename" );
            if( null!=tmpName )
            {
               final OSPHealthComponent fileComponent = new OSPHealthComponent( tmpName );
               tmpHcQueue.addHealthComponent( fileComponent );
               fileComponent.addStructuredDataItem( "type", "file" );
               fileComponent.addStructuredDataItem( "size", (Long)tmpData.get( "DriverSpecific:QueueFileSize" ) );
               fileComponent.addStructuredDataItem( "maxSize", (Long)tmpData.get( "DriverSpecific:QueueFileMaxSize" ) );
            }
         }

         //there is send data?
         final Long tmpSendsAttempted = (Long)tmpData.get( "DriverSpecific:SendsAttempted" );
         final Long tmpSendsSuccessful = (Long)tmpData.get( "DriverSpecific:SendsSuccessful" );
         final Long tmpSendsFailed = (Long)tmpData.get( "DriverSpecific:SendsFailed" );
         final Long tmpSenderConnectsFailed = (Long)tmpData.get( "DriverSpecific:SenderConnectsFailed" );
         // The sends child appears when any of the four counters is present. Absent counters are
         // passed on as null.
         if( null != tmpSendsAttempted || null != tmpSendsSuccessful ||
             null != tmpSendsFailed    || null != tmpSenderConnectsFailed )
         {
            final OSPHealthComponent sendComponent = new OSPHealthComponent( "sends" );
            tnmpHcDriver.addHealthComponent( sendComponent );

            sendComponent.addStructuredDataItem( "attempted", tmpSendsAttempted );
            sendComponent.addStructuredDataItem( "successful", tmpSendsSuccessful );
            sendComponent.addStructuredDataItem( "failed", tmpSendsFailed );
            sendComponent.addStructuredDataItem( "connect_failed", tmpSenderConnectsFailed );
         }
      }

      return retVal;
   }
}
