/*
 * Returns the password characters for a label; HierarchicalPasswordLoader treats null as not
 * found.
 */
package internal.osp.framework.configuration;

public interface PasswordLoader
{
	public char[] getPassword(String p_label);
}
