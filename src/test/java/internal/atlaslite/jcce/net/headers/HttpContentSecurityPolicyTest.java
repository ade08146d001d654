package internal.atlaslite.jcce.net.headers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy.HostSource;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy.KeywordSource;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy.NonceSource;

import org.junit.jupiter.api.Test;

/**
 * Builds the Content-Security-Policy header text as UIResponder.setCspHeader does: its own policy with a nonce,
 * merged with a request's additional policy (kept by OSPRequestContext.addCsp as a copy).
 */
class HttpContentSecurityPolicyTest
{
    @Test
    void builtPolicyMergedWithRequestPolicyGivesTheHeaderText()
    {
        // The request policy goes through the copy constructor, as addCsp keeps its own copy.
        final HttpContentSecurityPolicy request = new HttpContentSecurityPolicy(new HttpContentSecurityPolicy()
            .addScriptSrc(KeywordSource.SELF).addScriptSrc(new HostSource("https://cdn.example.com:8443/js/"))
            .addImgSrc(new HostSource("*.example.org")));

        // Fixed bytes make the nonce text in the expected header predictable. The same nonce
        // serves both script-src and style-src.
        final NonceSource nonce = new NonceSource(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 });
        final HttpContentSecurityPolicy policy = new HttpContentSecurityPolicy().addDefaultSrc(KeywordSource.SELF)
            .addScriptSrc(KeywordSource.SELF).addStyleSrc(KeywordSource.SELF).addBaseUri(HttpContentSecurityPolicy.NONE)
            .addScriptSrc(nonce).addStyleSrc(nonce);

        // Merging keeps this policy's directive order and appends directives only the request has
        // (img-src). In script-src the request's 'self' is not repeated, while its host source
        // follows the nonce. Directives are joined by "; " with none at the end.
        assertEquals("default-src 'self'; script-src 'self' 'nonce-AAECAwQFBgcICQoLDA0ODw==' "
            + "https://cdn.example.com:8443/js/; style-src 'self' 'nonce-AAECAwQFBgcICQoLDA0ODw=='; "
            + "base-uri 'none'; img-src *.example.org", policy.merge(request).toString());
    }

    @Test
    void rejectedNonceAndHostSourcesAndTheHostPartPattern()
    {
        // a nonce that is not Base64 (here one that would end the directive) is refused
        assertThrows(IllegalArgumentException.class, () -> new NonceSource("ab;c"));
        // An empty nonce is refused as well.
        assertThrows(IllegalArgumentException.class, () -> new NonceSource(""));

        // host-sources: a bad port, and "*" with a port
        assertThrows(IllegalArgumentException.class, () -> new HostSource("https://example.com:0"));
        // A bare "*" may not carry a port, and port 0 is outside the accepted range.
        assertThrows(IllegalArgumentException.class, () -> new HostSource("*:443"));

        // host-part: letters, digits and hyphens in every label, an optional "*." first and "." last
        for (final String host : new String[] { "a.b2.com", "*.my-host.example.", "x1-y.z9" })
        {
            assertDoesNotThrow(() -> new HostSource(host), host);
        }
        // A backslash, an empty label, a wildcard after the first label and an underscore each
        // break the host-part rule.
        for (final String host : new String[] { "x.y\\z", "a..b", "a.*.com", "ex_ample.com" })
        {
            assertThrows(IllegalArgumentException.class, () -> new HostSource(host), host);
        }
    }
}
