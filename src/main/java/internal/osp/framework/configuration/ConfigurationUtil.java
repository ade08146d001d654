package internal.osp.framework.configuration;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.configuration.persistence.CFGOPersistentStorage;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.HasXmlSource;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads, writes and copies XML configuration objects.
 * <p>
 * Loading parses the document and replaces the property references (<code>${name}</code>) of every attribute and
 * text value with the given properties. The password attributes named by the (element, attribute) pairs are left as
 * they are: their references are resolved through the password loader only when the password is needed. The raw
 * document is kept as the XML source of a {@link HasXmlSource} result, so writing such a configuration back keeps its
 * property references; a configuration without an XML source is serialized.
 */
public final class ConfigurationUtil
{
    /**
     * One settings object for every serialization: no XML declaration, and the output is indented.
     */
    private static final XmlSerializationConfig SERIALIZATION = new XmlSerializationConfig().omitDeclaration(true).indent(true);

    /** Bound on nested property substitution rounds (a property value may itself hold references). */
    private static final int MAX_SUBSTITUTION_ROUNDS = 16;

    /**
     * No instances; the class has static methods only.
     */
    private ConfigurationUtil()
    {
    }

    /**
     * Loads a configuration file.
     *
     * @param file The file.
     * @param factory The factory of the document element.
     * @param props The properties for the references, or null to leave references unresolved.
     * @param passwordAttrs The (element, attribute) names of the password attributes, or null.
     * @return The configuration.
     * @throws XmlParseException If the file is not well-formed XML or cannot be read.
     * @throws FileNotFoundException If the file does not exist.
     * @throws CoreInitializationException If the document element is not the factory's element.
     */
    public static <T extends XMLBase> T loadConfigFile(final File file, final XMLBaseFactory<T> factory,
        final Properties props, final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, FileNotFoundException, CoreInitializationException
    {
        // The file is read fully into memory first, so the same bytes can be both parsed and kept
        // as the XML source.
        return newConfig(readFile(file), factory, props, passwordAttrs);
    }

    /**
     * Loads a configuration from a stream (read to its end, not closed).
     *
     * @see #loadConfigFile(File, XMLBaseFactory, Properties, Collection)
     */
    public static <T extends XMLBase> T loadConfigStream(final InputStream in, final XMLBaseFactory<T> factory,
        final Properties props, final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, CoreInitializationException
    {
        return newConfig(readStream(in), factory, props, passwordAttrs);
    }

    /**
     * Loads a plug-in configuration file (e.g. a service configuration): the document element is built by the
     * factories of the given service type found with {@link ServiceLoader} in the class loader.
     *
     * @param file The file.
     * @param factoryClass The plug-in factory service type (e.g. {@link ServiceFactory}).
     * @param loader The class loader of the plug-ins; null for the thread context class loader.
     * @param props The properties for the references, or null to leave references unresolved.
     * @param passwordAttrs The (element, attribute) names of the password attributes, or null.
     * @return The configuration.
     * @throws XmlParseException If the file is not well-formed XML or cannot be read.
     * @throws FileNotFoundException If the file does not exist.
     * @throws CoreInitializationException If no factory builds the document element.
     */
    public static ExecutableConfig loadConfigFile(final File file, final Class<? extends ExecutableFactory<?>> factoryClass,
        final ClassLoader loader, final Properties props,
        final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, FileNotFoundException, CoreInitializationException
    {
        return newExecutable(readFile(file), factoryClass, loader, props, passwordAttrs);
    }

    /**
     * Loads a plug-in configuration from a stream (read to its end, not closed).
     *
     * @see #loadConfigFile(File, Class, ClassLoader, Properties, Collection)
     */
    public static ExecutableConfig loadConfigStream(final InputStream in, final Class<? extends ExecutableFactory<?>> factoryClass,
        final ClassLoader loader, final Properties props,
        final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, CoreInitializationException
    {
        return newExecutable(readStream(in), factoryClass, loader, props, passwordAttrs);
    }

    /**
     * Writes a configuration to a file: its XML source when it has one, else its serialized form.
     *
     * @param file The file (replaced).
     * @param cfg The configuration.
     * @throws XmlTransformException If the configuration cannot be serialized.
     * @throws IOException If the file cannot be written.
     */
    public static void writeConfig(final File file, final CanAppend cfg) throws XmlTransformException, IOException
    {
        // getData runs before the file is opened, so a serialization failure leaves the old file
        // as it was. Otherwise the file is truncated and overwritten. Both streams are closed even
        // when copying fails.
        try (InputStream in = getData(cfg); OutputStream out = new FileOutputStream(file))
        {
            in.transferTo(out);
        }
    }

    /**
     * @param cfg The configuration.
     * @return Its XML source, or its serialized form when it has no XML source.
     * @throws XmlTransformException If the configuration cannot be serialized.
     * @throws IOException If the XML source cannot be read.
     */
    public static <T extends HasXmlSource & CanAppend> InputStream getSerializedData(final T cfg)
        throws XmlTransformException, IOException
    {
        return getData(cfg);
    }

    /**
     * @param file The file.
     * @return The content of the file (read into memory).
     * @throws IOException If the file cannot be read.
     */
    public static InputStream getFileData(final File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            // The file is read fully and closed before returning, so the returned stream holds no
            // file handle.
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    /**
     * @param data XML data.
     * @return An input source whose {@link InputSource#getByteStream()} gives a new stream over the data at each call.
     */
    public static InputSource newInputSource(final byte[] data)
    {
        return new BytesInputSource(data);
    }

    /**
     * @param in A stream (read to its end, not closed).
     * @return An input source over the data of the stream.
     * @throws IOException If the stream cannot be read.
     * @see #newInputSource(byte[])
     */
    public static InputSource newInputSource(final InputStream in) throws IOException
    {
        // The whole stream is read now. Later reads of the source never touch it.
        return newInputSource(in.readAllBytes());
    }

    /**
     * Deep copy of a configuration: through its copy constructor (<code>X(X)</code>) when it has one, else by
     * serializing it and building it again with the plug-in factories of its kind.
     *
     * @param cfg The configuration (may be null).
     * @return The copy, or null for null.
     * @throws IllegalStateException If the configuration cannot be copied.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copyOf(final T cfg)
    {
        if (null == cfg)
        {
            return null;
        }
        try
        {
            // getConstructor needs a public constructor whose parameter is exactly the runtime
            // class. A constructor taking a supertype is not found.
            final Constructor<?> ctor = cfg.getClass().getConstructor(cfg.getClass());

            return (T)ctor.newInstance(cfg);
        }
        catch (final NoSuchMethodException e)
        {
            // no copy constructor: serialize and parse again
        }
        catch (final InvocationTargetException e)
        {
            // Unwrapped, so the copy constructor's own failure becomes the cause.
            throw new IllegalStateException("Unable to copy " + cfg.getClass().getName(), e.getCause());
        }
        catch (final ReflectiveOperationException e)
        {
            // Other reflective failures, such as an abstract class or an inaccessible constructor.
            throw new IllegalStateException("Unable to copy " + cfg.getClass().getName(), e);
        }

        final Class<? extends ExecutableFactory<?>> factoryClass;

        // Only services and persistent storages can be rebuilt from XML. Any other kind without a
        // copy constructor cannot be copied.
        if (cfg instanceof CFGOService)
        {
            factoryClass = ServiceFactory.class;
        }
        else if (cfg instanceof CFGOPersistentStorage)
        {
            factoryClass = PersistentStorageFactory.class;
        }
        else
        {
            throw new IllegalStateException("Unable to copy " + cfg.getClass().getName() + ": no copy constructor");
        }
        try
        {
            // The copy is built from a fresh DOM, so it shares no nodes with the original.
            final Document doc = XMLUtil.newDocument();
            final Element elem = ((CanAppend)cfg).append(doc);
            // The original's class loader is used, so the plug-in factories visible to it are
            // found.
            final T copy = (T)newExecutable(elem, factoryClass, cfg.getClass().getClassLoader());

            // The raw source, with its property references, is carried over, so writing the copy
            // gives the original's text.
            if (cfg instanceof HasXmlSource && copy instanceof HasXmlSource && null != ((HasXmlSource)cfg).getXmlSource())
            {
                try (InputStream in = ((HasXmlSource)cfg).getXmlSource().getByteStream())
                {
                    ((HasXmlSource)copy).setXmlSource(newInputSource(in));
                }
            }
            // The location is kept so the copy names the same file as the original.
            if (cfg instanceof HasFileLocation && copy instanceof HasFileLocation)
            {
                ((HasFileLocation)copy).setLocation(((HasFileLocation)cfg).getLocation());
            }
            return copy;
        }
        catch (final CoreInitializationException | IOException | RuntimeException e)
        {
            // Runtime failures of the factories are wrapped too, so callers see only
            // IllegalStateException.
            throw new IllegalStateException("Unable to copy " + cfg.getClass().getName(), e);
        }
    }

    /**
     * Disables (with a warning) every item whose identifier repeats that of a preceding item.
     *
     * @param items The items.
     * @param vm The messages of the validation.
     */
    public static <T extends HasId & Markupable> void disableDuplicateIds(final Iterable<? extends T> items,
        final ValidationMessages vm)
    {
        // Holds only first occurrences. Null ids are never compared.
        final Set<String> ids = new HashSet<>();

        for (final T item : items)
        {
            final String id = item.getId();

            // add returns false for a repeat, so the first definition wins and every later one is
            // disabled. For example, ids a, b, a disable the third item.
            if (null != id && !ids.add(id))
            {
                // An item that is already disabled gets no second DisableItem, but the warning is
                // still issued.
                if (null == item.getMarkupItem(DisableItem.class))
                {
                    item.addMarkupItem(new DisableItem(item));
                }
                vm.addWarning("Duplicate identifier \"" + id + "\"; the later definition is disabled.");
            }
        }
    }

    private static <T extends XMLBase> T newConfig(final byte[] data, final XMLBaseFactory<T> factory,
        final Properties props, final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, CoreInitializationException
    {
        final Element root = parse(data, props, passwordAttrs);

        // Checked before creating, so a wrong file gives a message naming both the found and the
        // expected element.
        if (!factory.matches(root))
        {
            throw new CoreInitializationException("The document element " + XMLUtil.getQName(root)
                + " is not the expected " + factory.getQName() + '.');
        }

        final T cfg = factory.newInstance(root);

        // A factory may return null. That is reported as a failure rather than returned.
        if (null == cfg)
        {
            throw new CoreInitializationException("Unable to create the configuration " + factory.getQName() + '.');
        }
        // The unsubstituted bytes are kept, so writing back keeps the ${name} references rather
        // than the resolved values.
        if (cfg instanceof HasXmlSource)
        {
            ((HasXmlSource)cfg).setXmlSource(newInputSource(data));
        }
        return cfg;
    }

    private static ExecutableConfig newExecutable(final byte[] data, final Class<? extends ExecutableFactory<?>> factoryClass,
        final ClassLoader loader, final Properties props,
        final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
        throws XmlParseException, CoreInitializationException
    {
        final ExecutableConfig cfg = newExecutable(parse(data, props, passwordAttrs), factoryClass, loader);

        if (cfg instanceof HasXmlSource)
        {
            ((HasXmlSource)cfg).setXmlSource(newInputSource(data));
        }
        return cfg;
    }

    private static ExecutableConfig newExecutable(final Element root, final Class<? extends ExecutableFactory<?>> factoryClass,
        final ClassLoader loader_) throws CoreInitializationException
    {
        // A null loader_ means the current context class loader.
        final ClassLoader loader = (null != loader_) ? loader_ : Thread.currentThread().getContextClassLoader();
        // Saved so the caller's context loader is restored in finally, even when a factory throws.
        final ClassLoader previous = Thread.currentThread().getContextClassLoader();

        try
        {
            Thread.currentThread().setContextClassLoader(loader);
            // Factories are tried in ServiceLoader order, with the plug-in loader as context
            // loader. The first that accepts the element and returns non-null wins; a null result
            // moves on to the next.
            for (final ExecutableFactory<?> f : ServiceLoader.load(factoryClass, loader))
            {
                if (f.canCreate(root))
                {
                    final ExecutableConfig cfg = f.newExecutable(root);

                    if (null != cfg)
                    {
                        return cfg;
                    }
                }
            }
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(previous);
        }
        // Also reached when the loader provides no factory at all.
        throw new CoreInitializationException("No " + factoryClass.getName() + " creates the element "
            + XMLUtil.getQName(root) + '.');
    }

    private static Element parse(final byte[] data, final Properties props,
        final Collection<? extends Map.Entry<? extends QName, ? extends QName>> passwordAttrs) throws XmlParseException
    {
        // Parsing works on a fresh stream, so substitution in the DOM never changes the byte array
        // kept as the source.
        final Document doc = XMLUtil.documentFromInputStream(new ByteArrayInputStream(data));
        final Element root = doc.getDocumentElement();

        // With null props every reference, password or not, stays as written.
        if (null != props)
        {
            final Set<Map.Entry<QName, QName>> skip = new HashSet<>();

            if (null != passwordAttrs)
            {
                for (final Map.Entry<? extends QName, ? extends QName> e : passwordAttrs)
                {
                    // Copied into immutable entries so the lookup matches by equal key and value,
                    // whatever entry type the caller used.
                    skip.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
                }
            }
            substitute(root, props, skip);
        }
        return root;
    }

    private static void substitute(final Element elem, final Properties props, final Set<Map.Entry<QName, QName>> skip)
    {
        final NamedNodeMap attrs = elem.getAttributes();
        QName elemName = null;

        for (int i = 0; i < attrs.getLength(); i++)
        {
            final Attr attr = (Attr)attrs.item(i);

            if (VariableReferenceResolver.anyReferences(attr.getValue()))
            {
                // Only attributes without a namespace can be password attributes. A namespaced
                // attribute holding a reference is always substituted.
                if (!skip.isEmpty() && null == attr.getNamespaceURI())
                {
                    // The element name is computed only once, and only when an attribute with a
                    // reference needs the check.
                    if (null == elemName)
                    {
                        elemName = XMLUtil.getQName(elem);
                    }

                    // getLocalName is null for nodes created without namespace support, so the
                    // plain name is used then.
                    final QName attrName = new QName(null != attr.getLocalName() ? attr.getLocalName() : attr.getName(),
                        Namespace.NULL);

                    // A password attribute keeps its ${name} text for the password loader.
                    if (skip.contains(new AbstractMap.SimpleImmutableEntry<>(elemName, attrName)))
                    {
                        continue;
                    }
                }
                attr.setValue(resolve(attr.getValue(), props));
            }
        }
        // Only child elements and text or CDATA nodes are visited. Comments and processing
        // instructions keep their references.
        for (Node child = elem.getFirstChild(); null != child; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                substitute((Element)child, props, skip);
            }
            else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                && VariableReferenceResolver.anyReferences(child.getNodeValue()))
            {
                child.setNodeValue(resolve(child.getNodeValue(), props));
            }
        }
    }

    private static String resolve(final String value, final Properties props)
    {
        String s = value;

        // Each round resolves the references that a property value brought in. For example, with
        // a=${b} and b=x, ${a} becomes ${b} and then x. The bound of 16 ends cycles such as
        // a=${a}; whatever remains after that stays in the value.
        for (int i = 0; i < MAX_SUBSTITUTION_ROUNDS && VariableReferenceResolver.anyReferences(s); i++)
        {
            s = VariableReferenceResolver.resolveReferences(s, props);
        }
        return s;
    }

    private static byte[] readFile(final File file) throws XmlParseException, FileNotFoundException
    {
        // Checked first, so a missing file or a directory is reported as FileNotFoundException
        // rather than as an XML read failure.
        if (!file.isFile())
        {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        try (InputStream in = new FileInputStream(file))
        {
            return in.readAllBytes();
        }
        catch (final FileNotFoundException e)
        {
            // Rethrown as is, so the IOException branch below does not wrap it.
            throw e;
        }
        catch (final IOException e)
        {
            throw new XmlParseException("Unable to read " + file.getAbsolutePath(), e);
        }
    }

    private static byte[] readStream(final InputStream in) throws XmlParseException
    {
        try
        {
            return in.readAllBytes();
        }
        catch (final IOException e)
        {
            throw new XmlParseException("Unable to read the configuration data", e);
        }
    }

    private static InputStream getData(final CanAppend cfg) throws XmlTransformException, IOException
    {
        // A source whose byte stream is null falls through to serialization.
        if (cfg instanceof HasXmlSource && null != ((HasXmlSource)cfg).getXmlSource())
        {
            final InputSource source = ((HasXmlSource)cfg).getXmlSource();

            if (null != source.getByteStream())
            {
                // For a BytesInputSource this is a new stream over the kept bytes. The caller
                // closes it.
                return source.getByteStream();
            }
        }

        final Document doc = XMLUtil.newDocument();
        // 4096 is only the initial capacity; the buffer grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);

        cfg.append(doc);
        XMLUtil.documentToStream(doc, out, SERIALIZATION);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * An input source over a byte array that gives a new stream at each {@link #getByteStream()} call, so the
     * source can be read more than once.
     */
    private static final class BytesInputSource
    extends InputSource
    {
        /**
         * The array is kept as given, not copied, so it must not be changed afterwards.
         */
        private final byte[] m_data;

        BytesInputSource(final byte[] data)
        {
            m_data = data;
        }

        @Override
        public InputStream getByteStream()
        {
            // Each stream starts at the first byte and does not depend on streams handed out
            // earlier.
            return new ByteArrayInputStream(m_data);
        }
    }
}
