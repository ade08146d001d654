package internal.atlaslite.jcce.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Collects validation results. The root holds the message list and the mitigation flag; each
 * {@code push*Context} returns a view that shares them and adds one named level to the context path, and
 * {@link #close()} ends that view. A view's {@link #anyErrors()} counts the errors added in its own scope;
 * errors inside an entity context (an object that can be disabled) are not counted by the enclosing scopes,
 * except the root, which counts all.
 */
public class ValidationMessages implements AutoCloseable, Iterable<ValidationMessage>
{
    /**
     * State shared by the root and every view made from it: all messages, the open levels and the
     * mitigation flag.
     */
    private static final class Shared
    {
        private final List<ValidationMessage> m_messages = new ArrayList<>();
        /**
         * Levels are kept in push order. The last is the innermost, which push checks to detect a
         * repeated context.
         */
        private final List<Scope> m_open = new ArrayList<>();
        private boolean m_mitigate;
    }

    private static final class Scope
    {
        private final Scope m_parent;
        private final HasValidation m_context;
        private final String m_path;
        private final boolean m_entity;
        /**
         * True when this level or any ancestor is an entity. It is copied onto each message added
         * here.
         */
        private final boolean m_insideEntity;
        /**
         * Counting in add stops at the nearest entity going up, so these counts exclude errors
         * from nested entities.
         */
        private int m_errors;
        private int m_warnings;

        private Scope(final Scope parent, final HasValidation context, final String label, final boolean entity)
        {
            m_parent = parent;
            m_context = context;
            // The root path is empty. Labels join with " / ", so "A" then "B" gives "A / B", and
            // an empty label keeps "A".
            m_path = parent == null || parent.m_path.isEmpty() ? label : (label.isEmpty() ? parent.m_path : parent.m_path + " / " + label);
            m_entity = entity;
            m_insideEntity = entity || (parent != null && parent.m_insideEntity);
        }
    }

    private final Shared m_shared;
    private final Scope m_scope;
    private final boolean m_owner;

    /**
     * Creates a root collector.
     */
    public ValidationMessages()
    {
        this(new Shared(), new Scope(null, null, "", false), false);
    }

    private ValidationMessages(final Shared shared, final Scope scope, final boolean owner)
    {
        m_shared = shared;
        m_scope = scope;
        m_owner = owner;
    }

    private ValidationMessages push(final HasValidation context, final String label, final boolean entity)
    {
        final List<Scope> open = m_shared.m_open;
        // Pushing the object that is already the innermost open level returns a non-owning alias,
        // so recursive pushes add no level. An entity push reuses only an entity level.
        if (context != null && !open.isEmpty() && open.get(open.size() - 1).m_context == context && (!entity || open.get(open.size() - 1).m_entity))
        {
            return new ValidationMessages(m_shared, open.get(open.size() - 1), false);
        }
        String name = label;
        if (name == null)
        {
            name = context != null ? context.getValidationName() : null;
        }
        // The new level hangs under this view's scope, which need not be the innermost open level.
        final Scope scope = new Scope(m_scope, context, name != null ? name : "", entity);
        open.add(scope);
        // The returned view owns the level, and closing it removes the level.
        return new ValidationMessages(m_shared, scope, true);
    }

    /**
     * Opens a plain context level named after ctx; when ctx is already the innermost context no level is added.
     */
    public ValidationMessages pushContext(final HasValidation ctx)
    {
        return push(ctx, null, false);
    }

    /**
     * Opens the context of an entity: an object that is disabled instead of failing when it has errors.
     */
    public ValidationMessages pushEntityContext(final HasValidation entity)
    {
        return push(entity, null, true);
    }

    public ValidationMessages pushEntityContext(final HasValidation entity, final String displayName)
    {
        return push(entity, displayName, true);
    }

    /**
     * Opens the context of an entity inside an entity; its errors do not count for the enclosing entity.
     */
    public ValidationMessages pushNestedEntityContext(final HasValidation entity)
    {
        // Same as pushEntityContext: every entity level already stops counting at itself.
        return push(entity, null, true);
    }

    /**
     * Ends this view; closing the root or an alias of an open level does nothing.
     */
    @Override
    public void close()
    {
        if (m_owner)
        {
            // Removal works by identity and in any order. A second close finds nothing to remove.
            m_shared.m_open.remove(m_scope);
        }
    }

    public void add(final ValidationMessage.Level level, final String message)
    {
        add(level, message, null);
    }

    public void add(final ValidationMessage.Level level, final String message, final Throwable cause)
    {
        // The message is stored once in the shared list with this view's path, and the counters
        // are updated from here upward.
        m_shared.m_messages.add(new ValidationMessage(level, message, cause, m_scope.m_path, m_scope.m_insideEntity));
        for (Scope s = m_scope; s != null; s = s.m_parent)
        {
            if (level == ValidationMessage.Level.ERROR)
            {
                ++s.m_errors;
            }
            else if (level == ValidationMessage.Level.WARNING)
            {
                ++s.m_warnings;
            }
            // Counting stops after the first entity scope, so its ancestors never see its errors.
            // The root scans the list itself instead.
            if (s.m_entity)
            {
                break;
            }
        }
    }

    public void addError(final String message)
    {
        add(ValidationMessage.Level.ERROR, message, null);
    }

    public void addError(final Throwable cause)
    {
        // A null cause yields the text "null" through ValidationMessage.
        add(ValidationMessage.Level.ERROR, cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }

    public void addWarning(final String message)
    {
        add(ValidationMessage.Level.WARNING, message, null);
    }

    public void addInformation(final String message)
    {
        add(ValidationMessage.Level.INFORMATION, message, null);
    }

    public boolean isMitigateErrors()
    {
        return m_shared.m_mitigate;
    }

    public void setMitigateErrors(final boolean mitigate)
    {
        // The flag is shared, so setting it on any view changes it for the root and every view.
        m_shared.m_mitigate = mitigate;
    }

    private boolean isRoot()
    {
        return m_scope.m_parent == null;
    }

    /**
     * @return true when no message was added (at the root: none at all)
     */
    public boolean isEmpty()
    {
        if (isRoot())
        {
            // Messages of every level count, including information.
            return m_shared.m_messages.isEmpty();
        }
        for (final ValidationMessage m : m_shared.m_messages)
        {
            if (inScope(m))
            {
                return false;
            }
        }
        return true;
    }

    private boolean inScope(final ValidationMessage m)
    {
        final String path = m_scope.m_path;
        // The " / " suffix keeps "A" from matching "AB". Nested entity messages are included,
        // unlike anyErrors.
        return m.getContext().equals(path) || m.getContext().startsWith(path + " / ");
    }

    /**
     * @return true when this scope holds an error (the root: any error)
     */
    public boolean anyErrors()
    {
        // The root scans the list, because counting in add stops at entity scopes.
        if (isRoot())
        {
            for (final ValidationMessage m : m_shared.m_messages)
            {
                if (m.isError())
                {
                    return true;
                }
            }
            return false;
        }
        // Counts errors from this level and its non-entity descendants, including those added
        // through aliases of the same level.
        return m_scope.m_errors > 0;
    }

    public boolean anyWarnings()
    {
        if (isRoot())
        {
            for (final ValidationMessage m : m_shared.m_messages)
            {
                if (m.getLevel() == ValidationMessage.Level.WARNING)
                {
                    return true;
                }
            }
            return false;
        }
        return m_scope.m_warnings > 0;
    }

    /**
     * @return true when an error was added outside every entity context
     */
    public boolean anyNonEntityErrors()
    {
        // Checked over all messages, whichever view asks.
        for (final ValidationMessage m : m_shared.m_messages)
        {
            if (m.isError() && !m.isEntityError())
            {
                return true;
            }
        }
        return false;
    }

    public Collection<? extends ValidationMessage> getMessages()
    {
        // A read-only view of the shared list, which also shows messages added later.
        return Collections.unmodifiableList(m_shared.m_messages);
    }

    @Override
    public Iterator<ValidationMessage> iterator()
    {
        return Collections.unmodifiableList(m_shared.m_messages).iterator();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        for (final ValidationMessage m : m_shared.m_messages)
        {
            sb.append(m).append('\n');
        }
        return sb.toString();
    }
}
