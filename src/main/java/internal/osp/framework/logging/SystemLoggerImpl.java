package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.CommonLogger;
import internal.osp.framework.OSPRequestContext;

import java.util.logging.Level;

/**
 * Stateless proxy. Every call resolves its delegate again, so the single INSTANCE follows whatever
 * tenant the calling thread's request context holds at that moment.
 */
public class SystemLoggerImpl implements CommonLogger
   {
// data:
   public static final SystemLoggerImpl INSTANCE = new SystemLoggerImpl();

// methods:
   /**
    * Get the current OSP logger for a tenant. It prefers to get this from
    * the tenant of the thread local OSP Request Context, but will go to the
    * global logger if there is no context, no tenant or no tenant logger.
    */
   protected CommonLogger getDelegate()
      {
         CommonLogger logger = null;
         OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
         // Falls back to the global logger when there is no context, no tenant, or a tenant
         // without logging.
         if (ctx != null && ctx.tenantExists() && ctx.getTenant().getLogging() != null)
            logger = ctx.getTenant().getLogging();
         else
            logger = OSPLogging.getLogger();
         return logger;
      }

   /**
    * @see internal.atlaslite.jcce.logging.CommonLogger#isLoggable(java.util.logging.Level)
    */
   @Override
   public boolean isLoggable(Level level)
      {
         // Each call resolves its delegate separately. An isLoggable check and a later log call
         // can reach different loggers if the thread's context changes in between.
         return getDelegate().isLoggable(level);
      }
   
   /**
    * @see internal.atlaslite.jcce.logging.CommonLogger#isDebugMode()
    */
   @Override
   public boolean isDebugMode()
      {
         return getDelegate().isDebugMode();
      }

   /**
    * @see internal.atlaslite.jcce.logging.CommonLogger#log(java.util.logging.Level, java.lang.String)
    */
   @Override
   public void log(Level level, String key)
      {
    	 getDelegate().log(level, key);
      }

   /**
    * @see internal.atlaslite.jcce.logging.CommonLogger#log(java.util.logging.Level, java.lang.String, long, long)
    */
   @Override
   public void log(Level level, String key, long data1, long time2)
      {
    	 getDelegate().log(level, key, data1, time2);
      }
   
   /**
    * @see internal.atlaslite.jcce.logging.CommonLogger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
    */
   @Override
   public void log(Level level, String key, Throwable e)
      {
    	 getDelegate().log(level, key, e);
      }
   }
