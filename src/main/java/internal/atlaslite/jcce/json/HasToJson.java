package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * An object that writes itself as JSON events.
 */
public interface HasToJson
{
    /**
     * Sends this object to a handler: one complete JSON value, or name/value pairs when the object is
     * meant to be embedded in an open JSON object.
     *
     * @param handler the receiver of the events
     * @throws IOException if the handler fails
     */
    void toJson(JSONHandler handler) throws IOException;
}
