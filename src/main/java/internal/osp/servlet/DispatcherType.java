package internal.osp.servlet;

/**
 * Provide common enum for both javax.servlet.DispatcherType and jakarta.servlet.DispatcherType
 *
 *
 */
public enum DispatcherType {

    /**
     * FORWARD
     *
     * @see javax.servlet.DispatcherType.FORWARD, jakarta.servlet.DispatcherType.FORWARD
     */
    FORWARD(javax.servlet.DispatcherType.FORWARD, jakarta.servlet.DispatcherType.FORWARD),

    /**
     * INCLUDE
     *
     * @see javax.servlet.DispatcherType.INCLUDE, jakarta.servlet.DispatcherType.INCLUDE
     */
    INCLUDE(javax.servlet.DispatcherType.INCLUDE, jakarta.servlet.DispatcherType.INCLUDE),

    /**
     * REQUEST
     *
     * @see javax.servlet.DispatcherType.REQUEST, jakarta.servlet.DispatcherType.REQUEST
     */
    REQUEST(javax.servlet.DispatcherType.REQUEST, jakarta.servlet.DispatcherType.REQUEST),

    /**
     * ASYNC
     *
     * @see javax.servlet.DispatcherType.ASYNC, jakarta.servlet.DispatcherType.ASYNC
     */
    ASYNC(javax.servlet.DispatcherType.ASYNC, jakarta.servlet.DispatcherType.ASYNC),

    /**
     * ERROR
     *
     * @see javax.servlet.DispatcherType.ERROR, jakarta.servlet.DispatcherType.ERROR
     */
    ERROR(javax.servlet.DispatcherType.ERROR, jakarta.servlet.DispatcherType.ERROR);

    /**
     * javax.servlet.DispatcherType equivalent
     *
     * @see javax.servlet.DispatcherType
     */
    private final javax.servlet.DispatcherType m_javax;

    /**
     * jakarta.servlet.DispatcherType equivalent
     *
     * @see jakarta.servlet.DispatcherType
     */
    private final jakarta.servlet.DispatcherType m_jakarta;

    /**
     * Enum DispatcherType constructor
     *
     * @param dt equivalent javax.servlet.DispatcherType type
     * @param jt equivalent jakarta.servlet.DispatcherType type
     */
    private DispatcherType(final javax.servlet.DispatcherType dt, final jakarta.servlet.DispatcherType jt) {
        // Each constant pairs the javax and jakarta values of the same name, and the lookups below
        // depend on that pairing staying one-to-one.
        m_javax = dt;
        m_jakarta = jt;
    }

    /**
     * Resolves javax.servlet.DispatcherType to corresponding OSP enumeration
     *
     * @param dispatcherType corresponding javax.servlet.DispatcherType entity
     * @return OSP enumeration matching javax.servlet.DispatcherType entity
     */
    public static DispatcherType fromJavax(final javax.servlet.DispatcherType dispatcherType) {
        // Linear scan over the five constants; == is enough because enum constants are singletons.
        // A null argument matches nothing and ends in the exception below.
        for (DispatcherType dt : values()) {
            if (dt.toJavax() == dispatcherType) {
                return dt;
            }
        }
        // Thrown for null or for any javax value with no paired constant here; the method never
        // returns null.
        throw new IllegalStateException("Mismatch between OSP DispatcherType and javax DispatcherType");
    }

    /**
     * Resolves OSP DispatcherType enum to javax.servlet.DispatcherType
     *
     * @return equivalent javax.servlet.DispatcherType
     */
    public javax.servlet.DispatcherType toJavax() {
        return m_javax;
    }

    /**
     * Resolves jakarta.servlet.DispatcherType to corresponding OSP enumeration
     *
     * @param dispatcherType corresponding jakarta.servlet.DispatcherType entity
     * @return OSP enumeration matching jakarta.servlet.DispatcherType entity
     */
    public static DispatcherType fromJakarta(final jakarta.servlet.DispatcherType dispatcherType) {
        // Same scan as fromJavax, but matching on the jakarta side of each pair.
        for (DispatcherType dt : values()) {
            if (dt.toJakarta() == dispatcherType) {
                return dt;
            }
        }
        // Thrown for null or for any jakarta value with no paired constant here; the method never
        // returns null.
        throw new IllegalStateException("Mismatch between OSP DispatcherType and jakarta DispatcherType");
    }

    /**
     * Resolves OSP DispatcherType enum to jakarta.servlet.DispatcherType
     *
     * @return equivalent jakarta.servlet.DispatcherType
     */
    public jakarta.servlet.DispatcherType toJakarta() {
        return m_jakarta;
    }

}
