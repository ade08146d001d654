package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Decides whether the "alg" of a received JOSE object is acceptable.
 */
public interface JOSEAlgValidator
{
    /**
     * @param alg the "alg" header value (may be null)
     * @throws JWValidationException if the algorithm is not acceptable
     */
    void validate(String alg) throws JWValidationException;
}
