package internal.atlaslite.jcce.statistics.spectrometer;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders a Spectrometer as monitoring text. Each line comes from a template in which ${DataPointTag} is
 * replaced by the data point name (Count, Minimum, Maximum, Mean), ${DataPointValueTag} by its value,
 * ${SpectrometerNthTag} by the index of the spectrometer in the chain, ${UnitSpaceNthTag} by the name of a value
 * range and ${LineEndTag} by the line end ("&lt;br&gt;" and a new line for HTML). The first template gives the
 * aggregates of the whole chain, the second those of each spectrometer, the third the count of each range of
 * each spectrometer.
 */
public class SpectrometerFormatterMonitoring
{
    private final String m_perChainTemplate;
    private final String m_perNthTemplate;
    private final String m_perUnitTemplate;
    private final boolean m_html;
    private final UnitSpaceFormatterMilliseconds m_unitFormatter;

    public SpectrometerFormatterMonitoring(final String perChainTemplate, final String perNthTemplate,
                                           final String perUnitTemplate, final MediaType mediaType,
                                           final UnitSpaceFormatterMilliseconds unitFormatter)
    {
        m_perChainTemplate = perChainTemplate;
        m_perNthTemplate = perNthTemplate;
        m_perUnitTemplate = perUnitTemplate;
        // Only TEXT_HTML turns on escaping and "<br>" line ends; any other media type, including
        // null, gives plain text.
        m_html = MediaType.TEXT_HTML == mediaType;
        // A null formatter falls back to the default millisecond range names.
        m_unitFormatter = (null != unitFormatter) ? unitFormatter : new UnitSpaceFormatterMilliseconds();
    }

    /**
     * @param prefix put before each data point name
     * @param tags further ${...} replacements
     * @param description written first as the "Description" data point; null for none
     */
    void format(final StringBuilder sb, final Spectrometer spectrometer, final String prefix,
                final Map<String, String> tags, final String description)
    {
        if (null != description)
        {
            // The Description line uses the per-chain template with no nth or range tag, so those
            // placeholders stay as written.
            line(sb, m_perChainTemplate, prefix + "Description", description, tags, null, null);
        }
        // The aggregate comes first, then each spectrometer from index 0, the current one.
        dataPoints(sb, m_perChainTemplate, spectrometer.aggregate(), prefix, tags, null);
        final List<Spectrometer.BasicStatistics> chain =
            spectrometer.statistics(Spectrometer.SpectrometerDepth.ALL_SPECTROMETERS);
        for (int n = 0; n < chain.size(); n++)
        {
            final Spectrometer.BasicStatistics s = chain.get(n);
            dataPoints(sb, m_perNthTemplate, s, prefix, tags, String.valueOf(n));
            // Every range gets a line, including those with a count of 0, so each spectrometer
            // adds 6 lines.
            for (int u = 0; u < Spectrometer.BasicStatistics.getUnitSpaceCount(); u++)
            {
                line(sb, m_perUnitTemplate, prefix + "Count", String.valueOf(s.getUnitSpaceCount(u)), tags,
                     String.valueOf(n), m_unitFormatter.format(Spectrometer.BasicStatistics.getUnitSpaceLowerBound(u),
                                                               Spectrometer.BasicStatistics.getUnitSpaceUpperBound(u)));
            }
        }
    }

    private void dataPoints(final StringBuilder sb, final String template, final Spectrometer.BasicStatistics s,
                            final String prefix, final Map<String, String> tags, final String nth)
    {
        line(sb, template, prefix + "Count", String.valueOf(s.getNumericEventCount()), tags, nth, null);
        line(sb, template, prefix + "Minimum", String.valueOf(s.getMinimum()), tags, nth, null);
        line(sb, template, prefix + "Maximum", String.valueOf(s.getMaximum()), tags, nth, null);
        // Locale.ROOT always gives '.' as the decimal separator, e.g. 12.5 becomes "12.50".
        line(sb, template, prefix + "Mean", String.format(Locale.ROOT, "%.2f", s.getMean()), tags, nth, null);
    }

    /**
     * Appends one filled-in template; nothing when the template is null.
     */
    void line(final StringBuilder sb, final String template, final String dataPoint, final String value,
              final Map<String, String> tags, final String nth, final String unitSpace)
    {
        if (null == template)
        {
            return;
        }
        // Replacement runs in order, so text inserted by an earlier step is scanned by the later
        // replacements.
        String text = template.replace("${DataPointTag}", escape(dataPoint))
            .replace("${DataPointValueTag}", escape(value))
            .replace("${LineEndTag}", m_html ? "<br>\n" : "\n");
        // With no nth, ${SpectrometerNthTag} is left in the text as written.
        if (null != nth)
        {
            text = text.replace("${SpectrometerNthTag}", nth);
        }
        if (null != unitSpace)
        {
            text = text.replace("${UnitSpaceNthTag}", escape(unitSpace));
        }
        for (Map.Entry<String, String> e : tags.entrySet())
        {
            // The caller's tag values are escaped, but their keys are matched as given.
            text = text.replace("${" + e.getKey() + "}", escape(e.getValue()));
        }
        sb.append(text);
    }

    private String escape(final String s)
    {
        // '&' is replaced first so the entities made for '<' and '>' are not escaped again.
        return m_html ? s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : s;
    }
}
