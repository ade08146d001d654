/*
 * Holds the settings shared by every configured image: an enabled flag, a '#'-separated locale
 * list, a label, a media type and an optional alt text. Concrete image kinds pass their own tag
 * name to the protected constructors and extend element writing, debug text and validation. Each
 * object is built from arguments, copied from another image, or read from an XML element. When it
 * is written back to XML, the attributes are added to the element made by ConfigIdBase. Validation
 * runs only while the image is enabled and reports an error when Image does not support the media
 * type.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefDelimitedLocales;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.common.imagepool.Image;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CFGOImage extends ConfigIdBase implements HasIsEnabled
  {
    private static final String ATTR_LOCALE = "locale";
    private static final String ATTR_LABEL = "label";
    private static final String ATTR_ALT_TEXT = "altText";
    private static final String ATTR_MEDIA_TYPE = "mediaType";

    /**
     * Holds the enabled flag; this helper reads it from XML, writes it back in createElement and
     * prints it in buildString.
     */
    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    private String m_locale;
    private String m_label;
    private MediaType m_mediaType;
    /**
     * Set only while constructing, and read from XML only when no display name is defined;
     * getDisplayName prefers it over the inherited name.
     */
    private final String m_altText;

    protected CFGOImage(final String id,
                        final String name,
                        final String label,
                        final String locale,
                        final MediaType mediaType,
                        final String tagName)
      {
        super(id,
              name,
              tagName,
              CFGOConstants.CFGO_NS);

        m_isEnabledImpl  = new XmlHasIsEnabledImpl(this,true);
        // New images start without alt text, so getDisplayName returns the inherited display name.
        m_altText        = null;

        setLabel(label);
        setLocale(locale);
        setMediaType(mediaType);
      }

    protected CFGOImage(final CFGOImage cfgoImage)
      {
        super(cfgoImage);

        // Builds a new helper for this object that takes the source's enabled state.
        m_isEnabledImpl = new XmlHasIsEnabledImpl(this,cfgoImage.getIsEnabledImpl());
        // getAltText returns getDisplayName, so the copy stores the source's alt text or, if it
        // has none, the source's inherited display name; either way the copy's display name
        // matches the source's.
        m_altText       = cfgoImage.getAltText();

        setLabel(cfgoImage.getLabel());
        setLocale(cfgoImage.getLocale());
        setMediaType(cfgoImage.getMediaType());
      }

    protected CFGOImage(final Element element)
      {
        super(element);

        m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true,element);

        setLocale(XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_LOCALE));

        setLabel(XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_LABEL));

        final String mediaType = XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_MEDIA_TYPE);
        // A missing or unrecognised attribute value goes through fromXml on UNSUPPORTED, and
        // setMediaType also turns null into UNSUPPORTED.
        setMediaType(MediaType.UNSUPPORTED.fromXml(mediaType));

        // The alt text attribute is only used when no display name is given
        if (!isDisplayNameDefined())
          m_altText = XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_ALT_TEXT);
        else
          m_altText = null;
      }

    protected XmlHasIsEnabledImpl getIsEnabledImpl()
      { return m_isEnabledImpl; }

    @Override
    public boolean isEnabled()
      { return getIsEnabledImpl().isEnabled(); }

    public void setEnabled(final boolean isEnabled)
      { getIsEnabledImpl().setEnabled(isEnabled); }

    /**
     * Alt text, when defined, overrides the name from ConfigIdBase; getAltText returns this same
     * value.
     */
    @Override
    public String getDisplayName()
      { return StringUtil.isDefined(m_altText) ? m_altText : super.getDisplayName(); }

    public String getLocale()
      { return m_locale; }

    public void setLocale(final String locale)
      { m_locale = locale; }

    /**
     * Splits the stored string on '#', so "en_US#de_DE" yields the two entries "en_US" and
     * "de_DE".
     */
    public Collection<? extends String> getLocales()
      { return StringUtil.fromSingleString(getLocale(),"#"); }

    /**
     * Joins the entries with '#' and stores the result in the same field getLocale reads, so
     * ["en_US","de_DE"] is stored as "en_US#de_DE".
     */
    public void setLocales(final Collection<? extends String> locales)
      { m_locale = StringUtil.notEmpty(StringUtil.toSingleString(locales,"#")); }

    public String getLabel()
      { return m_label; }

    public void setLabel(final String label)
      { m_label = StringUtil.notEmpty(label); }

    public String getAltText()
      { return getDisplayName(); }

    public MediaType getMediaType()
      { return m_mediaType; }

    /**
     * Every constructor calls this setter, so the field is never null; createElement relies on
     * that when it calls toContentType.
     */
    public void setMediaType(final MediaType mediaType)
      { m_mediaType = mediaType != null ? mediaType : MediaType.UNSUPPORTED; }

    /**
     * Adds the enabled flag, locale, label and media type (as a content type string) to the
     * element built by ConfigIdBase; subclasses add their own content after this call.
     */
    @Override
    public Element createElement(final Document document)
      {
        final Element element = super.createElement(document);

        getIsEnabledImpl().append(element);

        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_LOCALE,getLocale());
        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_LABEL,getLabel());
        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_MEDIA_TYPE,getMediaType().toContentType());

        return element;
      }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int depth)
      {
        final StringBuilder sb = super.buildString(builder,depth);

        StringUtil.toString(sb,getIsEnabledImpl(),depth + 1);

        StringUtil.toString(sb,"Locale",getLocale(),depth + 1);
        StringUtil.toString(sb,"Label",getLabel(),depth + 1);

        StringUtil.toString(sb,"Media type",getMediaType(),depth + 1);

        return sb;
      }

    /**
     * CFGOImageSet counts the images for which this returns true and requires exactly one per set.
     */
    public boolean supportsAllLocales()
      { return LocaleUtil.supportsAllLocales(getLocale()); }

    /**
     * Validation messages name the image by its label when it has one, otherwise by the base
     * qualifier.
     */
    @Override
    protected String getValidationNameQualifier()
      { return StringUtil.isDefined(getLabel()) ? getLabel() : super.getValidationNameQualifier(); }

    /**
     * Shared by all instances: locale is required, '#'-delimited and defaults to "en_US"; media
     * type defaults to UNSUPPORTED.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
      CollectionUtil.finalCollection(ATTR_DEF_ENABLED_DEFAULT_TRUE,
                                     new AttrDefDelimitedLocales(ATTR_LOCALE,Required.REQUIRED,"#").defaultValue("en_US"),
                                     new AttrDefString(ATTR_LABEL),
                                     new AttrDefString(CFGOImage.ATTR_ALT_TEXT),
                                     new AttrDefEnum<MediaType>(ATTR_MEDIA_TYPE,MediaType.APPLICATION_XML).defaultValue(MediaType.UNSUPPORTED));

    /**
     * Appends this class's definitions to whatever the base returns; a null result from the base
     * is passed through unchanged.
     */
    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> collection)
      {
        final Collection<ValidationItem> validationItems = super.getValidationItems(collection);

        if (null != validationItems)
          validationItems.addAll(CFGOImage.VALIDATION_DEFINITIONS);

        return validationItems;
      }

    @Override
    public void validate(final ValidationMessages validationMessages)
      {
        // Disabled images are skipped entirely; the pushed context is closed when the try block
        // ends, so messages added inside it are scoped to this image.
        if (isEnabled())
          {
            try (final ValidationMessages messages = validationMessages.pushContext(this))
              {
                super.validate(messages);

                if (!Image.isSupported(getMediaType()))
                  messages.addError("Unsupported media type. Supported media types are: \"" + StringUtil.toSingleString(Image.getSupportedMimeTypes()) + "\".");
              }
          }
      }
  }
