package internal.atlaslite.jcce.statistics.spectrometer;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;

import java.util.Map;

/**
 * Renders a SpectrometerPairMap as monitoring text: per key, the pair template gives the key's description and
 * sample count, then each spectrometer of the pair is rendered as by SpectrometerFormatterMonitoring, with
 * ${SpectrometerChainIdxTag} replaced by its index in the pair. Data point names start with the key.
 */
public class SpectrometerMapFormatterMonitoring
{
    private final String m_perPairTemplate;
    private final SpectrometerFormatterMonitoring m_formatter;

    public SpectrometerMapFormatterMonitoring(final String perPairTemplate, final String perChainTemplate,
                                              final String perNthTemplate, final String perUnitTemplate,
                                              final MediaType mediaType,
                                              final UnitSpaceFormatterMilliseconds unitFormatter)
    {
        m_perPairTemplate = perPairTemplate;
        m_formatter = new SpectrometerFormatterMonitoring(perChainTemplate, perNthTemplate, perUnitTemplate,
                                                          mediaType, unitFormatter);
    }

    void formatPair(final StringBuilder sb, final String key, final String[] descriptions,
                    final Spectrometer[] pair)
    {
        // The pair's count comes from the last spectrometer, the historical one from
        // SpectrometerPairMap. It covers only the samples still in that chain, at most
        // CHAIN_LENGTH times maxDataPoints.
        m_formatter.line(sb, m_perPairTemplate, key, String.valueOf(pair[pair.length - 1].aggregate()
            .getNumericEventCount()), Map.of(), null, null);
        for (int i = 0; i < pair.length; i++)
        {
            // Index 0 is the window spectrometer and 1 the historical one, in the order
            // SpectrometerPairMap passes them.
            final Map<String, String> tags = Map.of("SpectrometerChainIdxTag", String.valueOf(i));
            // Data point names become, e.g., "/api.Count"; descriptions must be at least as long
            // as pair.
            m_formatter.format(sb, pair[i], key + ".", tags, descriptions[i]);
        }
    }
}
