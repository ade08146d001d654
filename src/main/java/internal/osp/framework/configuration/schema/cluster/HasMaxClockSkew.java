package internal.osp.framework.configuration.schema.cluster;

import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.concurrent.TimeUnit;

/**
 * Interface for objects that may include the maximum clock skew attribute.
 *
 */
public interface HasMaxClockSkew {
  /**
   * The maximum clock skew tolerance expressed in milliseconds.
   */
  // Max Clock Skew attribute constants
  String ATTR_MAX_CLOCK_SKEW = "maxClockSkew";
  /**
   * The default tolerance is 500 milliseconds.
   */
  int DEFAULT_MAX_CLOCK_SKEW = 500;

  /**
   * Validation accepts 0 to Integer.MAX_VALUE milliseconds; zero is allowed and negative values
   * are rejected.
   */
  public static final ValidationItem ATTR_DEF_MAX_CLOCK_SKEW =
      new AttrDefInteger(ATTR_MAX_CLOCK_SKEW, 0, Integer.MAX_VALUE)
          .period(TimeUnit.MILLISECONDS)
          .defaultValue(DEFAULT_MAX_CLOCK_SKEW);

  /**
   * Returns the value of the maximum clock skew expressed in milliseconds.
   *
   * @return the maxClockSkew value expressed in milliseconds.
   */
  int getMaxClockSkew();
}
