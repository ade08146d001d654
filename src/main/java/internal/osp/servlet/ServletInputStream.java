package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletInputStreamJakarta;
import internal.osp.servlet.javax.ServletInputStreamJavax;

import java.io.IOException;
import java.io.InputStream;

/**
 * OSP wrapper ServletInputStream
 * ServletInputStream extends InputStream so we can't interpose as interface
 *
 *
 */
public abstract class ServletInputStream extends InputStream {

    /**
     * Wrapper for ServletInputStream
     *
     * @param stream Stream to wrap
     * @return Wrapped stream
     */
    public static ServletInputStream wrap(final javax.servlet.ServletInputStream stream) {
        // The class extends InputStream, so it cannot be an interface. Every InputStream method,
        // including skip, available, mark, reset and markSupported, is redeclared abstract, so an
        // adapter must forward each one and none falls back to the InputStream defaults.
        return ServletInputStreamJavax.wrap(stream);
    }

    /**
     * Wrapper for ServletInputStream
     *
     * @param stream Stream to wrap
     * @return Wrapped stream
     */
    public static ServletInputStream wrap(final jakarta.servlet.ServletInputStream stream) {
        // Jakarta counterpart; overload choice follows the static type of stream.
        return ServletInputStreamJakarta.wrap(stream);
    }

    /**
     * Read single byte from InputStream
     *
     * @return Byte read
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract int read() throws IOException;

    /**
     * Read an array fo bytes from InputStream
     *
     * @param b Array of bytes to read into
     * @return count of bytes read into b
     * @throws IOException
     */
    @Override
    public abstract int read(byte[] b) throws IOException;

    /**
     * Read an array fo bytes from InputStream at offset, length
     *
     * @param b Array of bytes to read into
     * @param off Offset to write to
     * @param len Length to read
     * @return count of bytes read into b
     * @throws IOException
     */
    @Override
    public abstract int read(byte[] b, int off, int len) throws IOException;

    /**
     * Skip n bytes in the InputStream
     *
     * @param n count of bytes to skip
     * @return count of bytes skipped
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract long skip(long n) throws IOException;

    /**
     * Available bytes to read
     *
     * @return available count
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract int available() throws IOException;

    /**
     * Close InputStream
     *
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void close() throws IOException;

    /**
     * Mark InputStream to be reset later
     *
     * @param readLimit Buffer limit
     */
    @Override
    public abstract void mark(int readLimit);

    /**
     * Reset stream to mark
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void reset() throws IOException;

    /**
     * Is mark and reset supported
     *
     * @return True/False
     */
    @Override
    public abstract boolean markSupported();

}
