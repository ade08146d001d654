/*
 * Defines a MarkupItem subclass whose constructor always passes the fixed name CFGOMkpDirty to its
 * parent and which reports true for singleObjectPerContainer.
 */
package internal.osp.framework.configuration.markup;

import internal.atlaslite.jcce.markup.MarkupItem;

public class CFGOMarkupDirty extends MarkupItem
{
	
	//	--------------------------------------------------
	//	Members
	//	--------------------------------------------------
	public static final long serialVersionUID = 11122008001L;

	/**
	 * The name that every instance passes to the MarkupItem constructor.
	 */
	public static final String CONFIGURATION_MARKUP_DIRTY = "CFGOMkpDirty";
   	
	//	--------------------------------------------------
	//	Constructor
	//	--------------------------------------------------
   	public CFGOMarkupDirty()
   	{
   		super(CONFIGURATION_MARKUP_DIRTY);
   	}

	// ------------------------------------------------------------------------
	// Overrides MarkupItem
	// ------------------------------------------------------------------------
	@Override
	public boolean singleObjectPerContainer()
	{
		// Returns true, the value the MarkupItem hook reads for whether a container holds a single
		// object of this markup.
		return true;
	}
}
