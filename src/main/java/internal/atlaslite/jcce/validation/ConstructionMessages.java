/*
 * Collects construction problems in the order they are added, all at ERROR level, and holds them
 * until report copies them into a ValidationMessages collector, so problems found while building
 * surface when validation runs.
 */
package internal.atlaslite.jcce.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A mutable list of construction problems; {@link #report(ValidationMessages)} replays them as validation messages.
 */
public class ConstructionMessages implements HasConstructionMessages, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<ConstructionMessage> m_messages = new ArrayList<>();

    public void addConstructionError(final String message)
    {
        m_messages.add(new ConstructionMessage(ValidationMessage.Level.ERROR, message));
    }

    public void addConstructionMessage(final Throwable cause)
    {
        // The cause must not be null; the text is its message, or its toString when that message
        // is null.
        m_messages.add(new ConstructionMessage(ValidationMessage.Level.ERROR, cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause));
    }

    @Override
    public boolean isEmpty()
    {
        return m_messages.isEmpty();
    }

    @Override
    public Collection<? extends ConstructionMessage> getConstructionMessages()
    {
        // A read-only view that shows later additions, not a copy.
        return Collections.unmodifiableList(m_messages);
    }

    /**
     * Adds every message to vm.
     */
    public void report(final ValidationMessages vm)
    {
        for (final ConstructionMessage m : m_messages)
        {
            // Each message is recorded at vm's current context path and counted in its scopes, so
            // the view passed in decides where the problems appear; the cause is kept.
            vm.add(m.getLevel(), m.getMessage(), m.getCause());
        }
    }
}
