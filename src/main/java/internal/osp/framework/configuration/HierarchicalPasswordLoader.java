/*
 * Chains several password loaders and asks them in the order given. It returns the first non-null
 * password for a label, or null when no loader has one or no loaders were supplied.
 */
package internal.osp.framework.configuration;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class HierarchicalPasswordLoader implements PasswordLoader
{
	//	--------------------------------------------------
	//	Members
	//	--------------------------------------------------
	private final Collection<PasswordLoader> m_loaders;

	//	--------------------------------------------------
	//	Constructor
	//	--------------------------------------------------
	public HierarchicalPasswordLoader(PasswordLoader... p_loaders)
	{
		// A null array becomes a null collection, which the other constructor treats the same as
		// an empty one.
		this((p_loaders != null) ? Arrays.asList(p_loaders) : null);
	}

	//	--------------------------------------------------
	//	Constructor
	//	--------------------------------------------------
	public HierarchicalPasswordLoader(Collection<? extends PasswordLoader> p_loaders)
	{
		if (!CollectionUtil.isEmpty(p_loaders))
		{
			// Copies the caller's collection into a new list, so later changes to that collection
			// do not change which loaders are asked or in what order.
			m_loaders = new ArrayList<>(p_loaders);
		}
		else
		{
			// Null or empty input gives an empty list, so getPassword returns null at once.
			m_loaders = Collections.emptyList();
		}
	}

	//	--------------------------------------------------
	//	Getters
	//	--------------------------------------------------
	protected Collection<PasswordLoader> getLoaders()
	{
		return m_loaders;
	}

	//	--------------------------------------------------
	//	Get password
	//	--------------------------------------------------
	@Override
	public char[] getPassword(String p_label)
	{
		// Order matters: an earlier loader shadows later ones for the same label.
		for (PasswordLoader loader : getLoaders())
		{
			char[] pwd = loader.getPassword(p_label);
			if (pwd != null)
			{
				return pwd;
			}
		}

		return null;
	}
}
