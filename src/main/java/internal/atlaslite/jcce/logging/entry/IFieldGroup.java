package internal.atlaslite.jcce.logging.entry;

import java.util.Collection;

/**
 * A named group of log fields.
 */
public interface IFieldGroup
{
    String getIdentifier(FieldNameFormat format);

    Collection<IField> getGroupMembers();
}
