package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.util.Collection;

/**
 * A {@link ConfigIdAggregator} whose values also support reference validation.
 *
 * @param <T> the type of the aggregated values
 */
public class ConfigIdWithRefsAggregator<T extends CanAppend & HasId & HasBuildString & HasValidation & HasReferenceValidation & HasLoggableName & Markupable>
      extends ConfigIdAggregator<T> implements HasReferenceValidation {
   /**
    * Constructor.
    *
    * @param owner the owning {@link XMLBase}
    */
   public ConfigIdWithRefsAggregator(final XMLBase owner) {
      super(owner);
   }

   /**
    * Constructor.
    *
    * @param owner            the owning {@link XMLBase}
    * @param caseSensitiveIds indicates whether IDs are case-sensitive in this context
    */
   public ConfigIdWithRefsAggregator(final XMLBase owner, final boolean caseSensitiveIds) {
      super(owner, caseSensitiveIds);
   }

   /**
    * Constructor.
    *
    * @param owner  the owning {@link XMLBase}
    * @param values the initial values
    */
   public ConfigIdWithRefsAggregator(final XMLBase owner, final Collection<? extends T> values) {
      super(owner, values);
   }

   /**
    * Constructor.
    *
    * @param owner            the owning {@link XMLBase}
    * @param caseSensitiveIds indicates whether IDs are case-sensitive in this context
    * @param values           the initial values
    */
   public ConfigIdWithRefsAggregator(final XMLBase owner,
                                     final boolean caseSensitiveIds,
                                     final Collection<? extends T> values) {
      super(owner, caseSensitiveIds, values);
   }

   /**
    * When errors are mitigated, each value that can be disabled is checked in its own entity
    * context. It is then disabled if it reported errors, so one bad entry does not fail the rest.
    * Otherwise all messages go to the owner's context.
    */
   @Override
   public void validate(final ReferenceResolver resolver, final ValidationMessages messages) {
      try (final ValidationMessages vm = messages.pushContext(getOwner())) {
         for (final T e : getValues()) {
            if (messages.isMitigateErrors() && (e instanceof HasIsEnabled)) {
               try (final ValidationMessages evm = vm.pushEntityContext(e)) {
                  e.validate(resolver, evm);
                  ConfigUtil.disableIfError(e, evm);
               }
            } else {
               e.validate(resolver, vm);
            }
         }
      }
   }
}
