package internal.osp.common.imagepool;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * An image whose data is held in an external file.
 */
public class ImageExternal
extends Image
{
    /**
     * The path of the image file.
     */
    private final String m_filePath;

    /**
     * Primary constructor.
     *
     * @param   id              The identifier for the image.
     * @param   label           The display label for the image.
     * @param   altText         The alternative text for the image.
     * @param   locales         The locale(s) which this image supports or {@link #ALL_LOCALES} to apply to all.
     * @param   mediaType       The image media type (mime type).
     * @param   filePath        The path of the image file.
     */
    public ImageExternal( String id, String label, String altText, String locales, MediaType mediaType, String filePath )
    {
        super( id, label, altText, locales, mediaType );
        m_filePath = filePath;
    }
    /**
     * @return the path of the image file (empty string if none).
     */
    @Override
    public String getFileName()
    {
        // Returns the stored path unchanged, including any directories.
        return m_filePath == null ? "" : m_filePath;
    }
    @Override
    public StringBuilder buildString( StringBuilder stringBuilder, int indent )
    {
        // Base fields come first; the File line is indented one level below them.
        super.buildString( stringBuilder, indent );
        StringUtil.toString( stringBuilder, "File", getFileName(), indent + 1 );
        return stringBuilder;
    }
}
