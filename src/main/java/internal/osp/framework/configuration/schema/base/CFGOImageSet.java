/*
 * Groups embedded and external images into one configuration entity, with optional width and
 * height and its own enabled flag. Images are kept in two internal lists that callers see only as
 * read-only views and change through the add, remove and set methods. Reading from XML builds the
 * children through the image factories. Writing adds the dimensions and then each child element.
 * Validation checks ids across both lists, requires exactly one image that supports all locales,
 * and validates each child. It then disables the set itself when errors were reported or no
 * enabled image is left.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.ConfigurationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOImageSet extends ConfigIdBase implements HasIsEnabled
  {
    private static final String TAG_NAME = "ImageSet";

    /**
     * A new factory is built on each call; its newInstance goes through the private element
     * constructor.
     */
    public static XMLBaseFactory<CFGOImageSet> getFactory()
      {
        return new XMLBaseFactoryImpl<CFGOImageSet>(CFGOConstants.CFGO_NS,TAG_NAME)
          {
            @Override
            public CFGOImageSet newInstance(final Element element)
              { return new CFGOImageSet(element); }
          };
      }

    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";

    /**
     * Marks a width or height that was not given; setters raise any smaller value to this, and it
     * is the default when reading and writing XML.
     */
    public static final int DIMENSION_UNKNOWN = -1;

    /**
     * Lets a parent element's schema accept zero or more ImageSet children in the configuration
     * namespace.
     */
    public static final ValidationItem ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME,CFGOConstants.CFGO_NS,Cardinality.ZEROORMORE);

    private final XmlHasIsEnabledImpl m_isEnabledImpl;
    private int m_height;
    private int m_width;

    public CFGOImageSet(final String id,
                        final String name,
                        final Collection<? extends CFGOImageEmbedded> embeddedImages,
                        final Collection<? extends CFGOImageExternal> externalImages)
      {
        super(id,
              name,
              TAG_NAME,
              CFGOConstants.CFGO_NS);

        m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true);

        // Integer.MIN_VALUE is raised to DIMENSION_UNKNOWN by the setter, so new sets start with
        // both dimensions set to -1.
        setWidth(Integer.MIN_VALUE);
        setHeight(Integer.MIN_VALUE);

        // The list fields are set up before this constructor body runs, so these setters can fill
        // them.
        setImagesEmbedded(embeddedImages);
        setImagesExternal(externalImages);
      }

    public CFGOImageSet(final CFGOImageSet cfgoImageSet)
      {
        super(cfgoImageSet);

        m_isEnabledImpl = new XmlHasIsEnabledImpl(this,cfgoImageSet.getIsEnabledImpl());

        setWidth(cfgoImageSet.getWidth());
        setHeight(cfgoImageSet.getHeight());

        // Each child is copied through its own copy constructor, so the new set shares no image
        // objects with the source.
        for (final CFGOImageEmbedded image : cfgoImageSet.getImagesEmbedded())
          addImage(new CFGOImageEmbedded(image));

        for (final CFGOImageExternal image : cfgoImageSet.getImagesExternal())
          addImage(new CFGOImageExternal(image));
      }

    private CFGOImageSet(final Element element)
      {
        super(element);

        m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true,element);

        // Missing attributes fall back to DIMENSION_UNKNOWN; values below -1 are then raised to -1
        // by the setters.
        setHeight(XMLUtil.getIntegerAttributeNS(element,Namespace.NULL,ATTR_HEIGHT,DIMENSION_UNKNOWN));
        setWidth(XMLUtil.getIntegerAttributeNS(element,Namespace.NULL,ATTR_WIDTH,DIMENSION_UNKNOWN));

        setImagesEmbedded(newCollection(element,CFGOImageEmbedded.getFactory()));
        setImagesExternal(newCollection(element,CFGOImageExternal.getFactory()));
      }

    protected XmlHasIsEnabledImpl getIsEnabledImpl()
      { return m_isEnabledImpl; }

    @Override
    public boolean isEnabled()
      { return getIsEnabledImpl().isEnabled(); }

    public void setEnabled(final boolean isEnabled)
      { getIsEnabledImpl().setEnabled(isEnabled); }

    public int getHeight()
      { return m_height; }

    /**
     * Clamps only from below, so -5 becomes -1, while 0 and any positive value are kept as given.
     */
    public void setHeight(final int height)
      { m_height = (height < DIMENSION_UNKNOWN) ? DIMENSION_UNKNOWN : height; }

    public int getWidth()
      { return m_width; }

    public void setWidth(final int width)
      { m_width = (width < DIMENSION_UNKNOWN) ? DIMENSION_UNKNOWN : width; }

    /**
     * Both lists are owned by this set; getters return read-only views, so all changes go through
     * the add, remove and set methods.
     */
    private final Collection<CFGOImageExternal> m_externalImages = new ArrayList<>();
    private final Collection<CFGOImageEmbedded> m_embeddedImages = new ArrayList<>();

    public Collection<? extends CFGOImageEmbedded> getImagesEmbedded()
      { return Collections.unmodifiableCollection(m_embeddedImages); }

    public Collection<? extends CFGOImageEmbedded> getEnabledImagesEmbedded()
      { return ConfigUtil.getEnabledInstances(getImagesEmbedded()); }

    /**
     * Fills the internal list from the given collection through CollectionUtil.copy; only the
     * references are copied, not the images.
     */
    public void setImagesEmbedded(final Collection<? extends CFGOImageEmbedded> embeddedImages)
      { CollectionUtil.copy(m_embeddedImages,embeddedImages); }

    public Collection<? extends CFGOImageExternal> getImagesExternal()
      { return Collections.unmodifiableCollection(m_externalImages); }

    public Collection<? extends CFGOImageExternal> getEnabledImagesExternal()
      { return ConfigUtil.getEnabledInstances(getImagesExternal()); }

    public void setImagesExternal(final Collection<? extends CFGOImageExternal> externalImages)
      { CollectionUtil.copy(m_externalImages,externalImages); }

    /**
     * Null is ignored; ids are not checked here, so duplicates are only caught by validate.
     */
    public void addImage(final CFGOImageEmbedded image)
      {
        if (null != image)
          m_embeddedImages.add(image);
      }

    /**
     * Removes by id rather than by object identity, so any embedded image with the same id as the
     * argument is removed.
     */
    public boolean removeImage(final CFGOImageEmbedded image)
      {
        if (null != image)
          return removeEmbeddedImage(image.getId());

        return false;
      }

    public boolean removeEmbeddedImage(final String id)
      {
        // An undefined id removes nothing; otherwise the result is true only when removeById found
        // a match.
        if (StringUtil.isDefined(id))
          return CollectionUtil.removeById(id,m_embeddedImages) != null;

        return false;
      }

    public void addImage(final CFGOImageExternal image)
      {
        if (null != image)
          m_externalImages.add(image);
      }

    public boolean removeImage(final CFGOImageExternal image)
      {
        if (null != image)
          return removeExternalImage(image.getId());

        return false;
      }

    public boolean removeExternalImage(final String id)
      {
        if (StringUtil.isDefined(id))
          return CollectionUtil.removeById(id,m_externalImages) != null;

        return false;
      }

    @Override
    public Element createElement(final Document document)
      {
        final Element element = super.createElement(document);

        getIsEnabledImpl().append(element);

        // DIMENSION_UNKNOWN is passed as the default value for each dimension.
        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_HEIGHT,getHeight(),DIMENSION_UNKNOWN);
        XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_WIDTH,getWidth(),DIMENSION_UNKNOWN);

        // Embedded images are written before external ones, and the element constructor reads them
        // back per type.
        append(element,getImagesEmbedded());
        append(element,getImagesExternal());

        return element;
      }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int depth)
      {
        final StringBuilder sb = super.buildString(builder,depth);

        StringUtil.toString(sb,getIsEnabledImpl(),depth + 1);

        StringUtil.toString(sb,"Height",getHeight(),DIMENSION_UNKNOWN,depth + 1);
        StringUtil.toString(sb,"Width",getWidth(),DIMENSION_UNKNOWN,depth + 1);

        StringUtil.toString(sb,getImagesEmbedded(),depth + 1);
        StringUtil.toString(sb,getImagesExternal(),depth + 1);

        return sb;
      }

    /**
     * Width and height accept -1 up to Integer.MAX_VALUE and default to -1; both image child types
     * may appear any number of times.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
      CollectionUtil.finalCollection(ATTR_DEF_ENABLED_DEFAULT_TRUE,
                                     new AttrDefInteger(CFGOImageSet.ATTR_WIDTH,DIMENSION_UNKNOWN,Integer.MAX_VALUE).defaultValue(DIMENSION_UNKNOWN),
                                     new AttrDefInteger(CFGOImageSet.ATTR_HEIGHT,DIMENSION_UNKNOWN,Integer.MAX_VALUE).defaultValue(DIMENSION_UNKNOWN),
                                     new ElementDefStaticChild(CFGOImageEmbedded.getFactory().getQName(),Cardinality.ZEROORMORE),
                                     new ElementDefStaticChild(CFGOImageExternal.getFactory().getQName(),Cardinality.ZEROORMORE));

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> collection)
      {
        final Collection<ValidationItem> validationItems = super.getValidationItems(collection);

        if (null != validationItems)
          validationItems.addAll(CFGOImageSet.VALIDATION_DEFINITIONS);

        return validationItems;
      }

    @Override
    public void validate(final ValidationMessages validationMessages)
      {
        if (isEnabled())
          {
            try (final ValidationMessages messages = validationMessages.pushEntityContext(this))
              {
                super.validate(messages);

                // The combined view covers all images, enabled or not, so the id check and the
                // locale count below include disabled ones.
                final Iterable<CFGOImage> combined = CollectionUtil.aggregate(getImagesEmbedded(),getImagesExternal());

                // When mitigation is on, duplicates are disabled instead of being reported as
                // errors.
                if (messages.isMitigateErrors())
                  ConfigurationUtil.disableDuplicateIds(combined,messages);
                else
                  validateNoDuplicateIds(messages,combined);

                // Exactly one image must support all locales: with none, or with two such as an
                // embedded and an external image both set to "*", the count is not 1 and an error
                // is added.
                int supportsAll = 0;

                for (final CFGOImage image : combined)
                  if (image.supportsAllLocales())
                    supportsAll++;

                if (1 != supportsAll)
                  messages.addError("There must be specified exactly one image per set that supports ALL LOCALES (\"*\").");

                // Each child validates in its own nested context and may disable itself through
                // ConfigUtil.disableIfError.
                validate(messages,getImagesEmbedded());

                validate(messages,getImagesExternal());

                ConfigUtil.disableIfError(this,messages);

                // A set without any enabled image is disabled as well
                if (CollectionUtil.isEmpty(getEnabledImagesEmbedded()) && CollectionUtil.isEmpty(getEnabledImagesExternal()) && null == getMarkupItem(DisableItem.class))
                  addMarkupItem(new DisableItem(this));
              }
          }
      }
  }
