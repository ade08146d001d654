/*
 * Describes an image kept outside the configuration as a file. A filename attribute is added to
 * the shared CFGOImage settings and must be a relative path. The static factory links the
 * namespace and tag name to the private element constructor that CFGOImageSet uses when reading
 * XML. Writing, debug text and validation each call the base class first and then handle the
 * filename.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.File;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOImageExternal extends CFGOImage
  {
    private static final String TAG_NAME = "ImageExternal";
    private static final String ATTR_FILENAME = "filename";

    public static XMLBaseFactory<CFGOImageExternal> getFactory()
      {
        return new XMLBaseFactoryImpl<CFGOImageExternal>(CFGOConstants.CFGO_NS,TAG_NAME)
          {
            @Override
            public CFGOImageExternal newInstance(final Element element)
              { return new CFGOImageExternal(element); }
          };
      }

    /**
     * Stored as given; a null or absolute value is accepted here and reported only by validate.
     */
    private String m_filename;

    public CFGOImageExternal(final String id, final String name,
                             final String label, final String locale,
                             final MediaType mediaType,
                             final String filename)
      {
        super(id,name,label,locale,mediaType,TAG_NAME);

        setFilename(filename);
      }

    public CFGOImageExternal(final CFGOImageExternal cfgoImage)
      {
        super(cfgoImage);

        setFilename(cfgoImage.getFilename());
      }

    private CFGOImageExternal(final Element element)
      {
        super(element);

        // The filename is a plain attribute with no namespace, matching the one written in
        // createElement.
        final String filename = XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_FILENAME);
        setFilename(filename);
      }

    public String getFilename()
      { return m_filename; }

    public void setFilename(final String filename)
      { m_filename = filename; }

    @Override
    public Element createElement(final Document document)
      {
        final Element element = super.createElement(document);

        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_FILENAME,getFilename());

        return element;
      }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int depth)
      {
        final StringBuilder sb = super.buildString(builder,depth);

        StringUtil.toString(sb,"Filename",getFilename(),depth + 1);

        return sb;
      }

    /**
     * Makes the filename attribute required in the schema, in addition to the items CFGOImage
     * contributes.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
      CollectionUtil.finalCollection(new AttrDefString(ATTR_FILENAME,Required.REQUIRED));

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> collection)
      {
        // Base items come first, so this list contains the CFGOImage definitions plus the filename
        // definition; a null collection is returned unchanged.
        final Collection<ValidationItem> validationItems = super.getValidationItems(collection);

        if (null != validationItems)
          validationItems.addAll(CFGOImageExternal.VALIDATION_DEFINITIONS);

        return validationItems;
      }

    @Override
    public void validate(final ValidationMessages validationMessages)
      {
        if (isEnabled())
          {
            try (final ValidationMessages messages = validationMessages.pushNestedEntityContext(this))
              {
                super.validate(messages);

                // An empty or missing filename is an error, unlike missing embedded data, which is
                // only a warning.
                if (!StringUtil.isDefined(getFilename()))
                  messages.addError("Missing filename");
                else
                  if (new File(getFilename()).isAbsolute())
                    messages.addError("Filename must be relative to tenant configuration \"/images\" directory.");

                // Because the filename problems are errors, this image can be disabled while the
                // rest of its set stays usable.
                ConfigUtil.disableIfError(this,messages);
              }
          }
      }
  }
