/*
 * Wraps one free-text description attached to a health component. It renders the text as a
 * Description XML element, a bare JSON string, a Description: text line, or the indented debug
 * form.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class OSPHealthComponentDescription implements Serializable, HasToResponseTypes, HasBuildString, HasLoggableName
{
   private static final String TAG_DESCRIPTION = "Description";

   private final String m_strDescription;

   public OSPHealthComponentDescription(final String strDescription)
   {
      this.m_strDescription = strDescription;
   }// end constructor

   public String getDescription()
   {
      return this.m_strDescription;
   }


   /**
    * The text goes through XMLUtil.fixForXML before it becomes the element's content.
    */
   @Override
   public void toXml(final XMLStreamWriter xsw)
      throws XMLStreamException
   {
      // description tag
      XMLUtil.setNS(xsw, Namespace.NULL, TAG_DESCRIPTION, XMLUtil.fixForXML(getDescription()));
   }// end method------------------------------


   /**
    * Writes only a string value with no field name, so it must be called where a value is
    * expected, such as inside the descriptions array that the parent component writes.
    */
   @Override
   public void toJson(final JSONHandler json)
      throws IOException
   {
      // description value
      json.stringValue(getDescription());
   }// end method------------------------------

   /**
    * Produces Description: followed by the text and a newline; a null description shows as null,
    * as StringBuilder.append does for a null String.
    */
   @Override
   public String toText()
   {
      final StringBuilder sbOut = new StringBuilder();
      
      sbOut.append("Description: ")
         .append(getDescription())
         .append("\n");
      
      return sbOut.toString();
   }// end method------------------------------
   
   /**
    * The description text itself serves as the loggable name.
    */
   @Override
   public String getLoggableName()
   {
      return getDescription();
   }//end method---------------------------


   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      StringUtil.toStringSimpleClass(sb, this, indent);
   
      StringUtil.toString(sb, "Description", getDescription(), indent+1);

      return sb;
   }// end method------------------------------
   
   @Override
   public final String toString()
   {
      return buildString(new StringBuilder(), 0).toString();
   }//end method---------------------------


}// end class
