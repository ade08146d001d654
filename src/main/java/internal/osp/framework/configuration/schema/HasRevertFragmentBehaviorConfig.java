package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;

public interface HasRevertFragmentBehaviorConfig
{
	String ATTR_REVERT_HTTP_FRAGMENT_BEHAVIOR = "revertHttpFragmentBehavior"; //$NON-NLS-1$
	/**
	 * A boolean attribute that defaults to false. isRevertFragmentBehaviorSet reports separately
	 * whether a value was given.
	 */
	ValidationItem ATTR_DEF_REVERT_HTTP_FRAGMENT_BEHAVIOR = new AttrDefBoolean(ATTR_REVERT_HTTP_FRAGMENT_BEHAVIOR).defaultValue(false);

	/**
	 * @return True if the fragment behavior is set, false otherwise
	 */
	public boolean isRevertFragmentBehaviorSet();

	/**
	 * @return The revert fragment behavior
	 */
	public boolean isRevertFragmentBehavior();
}
