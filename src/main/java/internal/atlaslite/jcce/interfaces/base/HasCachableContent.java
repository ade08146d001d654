package internal.atlaslite.jcce.interfaces.base;

import internal.atlaslite.jcce.net.MediaType;

/**
 * A response object that can cache its serialised form for a media type.
 */
public interface HasCachableContent
{
    /**
     * @param type The media type of the serialisation.
     * @return The cached serialisation for {@code type}, or null.
     */
    String getCachedContent(MediaType type);

    /**
     * Caches the serialisation for a media type.
     *
     * @param content The serialised content.
     * @param type    Its media type.
     */
    void setCachedContent(String content, MediaType type);
}
