package internal.osp.common.imagepool;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.Base64Util;


/**
 * An image whose data is embedded (Base64 encoded) in the configuration.
 */
public class ImageEmbedded
extends Image
{
    /**
     * The Base64 encoded image data.
     */
    private final String m_imageData;

    /**
     * Primary constructor.
     *
     * @param   id              The identifier for the image.
     * @param   label           The display label for the image.
     * @param   altText         The alternative text for the image.
     * @param   locales         The locale(s) which this image supports or {@link #ALL_LOCALES} to apply to all.
     * @param   mediaType       The image media type (mime type).
     * @param   imageData       The Base64 encoded image data.
     */
    public ImageEmbedded( String id, String label, String altText, String locales, MediaType mediaType, String imageData )
    {
        super( id, label, altText, locales, mediaType );
        m_imageData = imageData;
    }
    /**
     * @return the decoded image data (empty if none).
     * @throws IllegalArgumentException if the embedded data is not valid Base64.
     */
    public byte[] getRawImage()
    {
        // Null data gives an empty array instead of failing.
        return m_imageData == null ? new byte[ 0 ] : Base64Util.decodeMIME( m_imageData );
    }
    /**
     * The file name is made of the identifier and a hash of the embedded data, so that a changed image gets a new name.
     *
     * @return the bare name (no directory) of the file in which the image is stored.
     */
    @Override
    public String getFileName()
    {
        final String extension = getFileExtension();
        // The suffix is the hex String.hashCode of the encoded data, for example "abc" hashes to
        // 0x17862, giving "<id>-17862". Negative hashes print as eight unsigned hex digits, and
        // null data gives "0". Different data can collide.
        final String name = getId() + '-' + Integer.toHexString( m_imageData == null ? 0 : m_imageData.hashCode() );
        // An empty extension leaves no trailing dot.
        return extension.isEmpty() ? name : name + '.' + extension;
    }
}
