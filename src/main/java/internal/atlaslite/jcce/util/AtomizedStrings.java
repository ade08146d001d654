package internal.atlaslite.jcce.util;

/**
 * A per-service table of interned strings, pushed for the duration of a request.
 */
public class AtomizedStrings
{
}
