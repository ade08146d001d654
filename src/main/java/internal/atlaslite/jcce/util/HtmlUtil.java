package internal.atlaslite.jcce.util;

/**
 * HTML text helpers.
 */
public final class HtmlUtil
{
    private HtmlUtil()
    {
    }

    /**
     * @return {@code s} with &amp;, &lt;, &gt;, " and ' escaped as HTML entities; "" for null.
     */
    public static String stringToHTMLString(final String s)
    {
        if (s == null)
        {
            return "";
        }
        // The extra 16 chars leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return {@code s} with every space after the first of a run as &amp;nbsp;, and line breaks as &lt;br&gt;, so
     *         that the text keeps its layout in HTML; "" for null.
     */
    public static String spacesToHTMLSpaces(final String s)
    {
        if (s == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        boolean prevSpace = false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == ' ')
            {
                // Only later spaces of a run become &nbsp;, so three spaces give " &nbsp;&nbsp;"
                // and HTML whitespace collapsing cannot shrink the run.
                sb.append(prevSpace ? "&nbsp;" : " ");
                prevSpace = true;
                continue;
            }
            // Any other character, '\r' too, ends a run of spaces.
            prevSpace = false;
            if (c == '\r')
            {
                // Dropping '\r' makes "\r\n" give one <br>; a lone '\r' gives nothing.
                continue;
            }
            sb.append((c == '\n') ? "<br>\n" : String.valueOf(c));
        }
        return sb.toString();
    }
}
