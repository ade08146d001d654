/*
 * Marks configuration objects that expose a content security policy.
 */
package internal.osp.framework.configuration.schema.base;

public interface HasContentSecurityPolicy {
   CFGOContentSecurityPolicy getContentSecurityPolicy();
}
