/*
 * Wraps another reference resolver and forwards every check and resolution to it unchanged, so
 * subclasses override only the calls they want to alter and reach the wrapped resolver through
 * getDelegate. A null delegate is rejected in the constructor with IllegalArgumentException, so
 * getDelegate never returns null.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.TernaryValue;

public abstract class DelegatingReferenceResolver implements ReferenceResolver {
   private final ReferenceResolver m_delegate;

   protected DelegatingReferenceResolver(final ReferenceResolver delegate) {
      if (delegate == null) {
         throw new IllegalArgumentException("Delegate may not be null.");
      }
      m_delegate = delegate;
   }

   protected ReferenceResolver getDelegate() {
      return m_delegate;
   }

   @Override
   public TernaryValue isResolvable(final String id, final ReferenceType referenceType) {
      return getDelegate().isResolvable(id, referenceType);
   }

   @Override
   public TernaryValue isResolvable(final int docId, final ReferenceType referenceType) {
      return getDelegate().isResolvable(docId, referenceType);
   }

   @Override
   public <T> T resolve(final String id, final ReferenceType referenceType, final Class<? extends T> retClass) {
      return getDelegate().resolve(id, referenceType, retClass);
   }

   @Override
   public <T> T resolve(final int docId, final ReferenceType referenceType, final Class<? extends T> retClass) {
      return getDelegate().resolve(docId, referenceType, retClass);
   }
}
