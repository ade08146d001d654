package internal.osp.common.imagepool;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * An image which can be present in an image set.
 * <p>
 *
 *
 */
public abstract class Image
implements HasBuildString
{
    /**
     * The image identifier (used to locate it).
     */
    private String m_id;
    /**
     * The display label for the image.
     */
    private String m_label;
    /**
     * The alternative text for the image.
     */
    private String m_altText;
    /**
     * The locale for which this image is valid.
     */
    private Collection<? extends String> m_locales;
    /**
     * The mime type of the image data - e.g. image/jpg, image/gif, etc.
     */
    private MediaType m_mediaType;
    /**
     * The file types (media type) supported by the class.
     */
    private static final Collection<? extends MediaType> SUPPORTED_MIME_TYPES = CollectionUtil.finalHashSet(
        new MediaType[] { MediaType.IMAGE_GIF, MediaType.IMAGE_JPEG, MediaType.IMAGE_PNG } );
    /**
     * Specifies that this image should be used for all locales (except the specific ones).
     */
    public static final String ALL_LOCALES = "*";
    /**
     * A separator character used to indicate a list of locales.
     */
    public static final String LOCALE_SEPARATOR = "#";
    
    /**
     * Primary constructor.
     *
     * @param   id              The identifier for the image.
     * @param   label           The display label for the image.
     * @param   altText         The alternative text for the image.
     * @param   locales         The locale(s) which this image supports or {@link #ALL_LOCALES} to apply to all.
     *                              Locales are specified by the {@link Locale#toString()} strings.
     * @param   mediaType       The image media type (mime type).
     */
    public Image( String id, String label, String altText, String locales, MediaType mediaType )
    {
        // The setters apply their defaults here. An undefined id becomes a generated one, empty
        // locales become ALL_LOCALES, and a null media type becomes UNSUPPORTED.
        setId( id );
        setLabel( label );
        setAltText( altText );
        setLocale( locales );
        setMediaType( mediaType );
    }
    /**
     * Copy constructor.
     *
     * @param   source      The source image to copy.
     */
    public Image( Image source )
    {
        setId( source.getId() );
        setLabel( source.getLabel() );
        setAltText( source.getAltText() );
        // Locales pass through the '#'-joined string and parseLocales. The copy therefore builds
        // its own collection instead of referencing the source's.
        setLocale( source.getLocale() );
        setMediaType( source.getMediaType() );
    }
    /**
     * @return the identifier for the image.
     * 
     */
    public String getId()
    {
        return m_id;
    }
    /**
     * @param   id      The image identifier (if <code>null</code> then a version 1 GUUID will be created).
     * 
     */
    public void setId( String id )
    {
        m_id = id;
        // An undefined id, as StringUtil.isDefined judges it, is replaced. This means getId()
        // never returns that undefined value.
        if ( !StringUtil.isDefined( m_id ) )
        {
            m_id = RandomUtil.generateTimeBasedId( false );
        }
    }
    /**
     * @return the display label for the image.
     * 
     */
    public String getLabel()
    {
        return m_label;
    }
    /**
     * @param   label       The image display label.
     * 
     */
    public void setLabel( String label )
    {
        m_label = label;
    }
    /**
     * @return the accessibility (alternate) text associated with the image.
     * 
     */
    public String getAltText()
    {
        return m_altText;
    }
    /**
     * @param   altText     The image accessibility (alternate) text.
     * 
     */
    public void setAltText( String altText )
    {
        m_altText = altText;
    }
    /**
     * @param   locales     The locale(s) which this image supports or {@link #ALL_LOCALES} to apply to all.
     *                          Locales are specified by the {@link Locale#toString()} strings.
     * 
     */
    public void setLocale( String locales )
    {
        m_locales = parseLocales( locales );
        // When parsing yields nothing, the locale set falls back to ALL_LOCALES. So m_locales is
        // never empty, and getLocale() then gives "*".
        if ( m_locales.isEmpty() )
        {
            // The list is immutable. Every later change goes through setLocale, which replaces the
            // collection instead of mutating it.
            m_locales = Collections.singletonList( ALL_LOCALES );
        }
    }
    /**
     * @return the locale(s) which this image supports or {@link #ALL_LOCALES} if un-localized.
     * 
     */
    public String getLocale()
    {
        // Several locales are joined with LOCALE_SEPARATOR, e.g. "en_US#fr_FR". This is the same
        // form setLocale and the copy constructor accept.
        return StringUtil.toSingleString( m_locales, LOCALE_SEPARATOR );
    }
    /**
     * Returns the collection of locales as a well-defined collection.
     *
     * @param   locales     The set of locales.
     * @return the specified locales in a well-defined collection.
     *
     * @see LocaleUtil#parseLocales(String)
     * 
     */
    public static Collection<? extends String> parseLocales( String locales )
    {
        return LocaleUtil.parseLocales( locales );
    }
    /**
     * Returns whether or not this image supports the provided locale.
     * <p>
     * This method correctly handles when an image supports all locales and will return <code>true</code> in that case.
     *
     * @param   locale      The locale to check for support of.
     * @param   strict      If true, then only exact matches or all locales supported.
     *                          Otherwise best-effort, loose locale search will be performed.
     * @return true if this image supports the provided locale.
     * 
     */
    public boolean supportsLocale( String locale, boolean strict )
    {
        return LocaleUtil.supportsLocale( m_locales, locale, strict );
    }
    /**
     * Returns whether or not this image supports all locales.
     *
     * @return true if this image supports all locales.
     * 
     */
    public boolean supportsAllLocales()
    {
        return LocaleUtil.supportsAllLocales( m_locales );
    }

    /**
     * @param   baseUrl     The base URL - the image file name will be appended.
     * @return the appropriate URL for this image.
     *
     * @see #getFileName()
     * 
     */
    public UriConstructor getUrl( UriConstructor baseUrl )
    {
        return baseUrl.appendPathComponent( getFileName() );
    }
    /**
     * Get just the actual name of the file in which the image is stored,
     * or empty string if file has no name.
     *
     * @return the actual name of the file in which the image is stored.
     * 
     *
     * @see #getMediaType()
     * @see #getFileExtension()
     */
    public abstract String getFileName();
    /**
     * @return the mime type of the image data - e.g. image/jpg, image/gif, etc.
     * 
     */
    public MediaType getMediaType()
    {
        return m_mediaType;
    }
    /**
     * @param   mediaType   The image media type (mime type).
     * 
     */
    public void setMediaType( MediaType mediaType )
    {
        // A null media type is stored as UNSUPPORTED. That keeps the switch in
        // getFileExtension(MediaType) from ever receiving null through getFileExtension().
        m_mediaType = mediaType;
        if ( m_mediaType == null )
        {
            m_mediaType = MediaType.UNSUPPORTED;
        }
    }
    /**
     * @return the list of supported mime types.
     * 
     */
    public static Collection<? extends MediaType> getSupportedMimeTypes()
    {
        return SUPPORTED_MIME_TYPES;
    }
    /**
     * @param   mimeType    The mime type to query about.
     * @return true if the specified file type (mime type) is supported by the system.
     * 
     */
    public static boolean isSupported( String mimeType )
    {
        // Membership is checked only against GIF, JPEG and PNG. Any other type, including
        // UNSUPPORTED, gives false.
        return isSupported( MediaType.fromString( mimeType ) );
    }
    /**
     * @param   mediaType   The mime type to query about.
     * @return true if the specified file type (mime type) is supported by the system.
     * 
     */
    public static boolean isSupported( MediaType mediaType )
    {
        return getSupportedMimeTypes().contains( mediaType );
    }
    /**
     * @return an appropriate file extension depending on mime type (empty string if none).
     *
     * @see #getMediaType()
     *
     * 
     */
    public String getFileExtension()
    {
        return getFileExtension( getMediaType() );
    }
    /**
     * @return an appropriate file extension depending on mime type (empty string if none).
     *
     * @param   mediaType   The mime type to query about.
     * 
     */
    public static String getFileExtension( MediaType mediaType )
    {
        // Callers of this static form must not pass null, because a switch on a null enum throws
        // NullPointerException.
        switch ( mediaType )
        {
            case IMAGE_GIF:
                return "gif";
            case IMAGE_PNG:
                return "png";
            case IMAGE_JPEG:
                // JPEG maps to "jpg", not "jpeg". UNSUPPORTED and every type not listed give the
                // empty string.
                return "jpg";
            default:
                return "";
        }
    }
    /**
     * @param   stringBuilder   The string builder in which to place the description.
     * @param   indent          The number of characters to indent the start.
     * @return a description of this object for debugging/logging purposes.
     * 
     */
    @Override
    public StringBuilder buildString(StringBuilder stringBuilder, int indent )
    {
        StringUtil.toStringSimpleClass( stringBuilder, this, indent );
        StringUtil.toString( stringBuilder, "Identifier", getId(), indent + 1 );
        StringUtil.toString( stringBuilder, "Label", getLabel(), indent + 1 );
        StringUtil.toString( stringBuilder, "Alternative text", getAltText(), indent + 1 );
        // The raw locale collection is printed here, not the '#'-joined string from getLocale().
        StringUtil.toStringLabeled( stringBuilder, "Locale(s)", m_locales, indent + 1 );
        StringUtil.toString( stringBuilder, "Media type", getMediaType(), indent + 1 );
        return stringBuilder;
    }
    /**
     * @return a description of this object for debugging/logging purposes.
     * 
     */
    @Override
    public final String toString()
    {
        // This method is final, so subclasses change the description only through buildString. 512
        // is just the initial builder capacity.
        return buildString( new StringBuilder( 512 ), 0 ).toString();
    }
}
