package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * Receives JSON as a stream of events. Every method returns the handler, so calls can be chained.
 */
public interface JSONHandler
{
    /** Begins an object. */
    JSONHandler startObject() throws IOException;

    /** Ends the current object. */
    JSONHandler endObject() throws IOException;

    /** Begins an array. */
    JSONHandler startArray() throws IOException;

    /** Ends the current array. */
    JSONHandler endArray() throws IOException;

    /** Gives the member name of the next value in the current object. */
    JSONHandler name(String name) throws IOException;

    /** A string value; null means the JSON null. */
    JSONHandler stringValue(String value) throws IOException;

    /** A string value given as characters (for secrets); null means the JSON null. */
    JSONHandler stringValue(char[] chars) throws IOException;

    /** A number, given as its literal text. */
    JSONHandler numberValue(String value) throws IOException;

    /** A boolean value. */
    JSONHandler booleanValue(boolean value) throws IOException;

    /** The null value. */
    JSONHandler nullValue() throws IOException;
}
