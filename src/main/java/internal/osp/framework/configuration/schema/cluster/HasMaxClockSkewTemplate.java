package internal.osp.framework.configuration.schema.cluster;

import internal.atlaslite.jcce.xml.TemplateIntValue;

/**
 * Interface for objects that may include the maximum clock skew attribute as a
 * template value.
 *
 */
public interface HasMaxClockSkewTemplate extends HasMaxClockSkew {
  /**
   * Returns the TemplateIntValue associated with the maxClockSkew value.
   *
   * @return the TemplateIntValue associated with the maxClockSkew value.
   */
   TemplateIntValue getMaxClockSkewValue();
}
