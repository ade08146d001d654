package internal.osp.common.audit;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

/**
 * Data class describing an {@link XdasTaxonomy} event.
 *
 */
public class EventDescription
	implements HasBuildString, HasLoggableName
	{

	/**
	 * Creates an event description.
	 *
	 * @param taxonomy The taxonomy.
	 * @param eventName The name of the event.
	 * @param description A description of the event.
	 */
	public EventDescription(
			XdasTaxonomy		taxonomy,
			String				eventName,
			String				description)
		{
		// The fields are stored as given, with no null checks. A null taxonomy makes
		// getLoggableName and buildString throw NullPointerException when they call name().
		m_taxonomy         = taxonomy;
		m_eventName        = eventName;
		m_eventDescription = description;
		}
		
	public XdasTaxonomy		getTaxonomy()         { return m_taxonomy;         }
	public String			getEventName()        { return m_eventName;        }
	public String			getEventDescription() { return m_eventDescription; }
	
	/** @see HasLoggableName#getLoggableName() */
	@Override
	public String getLoggableName() { return getEventName() + ':' + getTaxonomy().name(); }
	
	/** @see HasBuildString#buildString(StringBuilder, int) */
	@Override
	public StringBuilder buildString(
			StringBuilder	dest,
			int				indent)
		{
		// This writes a header line at the given indent. Each field follows one level deeper, and
		// the taxonomy is written by its enum constant name.
		StringUtil.toStringSimpleClass(dest, this, indent);
		StringUtil.toString(dest, "Taxonomy",    getTaxonomy().name(),  indent + 1);
		StringUtil.toString(dest, "Name",        getEventName(),        indent + 1);
		StringUtil.toString(dest, "Description", getEventDescription(), indent + 1);
		return dest;
		}
	
	/** Considered "final" so subclasses do not override. */
	@Override
	public final String toString() { return buildString(new StringBuilder(), 0).toString(); }
	
	private final XdasTaxonomy	m_taxonomy;
	private final String		m_eventName;
	private final String		m_eventDescription;

	}
