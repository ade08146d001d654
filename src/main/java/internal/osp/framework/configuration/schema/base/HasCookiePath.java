/*
 * Marks configuration objects with a cookie path, sharing the attribute name and its string
 * validation rule with every implementer.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

public interface HasCookiePath {
   String ATTR_COOKIE_PATH = "cookiePath";
   ValidationItem ATTR_DEF_COOKIE_PATH = new AttrDefString(ATTR_COOKIE_PATH);

   String getCookiePath();
}
