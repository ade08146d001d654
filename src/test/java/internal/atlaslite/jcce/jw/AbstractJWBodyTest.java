/*
 * Checks that JWT claims parsed from JSON text are read through typed getters and written back
 * unchanged, and that a claim of the wrong JSON type is refused under its own name.
 */
package internal.atlaslite.jcce.jw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jwt.JWTClaims;

import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reads JWT claims (a body of the first-commit AbstractJWBody) from JSON text and writes them back.
 */
class AbstractJWBodyTest
{
    /**
     * Starts from an empty claims object and lets the JSON parser drive its handler, so the claims
     * fill themselves from the parser's events.
     */
    private static JWTClaims parse(final String json) throws Exception
    {
        final JWTClaims claims = JWTClaims.FACTORY.newInstance();
        JSONUtils.parse(json, claims.getHandler());
        return claims;
    }

    @Test
    void claimsReadFromTextAreWrittenBackWithTheUnknownFieldsKept() throws Exception
    {
        // Mixes registered claims with unknown ones of every JSON kind: a nested object, an array
        // holding a number, a boolean and null, a fraction, an explicit null, and false.
        final String json = "{\"iss\":\"https://op\",\"exp\":1700000000,\"aud\":[\"a\",\"b\"],"
            + "\"ext\":{\"acr\":\"x\",\"n\":[1,true,null]},\"score\":1.5,\"gone\":null,\"ok\":false,\"typ\":\"at\"}";
        final JWTClaims claims = parse(json);
        assertEquals("https://op", claims.getIssuer());
        assertEquals(1700000000L, claims.getExpiration());
        assertEquals(List.of("a", "b"), List.copyOf(claims.getArrayOfStringsValue("aud")));
        assertEquals("x", claims.getGenericValueField("ext", "acr"));
        assertEquals("at", claims.getStringValue("typ"));

        final StringWriter out = new StringWriter();
        claims.toJson(new JSONSerializer(out));
        // Equality with the input text shows that field order, the explicit null and number forms
        // such as 1.5 all survive the round trip.
        assertEquals(json, out.toString());
    }

    @Test
    void aWronglyTypedFieldIsRefusedWithItsName() throws Exception
    {
        for (final String json : List.of("{\"exp\":\"soon\"}", "{\"iss\":[\"a\"]}", "{\"nbf\":1.5}"))
        {
            final ParsingValidationException e = assertThrows(ParsingValidationException.class, () -> parse(json));
            final JWInvalidFieldValueException cause = (JWInvalidFieldValueException) e.getCause();
            // Characters 2 to 4 of each input are the claim name, so for {"exp":"soon"} the
            // expected name is exp; the JSON text doubles as the failure message.
            assertEquals(json.substring(2, 5), cause.getFieldName(), json);
        }
    }
}
