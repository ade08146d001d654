package internal.osp.servlet;

/**
 * Provide common enum for both javax.servlet.SessionTrackingMode and jakarta.servlet.SessionTrackingMode
 *
 *
 */
public enum SessionTrackingMode {

    /**
     * COOKIE
     *
     * @see javax.servlet.SessionTrackingMode.COOKIE, jakarta.servlet.SessionTrackingMode.COOKIE
     */
    COOKIE(javax.servlet.SessionTrackingMode.COOKIE, jakarta.servlet.SessionTrackingMode.COOKIE),

    /**
     * URL
     *
     * @see javax.servlet.SessionTrackingMode.URL, jakarta.servlet.SessionTrackingMode.URL
     */
    URL(javax.servlet.SessionTrackingMode.URL, jakarta.servlet.SessionTrackingMode.URL),

    /**
     * SSL
     *
     * @see javax.servlet.SessionTrackingMode.SSL, jakarta.servlet.SessionTrackingMode.SSL
     */
    SSL(javax.servlet.SessionTrackingMode.SSL, jakarta.servlet.SessionTrackingMode.SSL);

    /**
     * javax.servlet.SessionTrackingMode equivalent
     *
     * @see javax.servlet.SessionTrackingMode
     */
    private final javax.servlet.SessionTrackingMode m_javax;

    /**
     * jakarta.servlet.SessionTrackingMode equivalent
     *
     * @see jakarta.servlet.SessionTrackingMode
     */
    private final jakarta.servlet.SessionTrackingMode m_jakarta;

    /**
     * Enum SessionTrackingMode constructor
     *
     * @param dt equivalent javax.servlet.SessionTrackingMode type
     * @param jt equivalent jakarta.servlet.SessionTrackingMode type
     */
    private SessionTrackingMode(final javax.servlet.SessionTrackingMode dt, final jakarta.servlet.SessionTrackingMode jt) {
        // Each constant pairs the javax and jakarta values of the same name, and the lookups below
        // depend on that pairing staying one-to-one.
        m_javax = dt;
        m_jakarta = jt;
    }

    /**
     * Resolves javax.servlet.SessionTrackingMode to corresponding OSP enumeration
     *
     * @param sessionTrackingModes corresponding javax.servlet.SessionTrackingMode entity
     * @return OSP enumeration matching SessionTrackingMode
     */
    public static SessionTrackingMode fromJavax(final javax.servlet.SessionTrackingMode sessionTrackingModes) {
        // Linear scan over three constants; == is enough because enum constants are singletons. A
        // null argument matches nothing and ends in the exception below.
        for (SessionTrackingMode dt : values()) {
            if (dt.toJavax() == sessionTrackingModes) {
                return dt;
            }
        }
        // Thrown for null or for any javax value with no paired constant here; the method never
        // returns null.
        throw new IllegalStateException("Mismatch between OSP SessionTrackingMode and javax SessionTrackingMode");
    }

    /**
     * Resolves OSP SessionTrackingMode enum to javax.servlet.SessionTrackingMode
     *
     * @return equivalent javax.servlet.SessionTrackingMode
     */
    public javax.servlet.SessionTrackingMode toJavax() {
        return m_javax;
    }

    /**
     * Resolves jakarta.servlet.SessionTrackingMode to corresponding OSP enumeration
     *
     * @param sessionTrackingModes corresponding jakarta.servlet.SessionTrackingMode entity
     * @return OSP enumeration matching jakarta.servlet.SessionTrackingMode entity
     */
    public static SessionTrackingMode fromJakarta(final jakarta.servlet.SessionTrackingMode sessionTrackingModes) {
        // Same scan as fromJavax, but matching on the jakarta side of each pair.
        for (SessionTrackingMode d : values()) {
            if (d.toJakarta() == sessionTrackingModes) {
                return d;
            }
        }
        // Thrown for null or for any jakarta value with no paired constant here; the method never
        // returns null.
        throw new IllegalStateException("Mismatch between OSP SessionTrackingMode and jakarta SessionTrackingMode");
    }

    /**
     * Resolves OSP SessionTrackingMode enum to jakarta.servlet.SessionTrackingMode
     *
     * @return equivalent jakarta.servlet.SessionTrackingMode
     */
    public jakarta.servlet.SessionTrackingMode toJakarta() {
        return m_jakarta;
    }
}
