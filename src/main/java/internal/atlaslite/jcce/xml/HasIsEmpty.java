package internal.atlaslite.jcce.xml;

/**
 * Something that can tell whether it holds anything worth serializing or printing.
 */
public interface HasIsEmpty
{
    boolean isEmpty();
}
