/*
 * Declares three lookups of external references: a single one by id and reference type, all of one
 * reference type, or all of them regardless of type.
 */
package internal.osp.framework.configuration;

import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.util.Collection;

public interface HasExternalReference
{
	public CFGOReference getExternalReference(String p_id, ReferenceType p_type);

	public Collection<? extends CFGOReference> getExternalReferences(ReferenceType p_type);

	public Collection<? extends CFGOReference> getExternalReferences();
}
