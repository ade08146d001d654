package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The media types the library handles. In XML a media type is written as its MIME string, e.g. "text/html";
 * {@link #fromXml(String)} also accepts a Content-Type header value with parameters.
 */
public enum MediaType implements XMLEnum<MediaType>
{
    APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded", Type.OTHER),
    APPLICATION_JAVASCRIPT("application/javascript", Type.OTHER),
    APPLICATION_JSON("application/json", Type.JSON),
    APPLICATION_OCTET_STREAM("application/octet-stream", Type.OTHER),
    APPLICATION_XML("application/xml", Type.XML),
    APPLICATION_X_JAR("application/x-jar", Type.OTHER),
    APPLICATION_ZIP("application/zip", Type.OTHER),
    IMAGE_GIF("image/gif", Type.OTHER),
    IMAGE_JPEG("image/jpeg", Type.OTHER),
    IMAGE_PNG("image/png", Type.OTHER),
    TEXT_HTML("text/html", Type.HTML),
    TEXT_PLAIN("text/plain", Type.TEXT),
    TEXT_XML("text/xml", Type.XML),
    /**
     * fromString returns this for a null, blank or unknown Content-Type.
     */
    UNSUPPORTED("", Type.OTHER);

    /**
     * The kind of content of a media type.
     */
    public enum Type
    {
        HTML, JSON, XML, TEXT, OTHER
    }

    private final String m_mime;
    private final Type m_type;

    MediaType(final String mime, final Type type)
    {
        m_mime = mime;
        m_type = type;
    }

    /**
     * @return The kind of content.
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * @return The MIME string, e.g. "text/html", without parameters.
     */
    public String toContentType()
    {
        return m_mime;
    }

    @Override
    public String toXml()
    {
        return m_mime;
    }

    /**
     * @param xml A MIME string, e.g. "text/html" or "text/html; charset=UTF-8", in any case.
     * @return The matching media type, or this one if none matches.
     */
    @Override
    public MediaType fromXml(final String xml)
    {
        if (xml == null)
        {
            // The fallback is the receiver, so the constant fromXml is called on chooses the
            // default.
            return this;
        }
        int semi = xml.indexOf(';');
        // Parameters after the first ';' are dropped and whitespace is trimmed, e.g. "text/html;
        // charset=UTF-8" becomes "text/html".
        String mime = ((semi >= 0) ? xml.substring(0, semi) : xml).trim();
        if (mime.isEmpty())
        {
            return this;
        }
        return XMLEnumImpl.fromXml(mime, this);
    }

    @Override
    public MediaType[] enumValues()
    {
        return values();
    }

    /**
     * @param contentType A Content-Type value, e.g. "application/json; charset=UTF-8"; may be null.
     * @return The matching media type, or {@link #UNSUPPORTED}.
     */
    public static MediaType fromString(final String contentType)
    {
        // Calling on UNSUPPORTED makes it the fallback.
        return UNSUPPORTED.fromXml(contentType);
    }
}
