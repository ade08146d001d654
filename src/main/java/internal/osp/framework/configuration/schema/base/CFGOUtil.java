/*
 * Static helpers for CFGO configuration XML: building XPath objects bound to the CFGO namespace,
 * and gathering the attributes marked as passwords across configuration factories. XPath objects
 * come from one shared factory under a lock, and each gets the shared namespace context. Password
 * attributes are collected first from a fixed list of factories, then from factory providers found
 * by ServiceLoader, then from factories the caller supplies, all into the caller's collection.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.ConfigItemFactory;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.NamespaceContextImpl;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseAnnotatedAttrsFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public abstract class CFGOUtil {
   /**
    * One namespace context, shared by every XPath this class hands out.
    */
   private static final NamespaceContext CFGO_NAMESPACE_CONTEXT = new NamespaceContextImpl(CFGOConstants.CFGO_NS);

   /**
    * XPathFactory is not required to be thread-safe, so getCfgoXPath locks on it; each caller then
    * gets its own XPath.
    */
   private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

   public static XPath getCfgoXPath() {
      XPath xPath;
      synchronized (XPATH_FACTORY) {
         xPath = XPATH_FACTORY.newXPath();
      }
      // Configured outside the lock because the new XPath is not shared.
      xPath.setNamespaceContext(CFGO_NAMESPACE_CONTEXT);
      return xPath;
   }

   /**
    * Compiles against the CFGO namespace; a bad expression surfaces as CoreException with a severe
    * message wrapping the XPath exception.
    */
   public static XPathExpression getCfgoXPathExpression(final String expression) throws CoreException {
      try {
         return getCfgoXPath().compile(expression);
      } catch (XPathExpressionException e) {
         throw new CoreException(new LoggableMessage("Error compiling XPath expression", Level.SEVERE), e);
      }
   }

   /**
    * Fixed list of factories whose annotated attributes count as system password attributes.
    */
   private static final Collection<? extends XMLBaseFactory<? extends XMLBase>> ANNOTATED_ATTRS_FACTORIES = CollectionUtil.finalCollection(
         CFGOKeyStore.getFactory());

   public static Collection<? extends XMLBaseFactory<? extends XMLBase>> getAnnotatedAttrsFactories() {
      return ANNOTATED_ATTRS_FACTORIES;
   }

   /**
    * Appends the qualified-name pairs that each listed factory reports for the PasswordAttr
    * annotation. A null collection is ignored, factories without annotated-attribute support or
    * returning null add nothing, existing entries are kept and repeats are not filtered.
    */
   public static void getSystemPasswordAttrs(final Collection<Map.Entry<? extends QName, ? extends QName>> into) {
      if (into == null) {
         return;
      }
      for (final XMLBaseFactory<? extends XMLBase> f : getAnnotatedAttrsFactories()) {
         if (f instanceof XMLBaseAnnotatedAttrsFactory) {
            final Collection<? extends Map.Entry<? extends QName, ? extends QName>> coll = ((XMLBaseAnnotatedAttrsFactory<?>)f).getAnnotatedAttrs(
                  PasswordAttr.class);
            if (coll != null) {
               into.addAll(coll);
            }
         }
      }
   }

   /**
    * Factory service types searched on every call, ahead of any the caller adds.
    */
   private static final Collection<? extends Class<? extends ExecutableFactory<?>>> SYSTEM_DYNAMIC_FACTORY_CLASSES =
         CollectionUtil.finalCollection(PersistentStorageFactory.class, LoggerDriverFactory.class);

   public static void getPasswordAttrs(final Collection<Map.Entry<? extends QName, ? extends QName>> into,
                                       final Collection<? extends Class<? extends ExecutableFactory<?>>> dynamicFactoryClasses,
                                       final Collection<? extends XMLBaseFactory<?>> otherFactories,
                                       final ClassLoader classLoader_) {
      // Falls back to this class's loader when none is given; the chosen loader is both passed to
      // ServiceLoader and set as the thread's context loader for the whole collection.
      final ClassLoader classLoader = (classLoader_ != null ? classLoader_ : CFGOUtil.class.getClassLoader());
      final ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         // The finally block restores the previous context loader, even if loading a provider
         // throws.
         Thread.currentThread().setContextClassLoader(classLoader);

         getSystemPasswordAttrs(into);

         final Collection<Class<? extends ExecutableFactory<?>>> classes = new ArrayList<>();
         // System types come first, then the caller's; a type present in both lists is searched
         // twice.
         classes.addAll(SYSTEM_DYNAMIC_FACTORY_CLASSES);
         if (dynamicFactoryClasses != null) {
            classes.addAll(dynamicFactoryClasses);
         }

         for (final Class<? extends ExecutableFactory<?>> cls : classes) {
            // Providers are instantiated as the loop iterates; only ExecutableFactoryImpl
            // providers are inspected, through the factories they expose.
            final ServiceLoader<? extends ExecutableFactory<?>> sl = ServiceLoader.load(cls, classLoader);
            for (final ExecutableFactory<?> f : sl) {
               if (f instanceof ExecutableFactoryImpl) {
                  for (final ConfigItemFactory g : ((ExecutableFactoryImpl<?>)f).getFactories()) {
                     if (g instanceof XMLBaseAnnotatedAttrsFactory) {
                        final Collection<? extends Map.Entry<? extends QName, ? extends QName>> coll =
                              ((XMLBaseAnnotatedAttrsFactory<?>)g).getAnnotatedAttrs(PasswordAttr.class);
                        if (coll != null) {
                           into.addAll(coll);
                        }
                     }
                  }
               }
            }
         }

         // Caller-supplied factories are checked last, by the same rules as the system ones.
         if (otherFactories != null) {
            for (final XMLBaseFactory<?> f : otherFactories) {
               if (f instanceof XMLBaseAnnotatedAttrsFactory) {
                  final Collection<? extends Map.Entry<? extends QName, ? extends QName>> coll = ((XMLBaseAnnotatedAttrsFactory<?>)f).getAnnotatedAttrs(
                        PasswordAttr.class);
                  if (coll != null) {
                     into.addAll(coll);
                  }
               }
            }
         }
      } finally {
         Thread.currentThread().setContextClassLoader(currentClassLoader);
      }
   }
}
