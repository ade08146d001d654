/*
 * Holds one configured HTTP health-check ping together with the outcome of its most recent run.
 * The constructor normalises the configuration once: method, URL, accepted status codes, repeat
 * interval and timeouts, none of which change afterwards. Callers ask isTimeToIssueRequest whether
 * the ping is due, record the outcome with setRequestResult, and read it back through
 * wasLastRequestSuccess and the getters. lock hands callers the write lock, which none of these
 * methods take themselves.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckCustomPing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class OSPHealthCheckPing implements HasBuildString
{
   private final ReadWriteLock m_lock = new ReadWriteLock();
   
   private final HttpUtil.HttpMethod m_method;
   private final String m_url;
   /**
    * A HashSet, so duplicate codes in the configuration collapse to one entry.
    */
   private final Collection<Integer> m_successStatusCodes = new HashSet<>();
   private final long m_interval;
   private final int m_connectTimeout;
   private final int m_readTimeout;
   
   /**
    * Zero until the first setRequestResult; both isTimeToIssueRequest and wasLastRequestSuccess
    * treat that as no request made yet.
    */
   private long m_lastRequestStartTime;
   private long m_lastRequestElapsedTime;
   private int m_statusCode;
   private String m_error;
   private Throwable m_exception;
   
   
   public OSPHealthCheckPing(CFGOHealthCheckCustomPing config)
   {
      this(config.getMethod(), 
           config.getUrl(), 
           config.getSuccessReturnCodes(), 
           config.getInterval(), 
           config.getConnectTimeout(), 
           config.getReadTimeout());
   }
   
   
   public OSPHealthCheckPing(HttpUtil.HttpMethod method, 
                             String url, 
                             Collection<? extends Integer> successStatusCodes,
                             long interval, 
                             long connectTimeout, 
                             long readTimeout)
   {
      // A null method means GET.
      m_method = (null != method) ? method : HttpUtil.HttpMethod.GET;
      m_url = url;
      CollectionUtil.copy(m_successStatusCodes, successStatusCodes);
      // When no codes end up in the set, 200 and 204 become the accepted responses.
      if(CollectionUtil.isEmpty(getSuccessStatusCodes()))
      {
         m_successStatusCodes.add(200);  // OK
         m_successStatusCodes.add(204);  // No Content
      }
      // intervals below 5 seconds fall back to 5 minutes; timeouts are clamped to the int range
      m_interval      = (interval         < 5000L) ? 300000L : interval;
      // Negative timeouts become 0 and values above the int range stop at Integer.MAX_VALUE, so
      // 3000000000 becomes 2147483647.
      m_connectTimeout= (connectTimeout   < 0L) ? 0 : ((connectTimeout > Integer.MAX_VALUE) ? Integer.MAX_VALUE : ((int)connectTimeout));
      m_readTimeout   = (readTimeout      < 0L) ? 0 : ((readTimeout    > Integer.MAX_VALUE) ? Integer.MAX_VALUE : ((int)readTimeout   ));
   }// end constructor
   
   
   public HttpUtil.HttpMethod getMethod()
   {
      return m_method;
   }
   
   
   public String getUrl()
   {
      return m_url;
   }
   
   
   public long getInterval()
   {
      return m_interval;
   }
   
   
   public int getConnectTimeout()
   {
      return m_connectTimeout;
   }
   
   
   public int getReadTimeout()
   {
      return m_readTimeout;
   }
   
   
   public Collection<? extends Integer> getSuccessStatusCodes()
   {
      // Read-only view of the live set, so callers cannot change what counts as success.
      return Collections.unmodifiableCollection(m_successStatusCodes);
   }
   
   
   public boolean isSuccessStatusCode(int statusCode)
   {
      return getSuccessStatusCodes().contains(statusCode);
   }
   
   
   public boolean isTimeToIssueRequest()
   {
      // Due once the interval has passed since the last start: with a start of 1000000 and an
      // interval of 300000, it is due from time 1300000 on. A start of 0 makes it due at once.
      return ((getLastRequestStartTime() + getInterval()) <= System.currentTimeMillis());
   }
   
   
   public void setRequestResult(long startTime,
                                long elapsedTime,
                                int statusCode,
                                String errorMsg,
                                Throwable thrown)
   {
      m_lastRequestStartTime = startTime;
      m_lastRequestElapsedTime = elapsedTime;
      m_statusCode = statusCode;
      m_error = StringUtil.notEmpty(errorMsg);
      m_exception = thrown;
   }
   
   
   public long getLastRequestStartTime()
   {
      return m_lastRequestStartTime;
   }
   
   
   public long getLastRequestElapsedTime()
   {
      return m_lastRequestElapsedTime;
   }


   public boolean wasLastRequestSuccess()
   {
      // Counts as success before any result is recorded. Afterwards it needs both no exception and
      // an accepted code. With the default set, 204 passes and 500 fails, and a recorded exception
      // fails even with status 200.
      return ((getLastRequestStartTime() <= 0) 
              || ((null == getLastRequestException()) && isSuccessStatusCode(getLastRequestStatusCode())));
   }
   
   
   public int getLastRequestStatusCode()
   {
      return m_statusCode;
   }
   
   
   public String getLastRequestErrorMessage()
   {
      return m_error;
   }
   
   
   public Throwable getLastRequestException()
   {
      return m_exception;
   }
   
   
   public ReadWriteLock.LockState lock()
   {
      // Returns the state of a write lock on this ping. No other method here locks, so only
      // callers that hold it are kept from interleaving.
      return m_lock.lockForWrite();
   }
   
   
   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      StringUtil.toStringSimpleClass(sb, this, indent);
      StringUtil.toString(sb, "HTTP method", getMethod(), indent+1);
      StringUtil.toString(sb, "URL", getUrl(), indent+1);
      StringUtil.toString(sb, "Acceptable return codes", StringUtil.toSingleString(getSuccessStatusCodes()), indent+1);
      // Only the configuration is printed, never the last outcome; the interval and both timeouts
      // go through the period formatter.
      StringUtil.toStringPeriod(sb, "Interval", getInterval(), indent+1);
      StringUtil.toStringPeriod(sb, "Connect timeout", getConnectTimeout(), indent+1);
      StringUtil.toStringPeriod(sb, "Read timeout", getReadTimeout(), indent+1);
      return sb;
   }// end method   

   
   @Override
   public final String toString()
   {
      return buildString(new StringBuilder(), 0).toString();
   }// end method
   
   
}// end class
