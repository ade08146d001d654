package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions into collections of nodes.
 */
public final class XPathCollections
{
    private XPathCollections()
    {
    }

    /**
     * @return the nodes selected by expr from context, in document order
     * @throws IllegalArgumentException when the expression cannot be evaluated as a node set
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> Collection<T> newCollection(final Node context, final XPathExpression expr)
    {
        try
        {
            // A result that is not a node set makes evaluate throw XPathExpressionException, which
            // is reported as IllegalArgumentException.
            final NodeList nodes = (NodeList)expr.evaluate(context, XPathConstants.NODESET);
            final Collection<T> ret = new ArrayList<>(nodes.getLength());
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                // The cast is unchecked, so a node that is not of type T surfaces as a
                // ClassCastException where the caller reads it, not here.
                ret.add((T)nodes.item(i));
            }
            return ret;
        }
        catch (final XPathExpressionException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
