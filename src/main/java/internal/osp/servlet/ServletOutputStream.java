package internal.osp.servlet;

import internal.osp.servlet.jakarta.ServletOutputStreamJakarta;
import internal.osp.servlet.javax.ServletOutputStreamJavax;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OSP wrapper ServletOutputStream
 * ServletOutputStream extends OutputStream so we can't interpose as interface
 *
 *
 */
public abstract class ServletOutputStream extends OutputStream {

    /**
     * Resolve javax.servlet.ServletOutputStream to OSP ServletOutputStream
     *
     * @param stream equivalent javax.servlet.ServletOutputStream interface
     * @return implementing ServletOutputStreamJavax class using javax.servlet.ServletOutputStream interface
     */
    public static ServletOutputStream wrap(final javax.servlet.ServletOutputStream stream) {
        // This is a class because it extends OutputStream, which lets the wrapped stream go
        // anywhere an OutputStream is expected. Every print, println, write, flush and close
        // method is abstract here. For example, write(byte[]) is not routed through write(int) by
        // inheritance, so an adapter has to forward each method itself.
        return ServletOutputStreamJavax.wrap(stream);
    }

    /**
     * Resolve jakarta.servlet.ServletOutputStream to OSP ServletOutputStream
     *
     * @param stream equivalent jakarta.servlet.ServletOutputStream interface
     * @return implementing ServletOutputStreamJakarta class using jakarta.servlet.ServletOutputStream interface
     */
    public static ServletOutputStream wrap(final jakarta.servlet.ServletOutputStream stream) {
        // Jakarta counterpart of the javax wrapper. The print and println methods declare
        // IOException, so callers must handle it even for print(boolean) or print(char).
        return ServletOutputStreamJakarta.wrap(stream);
    }

    /**
     * Print string
     *
     * @param s String to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final String s) throws IOException;

    /**
     * Print boolean
     *
     * @param b Boolean to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final boolean b) throws IOException;

    /**
     * Print char
     *
     * @param c Character to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final char c) throws IOException;

    /**
     * Print int
     *
     * @param i Int to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final int i) throws IOException;

    /**
     * Print long
     *
     * @param l Long to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final long l) throws IOException;

    /**
     * Print float
     *
     * @param f Float to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final float f) throws IOException;

    /**
     * Print double
     *
     * @param d Double to print
     * @throws IOException If an IO error occurs
     */
    public abstract void print(final double d) throws IOException;

    /**
     * Print newline char
     *
     * @throws IOException If an IO error occurs
     */
    public abstract void println() throws IOException;

    /**
     * Print string line with newline char
     *
     * @param s String to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final String s) throws IOException;

    /**
     * Print boolean line with newline char
     *
     * @param b Boolean to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final boolean b) throws IOException;

    /**
     * Print char line with newline char
     *
     * @param c Character to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final char c) throws IOException;

    /**
     * Print int line with newline char
     *
     * @param i Int to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final int i) throws IOException;

    /**
     * Print long line with newline char
     *
     * @param l Long to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final long l) throws IOException;

    /**
     * Print float line with newline char
     *
     * @param f Float to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final float f) throws IOException;

    /**
     * Print double line with newline char
     *
     * @param d Double to print
     * @throws IOException If an IO error occurs
     */
    public abstract void println(final double d) throws IOException;

    /**
     * Write single byte
     *
     * @param b Byte to print
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void write(final int b) throws IOException;

    /**
     * Write bytes
     *
     * @param b Array of bytes to write
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void write(final byte[] b) throws IOException;

    /**
     * Write bytes from offset / length
     *
     * @param b Array of bytes to write
     * @param off Offset of array to write to
     * @param len Number of bytes to write
     */
    @Override
    public abstract void write(final byte[] b, final int off, final int len) throws IOException;

    /**
     * Flush OutputStream
     *
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void flush() throws IOException;

    /**
     * Close OutputStream
     *
     * @throws IOException If an IO error occurs
     */
    @Override
    public abstract void close() throws IOException;

}
