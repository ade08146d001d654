/*
 * Wraps one tenant request. The constructor registers the request with the tenant's monitor and
 * checks that the thread-local request context has a mapped request interface. It then takes the
 * service from that context, obtains that service's handler and rejects bad Referer headers.
 * handleRequest publishes the tenant, the service and any tenant properties as request attributes,
 * then delegates to the handler; getEndpointData delegates as well. close undoes the constructor's
 * monitor registration and closes the handler, so it belongs once to each constructed instance,
 * and the constructor runs it itself when it fails.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.logging.OSPLogging;

import java.util.logging.Level;
import java.util.regex.Pattern;

public class TenantRequestHandler<T extends OSPService<?>> extends OSPRequest<T>
                                                          implements HasRequestHandler
{
   private final OSPTenant m_tenant;
   private final OSPService<?> m_handlerService;
   private final ServiceRequestHandler<? extends OSPService<?>> m_handler;
   
   /**
    * Despite its name, this pattern matches the characters a Referer may not contain: any <, > or
    * double quote found anywhere fails the request.
    */
   private static final Pattern VALID_REF = Pattern.compile("[<>\"]");

   public TenantRequestHandler(T service, OSPTenant tenant)
      throws CoreRequestException
   {
      super(service);
      m_tenant = tenant;

      // Monitoring starts before the try block, so every later exit, including the exceptions
      // thrown below, reaches close and its matching monitorRequestOut.
      getTenant().monitorRequestIn(getRequest()); 
      try
      {
      
      if (null == OSPRequestContext.getThreadLocal().getRequestInterface())
      {
         // Mapping is rerun here only so its details are written to the log builder at
         // FINER/FINEST; its result is not used, and the request is rejected either way.
         if (OSPLogging.isLoggableFiner()) // post-mapping details
         {
            try( LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()) )
            {
               getTenant().mapToInterface(getRequest(), log, 0);
            }
         }
         throw new OSPForbiddenException("Unrecognized interface. Invalid Host Header Name or Request URL Domain Name.", XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
      }
      else
      {
         m_handlerService = OSPRequestContext.getThreadLocal().getService();
      }
      
      if(getHandlerService() == null)
      {
         throw new OSPNotFoundException("No service specified.");
      }

      // Generate the handler for this request
      m_handler = getHandlerService().getHandler();

      // Perform final checks

      // check for bad Referrer header value
      String referrer = getRequest().getHeader("Referer");
      // A missing Referer passes; the checks below apply only when the header is present.
      if(null != referrer)
      {
         if(VALID_REF.matcher(referrer).find())
         {
            throw new OSPForbiddenException("Referrer name is invalid: disallowed character.");
         }

         // One apostrophe is allowed but two or more are not: for a'b the first and last index are
         // both 1 and it passes, for a'b'c they are 1 and 3 and it fails.
         int firstApos = referrer.indexOf("'");
         if(-1 != firstApos)
         {
            int lastApos = referrer.lastIndexOf("'");
            if((-1 != lastApos) && (firstApos != lastApos))
            {
               throw new OSPForbiddenException("Referrer name is invalid: multiple apostrophes.");
            }
         }
      }
      }
      catch(Throwable t)
      {
         // If the failure came before the handler was created, getHandler still returns null and
         // close skips it; monitoring is ended in every case before the original exception is
         // rethrown.
         close();
         throw t;
      }
   }// end constructor

   @Override
   public void close()
   {
      // Each cleanup step has its own catch, so a handler that fails to close still lets tenant
      // monitoring end, and neither failure escapes close.
      try
      {
         if(getHandler() != null)
         {
            getHandler().close();
         }
      }
      catch(Throwable t)
      {
         OSPLogging.logSevere("Unexpected error closing tenant service request handler.", t);
      }
      
      try
      {
         getTenant().monitorRequestOut();
      }
      catch(Throwable t)
      {
         OSPLogging.logSevere("Unexpected error ending tenant request monitoring.", t);
      }
     
   }// end method


   protected OSPTenant getTenant()
   {
      return m_tenant;
   }
   
   protected OSPService<?> getHandlerService()
   {
      return m_handlerService;
   }

   protected ServiceRequestHandler<? extends OSPService<?>> getHandler()
   {
      return m_handler;
   }
   
   @Override
   public EndpointData getEndpointData() throws CoreRequestException
   {
      return getHandler().getEndpointData();
   }

   @Override
   public void handleRequest() throws CoreRequestException
   {
      getRequest().setAttribute("tenant", m_tenant);

      getRequest().setAttribute("service", getHandlerService());

      // The properties attribute is set only when the tenant configuration has properties, so
      // downstream code may find it absent.
      if (getTenant().getTenantConfiguration().getProperties() != null)
      {
         getRequest().setAttribute("properties", getTenant().getTenantConfiguration().getProperties());
      }

      getHandler().handleRequest();
   }// end method


   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      sb = super.buildString(sb, indent) ;
      
      // Tenant and service are written in abbreviated form, while the handler is written in full,
      // one level deeper.
      StringUtil.toStringAbbreviated(sb, "Tenant", getTenant(), indent+1);
      StringUtil.toStringAbbreviated(sb, "Service", getHandlerService(), indent+1);
      
      StringUtil.toString(sb, getHandler(), indent+1);

      return sb;
   }// end method


}// end class
