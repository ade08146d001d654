/*
 * Read-only access to construction problems: check for any with isEmpty, then read them.
 */
package internal.atlaslite.jcce.validation;

import java.util.Collection;

/**
 * Something that holds {@link ConstructionMessage}s.
 */
public interface HasConstructionMessages
{
    boolean isEmpty();

    Collection<? extends ConstructionMessage> getConstructionMessages();
}
