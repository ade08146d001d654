/*
 * Carries a javax or jakarta servlet exception, or just a message, as one checked exception type.
 * When an exception was wrapped, the message, localized message, toString and stack trace all come
 * from it, and getCause skips a level to return its cause. Each printStackTrace overload prints
 * the wrapped exception's trace before this one's.
 */
package internal.osp.servlet;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wrapper for ServletException
 *
 *
 */
public class ServletException extends Exception {

    /**
     * {@inheritDoc}
     *
     * @param t {@inheritDoc}
     */
    public ServletException(final javax.servlet.ServletException t) {
        super(t);
    }

    /**
     * {@inheritDoc}
     *
     * @param t {@inheritDoc}
     */
    public ServletException(final jakarta.servlet.ServletException t) {
        super(t);
    }

    /**
     * {@inheritDoc}
     *
     * @param message {@inheritDoc}
     */
    public ServletException(final String message) {
        super(message);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // With a wrapped exception, the message comes from it; a message-only instance falls back
        // to its own text.
        return (super.getCause() != null) ? super.getCause().getMessage() : super.getMessage();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public String getLocalizedMessage() {
        return (super.getCause() != null) ? super.getCause().getLocalizedMessage() : super.getLocalizedMessage();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public synchronized Throwable getCause() {
        // Skips the wrapped exception itself: callers get its cause, or null when it has none or
        // nothing was wrapped.
        return (super.getCause() != null) ? super.getCause().getCause() : null;
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public String toString() {
        return (super.getCause() != null) ? super.getCause().toString() : super.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void printStackTrace() {
        if (super.getCause() != null) {
            super.getCause().printStackTrace();
        }

        // Runs even when a cause exists, so the output shows the wrapped trace followed by this
        // wrapper's own.
        super.printStackTrace();
    }

    /**
     * {@inheritDoc}
     *
     * @param s {@inheritDoc}
     */
    @Override
    public void printStackTrace(final PrintStream s) {
        if (super.getCause() != null) {
            super.getCause().printStackTrace(s);
        }

        super.printStackTrace(s);
    }

    /**
     * {@inheritDoc}
     *
     * @param w {@inheritDoc}
     */
    @Override
    public void printStackTrace(final PrintWriter w) {
        if (super.getCause() != null) {
            super.getCause().printStackTrace(w);
        }

        super.printStackTrace(w);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public StackTraceElement[] getStackTrace() {
        // Reports the wrapped exception's frames rather than the place where this wrapper was
        // built.
        return (super.getCause() != null) ? super.getCause().getStackTrace() : super.getStackTrace();
    }

}
