package internal.atlaslite.jcce.i18n.resources;

/**
 * Maps a resource key (e.g. "OSPENDUSER.114") to the descriptor that owns it.
 */
public interface IResourceKeyResolver
{
    /**
     * ResourceManager treats a null result as no text and returns the key itself.
     */
    ResDesc resolve(String key);
}
