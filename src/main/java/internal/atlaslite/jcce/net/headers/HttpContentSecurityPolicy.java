/*
 * Builds the value of a Content-Security-Policy header as an ordered map from directive names to
 * sets of directive values, and renders it with buildString as text like "default-src 'self';
 * base-uri 'none'". Callers chain add and set methods, and each of them goes through getValueList
 * to fetch or create the directive's LinkedHashSet, so directives and values keep first-insertion
 * order and equal values collapse. The nested value types (keywords, nonces, hashes, schemes,
 * hosts, tokens) each validate their input in the constructor and write their own text through
 * buildString. ParsedHostSource is the parser and validator that HostSource runs over its string
 * before storing that string unchanged.
 */
package internal.atlaslite.jcce.net.headers;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.PercentCodex;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpContentSecurityPolicy extends HttpHeader {
    /**
     * Shared 'none' value that addToDirective tests for by identity. None's constructor is
     * private, so this is the only instance created here.
     */
    public static final None NONE = new None();
    /**
     * Maps each directive name to its values. The LinkedHashMap and the LinkedHashSet values keep
     * output order equal to first insertion, and set membership relies on each value's equals and
     * hashCode.
     */
    private final Map<DirectiveName, Collection<DirectiveValue>> m_directives = new LinkedHashMap<>();

    public HttpContentSecurityPolicy() {
        this(false);
    }

    /**
     * With defaults true the policy starts as "default-src 'self'; base-uri 'none'". With false it
     * starts empty, and buildString then writes only indentation.
     */
    public HttpContentSecurityPolicy(boolean defaults) {
        if (defaults) {
            addDefaultSrc(KeywordSource.SELF);
            addBaseUri(NONE);
        }
    }

    /**
     * Copy constructor. Each directive gets its own new LinkedHashSet, so later changes to either
     * policy don't show in the other, but the value objects themselves are the same references.
     */
    public HttpContentSecurityPolicy(HttpContentSecurityPolicy csp) {
        for (Map.Entry<DirectiveName, Collection<DirectiveValue>> entry : csp.getDirectives().entrySet()) {
            Collection<DirectiveValue> values = getDirectives().get(entry.getKey());
            if (values == null) {
                values = new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(entry.getValue().size()));
                getDirectives().put(entry.getKey(), values);
            }
            values.addAll(entry.getValue());
        }
    }

    protected Map<DirectiveName, Collection<DirectiveValue>> getDirectives() {
        return m_directives;
    }

    /**
     * Fetch-or-create: an absent directive is inserted with an empty set, so calling this puts the
     * directive into the output even before any value is added. Every add and set method goes
     * through here.
     */
    protected Collection<DirectiveValue> getValueList(DirectiveName name) {
        Collection<DirectiveValue> values = getDirectives().get(name);

        if (values == null) {
            values = new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(5));
            getDirectives().put(name, values);
        } // if

        return values;
    }

    /**
     * Unions csp into this policy directive by directive, appending new directives after existing
     * ones. Values go in with addAll, so the clearing rules of addToDirective, setWebRTC,
     * setReportTo and addToSandbox are not applied. A null argument changes nothing, and the
     * method returns this for chaining.
     */
    public HttpContentSecurityPolicy merge(HttpContentSecurityPolicy csp) {
        if (csp != null) {
            for (Map.Entry<DirectiveName, Collection<DirectiveValue>> entry : csp.getDirectives().entrySet()) {
                Collection<DirectiveValue> values = getDirectives().get(entry.getKey());
                if (values == null) {
                    values = new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(entry.getValue().size()));
                    getDirectives().put(entry.getKey(), values);
                } // if

                values.addAll(entry.getValue());
            } // for each directive
        } // if

        return this;
    }

    /**
     * A null name or source is ignored. Adding NONE first clears the directive, so it ends up
     * holding only 'none'. Adding any other source leaves a 'none' already there in place.
     */
    protected HttpContentSecurityPolicy addToDirective(DirectiveName name, SourceExpression source) {
        if ((name != null) && (source != null)) {
            Collection<DirectiveValue> values = getValueList(name);
            if (source == NONE) {
                values.clear();
            } // if

            values.add(source);
        } // if

        return this;
    }

    /**
     * Same rules as the SourceExpression overload. This one takes AncestorSource, the type
     * addFrameAncestors passes.
     */
    protected HttpContentSecurityPolicy addToDirective(DirectiveName name, AncestorSource source) {
        if ((name != null) && (source != null)) {
            Collection<DirectiveValue> values = getValueList(name);
            if (source == NONE) {
                values.clear();
            } // if

            values.add(source);
        } // if

        return this;
    }

    /**
     * Each addXxx method below maps to one DirectiveName and passes through addToDirective, so
     * null is a no-op and NONE resets the list.
     */
    public HttpContentSecurityPolicy addDefaultSrc(SourceExpression source) {
        return addToDirective(DirectiveName.DEFAULT_SRC, source);
    } // addDefaultSrc

    public HttpContentSecurityPolicy addScriptSrc(SourceExpression source) {
        return addToDirective(DirectiveName.SCRIPT_SRC, source);
    } // addScriptSrc

    public HttpContentSecurityPolicy addStyleSrc(SourceExpression source) {
        return addToDirective(DirectiveName.STYLE_SRC, source);
    } // addStyleSrc

    public HttpContentSecurityPolicy addConnectSrc(SourceExpression source) {
        return addToDirective(DirectiveName.CONNECT_SRC, source);
    } // addConnectSrc

    public HttpContentSecurityPolicy addBaseUri(SourceExpression source) {
        return addToDirective(DirectiveName.BASE_URI, source);
    } // addBaseUri

    public HttpContentSecurityPolicy addChildSrc(SourceExpression source) {
        return addToDirective(DirectiveName.CHILD_SRC, source);
    } // addChildSrc

    public HttpContentSecurityPolicy addFontSrc(SourceExpression source) {
        return addToDirective(DirectiveName.FONT_SRC, source);
    } // addFontSrc

    public HttpContentSecurityPolicy addFrameSrc(SourceExpression source) {
        return addToDirective(DirectiveName.FRAME_SRC, source);
    } // addFrameSrc

    public HttpContentSecurityPolicy addImgSrc(SourceExpression source) {
        return addToDirective(DirectiveName.IMG_SRC, source);
    } // addImgSrc

    public HttpContentSecurityPolicy addManifestSrc(SourceExpression source) {
        return addToDirective(DirectiveName.MANIFEST_SRC, source);
    } // addManifestSrc

    public HttpContentSecurityPolicy addMediaSrc(SourceExpression source) {
        return addToDirective(DirectiveName.MEDIA_SRC, source);
    } // addMediaSrc

    public HttpContentSecurityPolicy addObjectSrc(SourceExpression source) {
        return addToDirective(DirectiveName.OBJECT_SRC, source);
    } // addObjectSrc

    public HttpContentSecurityPolicy addPrefetchSrc(SourceExpression source) {
        return addToDirective(DirectiveName.PREFETCH_SRC, source);
    } // addPrefetchSrc

    public HttpContentSecurityPolicy addScriptSrcElem(SourceExpression source) {
        return addToDirective(DirectiveName.SCRIPT_SRC_ELEM, source);
    } // addScriptSrcElem

    public HttpContentSecurityPolicy addScriptSrcAttr(SourceExpression source) {
        return addToDirective(DirectiveName.SCRIPT_SRC_ATTR, source);
    } // addScriptSrcAttr

    public HttpContentSecurityPolicy addStyleSrcElem(SourceExpression source) {
        return addToDirective(DirectiveName.STYLE_SRC_ELEM, source);
    } // addStyleSrcElem

    public HttpContentSecurityPolicy addStyleSrcAttr(SourceExpression source) {
        return addToDirective(DirectiveName.STYLE_SRC_ATTR, source);
    } // addStyleSrcAttr

    /**
     * webrtc holds exactly one value. The set is cleared first, so a later call replaces an
     * earlier one, writing 'allow' or 'block'.
     */
    public HttpContentSecurityPolicy setWebRTC(boolean allow) {
        Collection<DirectiveValue> values = getValueList(DirectiveName.WEBRTC);
        values.clear();
        values.add(new WebRtcValue(allow));
        return this;
    } // setWebRTC

    public HttpContentSecurityPolicy addWorkerSrc(SourceExpression source) {
        return addToDirective(DirectiveName.WORKER_SRC, source);
    } // addWorkerSrc

    /**
     * Creates a bare sandbox directive: a null token makes addToSandbox store only the empty
     * marker, which renders as just "sandbox".
     */
    public HttpContentSecurityPolicy setSandbox() {
        return addToSandbox(null);
    } // setSandbox

    /**
     * A null or empty token resets sandbox to the empty marker, dropping any tokens added before.
     * A defined token first removes the marker, so the marker never sits beside real tokens. It
     * then adds a SandboxToken, whose constructor throws IllegalArgumentException unless the token
     * is one of the allowed sandbox flags.
     */
    public HttpContentSecurityPolicy addToSandbox(String token) throws IllegalArgumentException {
        Collection<DirectiveValue> values = getValueList(DirectiveName.SANDBOX);

        if (!StringUtil.isDefined(token)) {
            values.clear();
            values.add(SandboxEmpty.SINGLETON);
        } else {
            // A raw Iterator is used so the marker can be removed while walking the set. Identity
            // comparison works because SandboxEmpty has a single instance.
            for (Iterator i = values.iterator(); i.hasNext(); ) {
                DirectiveValue value = (DirectiveValue) i.next();
                if (value == SandboxEmpty.SINGLETON) {
                    i.remove();
                }
            }

            values.add(new SandboxToken(token));
        } // if

        return this;
    }

    public HttpContentSecurityPolicy addFormAction(SourceExpression source) {
        return addToDirective(DirectiveName.FORM_ACTION, source);
    } // addFormAction

    /**
     * Of the keywords only 'self' is accepted here; UNSAFE_INLINE, for example, throws. NONE is
     * not a KeywordSource, so it passes this check and clears the directive as usual.
     */
    public HttpContentSecurityPolicy addFrameAncestors(AncestorSource source) throws IllegalArgumentException {
        if ((source instanceof KeywordSource) && (((KeywordSource) source) != KeywordSource.SELF)) {
            throw new IllegalArgumentException("Only " + KeywordSource.SELF.toXml() + " is allowed as keyword source for "
                    + DirectiveName.FRAME_ANCESTORS.toXml() + '.');
        }

        return addToDirective(DirectiveName.FRAME_ANCESTORS, source);
    } // addFrameAncestors

    /**
     * Null or empty URIs are ignored without creating the directive. Other URIs accumulate, with
     * equal strings stored once, and each is written exactly as given.
     */
    public HttpContentSecurityPolicy addReportUri(String uri) {
        if (StringUtil.isDefined(uri)) {
            Collection<DirectiveValue> values = getValueList(DirectiveName.REPORT_URI);
            values.add(new UriReference(uri));
        }

        return this;
    } // addReportUri

    public HttpContentSecurityPolicy setReportTo(String token) throws IllegalArgumentException {
        // The Token is built before the directive is fetched, so an invalid token throws without
        // creating or clearing report-to. A valid token replaces any earlier value.
        Token reportToToken = new Token(token);
        Collection<DirectiveValue> values = getValueList(DirectiveName.REPORT_TO);
        values.clear();
        values.add(reportToToken);
        return this;
    }

    /**
     * Looks up with get rather than getValueList, so a query never creates an empty directive.
     * Matching uses each stored value's equals; for example, a new HostSource with the same string
     * is found.
     */
    public boolean contains(DirectiveName name, SourceExpression source) {
        Collection<DirectiveValue> values = getDirectives().get(name);
        if (values == null) {
            return false;
        }

        for (DirectiveValue value : values) {
            if (value.equals(source)) {
                return true;
            }
        } // for each value

        return false;
    } // contains

    /**
     * Writes directives in insertion order separated by "; ", each name followed by its values
     * with one space before each, e.g. "default-src 'self' https:; base-uri 'none'". Indentation
     * is applied once, before the first directive only.
     */
    @Override
    public StringBuilder buildString(StringBuilder str, int indent) {
        if (indent > 0) {
            str.append(StringUtil.getSpaces(indent));
        }

        boolean firstDirective = true;
        for (Map.Entry<DirectiveName, Collection<DirectiveValue>> entry : getDirectives().entrySet()) {
            if (!firstDirective) {
                str.append(';').append(' ');
            }

            str.append(entry.getKey().toXml());
            for (DirectiveValue value : entry.getValue()) {
                // The sandbox marker renders nothing, so skipping it also avoids a trailing space.
                // A sandbox holding only the marker comes out as plain "sandbox".
                if (value != SandboxEmpty.SINGLETON) {
                    str.append(' ');
                    value.buildString(str, 0);
                } // if
            } // for each value

            firstDirective = false;
        } // for each directive

        return str;
    } // buildString

    /**
     * Common type for everything a directive can hold; rendering goes through HasBuildString.
     */
    public static interface DirectiveValue extends HasBuildString {
    }

    /**
     * Values accepted by the fetch directives and the other SourceExpression add methods.
     */
    public static interface SourceExpression extends DirectiveValue {
    }

    /**
     * Values accepted by frame-ancestors; None, KeywordSource, SchemeSource and HostSource
     * implement it.
     */
    public static interface AncestorSource extends DirectiveValue {
    }

    /**
     * Renders 'none'. It implements both source interfaces so the one NONE instance can reset
     * either kind of directive.
     */
    public static class None extends DirectiveValueBase implements SourceExpression, AncestorSource {
        private static final String TOKEN = "'none'";

        private None() {
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            return str.append(TOKEN);
        }

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), TOKEN);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            // super.equals accepts any DirectiveValueBase, so the instanceof check is what limits
            // equality to None.
            return super.equals(obj) && (obj instanceof None);
        }
    }

    /**
     * Nonce source rendered as 'nonce-<value>'. The value must be non-empty and pass
     * Base64Util.isBase64.
     */
    public static class NonceSource extends SourceExpressionBase {
        /**
         * Default nonce length in random octets, used when the caller gives no count or a count of
         * zero or less.
         */
        private static final int DEFAULT_OCTET_COUNT = 16;

        private static final String PREFIX = "'nonce-";
        private static final String SUFFIX = "'";

        private final String m_nonce;

        public NonceSource() {
            this(DEFAULT_OCTET_COUNT);
        }

        /**
         * An octetCount of 0 or below falls back to 16; e.g. new NonceSource(-3) draws 16 random
         * bytes and then encodes them with Base64Util.
         */
        public NonceSource(int octetCount) {
            this(RandomUtil.generateRandomByteArray(octetCount <= 0 ? DEFAULT_OCTET_COUNT : octetCount));
        }

        public NonceSource(byte[] randomData) throws IllegalArgumentException {
            this(Base64Util.encode(randomData));
        }

        /**
         * Checks run in order, missing text first and then Base64 form. The string is stored
         * exactly as given and appears verbatim in the header.
         */
        public NonceSource(String nonce) throws IllegalArgumentException {
            if (!StringUtil.isDefined(nonce)) {
                throw new IllegalArgumentException("Nonce string may not be null or empty.");
            } else if (!Base64Util.isBase64(nonce)) {
                throw new IllegalArgumentException("Nonce string does not appear to be a Base64-encoding.");
            } // if

            m_nonce = nonce;
        } // NonceSource

        public String getNonce() {
            return m_nonce;
        }

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), getNonce());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof NonceSource)) {
                return false;
            }

            // Two nonces are equal only when their strings match. The super and instanceof checks
            // before this keep other value types out.
            return StringUtil.areReferencesEqual(getNonce(), ((NonceSource) obj).getNonce());
        }

        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(PREFIX).append(m_nonce).append(SUFFIX);
            return str;
        }
    } // inner-class NonceSource

    /**
     * Hash source rendered as 'shaNNN-<digest>'; e.g. SHA_384 with digest d gives 'sha384-d'.
     */
    public static class HashSource extends SourceExpressionBase {
        private static final String PREFIX = "'";
        private static final String SEPARATOR = "-";
        private static final String SUFFIX = "'";

        private final HashAlgorithm m_alg;
        private final String m_digest;

        public HashSource(HashAlgorithm alg, byte[] digest) {
            this(alg, Base64Util.encode(digest));
        }

        /**
         * Accepts only SHA_256, SHA_384 and SHA_512. The algorithm is checked before the digest,
         * so an unsupported algorithm is reported even if the digest is also bad.
         */
        public HashSource(HashAlgorithm alg, String digest) throws IllegalArgumentException {
            if (alg == null) {
                throw new IllegalArgumentException("Digest algorithm may not be null.");
            }

            switch (alg) {
                case SHA_256:
                case SHA_384:
                case SHA_512:
                    m_alg = alg;
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported digest algorithm: " + alg.toXml());
            } // switch

            if (!StringUtil.isDefined(digest)) {
                throw new IllegalArgumentException("Digest value may not be null or empty.");
            } else if (!Base64Util.isBase64(digest)) {
                throw new IllegalArgumentException("Digest string does not appear to be a Base64-encoding.");
            } // if

            m_digest = digest;
        } // HashSource

        @Override
        public int hashCode() {
            // Folds in the algorithm and then the digest, so values that differ in either usually
            // land in different buckets.
            int result = HashCodeUtil.hash(super.hashCode(), m_alg);
            return HashCodeUtil.hash(result, m_digest);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof HashSource)) {
                return false;
            }

            return (m_alg == ((HashSource) obj).m_alg)
                    && StringUtil.areReferencesEqual(m_digest, ((HashSource) obj).m_digest);
        }

        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);

            str.append(PREFIX);
            // Maps the algorithm to its CSP prefix. The constructor already limits m_alg to these
            // three cases.
            switch (m_alg) {
                case SHA_256:
                    str.append("sha256");
                    break;

                case SHA_384:
                    str.append("sha384");
                    break;

                case SHA_512:
                    str.append("sha512");
                    break;

                default:
                    throw new IllegalStateException("Unsupported digest algorithm: " + m_alg.toXml());
            } // switch

            str.append(SEPARATOR).append(m_digest).append(SUFFIX);
            return str;
        }
    } // inner-class HashSource

    /**
     * Scheme source such as https, written with a trailing colon as "https:". The scheme text is
     * only checked for being non-empty.
     */
    public static class SchemeSource extends SourceExpressionBase implements AncestorSource {
        private final String m_scheme;

        public SchemeSource(String scheme) throws IllegalArgumentException {
            if (!StringUtil.isDefined(scheme)) {
                throw new IllegalArgumentException("Scheme may not be null or empty.");
            }

            m_scheme = scheme;
        } // SchemeSource

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), m_scheme);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof SchemeSource)) {
                return false;
            }

            return StringUtil.areReferencesEqual(m_scheme, ((SchemeSource) obj).m_scheme);
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(m_scheme).append(':');
            return str;
        }
    } // inner-class SchemeSource

    /**
     * Host source kept as the caller's original string. ParsedHostSource is used only to validate
     * it, and its parsed form is discarded.
     */
    public static class HostSource extends SourceExpressionBase implements AncestorSource {
        private final String m_hostSource;

        public HostSource(String hostSource) throws IllegalArgumentException {
            if (!StringUtil.isDefined(hostSource)) {
                throw new IllegalArgumentException("host-source may not be null or empty.");
            }

            // Parsing validates the syntax
            new ParsedHostSource(hostSource);
            // Storing the raw text means output and equality follow exactly what the caller wrote,
            // not the parser's rebuilt toString.
            m_hostSource = hostSource;
        } // HostSource

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), m_hostSource);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof HostSource)) {
                return false;
            }

            return StringUtil.areReferencesEqual(m_hostSource, ((HostSource) obj).m_hostSource);
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(m_hostSource);
            return str;
        }
    } // inner-class HostSource

    public static class ParsedHostSource {
        /**
         * Accepts either a lone "*", or dot-separated labels of letters, digits and hyphens with
         * an optional leading "*." and an optional trailing dot, e.g. "*.example.com".
         */
        static final Pattern HOST_PART_PATTERN = Pattern
                .compile("\\*|(?:(?:\\*\\.)?[\\dA-Za-z\\-]+(?:\\.[\\dA-Za-z\\-]+)*(?:\\.)?)");
        /**
         * Lookup tables indexed by char code. validateChars accepts a character only where its
         * entry is true, and rejects any char at or beyond the table's length.
         */
        static final boolean[] SCHEME_CHARS = ArrayUtil
                .invert(PercentCodex.fromUnreservedChars("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-."));
        static final boolean[] PATH_CHARS = ArrayUtil.invert(PercentCodex.fromUnreservedChars(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'(/)*+,;=:@"));

        private String m_scheme;
        private String m_host;
        /**
         * m_wildcardPort and m_port are kept in step by the setters: wildcard means m_port is -1,
         * and an m_port of 0 means no port is written.
         */
        private boolean m_wildcardPort;
        private int m_port;
        /**
         * True when the path ended with a slash; toString then appends a final '/'.
         */
        private boolean m_pathIsBase;
        /**
         * Path segments held decoded; toString encodes them again with GenericURI.Path.PATH_CODEX.
         */
        private final Collection<String> m_path = new ArrayList<>();

        public ParsedHostSource() {
        } // ParsedHostSource

        public ParsedHostSource(String hostSource) throws IllegalArgumentException {
            if (!StringUtil.isDefined(hostSource)) {
                return;
            } else if ("*".equals(hostSource)) {
                setHost(hostSource);
                return;
            } // if

            int schemePartIndex = 0;
            // The scheme is optional; without "://" the host part starts at index 0.
            int schemeIndex = hostSource.indexOf("://");
            if (schemeIndex >= 0) {
                String schemePart = hostSource.substring(0, schemeIndex);
                if (!StringUtil.isDefined(schemePart)) {
                    throw new IllegalArgumentException("Empty scheme.");
                }

                setScheme(schemePart);
                schemePartIndex = schemeIndex + 3;
            } // if

            int portIndex = -1;
            int pathIndex = -1;
            int slashIndex = -1;
            int hostPartEnd = -1;
            // A ':' after the scheme ends the host and starts the port. Otherwise the first '/'
            // ends the host and starts the path, and with neither the host runs to the end of the
            // string.
            int colonIndex = hostSource.indexOf(':', schemePartIndex);
            if (colonIndex > 0) {
                hostPartEnd = colonIndex;
                portIndex = colonIndex + 1;
            } else {
                slashIndex = hostSource.indexOf('/', schemePartIndex);
                if (slashIndex > 0) {
                    hostPartEnd = pathIndex = slashIndex;
                }
            } // if-else

            String hostPart = hostSource.substring(schemePartIndex, (hostPartEnd > 0) ? hostPartEnd : hostSource.length());
            if (!StringUtil.isDefined(hostPart)) {
                throw new IllegalArgumentException("Empty host-part.");
            }

            setHost(hostPart);

            // Index just past the host, used to find the path when no port was given.
            int portEnd = schemePartIndex + hostPart.length();

            if (portIndex > 0) {
                // The port ends at the next '/', or at the end of the string if there is no path.
                int pathCandidate = hostSource.indexOf('/', portIndex);
                if (pathCandidate > 0) {
                    pathIndex = pathCandidate;
                }

                String portString = hostSource.substring(portIndex, (pathCandidate > 0) ? pathCandidate : hostSource.length());
                if ("*".equals(portString)) {
                    setWildcardPort(true);
                } else {
                    // Unparsable text falls back to -1, so it is rejected here along with any
                    // value of 0 or below. Values above 65535 are rejected by setPort.
                    int port = NumberUtil.parseInt(portString, -1);
                    if (port <= 0) {
                        throw new IllegalArgumentException("Invalid port value: " + portString);
                    }

                    setPort(port);
                } // if-else
            } else {
                // With no port, the path search starts at the end of the host, which lands on the
                // same '/' found above.
                pathIndex = hostSource.indexOf('/', portEnd);
            } // if-else

            if (pathIndex > 0) {
                setPath(hostSource.substring(pathIndex));
            } // if

            // toString throws IllegalStateException for combinations the setters can't catch
            // alone, such as "*:80", where "*" is given a port. Rethrowing as
            // IllegalArgumentException keeps the constructor's declared failure type.
            try {
                // Use the toString() method to validate state
                toString();
            } catch (IllegalStateException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        } // ParsedHostSource

        /**
         * Returns false at the first character that has no true entry in the table; an empty value
         * passes.
         */
        private boolean validateChars(CharSequence value, boolean[] ignoredChars) {
            boolean result = true;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                boolean isValidChar = (ch >= 0) && (ch < ignoredChars.length) && ignoredChars[(int) ch];
                if (!isValidChar) {
                    result = false;
                    break;
                }
            } // for

            return result;
        } // validateChars

        public String getScheme() {
            return m_scheme;
        }

        /**
         * Null or empty clears the scheme. Otherwise every character must be in SCHEME_CHARS,
         * after which the text is percent-decoded and stored.
         */
        public ParsedHostSource setScheme(String scheme) throws IllegalArgumentException {
            if (StringUtil.isDefined(scheme)) {
                boolean valid = validateChars(scheme, SCHEME_CHARS);
                if (!valid) {
                    throw new IllegalArgumentException("Invalid scheme: \"" + scheme + "\".");
                }

                scheme = PercentCodex.decode(scheme);
            } // if

            m_scheme = StringUtil.notEmpty(scheme);
            return this;
        }

        public String getHost() {
            return m_host;
        }

        /**
         * Null or empty skips the pattern check. Any other host must match HOST_PART_PATTERN in
         * full, so "a..b" and "ex ample" are rejected.
         */
        public ParsedHostSource setHost(String host) throws IllegalArgumentException {
            if (StringUtil.isDefined(host)) {
                Matcher m = HOST_PART_PATTERN.matcher(host);
                if (!m.matches()) {
                    throw new IllegalArgumentException('"' + host + "\" does not match CSP 3.0 host-part definition.");
                }
            } // if

            m_host = StringUtil.notEmpty(host);
            return this;
        }

        public int getPort() {
            return m_port;
        }

        /**
         * A port above 65535 throws. A negative port switches to wildcard with m_port -1, and 0
         * means no port. The constructor itself never passes 0 or below.
         */
        public ParsedHostSource setPort(int port) throws IllegalArgumentException {
            if (port > 65535) {
                throw new IllegalArgumentException("Invalid port value: " + port);
            }

            m_port = (port < 0) ? -1 : port;
            m_wildcardPort = port < 0;
            return this;
        }

        public boolean isWildcardPort() {
            return m_wildcardPort;
        }

        /**
         * Turning wildcard on sets the port to -1. Turning it off lifts a -1 to 0, so toString
         * writes no port instead of a negative one.
         */
        public ParsedHostSource setWildcardPort(boolean wildcard) {
            m_wildcardPort = wildcard;

            if (isWildcardPort()) {
                m_port = -1;
            } else if (m_port < 0) {
                m_port = 0;
            }

            return this;
        }

        /**
         * Read-only view of the segments, so callers change the path only through the setters.
         */
        public Collection<? extends String> getPath() {
            return CollectionUtil.unmodifiableCollection(m_path);
        }

        /**
         * The value must start with '/'. The rest is split on '/', and each segment is
         * percent-decoded, checked against PATH_CHARS and appended to the segments already held.
         * "/a/b/" gives [a, b] with the base flag set, "/" gives no segments but sets the flag,
         * and "/a//b" throws on the empty segment. Null or empty clears the segments and leaves
         * the flag as it was.
         */
        public ParsedHostSource setPath(String value) throws IllegalArgumentException {
            if (StringUtil.isDefined(value)) {
                if (!value.startsWith("/")) {
                    throw new IllegalArgumentException("Path must be absolute.");
                }

                if (value.length() > 1) {
                    String[] pathParts = value.substring(1).split("/");
                    for (String part : pathParts) {
                        if (!StringUtil.isDefined(part)) {
                            throw new IllegalArgumentException("Path segment may not be empty.");
                        }

                        String decoded = PercentCodex.decode(part);
                        boolean valid = validateChars(decoded, PATH_CHARS);
                        if (!valid) {
                            throw new IllegalArgumentException("Invalid path segment: " + decoded);
                        }

                        m_path.add(decoded);
                    } // for
                } // if

                setPathIsBase(value.endsWith("/"));
            } else {
                m_path.clear();
            } // if

            return this;
        }

        /**
         * Validates every segment before copying, so a bad segment throws before m_path changes.
         * Unlike the string form, these segments are not percent-decoded.
         */
        public ParsedHostSource setPath(Collection<? extends String> values) throws IllegalArgumentException {
            if (!CollectionUtil.isEmpty(values)) {
                for (String value : values) {
                    if (!StringUtil.isDefined(value)) {
                        throw new IllegalArgumentException("Path segment may not be null or empty.");
                    }

                    boolean valid = validateChars(value, PATH_CHARS);
                    if (!valid) {
                        throw new IllegalArgumentException("Invalid path segment: " + value);
                    }
                } // for
            } // if

            CollectionUtil.copy(m_path, values);

            return this;
        }

        /**
         * Appends one already-decoded segment; null or empty is ignored instead of rejected.
         */
        public ParsedHostSource addToPath(String value) throws IllegalArgumentException {
            if (StringUtil.isDefined(value)) {
                boolean valid = validateChars(value, PATH_CHARS);
                if (!valid) {
                    throw new IllegalArgumentException("Invalid path segment: " + value);
                }

                m_path.add(value);
            } // if

            return this;
        } // addToPath

        public boolean isPathBase() {
            return m_pathIsBase;
        }

        public ParsedHostSource setPathIsBase(boolean base) {
            m_pathIsBase = base;
            return this;
        } // setPathIsBase

        @Override
        public int hashCode() {
            // Combines every field that equals compares, in the same order.
            int result = HashCodeUtil.hash(0, getScheme());
            result = HashCodeUtil.hash(result, getHost());
            result = HashCodeUtil.hash(result, isWildcardPort());
            result = HashCodeUtil.hash(result, getPort());
            result = HashCodeUtil.hash(result, getPath());
            result = HashCodeUtil.hash(result, isPathBase());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof ParsedHostSource)) {
                return false;
            }

            ParsedHostSource source = (ParsedHostSource) obj;
            // Scheme and host are compared with the IgnoreCase helper. Port, wildcard flag, path
            // segments and base flag must all match.
            return StringUtil.areReferencesEqualIgnoreCase(getScheme(), source.getScheme())
                    && StringUtil.areReferencesEqualIgnoreCase(getHost(), source.getHost())
                    && (isWildcardPort() == source.isWildcardPort()) && (getPort() == source.getPort())
                    && StringUtil.areReferencesEqual(getPath(), source.getPath(), true)
                    && (isPathBase() == source.isPathBase());
        }

        @Override
        public String toString() {
            if (!StringUtil.isDefined(getHost())) {
                throw new IllegalStateException("host-part must be defined.");
            } else if (("*".equals(getHost())) && (StringUtil.isDefined(getScheme()) || (getPort() > 0)
                    || isWildcardPort() || !CollectionUtil.isEmpty(getPath()))) {
                throw new IllegalStateException("If host-part is \"*\" then scheme, port, and path may not be defined.");
            }

            StringBuilder str = new StringBuilder(64);
            if (StringUtil.isDefined(getScheme())) {
                str.append(getScheme()).append("://");
            } // if

            str.append(getHost());
            // A wildcard port wins over a numeric port; a port of 0 or -1 writes nothing.
            if (isWildcardPort()) {
                str.append(":*");
            } else if (getPort() > 0) {
                str.append(':').append(getPort());
            } // if-else

            if (!CollectionUtil.isEmpty(getPath())) {
                for (String segment : getPath()) {
                    str.append('/');
                    GenericURI.Path.PATH_CODEX.encode(str, segment);
                } // for each segment
            } // if

            if (isPathBase()) {
                str.append('/');
            } // if

            return str.toString();
        } // toString
    } // class ParsedHostSource

    /**
     * Directive names in their header spelling. toXml and buildString write that text, and fromXml
     * resolves text back through XMLEnumImpl.
     */
    public static enum DirectiveName implements XMLEnum<DirectiveName>, SourceExpression {
        CHILD_SRC("child-src"), CONNECT_SRC("connect-src"), DEFAULT_SRC("default-src"), FONT_SRC(
                "font-src"), FRAME_SRC("frame-src"), IMG_SRC("img-src"), MANIFEST_SRC("manifest-src"), MEDIA_SRC(
                "media-src"), OBJECT_SRC("object-src"), PREFETCH_SRC("prefetch-src"), SCRIPT_SRC("script-src"), SCRIPT_SRC_ELEM(
                "script-src-elem"), SCRIPT_SRC_ATTR("script-src-attr"), STYLE_SRC("style-src"), STYLE_SRC_ELEM(
                "style-src-elem"), STYLE_SRC_ATTR("style-src-attr"), WEBRTC("webrtc"), WORKER_SRC("worker-src"), BASE_URI(
                "base-uri"), SANDBOX("sandbox"), FORM_ACTION("form-action"), FRAME_ANCESTORS(
                "frame-ancestors"), REPORT_URI("report-uri"), REPORT_TO("report-to");

        private final String m_name;

        private DirectiveName(String name) {
            m_name = name;
        } // DirectiveName

        @Override
        public DirectiveName fromXml(String value) {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public String toXml() {
            return m_name;
        }

        @Override
        public DirectiveName[] enumValues() {
            return values();
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            if (indent > 0) {
                str.append(StringUtil.getSpaces(indent));
            }

            str.append(toXml());
            return str;
        }
    } // enum DirectiveName

    /**
     * Keyword sources whose toXml text already includes the single quotes; e.g. SELF renders
     * 'self'.
     */
    public static enum KeywordSource implements XMLEnum<KeywordSource>, SourceExpression, AncestorSource {
        SELF("'self'"), UNSAFE_INLINE("'unsafe-inline'"), UNSAFE_EVAL("'unsafe-eval'"), STRICT_DYNAMIC(
                "'strict-dynamic'"), UNSAFE_HASHES("'unsafe-hashes'"), REPORT_SAMPLE("'report-sample'"), UNSAFE_ALLOW_REDIRECTS(
                "'unsafe-allow-redirects'"), WASM_UNSAFE_EVAL("'wasm-unsafe-eval'");

        private final String m_keyword;

        private KeywordSource(String keyword) {
            m_keyword = keyword;
        } // KeywordSource

        @Override
        public boolean isIgnoreCase() {
            return false;
        }

        @Override
        public KeywordSource fromXml(String value) {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public String toXml() {
            return m_keyword;
        }

        @Override
        public KeywordSource[] enumValues() {
            return values();
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            if (indent > 0) {
                str.append(StringUtil.getSpaces(indent));
            }

            str.append(toXml());
            return str;
        }
    } // enum KeywordSource

    /**
     * Base of the non-keyword source types. It folds 911 into the shared hash and adds an
     * instanceof check, and each subclass narrows equality further with its own type and fields.
     */
    public static abstract class SourceExpressionBase extends DirectiveValueBase implements SourceExpression {
        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), 911);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            }

            return obj instanceof SourceExpressionBase;
        }
    } // inner-class SourceExpressionBase

    /**
     * report-uri value; the string is stored and written as given.
     */
    private static class UriReference extends DirectiveValueBase {
        private final String m_uri;

        private UriReference(String uri) {
            m_uri = uri;
        } // UriReference

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), m_uri);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof UriReference)) {
                return false;
            }

            return StringUtil.areReferencesEqual(m_uri, ((UriReference) obj).m_uri);
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(m_uri);
            return str;
        }
    } // inner-class UriReference

    /**
     * Single header token, used for report-to and as the base of SandboxToken. HttpHeader.isToken
     * must accept it, or the constructor throws IllegalArgumentException.
     */
    private static class Token extends DirectiveValueBase {
        private final String m_token;

        private Token(String token) {
            if (!HttpHeader.isToken(token)) {
                throw new IllegalArgumentException("Invalid token.");
            }

            m_token = token;
        } // Token

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), m_token);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof Token)) {
                return false;
            }

            return StringUtil.areReferencesEqual(m_token, ((Token) obj).m_token);
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(m_token);
            return str;
        }
    } // inner-class Token

    /**
     * Marker for a sandbox directive with no flags. It writes nothing itself, and addToSandbox and
     * buildString compare against SINGLETON by identity.
     */
    private static class SandboxEmpty extends DirectiveValueBase {
        private static final DirectiveValue SINGLETON = new SandboxEmpty();

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), 1039);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            }

            return obj instanceof SandboxEmpty;
        }
    } // inner-class SandboxEmpty

    private static class SandboxToken extends Token {
        /**
         * The flags addToSandbox accepts; anything else, even a valid header token, is rejected.
         */
        private static final Collection<? extends String> ALLOWED_TOKENS = CollectionUtil
                .finalHashSet(new String[] { "allow-downloads", "allow-forms", "allow-modals", "allow-orientation-lock",
                        "allow-pointer-lock", "allow-popups", "allow-popups-to-escape-sandbox", "allow-presentation",
                        "allow-same-origin", "allow-scripts", "allow-top-navigation",
                        "allow-top-navigation-by-user-activation", "allow-top-navigation-to-custom-protocols" });

        private SandboxToken(String token) {
            // Token's check runs first, so a string that isn't a token fails with "Invalid token."
            // before the allow-list is consulted.
            super(token);
            if (!ALLOWED_TOKENS.contains(token)) {
                throw new IllegalArgumentException(
                        "Sandbox token can only be one of the HTML-specified values for the sandbox attribute.");
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            }

            return obj instanceof SandboxToken;
        }
    } // inner-class SandboxToken

    /**
     * webrtc value rendered as 'allow' or 'block'; setWebRTC keeps at most one.
     */
    private static class WebRtcValue extends DirectiveValueBase {
        private static final String ALLOW = "'allow'";
        private static final String BLOCK = "'block'";

        private final boolean m_allow;

        private WebRtcValue(boolean allow) {
            m_allow = allow;
        }

        @Override
        public int hashCode() {
            return HashCodeUtil.hash(super.hashCode(), m_allow);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (!super.equals(obj)) {
                return false;
            } else if (!(obj instanceof WebRtcValue)) {
                return false;
            }

            return m_allow == ((WebRtcValue) obj).m_allow;
        }

        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            str = super.buildString(str, indent);
            str.append(m_allow ? ALLOW : BLOCK);
            return str;
        }
    } // inner-class WebRtcValue

    /**
     * Root of the value classes. It has a constant hashCode and an equals that accepts any
     * DirectiveValueBase, so each subclass must mix in its own fields and type test. Set
     * deduplication in the policy depends on that.
     */
    public static abstract class DirectiveValueBase implements DirectiveValue {
        @Override
        public StringBuilder buildString(StringBuilder str, int indent) {
            if (indent > 0) {
                str.append(StringUtil.getSpaces(indent));
            }

            return str;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(32), 0).toString();
        }

        @Override
        public int hashCode() {
            // NOT unique, but code-stable
            return 863;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            return obj instanceof DirectiveValueBase;
        }
    } // inner-class DirectiveValueBase
}
