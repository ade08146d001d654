/*
 * Keeps the health-check policies of one level, keyed by policy type. Each policy is resolved
 * against the same ordered ancestor configurations, and get returns a default policy for any type
 * that was not added.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheckPolicy;
import internal.osp.framework.configuration.schema.base.HasHealthCheckConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSPHealthCheckPolicies
{
   private final Collection<? extends HasHealthCheckConfig> m_ancestorPolicies;
   private final Map<String, OSPHealthCheckPolicy> m_policies = new HashMap<>(CollectionUtil.getHashInitialCapacity(5));
   private final OSPHealthCheckPolicy m_defaultPolicy;
   
   
   public OSPHealthCheckPolicies(Iterable<? extends HasHealthCheckConfig> ancestorPolicies)
   {
      if(CollectionUtil.isEmpty(ancestorPolicies))
      {
         m_ancestorPolicies = Collections.emptyList();
      }
      else
      {
         List<HasHealthCheckConfig> list = new ArrayList<>();
         for(HasHealthCheckConfig policy : ancestorPolicies)
         {
            list.add(policy);
         }
         // Ancestors are copied in iteration order, and that order decides which ancestor wins
         // when more than one sets a value.
         m_ancestorPolicies = CollectionUtil.finalize(list);
      }
      
      // The default policy is built from a fresh config of its own type, so each value comes from
      // the first ancestor that sets it, else from that config's own getter.
      m_defaultPolicy = new OSPHealthCheckPolicy(new CFGOHealthCheckPolicy("}default{"), getAncestorPolicies());
   }
   
   
   protected Collection<? extends HasHealthCheckConfig> getAncestorPolicies()
   {
      return m_ancestorPolicies;
   }
   
   
   protected OSPHealthCheckPolicy getDefaultPolicy()
   {
      return m_defaultPolicy;
   }
   
   
   public void add(CFGOHealthCheckPolicy config)
   {
      // Null configs and configs without a defined type are ignored; a second config of the same
      // type replaces the first.
      if((null != config) && StringUtil.isDefined(config.getType()))
      {
         m_policies.put(config.getType(), new OSPHealthCheckPolicy(config, getAncestorPolicies()));
      }
   }
   
   
   public OSPHealthCheckPolicy get(String forPolicyType)
   {
      OSPHealthCheckPolicy res = m_policies.get(forPolicyType);
      return (null != res) ? res : getDefaultPolicy(); // NEVER null
   }

   
}// end class
