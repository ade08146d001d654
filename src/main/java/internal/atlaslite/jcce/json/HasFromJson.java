package internal.atlaslite.jcce.json;

/**
 * An object that can be filled from JSON events.
 */
public interface HasFromJson
{
    /**
     * @return a new handler; feeding it one complete JSON value fills this object
     */
    JSONHandler getHandler();
}
