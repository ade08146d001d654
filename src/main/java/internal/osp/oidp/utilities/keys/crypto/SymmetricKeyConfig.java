package internal.osp.oidp.utilities.keys.crypto;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOKeyStore.KeyStoreUse;
import internal.osp.framework.crypto.OSPKeyManagerBase;

import java.security.NoSuchProviderException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Base configuration for the symmetric key command-line utilities.
 */
public abstract class SymmetricKeyConfig
	{

	//- INSTANCE INITIALIZER --------------------------------------------------

	/**
	 * Constructor
	 */
	protected SymmetricKeyConfig()
		throws java.security.NoSuchProviderException
		{
		// Both hooks run from the base constructor, before any subclass field initializers, so
		// overrides must not depend on subclass instance fields. The crypto provider is set up
		// before the store provider.
		initCryptoProvider();
		initStoreProvider();
		}


	//- STATIC METHODS --------------------------------------------------------

	/**
	 * Answer a collection of uses parsed from the specified string.  The
	 * string, if defined, must be a comma-delimited list of XML uses.
	 * <p>
	 * @param usesString	a comma-delimited list (without spaces) of XML uses => may be null
	 * @return the parsed uses, or all uses if the argument string was not defined
	 * @throws IllegalArgumentException	if no valid use was specified
	 */
	public static Collection<? extends CFGOKeyStore.KeyStoreUse> parseUses(String usesString)
		{
		// Stays null when the string is undefined or splits into nothing, and in both cases all
		// uses are returned.
		Collection<CFGOKeyStore.KeyStoreUse> uses = null;

		if	(StringUtil.isDefined(usesString))
			{
			Collection<String> usesArray = StringUtil.fromSingleString(usesString, ",");

			if	(!CollectionUtil.isEmpty(usesArray))
				{
				uses = new HashSet<>(CollectionUtil.getHashInitialCapacity(usesArray.size()));

				for	(String useString: usesArray)
					{
					// Only ENCRYPTING, SIGNING and TLS are kept. Any other parsed use is reported
					// and dropped, and repeats collapse in the set.
					KeyStoreUse use = CFGOKeyStore.KeyStoreUse.TLS_TRUST.fromXml(useString);

					switch	(use)
						{
						case ENCRYPTING:
						case SIGNING:
						case TLS:
							uses.add(use);
							break;

						default:
							System.out.println("Ignoring extraneous use specifier: " + useString);
							break;
						}
					}

				// The string named uses but none were kept, for example "tls_trust" alone, so this
				// fails rather than falling back to all uses.
				if	(CollectionUtil.isEmpty(uses))
					throw new IllegalArgumentException("No valid use was specified");
				}
			}

		if	(uses == null)
			return (OSPKeyManagerBase.ALL_USES);

		// The result is read-only, and so is the ALL_USES path, so callers must copy it before
		// changing it.
		return (Collections.unmodifiableCollection(uses));
		}


	//- INSTANCE METHODS ------------------------------------------------------

	/**
	 * Initialize the crypto provider.  This method may be overridden to register
	 * a crypto provider other than the default.
	 */
	protected void initCryptoProvider()
		throws java.security.NoSuchProviderException
		{
		}

	/**
	 * Initialize the store provider.  This method may be overridden to register a
	 * store provider other than the default.
	 */
	protected void initStoreProvider()
		throws java.security.NoSuchProviderException
		{
		}

	/**
	 * Return the name of the cryptographic provider required by this service.  This
	 * method may be overridden to use a non-default crypto provider.
	 *<p>
	 * @return	null
	 */
	protected String getCryptoProviderName()
		{
		return (null);
		}

	/**
	 * Returns the required value or throws a MissingOptionException if the
	 * result of {@link CommandLine#getOptionValue(String)} is not defined.
	 * The name argument is used to lookup the option for an error message.
	 * <p>
	 * @param	clParser	a parsed command line
	 * @param	clOptions  	options that have been added to the parse
	 * @param   optionName	the name of a required option that must
	 * 						have been specified
	 * @return the defined value
	 * @throws  MissingOptionException	if !isDefined(<<clParser>>.{@link CommandLine#getOptionValue(String) getOptionValue}(<<optionName>>))
	 * @pre <<clParser>>       != null
	 * @pre <<clOptions>>      != null
	 * @pre <<clOptions>>.hasOption(<<optionName>>)
	 *<p>
	 * @see CommandLine#getOptionValue(String)
	 * @see StringUtil#isDefined(String)
	 */
	protected static String getRequiredValue(CommandLine clParser, Options clOptions, String optionName)
		throws MissingOptionException
		{
		// An absent value and an empty value are both treated as missing.
		String optionValue = clParser.getOptionValue(optionName);
		if	(!StringUtil.isDefined(optionValue))
			{
			// The option must be registered in clOptions, because its description is read for the
			// message.
			Option option = clOptions.getOption(optionName);
			throw new MissingOptionException("Missing required value: " + option.getDescription());
			}
		return (optionValue);
		}

	/**
	 * Show general usage information, a list of use scenarios for this program.
	 * <p>
	 * @param	programName		the name of this program
	 * @param	programDesc		a program description
	 * @param   commands  		a map from the command name to its description => !null
	 * @pre <<programName>> != null
	 * @pre <<commands>>    != null
	 */
	protected static void showGeneralUsage(String programName, String programDesc, Map<? extends String,? extends String> commands)
		{
		StringBuilder output = new StringBuilder();
		output.append(programDesc).append("\n\n");
		output.append("usage: ").append(programName).append(" <");

		// show the commands
		boolean first = true;
		// Starts at -1 so that an empty map leaves it unused. The usage line then reads "<>" and
		// no command rows follow.
		int maxCommandNameLength = -1;
		// Commands appear in the map's iteration order. Both loops walk the same map, so the usage
		// line and the rows share that order.
		for	(String name: commands.keySet())
			{
			if	(!first)
				output.append('|');
			output.append('-').append(name);
			first = false;
			if	(name.length() > maxCommandNameLength)
				maxCommandNameLength = name.length();
			}
		output.append(">\n\n");

		// show the command descriptions
		output.append("Commands:\n\n");
		for	(Map.Entry<? extends String,? extends String> entry: commands.entrySet())
			{
			output.append(" -").append(entry.getKey());
			// Pads to one column past the longest name, so there is always at least one space.
			// With "gen" and "import", max is 6 and "-gen" gets 4 spaces.
			for	(int i=0, padding=maxCommandNameLength+1-entry.getKey().length(); i<padding; i++)
				output.append(' ');
			output.append(entry.getValue()).append('\n');
			}

		System.out.print(output.toString());
		}

	/**
	 * Show mode-specific command usage.
	 * <p>
	 * @param	programName		the name of this program
	 * @param	mode			the name of this mode
	 * @param	modeDesc		a mode description
	 * @param	clOptions		the options of this mode
	 * @pre <<programName>> != null
	 * @pre <<mode>>        != null
	 * @pre <<clOptions>>   != null
	 */
	protected static void showCommandUsage(String programName, String mode, String modeDesc, Options clOptions)
		{
		// write the mode usage head
		StringBuilder output = new StringBuilder();
		output.append("usage: ").append(programName).append(" -").append(mode).append(" [OPTION]...\n\n");

		// write the mode description
		output.append(modeDesc).append("\n\n");

		// write the options list
		output.append("Options:\n\n");

		// determine the maximum option name length
		int maxOptionNameLength = -1;
		for	(Option option: clOptions.getOptions())
			{
			// Counts the rendered width after " -". For short "u", long "use" and arg
			// "use[,use...]" the count is 1+3+3+1+3+12 = 23, which matches "u,
			// --use=<use[,use...]>".
			int clOptionNameLength = option.getOpt().length();
			if	(option.hasLongOpt())
				clOptionNameLength += 3 + option.getLongOpt().length();
			if	(option.hasArg())
				{
				// add another separator if there is a long opt
				if	(option.hasLongOpt())
					clOptionNameLength++;
				// add in the arg name
				clOptionNameLength += 3 + option.getArgName().length();
				}
			if	(maxOptionNameLength < clOptionNameLength)
				maxOptionNameLength = clOptionNameLength;
			}

		// write the options description
		for	(Option option: clOptions.getOptions())
			{
			output.append(" -").append(option.getOpt());
			if	(option.hasLongOpt())
				output.append(", --").append(option.getLongOpt());
			// The argument goes after "=" for long options and after a space otherwise, and it is
			// always wrapped in angle brackets.
			if	(option.hasArg())
				{
				// add a separator
				if	(option.hasLongOpt())
					// long option names separate with an '=' => --opt=xxx
					output.append('=');
				else
					output.append(' ');
				output.append('<').append(option.getArgName()).append('>');
				}
			// Subtracts the rendered width so that the descriptions start at a common column. In
			// the 23-wide example the padding is max+1-23. A result of zero or less writes no
			// spaces.
			int padding = maxOptionNameLength + 1 - option.getOpt().length();
			if	(option.hasLongOpt())
				padding -= (4 + option.getLongOpt().length());
			if	(option.hasArg())
				padding -= (3 + option.getArgName().length());
			for	(int i=0; i<padding; i++)
				output.append(' ');
			output.append(option.getDescription()).append('\n');
			}

		System.out.print(output.toString());
		}


	//- INNER CLASSES ---------------------------------------------------------

	/**
	 * A command-line option.
	 * <p>
	 */
	public static abstract class ClOption
		extends Option
		{
		/**
		 * Constructor
		 * <p>
		 * @param   shortOptName	the short option name => !null
		 * @param   description		the option description
		 * @post !hasLongOpt()
		 * @post !hasArg()
		 * @post getOpt()         :~ <<shortOptName>>
		 * @post getDescription() :~ <<description>>
		 */
		protected ClOption(String shortOptName, String description)
			{
			super(shortOptName, false, description);
			}

		/**
		 * Constructor
		 * <p>
		 * @param   shortOptName	the short option name => !null
		 * @param   description		the option description
		 * @param   argName			the argument name => !null
		 * @param   required		whether this option is required
		 * @post !hasLongOpt()
		 * @post  hasArg()
		 * @post  getOpt()         :~ <<shortOptName>>
		 * @post  getDescription() :~ <<description>>
		 * @post  getArgName()     :~ <<argName>>
		 * @post  isRequired()     == <<required>>
		 */
		protected ClOption(String shortOptName, String description, String argName, boolean required)
			{
			// The superclass is told there is no argument, and setArgs(1) then gives the option
			// exactly one value.
			super(shortOptName, false, description);
			this.setArgs(1);
			this.setArgName(argName);
			this.setRequired(required);
			}

		/**
		 * Constructor
		 * <p>
		 * @param   shortOptName	the short option name => !null
		 * @param   longOptName		the long option name => !null
		 * @param   description		the option description
		 * @post  hasLongOpt()
		 * @post !hasArg()
		 * @post  getOpt()         :~ <<shortOptName>>
		 * @post  getLongOpt()     :~ <<longOptName>>
		 * @post  getDescription() :~ <<description>>
		 */
		protected ClOption(String shortOptName, String longOptName, String description)
			{
			super(shortOptName, longOptName, false, description);
			}

		/**
		 * Constructor
		 * <p>
		 * @param   shortOptName	the short option name => !null
		 * @param   longOptName		the long option name => !null
		 * @param   description		the option description
		 * @param   argName			the argument name => !null
		 * @param   required		whether this option is required
		 * @post  hasLongOpt()
		 * @post  getOpt()         :~ <<shortOptName>>
		 * @post  getLongOpt()     :~ <<longOptName>>
		 * @post  getDescription() :~ <<description>>
		 * @post  getArgName()     :~ <<argName>>
		 * @post  isRequired()     == <<required>>
		 */
		protected ClOption(String shortOptName, String longOptName, String description, String argName, boolean required)
			{
			super(shortOptName, longOptName, true, description);
			this.setArgs(1);
			this.setArgName(argName);
			this.setRequired(required);
			}

		/**
		 * Answer this ClOption, with its required flag set.
		 * <p>
		 * @param   required    whether required
		 * @return (this)
		 */
		public ClOption required(boolean required)
			{
			// Returns this so that the flag can be set inline where the option is built and added.
			this.setRequired(required);

			return (this);
			}
		}

	/**
	 * The standard help option
	 * <p>
	 */
	public static class SingleDashHelpOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public SingleDashHelpOption()
			{
			// Used as the short name, so it is given as "-help" with a single dash.
			super(getName(), "display this message");
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("help");
			}
		}

	/**
	 * The standard help option
	 * <p>
	 */
	protected static class DoubleDashHelpOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public DoubleDashHelpOption()
			{
			// The short form is "-h" and the long form is "--help".
			super(getName(), "help", "display this message");
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("h");
			}
		}

	/**
	 * The standard verbose option
	 * <p>
	 */
	public static class VerboseOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public VerboseOption()
			{
			super(getName(), "verbose", "verbose output");
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("v");
			}
		}

	/**
	 * The standard application / tenant option
	 * <p>
	 */
	public static class SingleDashTenantOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public SingleDashTenantOption()
			{
			// Takes one value shown as <name>, and is optional unless changed with required(true).
			super(getName(), "application identifier (tenant name)", "name", false);
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("application");
			}
		}

	/**
	 * The standard application / tenant option
	 * <p>
	 */
	protected static class DoubleDashTenantOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public DoubleDashTenantOption()
			{
			// The short form is "-a" and the long form is "--application", with one optional value
			// <name>.
			super(getName(), "application", "application identifier (tenant name)", "name", false);
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("a");
			}
		}

	/**
	 * The standard use option
	 * <p>
	 */
	public static class SingleDashUseOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public SingleDashUseOption()
			{
			// The value is a comma-separated list that parseUses reads. Values other than the
			// three listed are ignored there.
			super(getName(), "keystore use: one or more of " + KeyStoreUse.ENCRYPTING.toXml() + ',' + KeyStoreUse.SIGNING.toXml() + ',' + KeyStoreUse.TLS, "use[,use...]", false);
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("use");
			}
		}

	/**
	 * The standard use option
	 * <p>
	 */
	protected static class DoubleDashUseOption
		extends ClOption
		{
		/**
		 * Constructor
		 */
		public DoubleDashUseOption()
			{
			// The short form is "-u" and the long form is "--use=<use[,use...]>". The value is
			// parsed the same way as the single-dash form.
			super(getName(), "use", "keystore use: one or more of " + KeyStoreUse.ENCRYPTING.toXml() + ',' + KeyStoreUse.SIGNING.toXml() + ',' + KeyStoreUse.TLS, "use[,use...]", false);
			}

		/**
		 * Return the name of this option.
		 * <p>
		 * @return <do ** not ** change this name>
		 * @post returns not null
		 */
		public static String getName()
			{
			return ("u");
			}
		}
	}
