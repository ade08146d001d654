/*
 * An abstract logger base that ties the shared LoggingBase to the OSP request context bound to the
 * calling thread. Every constructor ends in the collection form, which merges the caller's class
 * names with the fixed IMPLEMENTING_CLASSES list. It then passes them to the superclass together
 * with TXN_SUPPLIER. Both that supplier and buildAuditEvent read the thread-local context, so the
 * tracking id and audit data come from whichever request the calling thread is serving.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.HasAuthTrackingId;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenantLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Level;

public abstract class OSPLoggingBase extends LoggingBase
   {
// data:
   /** Supply transaction id. */
   private static final HasAuthTrackingId TXN_SUPPLIER = new HasAuthTrackingId()
      {
         @Override
         public String getAuthTrackingId()
            {
               String strAuth = null;
               OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
               // With no context bound to the thread, the supplier returns null instead of a
               // tracking id.
               if (ctx != null)
                  strAuth = (String) ctx.getAuditData().getValue(PreambleFields.FIELD_AUTH_TRACKING);
               return strAuth;
            }
      };
   
   /** 
    * All implementing classes are guaranteed to exclude themselves from the
    * list used to decipher a log entry's creation location. If they are not listed, 
    * add them.
    */
   private static final Collection<? extends String> IMPLEMENTING_CLASSES = CollectionUtil.finalCollection(new String[] {
         OSPCommonLogger.class.getName(),
         SystemLoggerImpl.class.getName(),
         OSPLoggingBase.class.getName(),
         OSPTenantLogger.class.getName()
   });

// constructors:
   protected OSPLoggingBase(LoggingSink genericSink, AuditSink auditSink, String strPkg, String strClass)
      {
         this((Class<?>)null, genericSink, auditSink, strPkg, strClass);
      }
   protected OSPLoggingBase(Class<?> clsImplementingClass, LoggingSink genericSink, AuditSink auditSink, String strPkg, String strClass)
      {
         // A null class becomes a null collection, which adjustClassNames treats as empty, so only
         // the fixed list is used.
         this(clsImplementingClass == null ? null : Collections.singleton(clsImplementingClass.getName()),
               genericSink, auditSink, strPkg, strClass);
      }
   protected OSPLoggingBase(Collection<? extends String> implementingClasses, LoggingSink genericSink, AuditSink auditSink, String strPkg, String strClass)
      {
         super(adjustClassNames(implementingClasses),
               genericSink, auditSink, strPkg, strClass, TXN_SUPPLIER);
      }
   /**
    * Guarantees that a collection (that is not empty) contains at least
    * all of the {@link #IMPLEMENTING_CLASSES}. Returns param if true, otherwise
    * a new collection.
    */
   private static Collection<? extends String> adjustClassNames(Collection<? extends String> col)
      {
         // Example: {"a.B"} lacks the fixed names, so a new set of five names is built; a
         // collection already holding all four fixed names is returned as the same object.
         if (CollectionUtil.isEmpty(col) || !col.containsAll(IMPLEMENTING_CLASSES))
            {
               // A HashSet keeps a caller name that repeats a fixed name from appearing twice.
               Collection<String> modifiedCol = new HashSet<String>();
               // Guards the null collection that the single-class constructor passes for a null
               // class.
               if (col != null)
                  modifiedCol.addAll(col);
               modifiedCol.addAll(IMPLEMENTING_CLASSES);
               col = modifiedCol;
            }
         return col;
      }

// methods:
   /**
    * @see internal.atlaslite.jcce.logging.LoggingBase#buildAuditEvent(internal.atlaslite.jcce.xdas.XdasTaxonomy, java.util.logging.Level)
    */
   @Override
   public AuditEvent buildAuditEvent(XdasTaxonomy taxonomy, Level logLevel)
      {
         AuditEvent auditEvent = super.buildAuditEvent(taxonomy, logLevel);
         OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
         // Without a context, the event carries only what the superclass put in, plus the event
         // name added below.
         if (ctx != null)
            auditEvent.copyFrom(ctx.getAuditData());
         String strEventName = OSPLogging.getEventName(taxonomy);
         auditEvent.put(EventFields.FIELD_EVENTNAME, strEventName);
         // Log data is written only when the resolved event name differs from the taxonomy
         // constant's own name.
         if (!taxonomy.name().equals(strEventName))
            auditEvent.put(EventFields.FIELD_LOGDATA, strEventName);
         return auditEvent;
      }
   }
