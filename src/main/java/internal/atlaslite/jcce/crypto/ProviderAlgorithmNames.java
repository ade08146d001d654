package internal.atlaslite.jcce.crypto;

/**
 * Algorithm names of JCA transforms.
 */
public final class ProviderAlgorithmNames
{
    private ProviderAlgorithmNames()
    {
    }

    /**
     * @param transform a transform "algorithm/mode/padding" or an algorithm name
     * @return the algorithm: the text before the first '/', or the whole text
     */
    public static String algorithmFromTransform(final String transform)
    {
        if (transform == null)
        {
            // Null stays null rather than throwing.
            return null;
        }
        int slash = transform.indexOf('/');
        // "AES/GCM/NoPadding" gives "AES", "RSA" gives "RSA", and "/x" gives an empty string.
        return slash >= 0 ? transform.substring(0, slash) : transform;
    }
}
