package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jw.JWBody;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.Base64Url;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for reading the parts of compact JOSE serializations.
 */
public final class JOSEUtil
{
    private JOSEUtil()
    {
    }

    /**
     * @param part a base64url part of a compact serialization
     * @param what the name of the part, for messages
     * @return the decoded bytes
     * @throws JWValidationException if the part is not base64url
     */
    public static byte[] decodePart(final String part, final String what) throws JWValidationException
    {
        try
        {
            // Bad input from Base64Url.decode surfaces as IllegalArgumentException and becomes a
            // validation error naming the part.
            return Base64Url.decode(part);
        }
        catch (IllegalArgumentException e)
        {
            throw new JWValidationException("Invalid base64url in " + what, e);
        }
    }

    /**
     * Decodes a base64url part holding UTF-8 JSON and fills a body from it.
     *
     * @throws JWValidationException if the part is not base64url UTF-8 or a field is invalid
     * @throws JSONParseException if the part is not a JSON object
     */
    public static void parseBody(final String part, final String what, final JWBody body)
        throws JWValidationException, JSONParseException
    {
        String json;
        try
        {
            // A strict decoder rejects malformed UTF-8 instead of replacing it with U+FFFD, as new
            // String(bytes, UTF_8) would.
            json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decodePart(part, what))).toString();
        }
        catch (CharacterCodingException e)
        {
            throw new JWValidationException("Invalid UTF-8 in " + what, e);
        }
        try
        {
            JSONUtils.parse(json, body.getHandler());
        }
        catch (ParsingValidationException e)
        {
            // A JWValidationException raised by the handler and wrapped on the way out is rethrown
            // as is, so callers see the field's own message.
            if (e.getCause() instanceof JWValidationException)
            {
                throw (JWValidationException) e.getCause();
            }
            throw new JWValidationException("Invalid " + what, e);
        }
        catch (JSONParseException e)
        {
            // Rethrown unwrapped to keep its offset; this clause must stay ahead of the
            // IOException catch, which would otherwise wrap it.
            throw e;
        }
        catch (IOException | IllegalStateException e)
        {
            // Other I/O or state failures while parsing are reported as a parse error of the part.
            throw new JSONParseException("Cannot parse " + what, e);
        }
    }
}
