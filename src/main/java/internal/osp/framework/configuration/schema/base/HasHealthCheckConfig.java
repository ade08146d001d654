package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;

/**
 * Interface that provides a common procedure for retrieving healthCheck configuration data
 */
public interface HasHealthCheckConfig
{
  /**
   * The name of the notificationDays attribute
   */
  public final static String ATTR_NOTIFICATION_DAYS = "notificationDays";

  /**
   * The default value for notification days.
   */
  public final static int NOTIFICATION_DAYS_DEFAULT = 30;

  /**
   * An AttrDef which defines a notificationDays attribute with an integer value of at least 1.
   * This attribute definition has a default value of 30
   */
  public final static ValidationItem ATTR_DEF_NOTIFICATION_DAYS =
      new AttrDefInteger(ATTR_NOTIFICATION_DAYS, 1, Integer.MAX_VALUE)
      .defaultValue(NOTIFICATION_DAYS_DEFAULT);

  /**
   * The name of the onHeartbeat attribute
   */
  public final static String ATTR_ON_HEARTBEAT = "onHeartbeat";

  /**
   * An AttrDef which defines an onHeartbeat attribute with a boolean value.
   * This attribute definition has a default value of true.
   */
  public final static ValidationItem ATTR_DEF_ON_HEARTBEAT =
      new AttrDefBoolean(ATTR_ON_HEARTBEAT).defaultValue(true);

  /**
   * The name of the onHealthCheck attribute
   */
  public final static String ATTR_ON_HEALTHCHECK = "onHealthCheck";

  /**
   * An AttrDef which defines an onHealthCheck attribute with a boolean value.
   * This attribute definition has a default value of true.
   */
  public final static ValidationItem ATTR_DEF_ON_HEALTHCHECK =
      new AttrDefBoolean(ATTR_ON_HEALTHCHECK).defaultValue(true);

  /**
   * Retrieves the configured number of notification days.
   * @return int
   */
  public int getNotificationDays();

  /**
   * Whether a notificationDays value was set.
   * @return boolean
   */
  public boolean isNotificationDaysSet();

  /**
   * Will the onHeartbeat job run?
   * @return boolean
   */
  public boolean isOnHeartbeat();

  /**
   * Whether an onHeartbeat value was set.
   * @return boolean
   */
  public boolean isOnHeartbeatSet();

  /**
   * Will the healthCheck job run?
   * @return boolean
   */
  public boolean isOnHealthCheck();

  /**
   * Whether an onHealthCheck value was set.
   * @return boolean
   */
  public boolean isOnHealthCheckSet();
}
