package internal.atlaslite.jcce;

/**
 * A factory of configuration items (the element type of an executable factory's list of factories).
 */
public interface ConfigItemFactory
{
}
