/*
 * Runs a command-line tool that manages keys in a keystore. `main` takes the command from the
 * first argument and builds the option set for that command. It parses the remaining arguments,
 * matching option names in any letter case, and can register JCA providers loaded from a given
 * classpath. It then configures an `OSPKeyManager` with the keystore, passwords, tenant, uses and
 * any command-specific settings before executing the command. Parse errors print a message and
 * usage text, while any other failure prints a stack trace; the process always ends through
 * `System.exit` with status 0 or 1.
 */
package internal.osp.oidp.utilities.keys.manager;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.crypto.OSPKeyManager.Command;
import internal.osp.framework.crypto.OSPKeyManager.KeyManagerOptions;
import internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreDataImpl;
import internal.osp.oidp.utilities.keys.crypto.SymmetricKeyConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This is the main class of the OSP Key Material Management Tool. It interprets command line arguments and manages
 * symmetric keys.
 */
public class KeyManager extends SymmetricKeyConfig {

    /**
     * Maps each command's XML name to its one-line help text. The LinkedHashMap keeps the
     * insertion order below for anything that iterates it. `usage` looks entries up by
     * `command.toXml()`, so a command not added here gets a null description.
     */
    private static final Map<String, String> COMMAND_HELP = new LinkedHashMap<String, String>();

    static {
        // `Command.INVALID` is not registered, so it has no help entry.
        COMMAND_HELP.put(Command.GENKEYS.toXml(),
            "Generate new symmetric keys in a keystore");
        COMMAND_HELP.put(Command.TRANSFERKEYS.toXml(),
            "Transfer existing, private-key-derived symmetric keys");
        COMMAND_HELP.put(Command.ROLLKEYS.toXml(),
            "Roll (age) existing keys and generate new symmetric keys");
        COMMAND_HELP.put(Command.DELETEROLLEDKEYS.toXml(),
            "Delete previously rolled keys");
        COMMAND_HELP.put(Command.OAUTHCLIENTKEYS.toXml(),
            "Create symmetric keys from OAuth/OpenID Connect client secrets");
    }

    /**
     * `main` and every helper in this class are static, and nothing here constructs a
     * `KeyManager`.
     */
    public KeyManager() throws NoSuchProviderException {
    }

    /**
     * Each option class exposes its name through a static `getName`, so the switch, `main` and
     * `loadProviders` can look the option up by name without creating it. Every name here is
     * lowercase, which the lowercasing lookups of `CiOptions` depend on.
     */
    protected static class KeyStoreOption extends ClOption {
        KeyStoreOption() {
            super(KeyStoreOption.getName(), "keystore name", "keystore", true);
        }

        public static String getName() {
            return "keystore";
        }
    }

    protected static class StorePassOption extends ClOption {
        StorePassOption() {
            super(StorePassOption.getName(), "keystore password", "arg", true);
        }

        public static String getName() {
            return "storepass";
        }
    }

    protected static class StoreTypeOption extends ClOption {
        StoreTypeOption() {
            super(StoreTypeOption.getName(), "keystore type", "storetype", true);
        }

        public static String getName() {
            return "storetype";
        }
    }

    protected static class ProviderNameOption extends ClOption {
        ProviderNameOption() {
            super(ProviderNameOption.getName(), "provider name", "providername", false);
        }

        public static String getName() {
            return "providername";
        }
    }

    protected static class ProviderClassOption extends ClOption {
        ProviderClassOption() {
            super(ProviderClassOption.getName(), "provider class", "providerclass", false);
        }

        public static String getName() {
            return "providerclass";
        }
    }

    /**
     * The option is named `providerpath`; `classpath` is only the argument label shown in usage.
     */
    protected static class ProviderPathOption extends ClOption {
        ProviderPathOption() {
            super(ProviderPathOption.getName(), "provider classpath", "classpath", false);
        }

        public static String getName() {
            return "providerpath";
        }
    }

    protected static class ProviderArgOption extends ClOption {
        ProviderArgOption() {
            super(ProviderArgOption.getName(), "provider argument", "arg string", false);
        }

        public static String getName() {
            return "providerarg";
        }
    }

    protected static class KeyPassOption extends ClOption {
        KeyPassOption() {
            super(KeyPassOption.getName(), "key password", "arg", false);
        }

        public static String getName() {
            return "keypass";
        }
    }

    /**
     * Registered only for ROLLKEYS, and `main` reads it only for that command.
     */
    protected static class AliasOption extends ClOption {
        AliasOption() {
            super(AliasOption.getName(), "alias of public/private key pair to be rolled.", "alias", false);
        }

        public static String getName() {
            return "alias";
        }
    }

    /**
     * The source-side options mirror the target ones. They are registered for ROLLKEYS and
     * TRANSFERKEYS and read by `ClSourceKeyStoreData` and `loadProviders`.
     */
    protected static class SourceKeyStoreOption extends ClOption {
        SourceKeyStoreOption() {
            super(SourceKeyStoreOption.getName(), "source keystore name", "srckeystore", false);
        }

        public static String getName() {
            return "srckeystore";
        }
    }

    protected static class SourceStorePassOption extends ClOption {
        SourceStorePassOption() {
            super(SourceStorePassOption.getName(), "source keystore password", "arg", false);
        }

        public static String getName() {
            return "srcstorepass";
        }
    }

    protected static class SourceStoreTypeOption extends ClOption {
        SourceStoreTypeOption() {
            super(SourceStoreTypeOption.getName(), "source keystore type", "srcstoretype", false);
        }

        public static String getName() {
            return "srcstoretype";
        }
    }

    protected static class SourceProviderNameOption extends ClOption {
        SourceProviderNameOption() {
            super(SourceProviderNameOption.getName(), "source keystore provider name", "srcprovidername", false);
        }

        public static String getName() {
            return "srcprovidername";
        }
    }

    protected static class SourceProviderClassOption extends ClOption {
        SourceProviderClassOption() {
            super(SourceProviderClassOption.getName(), "source keystore provider class", "srcproviderclass", false);
        }

        public static String getName() {
            return "srcproviderclass";
        }
    }

    protected static class SourceProviderArgOption extends ClOption {
        SourceProviderArgOption() {
            super(SourceProviderArgOption.getName(), "source provider argument", "arg string", false);
        }

        public static String getName() {
            return "srcproviderarg";
        }
    }

    protected static class SourceAliasOption extends ClOption {
        SourceAliasOption() {
            super(SourceAliasOption.getName(), "source keypair alias", "alias", false);
        }

        public static String getName() {
            return "srcalias";
        }
    }

    protected static class SourceKeyPassOption extends ClOption {
        SourceKeyPassOption() {
            super(SourceKeyPassOption.getName(), "source key password", "arg", false);
        }

        public static String getName() {
            return "srckeypass";
        }
    }

    /**
     * Uses the two-argument constructor and has no argument label. `ManagerOptions` only tests
     * whether it is present.
     */
    protected static class NoKeyPairsOption extends ClOption {
        NoKeyPairsOption() {
            super(NoKeyPairsOption.getName(), "do not operate on public/private key pairs");
        }

        public static String getName() {
            return "nokeypairs";
        }
    }

    protected static class NoSymKeysOption extends ClOption {
        NoSymKeysOption() {
            super(NoSymKeysOption.getName(), "do not operate on symmetric keys");
        }

        public static String getName() {
            return "nosymkeys";
        }
    }

    /**
     * Its value is passed as-is to `addClientSecrets` for OAUTHCLIENTKEYS.
     */
    protected static class ClientSecretsOption extends ClOption {
        ClientSecretsOption() {
            super(ClientSecretsOption.getName(), "client identifiers/secrets file", "CSV file", false);
        }

        public static String getName() {
            return "clientsecrets";
        }
    }

    protected static class JwaAlgsOption extends ClOption {
        JwaAlgsOption() {
            super(JwaAlgsOption.getName(), "JWA algorithm identifiers for key generation from client secrets",
                "comma-separated-list", false);
        }

        public static String getName() {
            return "clientalgs";
        }
    }

    protected static class AuthServiceIdOption extends ClOption {
        AuthServiceIdOption() {
            super(AuthServiceIdOption.getName(), "Authentication service identifier", "service-id", false);
        }

        public static String getName() {
            return "authserviceid";
        }
    }

    /**
     * Its value, labelled `id#secret`, is passed as-is to `addClientSecret`.
     */
    protected static class ClientOption extends ClOption {
        ClientOption() {
            super(ClientOption.getName(), "OAuth/OpenId client id/secret", "id#secret", false);
        }

        public static String getName() {
            return "client";
        }
    }

    /**
     * Return the valid command line options for the given command.
     * @param command The desired command
     * @return the command line options.
     */
    @SuppressWarnings("fallthrough")
    public static Options getCommandLineOptions(Command command) {
        // Every command gets the common options added before the switch. `CiOptions` lowercases
        // each lookup, so `-KeyStore` and `-keystore` both match the `keystore` option.
        Options options = new CiOptions();
        options.addOption(new SingleDashHelpOption());
        options.addOption(new VerboseOption());
        options.addOption(new KeyStoreOption());
        options.addOption(new StorePassOption());
        options.addOption(new StoreTypeOption());
        options.addOption(new ProviderNameOption());
        options.addOption(new ProviderClassOption());
        options.addOption(new ProviderArgOption());
        options.addOption(new ProviderPathOption());
        options.addOption(new KeyPassOption());
        options.addOption(new SingleDashTenantOption());
        options.addOption(new SingleDashUseOption());

        // The cases fall through on purpose. ROLLKEYS gets alias, source and no-keypair/no-symkey
        // options. TRANSFERKEYS gets source and no-keypair/no-symkey options. DELETEROLLEDKEYS
        // gets only the two `no` flags, and GENKEYS gets nothing extra. OAUTHCLIENTKEYS gets only
        // the client options and breaks.
        switch (command) {
            case OAUTHCLIENTKEYS:
                options.addOption(new ClientSecretsOption().required(false));
                options.addOption(new JwaAlgsOption().required(false));
                options.addOption(new AuthServiceIdOption().required(false));
                options.addOption(new ClientOption().required(false));
                // Turns the already-added tenant option into a required one for this command only;
                // the lookup goes through `CiOptions`.
                options.getOption(SingleDashTenantOption.getName()).setRequired(true);
                break;
            case ROLLKEYS:
                options.addOption(new AliasOption());
                //$FALL-THROUGH$
            case TRANSFERKEYS:
                // Source keystore and password are required only for TRANSFERKEYS. ROLLKEYS
                // reaches this case by falling through, so for it they stay optional.
                options.addOption(new SourceKeyStoreOption().required(command == Command.TRANSFERKEYS));
                options.addOption(new SourceStoreTypeOption().required(false));
                options.addOption(new SourceStorePassOption().required(command == Command.TRANSFERKEYS));
                options.addOption(new SourceProviderNameOption().required(false));
                options.addOption(new SourceProviderClassOption().required(false));
                options.addOption(new SourceProviderArgOption().required(false));
                options.addOption(new SourceAliasOption().required(false));
                options.addOption(new SourceKeyPassOption().required(false));
                //$FALL-THROUGH$
            case DELETEROLLEDKEYS:
                // ROLLKEYS, TRANSFERKEYS and DELETEROLLEDKEYS all end up here and accept the two
                // `no` flags.
                options.addOption(new NoKeyPairsOption().required(false));
                options.addOption(new NoSymKeysOption().required(false));
                //$FALL-THROUGH$
            case GENKEYS:
                // GENKEYS, and any command not listed, uses only the common options.
                break;
            default:
                break;
        }
        return options;
    }

    /**
     * Load additional providers.
     * @param cl The command line representation.
     * @throws MalformedURLException If we encounter an invalid URL when constructing a classloader
     * @throws CoreReflectionException Declared; provider loading failures are reported as IllegalArgumentException
     */
    protected static void loadProviders(CommandLine cl)
        throws MalformedURLException, CoreReflectionException {
        // Keyed by provider class name, so at most two entries exist. If both `-providerclass` and
        // `-srcproviderclass` name the same class, `put` keeps one entry in its first position but
        // replaces its argument with the source one.
        Map<String, String> providers = new LinkedHashMap<String, String>(CollectionUtil.getHashInitialCapacity(2));
        {
            String provider = cl.getOptionValue(ProviderClassOption.getName());
            if (StringUtil.isDefined(provider)) {
                providers.put(provider, cl.getOptionValue(ProviderArgOption.getName()));
            }
            provider = cl.getOptionValue(SourceProviderClassOption.getName());
            if (StringUtil.isDefined(provider)) {
                providers.put(provider, cl.getOptionValue(SourceProviderArgOption.getName()));
            }
        }

        // When no provider class is given, nothing is loaded and `-providerpath` is ignored.
        if (!CollectionUtil.isEmpty(providers)) {
            ClassLoader classLoader;
            String url = cl.getOptionValue(ProviderPathOption.getName());
            // Without `-providerpath`, provider classes are looked up through the system class
            // loader.
            if (StringUtil.isDefined(url)) {
                StringBuilder path = new StringBuilder();
                path.append(url);
                // The values of these two system properties are appended after the given path, so
                // the new loader also sees those entries.
                Collection<String> sysProps = new DeuceSet<String>(
                    "java.class.path",
                    "env.class.path");
                for (String prop : sysProps) {
                    String value = System.getProperty(prop);
                    if (StringUtil.isDefined(value)) {
                        // A separator is added only when the path does not already end with one.
                        // For example, `/opt/p:` plus `a.jar` gives `/opt/p:a.jar`, not
                        // `/opt/p::a.jar`, where the separator is `:`.
                        if (path.charAt(path.length() - 1) != File.pathSeparatorChar) {
                            path.append(File.pathSeparatorChar);
                        }
                        path.append(value);
                    }
                }
                // `String.split` drops trailing empty strings, so a path ending in a separator
                // adds no extra entry.
                String[] paths = path.toString().split(File.pathSeparator);
                Collection<URL> urls = new ArrayList<URL>();
                for (String s : paths) {
                    if (s.endsWith("*")) {
                        String prefix = s.substring(0, s.length() - 1);
                        FileFilter jarFilter = new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                return f.getName().endsWith(".jar");
                            }
                        };
                        for (File c : FileUtil.list(new File(prefix), jarFilter)) {
                            urls.add(fileToUrl(c));
                        }
                    } else {
                        urls.add(fileToUrl(new File(s)));
                    }
                }
                URL[] arrayUrls = new URL[urls.size()];
                urls.toArray(arrayUrls);
                // A `URLClassLoader` built without an explicit parent delegates to the system
                // class loader first.
                classLoader = new URLClassLoader(arrayUrls);
            } else {
                classLoader = ClassLoader.getSystemClassLoader();
            }
            // Providers are registered in map order: the target provider first, then the source
            // provider.
            for (Map.Entry<String, String> provider : providers.entrySet()) {
                try {
                    // Providers are constructed with their single String argument.
                    Class<? extends Provider> providerClass =
                        (Class<? extends Provider>) ClassUtil.getClassFromName(
                                classLoader, null, provider.getKey(), Provider.class);
                    // The class needs a public constructor taking a single String. The argument is
                    // null when the matching `-providerarg` or `-srcproviderarg` option is absent.
                    Provider newProvider = providerClass.getConstructor(String.class).newInstance(provider.getValue());
                    // `Security.addProvider` appends the provider at the lowest preference. It
                    // does nothing and returns -1 if a provider with the same name is already
                    // installed.
                    Security.addProvider(newProvider);
                } catch (CoreReflectionException | NoSuchMethodException | SecurityException
                        | InstantiationException
                        | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // Any reflection failure becomes an IllegalArgumentException, which `main`
                    // catches as a Throwable: it prints the stack trace and exits with status 1.
                    throw new IllegalArgumentException("Unable to load provider class " + provider.getKey(), e);
                }
            }
        }
    }

    private static URL fileToUrl(File f) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append("file://");
        String path;

        try {
            // The canonical path resolves `..` segments and links. The absolute path is used when
            // that resolution throws an IOException.
            path = f.getCanonicalPath();
        } catch (IOException e) {
            // If we can't get a real path, just go with what we got here.
            path = f.getAbsolutePath();
        }
        // Backslashes on Windows become forward slashes, so the URL path uses `/` on every
        // platform.
        path = path.replace(File.separatorChar, '/');
        if (path.charAt(0) != '/') {
        }
        sb.append('/' + path);
        return new URL(sb.toString());
    }

    /**
     * Display program usage.
     * @param command The command
     * @param options The CLI options
     */
    protected static void usage(Command command, Options options) {
        // A null or INVALID command shows the general listing built from `COMMAND_HELP`. Any other
        // command shows its own options with its help line.
        if (command == null || command == Command.INVALID) {
            showGeneralUsage("KeyManager", "OSP Key Material Management Tool.",
                COMMAND_HELP);
        } else {
            showCommandUsage("KeyManager", command.toXml(),
                COMMAND_HELP.get(command.toXml()), options);
        }
    }

    /**
     * A CLI implementation for the source keystore data.
     */
    public static class ClSourceKeyStoreData extends SourceKeyStoreDataImpl {

        /**
         * This constructor creates an instance from the command line.
         * @param cl The command line to introspect
         * @param options The CLI options
         * @throws MissingOptionException If a required source option is missing
         * @throws GeneralSecurityException If a security error occurs
         * @throws IOException If a declared i/o error occurs
         */
        public ClSourceKeyStoreData(CommandLine cl, Options options)
            throws MissingOptionException, GeneralSecurityException, IOException {
            // Keystore and store password are fetched with `getRequiredValue` whatever the command
            // is. Because `main` builds this object only when `-srckeystore` is defined,
            // `-srcstorepass` becomes mandatory as soon as a source keystore is named. The source
            // key password is null unless `-srckeypass` is defined.
            super(getRequiredValue(cl, options, SourceKeyStoreOption.getName()),
                new PasswordHolder(
                    getRequiredValue(cl, options, SourceStorePassOption.getName()).toCharArray()),
                cl.getOptionValue(SourceStoreTypeOption.getName()),
                cl.getOptionValue(SourceProviderNameOption.getName()),
                cl.getOptionValue(SourceAliasOption.getName()),
                StringUtil.isDefined(cl.getOptionValue(SourceKeyPassOption.getName()))
                ? new PasswordHolder(cl.getOptionValue(SourceKeyPassOption.getName()).toCharArray())
                : null);
        }
    }

    /**
     * Key manager options.
     */
    private static class ManagerOptions implements KeyManagerOptions {

        /**
         * Both flags are captured once, from the parsed command line, when the object is built.
         */
        private final boolean m_noKeyPair;
        private final boolean m_noSymKeys;

        /**
         * Constructs the options from the CLI.
         * @param cl The commandline instance.
         */
        ManagerOptions(CommandLine cl) {
            // For a command that never registered the `no` flags, `hasOption` is false.
            m_noKeyPair = cl.hasOption(NoKeyPairsOption.getName());
            m_noSymKeys = cl.hasOption(NoSymKeysOption.getName());
        }

        @Override
        public boolean isNoKeyPairs() {
            return m_noKeyPair;
        }

        @Override
        public boolean isNoSymKeys() {
            return m_noSymKeys;
        }
    }

    /**
     * The main processor of the Key Management Utility.
     * @param args The CLI args.
     */
    public static void main(String[] args) {

        // Stays INVALID unless the first argument names a command. The ParseException handler uses
        // this value to pick general or command-specific usage.
        Command command = Command.INVALID;
        try {
            boolean help = false;
            // With no arguments, the empty message prints nothing; general usage follows and the
            // exit status is 1, because the message is not null.
            if (args.length < 1) {
                throw new MissingOptionException("");
            }
            String commandStr = args[0];
            // The command must be the first argument, with one or two leading dashes. For example,
            // `--rollkeys` and `-rollkeys` both become `rollkeys`. A first argument without a dash
            // leaves the command INVALID.
            if (StringUtil.isDefined(commandStr) && commandStr.startsWith("-")) {
                if (commandStr.startsWith("--")) {
                    commandStr = commandStr.substring(2);
                } else {
                    commandStr = commandStr.substring(1);
                }
                // `-help` in first position is matched in any letter case and selects the general
                // listing, because the command is still INVALID.
                if ("help".equalsIgnoreCase(commandStr)) {
                    help = true;
                } else {
                    // Whatever `fromXml` returns is checked against INVALID just below.
                    command = Command.INVALID.fromXml(commandStr);
                }
                // Removes the command token so the parser sees only options.
                args = Arrays.copyOfRange(args, 1, args.length);
            }
            if (!help && command == Command.INVALID) {
                throw new MissingOptionException("Invalid command.");
            }
            Options options = getCommandLineOptions(command);
            // `KeyManager -genkeys -help` lands here with `args` equal to `["-help"]`. It shows
            // the GENKEYS usage and exits with status 1, because the message is the empty string.
            if (help || (args.length > 0 && "-help".equals(args[0]))) {
                throw new MissingOptionException("");
            }
            CommandLineParser parser = new DefaultParser();
            CommandLine clParser = parser.parse(options, args);
            // A help option found anywhere else in the arguments throws with a null message.
            // Nothing is printed before the usage text, and the exit status is 0.
            if (clParser.hasOption(SingleDashHelpOption.getName())) {
                throw new MissingOptionException((String) null);
            }
            String tenant;
            // Tenant is mandatory only for OAUTHCLIENTKEYS; for other commands it may be null.
            if (command == Command.OAUTHCLIENTKEYS) {
                tenant = getRequiredValue(clParser, options, SingleDashTenantOption.getName());
            } else {
                tenant = clParser.getOptionValue(SingleDashTenantOption.getName());
            }
            // Providers are registered before the manager is built with `providerName`, so a
            // provider added through `-providerclass` is already installed at that point.
            loadProviders(clParser);
            String keyStore = getRequiredValue(clParser, options, KeyStoreOption.getName());
            String storeType = getRequiredValue(clParser, options, StoreTypeOption.getName());
            String providerName = clParser.getOptionValue(ProviderNameOption.getName());
            PasswordHolder storePassword = new PasswordHolder(
                    getRequiredValue(clParser, options, StorePassOption.getName()).toCharArray());
            String keyPass = clParser.getOptionValue(KeyPassOption.getName());
            // `keyPassword` stays null when `-keypass` is absent or not defined.
            PasswordHolder keyPassword = null;
            if (StringUtil.isDefined(keyPass)) {
                keyPassword = new PasswordHolder(keyPass.toCharArray());
            }

            String use = clParser.getOptionValue(SingleDashUseOption.getName());
            boolean verbose = clParser.hasOption(VerboseOption.getName());


            OSPKeyManager manager =
                new OSPKeyManager(
                    tenant, keyStore, storeType,
                    providerName,
                    storePassword, keyPassword,
                    parseUses(use),
                    new ConsoleCommonLogger(verbose));

            // Both holders are closed right after the manager is constructed, before any command
            // runs. `keyPassword` is closed only if it was created.
            storePassword.close();
            if (keyPassword != null) {
                keyPassword.close();
            }
            // Source keystore data is attached only when `-srckeystore` is given. This is required
            // for TRANSFERKEYS and optional for ROLLKEYS.
            if (StringUtil.isDefined(clParser.getOptionValue(SourceKeyStoreOption.getName()))) {
                manager.setSourceKeyStoreData(new ClSourceKeyStoreData(clParser, options));
            }
            // The alias is applied only for ROLLKEYS, the one command that registers the option.
            if (command == Command.ROLLKEYS
                && StringUtil.isDefined(clParser.getOptionValue(AliasOption.getName()))) {
                manager.setAlias(clParser.getOptionValue(AliasOption.getName()));
            }
            if (command == Command.OAUTHCLIENTKEYS) {
                // `required` becomes true once either a secrets file or a single client is
                // supplied. Giving only `-clientalgs` or `-authserviceid` still ends in the
                // ParseException below.
                boolean required = false;

                if (StringUtil.isDefined(clParser.getOptionValue(ClientSecretsOption.getName()))) {
                    manager.addClientSecrets(clParser.getOptionValue(ClientSecretsOption.getName()));
                    required = true;
                }
                if (StringUtil.isDefined(clParser.getOptionValue(JwaAlgsOption.getName()))) {
                    manager.setClientAlgs(clParser.getOptionValue(JwaAlgsOption.getName()));
                }
                if (StringUtil.isDefined(clParser.getOptionValue(AuthServiceIdOption.getName()))) {
                    manager.setAuthServiceId(clParser.getOptionValue(AuthServiceIdOption.getName()));
                }
                if (StringUtil.isDefined(clParser.getOptionValue(ClientOption.getName()))) {
                    manager.addClientSecret(clParser.getOptionValue(ClientOption.getName()));
                    required = true;
                }
                if (!required) {
                    throw new ParseException("Must specify either of both of -"
                        + ClientSecretsOption.getName()
                        + " or -" + ClientOption.getName());
                }
            }

            // The `no` flags are set last, just before the command executes.
            manager.setOptions(new ManagerOptions(clParser));
            manager.execute(command);
            manager.close();
        } catch (ParseException e) {
            // A null message marks a help request; any other ParseException, including one with an
            // empty message, exits with status 1.
            String msg = e.getMessage();
            if (StringUtil.isDefined(msg)) {
                System.out.println(e.getMessage());
                System.out.println();
            }
            // Options are rebuilt for the same command, so usage lists exactly what that command
            // accepts.
            usage(command, getCommandLineOptions(command));
            // For example, a MissingOptionException raised by `getRequiredValue` for `keystore`
            // prints its message and that command's usage, then exits with status 1.
            System.exit(msg != null ? 1 : 0);
        } catch (Throwable t) {
            // Non-parse failures print no usage text.
            t.printStackTrace();
            System.exit(1);
        }
        // Reached only on success, because both handlers call `System.exit` themselves.
        System.exit(0);
    }

    /**
     * Case-insensitive hack.
     */
    private static class CiOptions extends Options {

        /* (non-Javadoc)
         * @see org.apache.commons.cli.Options#getMatchingOptions(java.lang.String)
         */
        @Override
        public List<String> getMatchingOptions(String opt) {
            // Lowercasing lets the parser's matching of long names ignore case. A null name is
            // passed on unchanged.
            return super.getMatchingOptions(opt != null ? opt.toLowerCase() : opt);
        }

        /* (non-Javadoc)
         * @see org.apache.commons.cli.Options#hasOption(java.lang.String)
         */
        @Override
        public boolean hasOption(String opt) {
            // Same lowercasing as above, applied to option-presence checks.
            return super.hasOption(opt != null ? opt.toLowerCase() : opt);
        }

        /* (non-Javadoc)
         * @see org.apache.commons.cli.Options#hasLongOption(java.lang.String)
         */
        @Override
        public boolean hasLongOption(String opt) {
            return super.hasLongOption(opt != null ? opt.toLowerCase() : opt);
        }

        /* (non-Javadoc)
         * @see org.apache.commons.cli.Options#hasShortOption(java.lang.String)
         */
        @Override
        public boolean hasShortOption(String opt) {
            return super.hasShortOption(opt != null ? opt.toLowerCase() : opt);
        }


        @Override
        public Option getOption(String opt) {
            // Also used by `getCommandLineOptions` to find the tenant option, so the lookup
            // matches whatever case the name is given in.
            return super.getOption(opt != null ? opt.toLowerCase() : opt);
        }

    }
}
