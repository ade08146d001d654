package internal.atlaslite.jcce.logging.entry;

import internal.atlaslite.jcce.logging.LogEntry;

import java.util.List;

/**
 * A field group that formats all its fields of an entry as one unit.
 */
public interface IFormattableFieldGroup extends IFieldGroup
{
    CharSequence format(LogEntry entry, List<Object> formattingObjects);
}
