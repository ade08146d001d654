package internal.atlaslite.jcce.net;

import java.io.IOException;

/**
 * An HTTP response with an error status.
 */
public class HttpException extends IOException implements HasHttpStatus
{
    private static final long serialVersionUID = 1L;

    /**
     * The status is kept as given. It is not checked to be an error code.
     */
    private final int m_status;

    /**
     * @param status  The HTTP status code.
     * @param message The reason phrase or the response body.
     */
    public HttpException(final int status, final String message)
    {
        // The message may be null when there is neither a body nor a reason phrase.
        super(message);
        m_status = status;
    }

    @Override
    public int getHttpStatus()
    {
        return m_status;
    }
}
