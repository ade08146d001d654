package internal.atlaslite.jcce.jwk;

/**
 * Creates JSON Web Key Sets.
 */
public class JWKeySetFactory
{
    /**
     * The factory is shared, but each newInstance call returns a separate, empty key set.
     */
    private static final JWKeySetFactory s_instance = new JWKeySetFactory();

    protected JWKeySetFactory()
    {
    }

    public static JWKeySetFactory getInstance()
    {
        return s_instance;
    }

    /**
     * @return a new empty key set
     */
    public JWKeySet newInstance()
    {
        return new JWKeySet();
    }
}
