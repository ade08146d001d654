/*
 * Lists the SameSite settings a configuration can hold, each with its XML text; NONE, LAX and
 * STRICT take their text from Cookie.SameSite, while DEFAULT and DO_NOT_SET exist only here.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

public enum CookieSameSite implements XMLEnum<CookieSameSite> {
   DEFAULT("default"),
   DO_NOT_SET("do-not-set"),
   NONE(Cookie.SameSite.NONE.toXml()),
   LAX(Cookie.SameSite.LAX.toXml()),
   STRICT(Cookie.SameSite.STRICT.toXml());

   private final String m_xml;

   CookieSameSite(final String xml) {
      m_xml = xml;
   }

   @Override
   public CookieSameSite fromXml(final String xml) {
      return XMLEnumImpl.fromXml(xml, this);
   }

   @Override
   public String toXml() {
      return m_xml;
   }

   @Override
   public CookieSameSite[] enumValues() {
      return values();
   }
}
