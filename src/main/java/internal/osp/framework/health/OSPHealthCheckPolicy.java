/*
 * Immutable health-check policy for one type. It records whether the policy applies to heartbeats,
 * whether it applies to health checks, and a notification day count. The config-based constructor
 * resolves each of the three values on its own through getInheritedValue, so one policy can take
 * heartbeat from its own config and notification days from an ancestor.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;
import internal.osp.framework.configuration.schema.base.HasHealthCheckConfig;

import java.util.function.Function;
import java.util.function.Predicate;

public class OSPHealthCheckPolicy implements HasBuildString
{
   private final String m_type;
   private final boolean m_heartbeat;
   private final boolean m_healthCheck;
   private final int m_notificationDays;
   
   
   public OSPHealthCheckPolicy(CFGOHealthCheckPolicy config, Iterable<? extends HasHealthCheckConfig> ancestorsForInheritedValues)
   {
      this(config.getType(), 
           getInheritedValue(config, ancestorsForInheritedValues, (c)->c.isOnHeartbeatSet(), (c)->c.isOnHeartbeat()), 
           getInheritedValue(config, ancestorsForInheritedValues, (c)->c.isOnHealthCheckSet(), (c)->c.isOnHealthCheck()), 
           getInheritedValue(config, ancestorsForInheritedValues, (c)->c.isNotificationDaysSet(), (c)->c.getNotificationDays()));
   }
   
   
   public OSPHealthCheckPolicy(String type, 
                               boolean heartbeat, 
                               boolean healthCheck, 
                               int notificationDays)
   {
      m_type               = type;
      m_heartbeat          = heartbeat;
      m_healthCheck        = healthCheck;
      m_notificationDays   = notificationDays;
   }// end constructor
   
   
   /**
    * Returns the config's value when the config sets one. Otherwise it returns the value of the
    * first ancestor, in order, that sets it, and failing that the config's own getter result even
    * though unset. Example: the config leaves heartbeat unset and the ancestors are A, unset, then
    * B, set to true; the result is true from B, and later ancestors are not checked.
    */
   private static <T> T getInheritedValue(HasHealthCheckConfig config, Iterable<? extends HasHealthCheckConfig> ancestors, Predicate<HasHealthCheckConfig> setCheck, Function<HasHealthCheckConfig, T> getter)
   {
      if(!setCheck.test(config)) // not set here, look at the ancestors
      {
         // A null ancestor list is treated like an empty one.
         if(null != ancestors)
         {
            for(HasHealthCheckConfig hhc : ancestors)
            {
               if(setCheck.test(hhc))
               {
                  return getter.apply(hhc);
               }
            }
         }
      }
      
      return getter.apply(config); // own value or its default
   }// end method
   
   
   public String getType()
   {
      return m_type;
   }
   
   
   public boolean forHeartBeat()
   {
      return m_heartbeat;
   }
   
   
   public boolean forHealthCheck()
   {
      return m_healthCheck;
   }
   
   
   public int getNotificationDays()
   {
      return m_notificationDays;
   }
   
   
   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      StringUtil.toStringSimpleClass(sb, this, indent);

      StringUtil.toString(sb, "Type", getType(), indent+1);
      StringUtil.toString(sb, "Heartbeat", forHeartBeat(), indent+1);
      StringUtil.toString(sb, "Health check", forHealthCheck(), indent+1);
      StringUtil.toString(sb, "Notification days", getNotificationDays(), indent+1);

      return sb;
   }// end method
   
   
   @Override
   public final String toString()
   {
      return buildString(new StringBuilder(64), 0).toString();
   }// end method
   
   
}// end class
