/*
 * Stores an image whose data lives inside the configuration as the text content of its XML element
 * and is expected to be Base64 encoded. It adds only that text to what CFGOImage already handles.
 * The static factory links the namespace and tag name to the private element constructor, which is
 * how a set reads embedded images from XML. Validation warns about missing, blank or undecodable
 * data instead of raising errors.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOImageEmbedded extends CFGOImage
  {
    private static final String TAG_NAME = "ImageEmbedded";

    /**
     * A new factory is created on each call; CFGOImageSet uses it to read child elements and to
     * get the QName for its schema.
     */
    public static XMLBaseFactory<CFGOImageEmbedded> getFactory()
      {
        return new XMLBaseFactoryImpl<CFGOImageEmbedded>(CFGOConstants.CFGO_NS,TAG_NAME)
          {
            @Override
            public CFGOImageEmbedded newInstance(final Element element)
              { return new CFGOImageEmbedded(element); }
          };
      }

    private String m_image;

    public CFGOImageEmbedded(final String id, final String name,
                             final String label, final String locale,
                             final MediaType mediaType,
                             final String image)
      {
        super(id,name,label,locale,mediaType,TAG_NAME);

        setImage(image);
      }

    public CFGOImageEmbedded(final CFGOImageEmbedded cfgoImage)
      {
        super(cfgoImage);

        setImage(cfgoImage.getImage());
      }

    private CFGOImageEmbedded(final Element element)
      {
        super(element);

        // The image data is the element's text, not an attribute, and createElement writes it back
        // the same way.
        final String image = XMLUtil.getText(element);
        setImage(image);
      }

    public String getImage()
      { return m_image;}

    public void setImage(final String image)
      { m_image = image; }

    @Override
    public Element createElement(final Document document)
      {
        final Element element = super.createElement(document);

        XMLUtil.setText(element,getImage());

        return element;
      }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int depth)
      {
        final StringBuilder sb = super.buildString(builder,depth);

        // The count is the length of the stored Base64 text in characters, not the size of the
        // decoded image.
        if (StringUtil.isDefined(getImage()))
          StringUtil.toString(sb,"Image",getImage().length() + " Bytes",depth + 1);

        return sb;
      }

    @Override
    public void validate(final ValidationMessages validationMessages)
      {
        if (isEnabled())
          {
            // super.validate pushes its own context inside this one, so the media type error from
            // CFGOImage is nested under this entity.
            try (final ValidationMessages messages = validationMessages.pushNestedEntityContext(this))
              {
                super.validate(messages);

                if (!StringUtil.isDefined(getImage()))
                  messages.addWarning("Missing image data");
                else
                  {
                    // Leading and trailing whitespace, such as XML indentation around the text, is
                    // removed before decoding.
                    final String image = getImage().trim();

                    if (image.isEmpty())
                      messages.addWarning("Empty image data.");
                    else
                      try
                        {
                          // A decode that succeeds but yields no bytes gets its own warning;
                          // invalid encoding surfaces as IllegalArgumentException and is reported
                          // as a warning together with that exception.
                          final byte [] data = Base64Util.decodeAutoDetect(image);

                          if (0 == data.length)
                            messages.addWarning("Image could not be Base64 decoded. Result was zero octets.");
                        }
                      catch (final IllegalArgumentException x)
                        { messages.add(ValidationMessage.Level.WARNING,"Image data is not valid Base64 encoding.",x); }
                  }

                // The data checks above add only warnings; this call sees the whole context,
                // including any media type error from the base class.
                ConfigUtil.disableIfError(this,messages);
              }
          }
      }
  }
