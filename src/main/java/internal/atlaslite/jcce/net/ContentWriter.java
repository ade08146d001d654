package internal.atlaslite.jcce.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A response body that writes itself to a stream.
 */
public interface ContentWriter
{
    /**
     * @return The media type of the content.
     */
    MediaType getMediaType();

    /**
     * @return The character encoding of the content, or null for binary content.
     */
    Charset getEncoding();

    /**
     * Writes the content.
     *
     * @param out The stream to write to; it is not closed.
     * @throws IOException If writing fails.
     */
    void writeContent(OutputStream out) throws IOException;
}
