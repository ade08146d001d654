package internal.osp.servlet.http;

import internal.osp.servlet.http.jakarta.PartJakarta;
import internal.osp.servlet.http.javax.PartJavax;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Wrapper for javax.servlet.http.Part and jakarta.servlet.http.Part: one part of a multipart/form-data request
 *
 * @see javax.servlet.http.Part
 */
public interface Part
{
    /**
     * Resolve javax.servlet.http.Part to OSP Part
     *
     * @param part equivalent javax.servlet.http.Part interface
     * @return implementing PartJavax class, or null
     */
    public static Part wrap(final javax.servlet.http.Part part)
    {
        // The overload is chosen from the static type of the argument at compile time. A bare null
        // literal matches both overloads and needs a cast to compile.
        return PartJavax.wrap(part);
    }

    /**
     * Resolve jakarta.servlet.http.Part to OSP Part
     *
     * @param part equivalent jakarta.servlet.http.Part interface
     * @return implementing PartJakarta class, or null
     */
    public static Part wrap(final jakarta.servlet.http.Part part)
    {
        // The jakarta counterpart of the overload above, used for parts taken from a jakarta
        // request. It is selected only when the argument is typed as jakarta.servlet.http.Part.
        return PartJakarta.wrap(part);
    }

    /**
     * @return Stream on the content of the part
     * @throws IOException If an IO error occurs
     */
    public InputStream getInputStream() throws IOException;

    /** @return Content type of the part */
    public String getContentType();

    /** @return Name of the part (form field) */
    public String getName();

    /** @return Size of the part in bytes */
    public long getSize();

    /**
     * Write the part to disk
     *
     * @param fileName File name, relative to the multipart location
     * @throws IOException If an IO error occurs
     */
    public void write(final String fileName) throws IOException;

    /**
     * Delete the storage of the part, including temporary files
     *
     * @throws IOException If an IO error occurs
     */
    public void delete() throws IOException;

    /**
     * @param name Header name
     * @return First value of the header, or null
     */
    public String getHeader(final String name);

    /**
     * @param name Header name
     * @return Values of the header
     */
    public Collection<String> getHeaders(final String name);

    /** @return Header names of the part */
    public Collection<String> getHeaderNames();

}
