package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletResponseJakarta;
import internal.osp.servlet.javax.ServletResponseJavax;

import java.io.IOException;
import java.util.Locale;

/**
 * Wrapper for javax.servlet.ServletResponse and jakarta.servlet.ServletResponse
 *
 * @see javax.servlet.ServletResponse
 */
public interface ServletResponse
{
    /**
     * Resolve javax.servlet.ServletResponse to OSP ServletResponse
     *
     * @param response equivalent javax.servlet.ServletResponse interface
     * @return implementing ServletResponseJavax class using javax.servlet.ServletResponse interface
     */
    public static ServletResponse wrap(final javax.servlet.ServletResponse response)
    {
        // The overload is chosen from the static type of the argument. A null literal argument is
        // ambiguous between the javax and jakarta overloads and needs a cast.
        return ServletResponseJavax.wrap(response);
    }

    /**
     * Resolve jakarta.servlet.ServletResponse to OSP ServletResponse
     *
     * @param response equivalent jakarta.servlet.ServletResponse interface
     * @return implementing ServletResponseJakarta class using jakarta.servlet.ServletResponse interface
     */
    public static ServletResponse wrap(final jakarta.servlet.ServletResponse response)
    {
        // The result exposes only the members this interface declares; for example,
        // getOutputStream returns the OSP ServletOutputStream type.
        return ServletResponseJakarta.wrap(response);
    }

    /**
     * Get ServletOutputStream to write the response body
     *
     * @return ServletOutputStream
     * @throws IOException If an IO error occurs
     */
    public ServletOutputStream getOutputStream() throws IOException;

    /**
     * Set content type
     *
     * @param type Content type, may include a charset
     */
    public void setContentType(final String type);

    /**
     * Get content type
     *
     * @return Content type or null
     */
    public String getContentType();

    /**
     * Set character encoding
     *
     * @param charset Encoding
     */
    public void setCharacterEncoding(final String charset);

    /**
     * Clear the content of the buffer, keeping headers and status
     */
    public void resetBuffer();

    /**
     * Get buffer size
     *
     * @return Buffer size
     */
    public int getBufferSize();

    /**
     * Get locale
     *
     * @return Locale
     */
    public Locale getLocale();

}
