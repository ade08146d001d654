/*
 * Models a tree of health results: each node has a name, its own status, and lists of structured
 * data items, descriptions, resolutions and child nodes. The status reported for a node is
 * computed on demand from its own status and its children's, so adding children changes it without
 * any update step. Each output form writes the same parts in the same order: items, descriptions,
 * resolutions, then child nodes recursively. The forms are the line text, XML, JSON, plain text
 * and the indented debug form.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Hierarchical health status of a component. A component holds structured data items, descriptions,
 * resolutions and nested sub-components; its overall status is the most severe status in its subtree.
 */
public class OSPHealthComponent implements Serializable, HasToResponseTypes, HasBuildString, HasLoggableName, HasId
{
   private static final String TAG_HEALTH_COMPONENT         = "HealthComponent";
   private static final String ATTR_STATUS                  = "status";
   private static final String NAME_DESCRIPTIONS            = "descriptions";
   private static final String NAME_RESOLUTIONS             = "resolutions";
   /**
    * Public, so other code can refer to the JSON field name under which child components are
    * written.
    */
   public static final String NAME_COMPONENTS               = "components"; 

   /**
    * Comparisons use these explicit levels, 0 to 3, rather than the constants' ordinal positions.
    */
   public enum Status
   {
      PASSED      (0),
      WARNING     (1),
      FAILED      (2),
      HALTED      (3);

      private int m_level;
      private Status(int level){m_level=level;}

      private int getLevel()
      {
         return m_level;
      }
      
      /**
       * The comparison is strict, so equal severity returns false and getStatus keeps the earlier
       * status among equals.
       */
      public boolean isMoreSevereThan(Status rhs)
      {
         return (getLevel() > rhs.getLevel());
      }
   }// end enum
   
   

   /**
    * Never null after construction, because setStatus maps null to PASSED; getStatus relies on
    * that when it compares.
    */
   private Status m_status = null;
   private final String m_componentName;
   private final Collection<OSPHealthComponent> m_subComponentList = new ArrayList<>();
   private final Collection<OSPHealthComponentDescription> m_descriptionList = new ArrayList<>();
   private final Collection<OSPHealthComponentResolution> m_resolutionList = new ArrayList<>();
   private final Collection<OSPHealthComponentStructuredDataItem> m_dataItems = new ArrayList<>();

   public OSPHealthComponent(final String strComponent)
   {
      m_componentName = strComponent;
      setStatus(null); // default Passed
   }// end constructor
   
   
   /**
    * Children are kept in insertion order, which is the order every output form writes them.
    */
   public void addHealthComponent(OSPHealthComponent cmpt)
   {
      m_subComponentList.add(cmpt);
   }
   
   
   public void addHealthComponents(Collection<? extends OSPHealthComponent> cmpts)
   {
      if(null != cmpts)
      {
         m_subComponentList.addAll(cmpts);
      }
   }
   

   public Collection<? extends OSPHealthComponent> getHealthComponents()
   {
      return Collections.unmodifiableCollection(m_subComponentList);
   }// end method


   public void addDescription(final String strDescription)
   {
      addDescription(new OSPHealthComponentDescription(strDescription));
   }// end method

   
   public void addDescription(final OSPHealthComponentDescription healthCmpt)
   {
      m_descriptionList.add(healthCmpt);
   }// end method------------------------------


   public void addResolution(final String strResolution)
   {
      addResolution(new OSPHealthComponentResolution(strResolution));
   }// end method


   public void addResolution(final OSPHealthComponentResolution healthCmpt)
   {
      m_resolutionList.add(healthCmpt);
   }// end method------------------------------
   
   
   public Collection<? extends OSPHealthComponentStructuredDataItem> getStructuredDataItems()
   {
      return Collections.unmodifiableCollection(m_dataItems);
   }// end method--------------------------------------
   
   
   public void addStructuredDataItem(final String strDataName, final Object objValue)
   {
      // Items with an undefined name or a null value are dropped without notice.
      if(StringUtil.isDefined(strDataName) && (null != objValue))
      {
         addStructuredDataItem(new OSPHealthComponentStructuredDataItem(strDataName, objValue));
      }
   }// end method--------------------------------------
   
   
   public void addStructuredDataItem(final OSPHealthComponentStructuredDataItem cmpt)
   {
      if(null != cmpt)
      {
         m_dataItems.add(cmpt);
      }
   }// end method--------------------------------------


   public String getComponentName()
   {
      return m_componentName;
   }// end method--------------------------------------
   
   
   @Override
   public String getId()
   {
      return getComponentName();
   }//end method--------------------------


   public Collection<? extends OSPHealthComponentDescription> getDescriptionList()
   {
      return Collections.unmodifiableCollection(m_descriptionList);
   }// end method--------------------------------------
   
   
   public Collection<? extends OSPHealthComponentResolution> getResolutionList()
   {
      return Collections.unmodifiableCollection(m_resolutionList);
   }// end method--------------------------------------


   public void setStatus(final Status enumFinalStatus)
   {
      m_status = enumFinalStatus != null ? enumFinalStatus : Status.PASSED;

   }// end method------------------------------
   
   
   public Status getRawStatus()
   {
      return m_status;
   }// end method------------------------------


   /**
    * Walks the whole subtree on every call, since each child's getStatus already folds in its own
    * children. With its own status PASSED and children at WARNING and FAILED, the result is
    * FAILED; with no children, it is the raw status.
    */
   public Status getStatus()
   {
      Status stsRes = this.getRawStatus();
      Status stsNext = null;
      
      for(OSPHealthComponent healthCmpt : this.getHealthComponents())
      {
         stsNext = healthCmpt.getStatus();
         if(stsNext.isMoreSevereThan(stsRes))
         {
            stsRes = stsNext;
         }
      }// end loop 
      
      return stsRes;
   }// end method------------------------------

   
   public String getStatusString()
   {
      return getStatusString(this.getStatus());
   }// end method------------------------------

   
   /**
    * Uses the enum constant name, such as FAILED.
    */
   public static String getStatusString(Status sts)
   {
      return sts.toString();
   }//end method---------------------------


   public String getStatusColorString()
   {
      return getStatusColorString(this.getStatus());
   }// end method------------------------------
   
   
   /**
    * HALTED maps to the text Halted rather than to a color name.
    */
   public static String getStatusColorString(Status sts)
   {
      switch(sts)
      {
         case PASSED:
         {
            return "Green";         
         }
         case WARNING:
         {
            return "Yellow";
         }       
         case FAILED:
         {
            return "Red";
         }   
         case HALTED:
         {
            return "Halted" ;
         }         
      }// end switch
      return null; // impossible
   }// end method--------------------------------------


   @Override
   public String getLoggableName()
   {
      // For a component named db with a failure somewhere in its subtree, this gives db : FAILED.
      return getComponentName() + " : " + getStatusString();
   }//end method---------------------------


   /**
    * Writes the node line, then one line per item, description and resolution, then each child
    * with the same separator. Children are not indented, so nesting depth is not visible in this
    * form.
    */
   public String toString(final String strLineSeparator)
   {
      final StringBuilder out = new StringBuilder();

      out.append(m_componentName).append(" : ")
         .append(getStatusString())
         .append(strLineSeparator);

      for(OSPHealthComponentStructuredDataItem item : getStructuredDataItems())
      {
         item.buildString(out, 0).append(strLineSeparator);
      }// end loop


      for(OSPHealthComponentDescription hcDes : getDescriptionList())
      {
         out.append(hcDes.toString())
            .append(strLineSeparator);
      }// end loop


      for(OSPHealthComponentResolution hcRes : getResolutionList())
      {
         out.append(hcRes.toString())
            .append(strLineSeparator);
      }// end loop

      for(OSPHealthComponent healthCmpt : getHealthComponents())
      {
         out.append(healthCmpt.toString(strLineSeparator));
      }// end loop

      return out.toString();
   }// end method -------------------------------------


   @Override
   public void toXml(final XMLStreamWriter xsw)
      throws XMLStreamException
   {
      // begin element
      XMLUtil.startElementNS(xsw, Namespace.NULL, TAG_HEALTH_COMPONENT);
      // The component name doubles as the id attribute, and the status attribute is the subtree
      // status, not the raw one.
      XMLUtil.setAttributeNS(xsw, Namespace.NULL, "id", getId());
      XMLUtil.setAttributeNS(xsw, Namespace.NULL, ATTR_STATUS, getStatusString());

      for(OSPHealthComponentStructuredDataItem item : getStructuredDataItems())
      {
         item.toXml(xsw);
      }// end loop
      
      for(OSPHealthComponentDescription hcDes : getDescriptionList())
      {
         hcDes.toXml(xsw);
      }// end loop
      
      
      for(OSPHealthComponentResolution hcRes : getResolutionList())
      {
         hcRes.toXml(xsw);
      }// end loop
      
      // Child components become nested HealthComponent elements inside this one, written before
      // this element is closed.
      for(OSPHealthComponent healthCmpt : getHealthComponents())
      {
         healthCmpt.toXml(xsw);
      }// end loop

      // end element
      XMLUtil.endElementNS(xsw);
   }// end method------------------------------


   @Override
   public void toJson(final JSONHandler json)
      throws IOException
   {
      // begin value object
      json.startObject();

      // health component fields
      JSONUtils.value(json, "id", getId());
      JSONUtils.value(json, ATTR_STATUS, getStatusString());
      
      // Each item writes itself into this same object next to id and status. The descriptions,
      // resolutions and child components that follow go under their own field names.
      for(OSPHealthComponentStructuredDataItem item : getStructuredDataItems())
      {
         item.toJson(json);
      }// end loop


      // descriptions
      JSONUtils.jsonValues(json, NAME_DESCRIPTIONS, getDescriptionList());

      // resolutions
      JSONUtils.jsonValues(json, NAME_RESOLUTIONS, getResolutionList());

      // nested components
      JSONUtils.jsonValues(json, NAME_COMPONENTS, getHealthComponents());

      // end value object
      json.endObject();
   }// end method------------------------------


   @Override
   public String toText()
   {
      final StringBuilder sbOut = new StringBuilder();

      // Status comes before identifier here, and child nodes follow flat, with nothing between
      // nodes beyond each line's newline.
      sbOut.append("Status: ")
           .append(getStatusString())
           .append("\n");

      sbOut.append("Identifier: ")
         .append(getComponentName())
         .append("\n");

      for(OSPHealthComponentStructuredDataItem item : getStructuredDataItems())
      {
         sbOut.append(item.toText());
      }// end loop
      
      
      for(OSPHealthComponentDescription hcDes : getDescriptionList())
      {
         sbOut.append(hcDes.toText());
      }// end loop
      
      for(OSPHealthComponentResolution hcRes : getResolutionList())
      {
         sbOut.append(hcRes.toText());
      }// end loop
      
      for(OSPHealthComponent healthCmpt : getHealthComponents())
      {
         sbOut.append(healthCmpt.toText());
      }// end loop
      
      return sbOut.toString();
   }// end method------------------------------

   
   @Override
   public StringBuilder buildString(StringBuilder sb, int indent)
   {
      StringUtil.toStringSimpleClass(sb, this, indent);
      
      StringUtil.toString(sb, "Status", getStatusString(), indent+1);
      StringUtil.toString(sb, "Identifier", getComponentName(), indent+1);
            
      // Lists go one level deeper than the node's own fields, and children render through their
      // own buildString.
      StringUtil.toString(sb, getStructuredDataItems(), indent+1);
      StringUtil.toString(sb, getDescriptionList(), indent+1);
      StringUtil.toString(sb, getResolutionList(), indent+1);
      
      StringUtil.toString(sb, getHealthComponents(), indent+1);

      return sb;
   }// end method------------------------------
   
   @Override
   public final String toString()
   {
      return buildString(new StringBuilder(512), 0).toString();
   }//end method---------------------------
   
   

   
}// end class
