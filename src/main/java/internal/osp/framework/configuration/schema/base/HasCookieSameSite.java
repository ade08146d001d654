package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;

/**
 * Interface which provides the ability to retrieve a {@link CookieSameSite} value
 * from a configuration element and to provide a static method to add that setting
 * to a {@link Cookie} within a {@link Browser} context.
 */
public interface HasCookieSameSite
{
  /**
   * The name of the cookieSameSite attribute
   */
  public final static String ATTR_COOKIE_SAME_SITE = "cookieSameSite";

  /**
   * An AttrDef which defines a cookieSameSite attribute with a CookieSameSite value.
   * This attribute definition has a default value of DEFAULT
   */
  public final static ValidationItem ATTR_DEF_COOKIE_SAME_SITE =
      new AttrDefEnum<CookieSameSite>(ATTR_COOKIE_SAME_SITE, CookieSameSite.DEFAULT).defaultValue(CookieSameSite.DEFAULT);

  /**
   * Retrieves the configured {@link CookieSameSite} value.
   *
   * @return The configured CookieSameSite value
   */
  public CookieSameSite getCookieSameSite();

  /**
   * Sets the SameSite value of the specified cookie from the selected {@link CookieSameSite} value.
   * {@link CookieSameSite#DO_NOT_SET} maps to NOT_SET.  If NONE, then if the browser
   * reports that SameSite=None must not be sent, NOT_SET is passed to the cookie
   * instead of NONE.  Other values leave the cookie unchanged.
   *
   * @param cookie The cookie to set the new SameSite value.
   * @param site The {@link CookieSameSite} value to apply.
   * @param browser An optional browser to consider for specific rules
   */
  public static void setSameSite(Cookie cookie, CookieSameSite site, Browser browser)
  {
    // Site must not be null: switching on a null enum throws NullPointerException before the
    // cookie is touched.
    switch (site)
    {
      case DO_NOT_SET:
        cookie.setSameSite(Cookie.SameSite.NOT_SET);
        break;

      case NONE:
        // The browser is optional, so a null browser always gets NONE; only a browser that reports
        // isDoNotSendSameSiteNone gets NOT_SET, leaving SameSite unsent.
        if (browser != null && browser.isDoNotSendSameSiteNone())
        {
          cookie.setSameSite(Cookie.SameSite.NOT_SET);
        }
        else
        {
          cookie.setSameSite(Cookie.SameSite.NONE);
        }
        break;

      case LAX:
        cookie.setSameSite(Cookie.SameSite.LAX);
        break;

      case STRICT:
        cookie.setSameSite(Cookie.SameSite.STRICT);
        break;

      // DEFAULT, and any value without its own case, keeps whatever SameSite the cookie already
      // holds.
      default:
        break;
    }
  }
}
