/*
 * Accepts only an "alg" equal to the configured one, using an exact, case-sensitive string
 * comparison.
 */
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Accepts exactly one algorithm.
 */
public class SingleAlgValidator implements JOSEAlgValidator
{
    private final String m_alg;

    /**
     * @param alg the only acceptable "alg" value
     */
    public SingleAlgValidator(final String alg)
    {
        m_alg = alg;
    }

    @Override
    public void validate(final String alg) throws JWValidationException
    {
        // A null configured algorithm rejects every value, and a null received "alg" never equals
        // a non-null m_alg.
        if (m_alg == null || !m_alg.equals(alg))
        {
            throw new JWValidationException("Unexpected algorithm \"" + alg + "\"; expected \"" + m_alg + "\"");
        }
    }
}
