/*
 * Resolves a web application's context (root) directory and its configuration directory by trying
 * candidate paths in order: first an external context directory reported by
 * ExternalResourcesSupportFactory, then the parent of the file handed to the constructor. Each
 * candidate becomes a Locator, which derives a context and a conf directory from a path ending in
 * WEB-INF, in WEB-INF/conf, or naming the root itself, then canonicalizes both. FileWrapper
 * records existence, directory and readability flags when it is built. The first acceptable
 * Locator supplies the directories, the ConfigurationSource and the external source, all fixed
 * once construction ends. The outcome can be rendered as JSON, XML or indented text, showing the
 * accepted location and a per-strategy result.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * All outer fields are final and set once at the end of the constructor. When no strategy is
 * acceptable, the directory getters return null and the source stays INVALID.
 */
public class ConfigurationLocator
implements HasToResponseTypes, HasBuildString{

	/*****************************************************************************************************************
	 * Internal reporter naming.
	 * 
	 ****************************************************************************************************************/

	private static final String JAVASYSTEMPROPERTY_LOGGABLENAME = "JavaSystemProperty";
	/**
	 * These names label each strategy in the toJson, toXml and toText search-path output. The last
	 * two are also passed to Locator as the source name it reports once accepted.
	 */
	private static final String EXTERNALCONTEXTLOADER_LOGGABLENAME = "ExternalContextLoader";
	private static final String DEFAULTWEBAPPWEBINF_LOGGABLENAME = "Webapp";

	/*****************************************************************************************************************
	 * Locators. <br>
	 * Actually, there are 3 locators: for the JaVa system property, ExternalContext/Servlet context, and for the
	 * context path.
	 * 
	 ****************************************************************************************************************/

	/** Java system property locator, always {@code null}, it's here for showing ConfigurationLocator structure. */
	private final Locator m_fromSystemProperty;
	/** External context locator. */
	private final Locator m_fromExternalContext;
	/** Context path locator. */
	private final Locator m_fromDefaultWebApp;

	/**
	 * INVALID when no candidate is acceptable, EXTERNAL when the external context directory won,
	 * INTERNAL when the webapp path won; buildString reports INTERNAL as "Bootstrap" true.
	 */
	private final ConfigurationSource m_source;
	/**
	 * Stays INVALID unless the external context locator is chosen, in which case it is whatever
	 * ExternalResourcesSupportFactory.getExternalContextSource returned at that moment.
	 */
	private final ExternalResourcesSupport.ExternalSource m_externalSource;

	/**
	 * The serializers compare this by identity with the three strategy fields to decide which
	 * strategy reads accepted, failed or ignored; null means nothing was accepted.
	 */
	private final Locator m_theChosenOne;

	/** Valid context directory, resolved from the configured path. */
	private final File m_contextDir;
	/** Valid configuration directory, resolved from the configured path. */
	private final File m_configurationDir;

	/*****************************************************************************************************************
	 * Configuration public API.
	 * 
	 ****************************************************************************************************************/

	/** Resolves the webapp root directory and the configuration directory. <BR>
	 * The external context directory is tried first, then the location of the given webapp file.
	 * 
	 * @param _webappRoot
	 *            the Java File pointing to /WEB-INF/web.xml, as given by the ServletContext object. */
	public ConfigurationLocator(File _webappRoot) {

		// Results gather in locals so that each final field is assigned exactly once at the end,
		// whichever stages ran or failed.
		File    ctx;
		File    cfg;
		File    ecd;
		Locator sjp;
		Locator sec;
		Locator swa;
		Locator chosen;
		ConfigurationSource    src; // configuration source
		ExternalResourcesSupport.ExternalSource srcType;
		
		ctx = null;
		cfg = null;
		sjp = null;
		sec = null;
		swa = null;
		chosen = null;
		// Defaults describe the "nothing found" outcome and are overwritten only by an acceptable
		// locator.
		srcType = ExternalResourcesSupport.ExternalSource.INVALID; // configuration source owner
		src = ConfigurationSource.INVALID; // configuration source is invalid

		/*
		 * Stage 1: the Java system property is never checked here, its locator stays null.
		 */

		/*
		 * Stage 2: In case our web application was run in e.g. Servlet Container of some sort, check which kind of path is set
		 * by the server.
		 */
		ecd = ExternalResourcesSupportFactory.getExternalContextDir();
		// A Locator is built only when the factory reports a directory; otherwise sec stays null,
		// and a failed external strategy is reported with reason "notset" instead of details.
		if (null != ecd) {
			sec = new Locator(ecd.getAbsolutePath(), EXTERNALCONTEXTLOADER_LOGGABLENAME);

			// Acceptable means both derived directories existed, were directories and were
			// readable when the Locator built its FileWrappers.
			if (sec.isAcceptable()) {
				ctx = sec.getContextDirectory();
				cfg = sec.getConfigurationDirectory();
				chosen = sec;
				src = ConfigurationSource.EXTERNAL;
				// The external source is queried only on acceptance, so m_externalSource stays
				// INVALID when the webapp path wins.
				srcType = ExternalResourcesSupportFactory.getExternalContextSource();
			}
		}

		/*
		 * Stage 3: Set as the Servlet receives it, bound by the Servlet Container. The parent directory of the given file
		 * is used as the configured path.
		 */
		if (null == ctx && null != _webappRoot && _webappRoot.exists()) {
			// Runs only when stage 2 left ctx null. Passing the parent makes a path like
			// /srv/app/WEB-INF/web.xml yield /srv/app/WEB-INF, which Locator maps to context
			// /srv/app and conf /srv/app/WEB-INF/conf.
			swa = new Locator(_webappRoot.getParentFile().getAbsolutePath(), DEFAULTWEBAPPWEBINF_LOGGABLENAME);

			// A rejected locator is still stored in swa, so its diagnostics appear under the
			// failure reason while ctx, cfg and the source stay unset.
			if (swa.isAcceptable()) {
				ctx = swa.getContextDirectory();
				cfg = swa.getConfigurationDirectory();
				chosen = swa;
				src = ConfigurationSource.INTERNAL;
			}
		}

		/*
		 * Set the configuration directories
		 */
		m_configurationDir = cfg;
		m_contextDir = ctx;
		// sjp is never assigned a Locator, so the system-property strategy never carries details
		// and shows reason "notset" when marked failed.
		m_fromSystemProperty = sjp;
		m_fromExternalContext = sec;
		m_fromDefaultWebApp = swa;

		/*
		 * Which strategy won ?
		 */
		m_theChosenOne = chosen;

		/*
		 * Set the configuration source, chosen strategy.
		 */
		m_source = src;
		
		/*
		 * Set the configuration external source, chosen strategy.
		 */
		m_externalSource = srcType;
	}

	/**
	 * Canonical context directory of the chosen locator, or null when no strategy was acceptable;
	 * callers must check for null.
	 */
	public File getContextDir()
	{
		return m_contextDir;
	}

	/**
	 * Canonical configuration directory of the chosen locator, or null under the same condition as
	 * getContextDir.
	 */
	public File getConfigurationDir()
	{
		return m_configurationDir;
	}

	/**
	 * Returns the strategy that won, or INVALID when neither did.
	 */
	public ConfigurationSource getSource()
	{
		return m_source;
	}
	
	/**
	 * Returns INVALID unless the external context directory was accepted.
	 */
	public ExternalResourcesSupport.ExternalSource getExternalSource()
	{
		return m_externalSource;
	}

	/*****************************************************************************************************************
	 * Boilerplate support.
	 * 
	 ****************************************************************************************************************/

	@Override
	public void toJson(JSONHandler _jh)
	throws IOException {

		// Writes a member named ConfigurationLocator whose object holds AcceptedLocation followed
		// by SearchPath.
		_jh.name(ELEMENT_CONFIGURATION_LOCATOR);
		_jh.startObject();

		/*
		 * Selected value
		 */
		_jh.name(ELEMENT_ACCEPTED_LOCATION);
		// A chosen locator serializes its own name and directories; otherwise AcceptedLocation
		// gets an object holding only result "failed".
		if (null != m_theChosenOne) {
			m_theChosenOne.toJson(_jh);
		} else {
			_jh.startObject();
			JSONUtils.value(_jh, ATTRIBUTE_RESULT, ATTRIBUTE_RESULT_VALUE_FAILED);
			_jh.endObject();
		}

		/*
		 * Chosen strategy. One is chosen, the other ones are rejected.
		 */
		_jh.name(ELEMENT_SEARCHPATH);
		_jh.startObject();
		// The three arguments are the results for system property, external context and webapp, in
		// that order. Strategies before the chosen one read failed, the chosen one accepted, later
		// ones ignored; for example, an external win gives failed, accepted, ignored. With no
		// winner, all three are failed.
		if (null != m_theChosenOne && m_fromSystemProperty == m_theChosenOne) {
			toJSon(_jh, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromExternalContext == m_theChosenOne) {
			toJSon(_jh, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromDefaultWebApp == m_theChosenOne) {
			toJSon(_jh, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED);
		} else if (null == m_theChosenOne) {
			toJSon(_jh, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED);
		}
		_jh.endObject();

		_jh.endObject();
	}

	/**
	 * Emits one member per strategy, always in the fixed order system property, external context,
	 * webapp, each carrying the given result.
	 */
	private void toJSon(JSONHandler _jh, String _jp, String _ec, String _wa)
	throws IOException {

		toJSon(_jh, m_fromSystemProperty, JAVASYSTEMPROPERTY_LOGGABLENAME, _jp);
		toJSon(_jh, m_fromExternalContext, EXTERNALCONTEXTLOADER_LOGGABLENAME, _ec);
		toJSon(_jh, m_fromDefaultWebApp, DEFAULTWEBAPPWEBINF_LOGGABLENAME, _wa);
	}

	/**
	 * Only a failed entry carries a reason: the Locator's diagnostics under Reason, or reason
	 * "notset" when that strategy produced no Locator. Accepted and ignored entries hold just the
	 * result.
	 */
	private void toJSon(JSONHandler _jh, Locator _l, String _name, String _result)
	throws IOException {

		_jh.name(_name);
		_jh.startObject();
		JSONUtils.value(_jh, ATTRIBUTE_RESULT, _result);
		if (ATTRIBUTE_RESULT_VALUE_FAILED.equals(_result)) {
			if (null != _l) {
				_jh.name(ELEMENT_REASON);
				_l.toJson(_jh);
			} else {
				JSONUtils.value(_jh, ATTRIBUTE_REASON, ATTRIBUTE_REASON_VALUE_NOTSET);
			}

		}

		_jh.endObject();
	}

	/**
	 * Mirrors toJson with elements and attributes in the null namespace. Attributes must be
	 * written right after their element is started, before any child, as XMLStreamWriter requires.
	 */
	@Override
	public void toXml(XMLStreamWriter _xsw)
	throws XMLStreamException {

		Namespace ns;

		ns = Namespace.NULL;

		XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONFIGURATION_LOCATOR);

		/*
		 * Selected value
		 */
		XMLUtil.startElementNS(_xsw, ns, ELEMENT_ACCEPTED_LOCATION);
		if (null != m_theChosenOne) {
			// Locator.toXml begins with attributes, so it must run while AcceptedLocation is still
			// freshly opened.
			m_theChosenOne.toXml(_xsw);
		} else {
			XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_RESULT, ATTRIBUTE_RESULT_VALUE_FAILED);
		}
		XMLUtil.endElementNS(_xsw);

		XMLUtil.startElementNS(_xsw, ns, ELEMENT_SEARCHPATH);
		if (null != m_theChosenOne && m_fromSystemProperty == m_theChosenOne) {
			// Uses the same accepted/failed/ignored triples as toJson, with results in system
			// property, external context, webapp order.
			toXml(_xsw, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromExternalContext == m_theChosenOne) {
			toXml(_xsw, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromDefaultWebApp == m_theChosenOne) {
			toXml(_xsw, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED);
		} else if (null == m_theChosenOne) {
			toXml(_xsw, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED);
		}
		XMLUtil.endElementNS(_xsw);

		XMLUtil.endElementNS(_xsw);
	}

	/**
	 * Writes one child element per strategy, in the same fixed order as the JSON form.
	 */
	private void toXml(XMLStreamWriter _xsw, String _jp, String _ec, String _wa)
	throws XMLStreamException {

		toXml(_xsw, m_fromSystemProperty, JAVASYSTEMPROPERTY_LOGGABLENAME, _jp);
		toXml(_xsw, m_fromExternalContext, EXTERNALCONTEXTLOADER_LOGGABLENAME, _ec);
		toXml(_xsw, m_fromDefaultWebApp, DEFAULTWEBAPPWEBINF_LOGGABLENAME, _wa);
	}

	/**
	 * The result attribute is set first so it lands on the strategy element before any Reason
	 * child is opened.
	 */
	private void toXml(XMLStreamWriter _xsw, Locator _l, String _name, String _result)
	throws XMLStreamException {

		Namespace ns;

		ns = Namespace.NULL;

		XMLUtil.startElementNS(_xsw, ns, _name);
		XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_RESULT, _result);
		if (ATTRIBUTE_RESULT_VALUE_FAILED.equals(_result)) {
			if (null != _l) {
				XMLUtil.startElementNS(_xsw, ns, ELEMENT_REASON);
				_l.toXml(_xsw);
				XMLUtil.endElementNS(_xsw);
			} else {
				// With no Locator, the reason is an attribute on the strategy element instead of a
				// Reason child.
				XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_REASON, ATTRIBUTE_REASON_VALUE_NOTSET);
			}
		}
		XMLUtil.endElementNS(_xsw);
	}

	@Override
	public String toText() {

		return toText(0);
	}

	/**
	 * Indentation comes from StringUtil.getSpaces(_depth). From depth 0 the layout is:
	 * ConfigurationLocator and AcceptedLocation headers, the chosen locator at depth 1, SearchPath
	 * at depth 0, each strategy name at depth 1 and its result at depth 2.
	 */
	private String toText(int _depth) {

		StringBuilder sb;

		sb = new StringBuilder(512);

		sb.append(ELEMENT_CONFIGURATION_LOCATOR).append(":\n");

		/*
		 * Selected value
		 */
		sb.append(ELEMENT_ACCEPTED_LOCATION).append(":\n");
		if (null != m_theChosenOne) {
			sb.append(m_theChosenOne.toText(_depth + 1));
		} else {
			sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_RESULT).append(": ").append(ATTRIBUTE_RESULT_VALUE_FAILED).append("\n");
		}

		sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_SEARCHPATH).append(":\n");

		// Same selection of result triples as the JSON and XML forms.
		if (null != m_theChosenOne && m_fromSystemProperty == m_theChosenOne) {
			toText(sb, _depth + 1, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromExternalContext == m_theChosenOne) {
			toText(sb, _depth + 1, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED, ATTRIBUTE_RESULT_VALUE_IGNORED);
		} else if (null != m_theChosenOne && m_fromDefaultWebApp == m_theChosenOne) {
			toText(sb, _depth + 1, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_ACCEPTED);
		} else if (null == m_theChosenOne) {
			toText(sb, _depth + 1, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED, ATTRIBUTE_RESULT_VALUE_FAILED);
		}

		return sb.toString();
	}

	/**
	 * _sc is the webapp strategy's result; each strategy's body is nested one level below its
	 * name.
	 */
	private void toText(StringBuilder _sb, int _depth, String _jp, String _ec, String _sc) {

		_sb.append(StringUtil.getSpaces(_depth)).append(JAVASYSTEMPROPERTY_LOGGABLENAME).append(":\n");
		toText(_sb, _depth + 1, m_fromSystemProperty, _jp);
		_sb.append(StringUtil.getSpaces(_depth)).append(EXTERNALCONTEXTLOADER_LOGGABLENAME).append(":\n");
		toText(_sb, _depth + 1, m_fromExternalContext, _ec);
		_sb.append(StringUtil.getSpaces(_depth)).append(DEFAULTWEBAPPWEBINF_LOGGABLENAME).append(":\n");
		toText(_sb, _depth + 1, m_fromDefaultWebApp, _sc);

	}

	/**
	 * A failed strategy adds its Locator's text one level deeper under Reason, or a reason
	 * "notset" line when no Locator exists.
	 */
	private void toText(StringBuilder _sb, int _depth, Locator _l, String _result) {

		_sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_RESULT).append(": ").append(_result).append("\n");
		if (ATTRIBUTE_RESULT_VALUE_FAILED.equals(_result)) {
			if (null != _l) {
				_sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_REASON).append(":\n");
				_sb.append(_l.toText(_depth + 1));
			} else {
				_sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_REASON).append(": ").append(ATTRIBUTE_REASON_VALUE_NOTSET).append("\n");
			}
		}
	}

	/*****************************************************************************************************************
	 * Boilerplate support.
	 *        
	 ****************************************************************************************************************/
	@Override
	public StringBuilder buildString(StringBuilder _sb, int _depth) {

		// Writes the simple class name at _depth and each field one level deeper; locator fields
		// are delegated through toStringLabeled.
		StringUtil.toStringSimpleClass(_sb, this, _depth);

		StringUtil.toString(_sb, "Bootstrap", m_source == ConfigurationSource.INTERNAL, false, _depth + 1);

		StringUtil.toString(_sb, "Source", m_source, _depth + 1);
		StringUtil.toString(_sb, "External source", m_externalSource, _depth + 1);
		StringUtil.toStringLabeled(_sb, "System property", m_fromSystemProperty, _depth + 1);
		StringUtil.toStringLabeled(_sb, "External context", m_fromExternalContext, _depth + 1);
		StringUtil.toStringLabeled(_sb, "Default", m_fromDefaultWebApp, _depth + 1);

		return _sb;
	}

	@Override
	public final String toString() {

		// Starts a fresh 1024-character builder at depth 0.
		return buildString(new StringBuilder(1024), 0).toString();
	}

	/*****************************************************************************************************************
	 * Internal support.
	 * 
	 ****************************************************************************************************************/

	private class Locator
	implements HasToResponseTypes, HasBuildString {

		/** Original path, handed over by the client. */
		private final String m_originalPath;
		/** Normalized and validated path. Location the client pointed to. */
		private final FileWrapper m_originalDir;
		/** Normalized and validated path. This one points to the context location. */
		private final FileWrapper m_contextDir;
		/** Normalized and validated path. This is a configuration location the client pointed to. */
		private final FileWrapper m_confDir;
		/** Name given by the caller. */
		private final String m_sourceLoggableName;
		/** An exception if happened, during processing. {@code null} if not occured. */
		private final Exception m_constructionException;

		/**
		 * Attribute and element names used only in Locator's own JSON, XML and text output.
		 */
		private static final String ATTRIBUTE_NAME = "name";
		private static final String ATTRIBUTE_CONFIGURED_PATH = "cofiguredPath";
		private static final String ATTRIBUTE_CONFIGURED_PATH_VALUE_UNAVAILABLE = "unavailable";
		private static final String ATTRIBUTE_EXCEPTION = "exception";
		private static final String ELEMENT_CONFIGURED_DIRECTORY = "ConfiguredDirectory";
		private static final String ELEMENT_CONTEXT_DIRECTORY = "ContextDirectory";
		private static final String ELEMENT_CONFIGURATION_DIRECTORY = "ConfigurationDirectory";

		/**
		 * Derives the context and conf directories from _path by suffix matching on the absolute
		 * path, then canonicalizes both. Any exception is stored instead of thrown, and the fields
		 * take whatever the locals held at that point, so a locator may carry partial results
		 * alongside its exception.
		 */
		Locator(String _path, String _loggableResultName) {

			FileWrapper conf;
			FileWrapper ctx;
			FileWrapper originalDir;
			Exception   ex;
			String      s;
			File        f ;

			m_sourceLoggableName = _loggableResultName;
			m_originalPath = _path;

			/*
			 * Try discovering the webapp's root directory and the configuration directory from the provided path.
			 */
			originalDir = null;
			conf = null;
			ctx = null;
			ex = null;
			// An undefined path leaves every directory null with no exception; output then reports
			// the configured path as unavailable.
			if (StringUtil.isDefined(_path)) {
				try {
					originalDir = new FileWrapper(new File(_path));

					// When the given path is not an existing readable directory, conf and ctx stay
					// null, so isAcceptable is false, but originalDir is still kept for reporting.
					if (originalDir.isExistingReadableDirectory()) {
						s = originalDir.getAbsolutePath();

						/*
						 * /WEB-INF match.
						 */
						String sWebInfFinalPart = "WEB-INF";
						// The match is case-sensitive. For /srv/app/WEB-INF, conf becomes
						// /srv/app/WEB-INF/conf and ctx becomes /srv/app/ (7 characters removed,
						// separator kept until canonicalization drops it).
						if (s.endsWith(sWebInfFinalPart)) {
							conf = new FileWrapper(new File(originalDir.getFile(), "conf"));
							ctx = new FileWrapper(new File(s.substring(0, s.length() - sWebInfFinalPart.length())));
						}
						if (null == conf) {
							/*
							 * /WEB-INF/conf match.
							 */
							String sWebInfConf = "WEB-INF" + File.separatorChar + "conf";
							// Built with File.separatorChar, so the suffix follows the platform
							// separator. For /srv/app/WEB-INF/conf, 12 characters are removed,
							// giving ctx /srv/app/ and conf the given directory itself.
							if (s.endsWith(sWebInfConf)) {
								conf = originalDir;
								ctx = new FileWrapper(new File(s.substring(0, s.length() - sWebInfConf.length())));
							}
						}

						// When neither suffix matched, the path is taken as the webapp root and
						// conf is built as root/WEB-INF/conf.
						if (null == conf) { // Webapp root found
							conf = new FileWrapper(new FilePathBuilder(originalDir.getFile()).append("WEB-INF").append("conf").toAbsoluteFile());
                            ctx = originalDir;
						}

						/*
						 * Formalize the paths.
						 */
						f = new File(conf.getCanonicalPath());
						// getCanonicalPath can throw IllegalStateException wrapping an
						// IOException, caught below. Re-wrapping also takes fresh existence,
						// directory and readability flags for the canonical file, and isAcceptable
						// later relies on exactly these.
						conf = new FileWrapper(f);

						f = new File(ctx.getCanonicalPath());
						ctx = new FileWrapper(f);
					}
				} catch (Exception _e) {
					// Kept only for reporting; the outputs show just the exception's simple class
					// name.
					ex = _e;
				}

			}
			/*
			 * Set up the fields
			 */
			m_originalDir = originalDir;
			m_contextDir = ctx;
			m_confDir = conf;
			m_constructionException = ex;
		}

		/*****************************************************************************************************************
		 * Public API.
		 * 
		 ****************************************************************************************************************/

		public File getContextDirectory()
		{
			// Unwraps the canonical context directory, or returns null when it could not be
			// derived.
			return null != m_contextDir ? m_contextDir.getFile() : null;
		}

		public File getConfigurationDirectory()
		{
			return null != m_confDir ? m_confDir.getFile() : null;
		}

		/**
		 * Relies on flags taken when the FileWrappers were built, not on a fresh file-system
		 * check.
		 */
		public boolean isAcceptable()
		{
			return contextDirectoryAcceptable() && configurationDirectoryAcceptable();
		}

		public boolean contextDirectoryAcceptable() {

			return null != m_contextDir ? m_contextDir.isExistingReadableDirectory() : false;
		}

		public boolean configurationDirectoryAcceptable() {

			return null != m_confDir ? m_confDir.isExistingReadableDirectory() : false;
		}

		/*****************************************************************************************************************
		 * Boilerplate support.
		 * 
		 ****************************************************************************************************************/
		@Override
		public void toJson(JSONHandler _jh)
		throws IOException {

			// Three cases: path undefined gives configuredPath "unavailable"; both directories
			// acceptable give the source name and the two directories; anything else gives the
			// original directory, any derived directories, and the exception name when one was
			// caught.
			_jh.startObject();
			if (!StringUtil.isDefined(m_originalPath)) {
				JSONUtils.value(_jh, ATTRIBUTE_CONFIGURED_PATH, ATTRIBUTE_CONFIGURED_PATH_VALUE_UNAVAILABLE);
			} else if (null != m_contextDir && null != m_confDir && m_contextDir.isExistingReadableDirectory() && m_confDir.isExistingReadableDirectory()) {
				JSONUtils.value(_jh, ATTRIBUTE_NAME, m_sourceLoggableName);
				_jh.name(ELEMENT_CONTEXT_DIRECTORY);
				m_contextDir.toJson(_jh);
				_jh.name(ELEMENT_CONFIGURATION_DIRECTORY);
				m_confDir.toJson(_jh);
			} else {

				if (null != m_originalDir) {
					_jh.name(ELEMENT_CONFIGURED_DIRECTORY);
					m_originalDir.toJson(_jh);
					if (null != m_contextDir) {
						_jh.name(ELEMENT_CONTEXT_DIRECTORY);
						m_contextDir.toJson(_jh);
					}
					if (null != m_confDir) {
						_jh.name(ELEMENT_CONFIGURATION_DIRECTORY);
						m_confDir.toJson(_jh);
					}
				}

				if (null != m_constructionException) {
					JSONUtils.value(_jh, ATTRIBUTE_EXCEPTION, m_constructionException.getClass().getSimpleName());
				}
			}

			_jh.endObject();
		}

		@Override
		public void toXml(XMLStreamWriter _xsw)
		throws XMLStreamException {
			Namespace ns;

			ns = Namespace.NULL;

			if (!StringUtil.isDefined(m_originalPath)) {
				XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_CONFIGURED_PATH, ATTRIBUTE_CONFIGURED_PATH_VALUE_UNAVAILABLE);
			} else if (null != m_contextDir && null != m_confDir && m_contextDir.isExistingReadableDirectory() && m_confDir.isExistingReadableDirectory()) {
				XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_NAME, m_sourceLoggableName);
				XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONTEXT_DIRECTORY);
				m_contextDir.toXml(_xsw);
				XMLUtil.endElementNS(_xsw);
				XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONFIGURATION_DIRECTORY);
				m_confDir.toXml(_xsw);
				XMLUtil.endElementNS(_xsw);
			} else {

				// The exception attribute is written before any child element because attributes
				// can no longer be added once a child is started; the JSON form puts it last
				// instead.
				if (null != m_constructionException) {
					XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_EXCEPTION, m_constructionException.getClass().getSimpleName());
				}
				if (null != m_originalDir) {
					XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONFIGURED_DIRECTORY);
					m_originalDir.toXml(_xsw);
					XMLUtil.endElementNS(_xsw);
					if (null != m_contextDir) {
						XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONTEXT_DIRECTORY);
						m_contextDir.toXml(_xsw);
						XMLUtil.endElementNS(_xsw);
					}
					if (null != m_confDir) {
						XMLUtil.startElementNS(_xsw, ns, ELEMENT_CONFIGURATION_DIRECTORY);
						m_confDir.toXml(_xsw);
						XMLUtil.endElementNS(_xsw);
					}
				}
			}
		}

		@Override
		public String toText() {

			return toText(0);
		}

		private String toText(int _depth) {

			StringBuilder sb;

			sb = new StringBuilder(512);

			// The same three cases as toJson, indented by _depth; this text form has no line for a
			// caught exception.
			if (!StringUtil.isDefined(m_originalPath)) {
				sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_CONFIGURED_PATH).append(": ").append(ATTRIBUTE_CONFIGURED_PATH_VALUE_UNAVAILABLE).append("\n");
			} else if (null != m_contextDir && null != m_confDir && m_contextDir.isExistingReadableDirectory() && m_confDir.isExistingReadableDirectory()) {
				sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_NAME).append(": ").append(m_sourceLoggableName).append("\n");
				sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_CONTEXT_DIRECTORY).append(":\n");
				sb.append(m_contextDir.toText(_depth + 1));
				sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_CONFIGURATION_DIRECTORY).append(":\n");
				sb.append(m_confDir.toText(_depth + 1));
			} else if (null != m_originalDir) {
				sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_CONFIGURED_DIRECTORY).append(":\n");
				sb.append(m_originalDir.toText(_depth + 1));
				if (null != m_contextDir) {
					sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_CONTEXT_DIRECTORY).append(":\n");
					sb.append(m_contextDir.toText(_depth + 1));
				}
				if (null != m_confDir) {
					sb.append(StringUtil.getSpaces(_depth)).append(ELEMENT_CONFIGURATION_DIRECTORY).append(":\n");
					sb.append(m_confDir.toText(_depth + 1));
				}
			}
			return sb.toString();
		}

		/*****************************************************************************************************************
		 * Boilerplate support.
		 * 
		 ****************************************************************************************************************/
		@Override
		public StringBuilder buildString(StringBuilder _sb, int _depth) {

			// Fields are written at the caller's depth without a class header, since the outer
			// buildString already labels and indents each locator.
			StringUtil.toString(_sb, "Original path", m_originalPath, _depth);
			StringUtil.toStringLabeled(_sb, "Original directory", m_originalDir, _depth);
			StringUtil.toStringLabeled(_sb, "Context directory", m_contextDir, _depth);
			StringUtil.toStringLabeled(_sb, "Configuration directory", m_confDir, _depth);
			StringUtil.toString(_sb, "Source name", m_sourceLoggableName, _depth);
			StringUtil.toString(_sb, "Construction exception", m_constructionException, _depth);

			return _sb;
		}

		@Override
		public final String toString() {

			return buildString(new StringBuilder(1024), 0).toString();
		}
	}

	/*****************************************************************************************************************
	 * 
	 * Good'ol File wrapper
	 *        
	 ****************************************************************************************************************/

	private class FileWrapper
	implements HasToResponseTypes, HasBuildString {

		/**
		 * Every status query reads flags taken once in the constructor; only the serializers ask
		 * the file system again.
		 */
		private final File m_file;
		private final String m_strAbsolutePath;
		private boolean m_isDirectory;
		private boolean m_exists;
		private boolean m_canRead;
		/**
		 * Computed on first get and reused afterwards.
		 */
		private final LazyAllocator<String> m_canonicalPath;

		/** The canonical path is resolved lazily, as 'getCanonicalPath' can throw an IOException. **/
		{
			// The instance initializer runs before the constructor body assigns m_file, but
			// allocate reads m_file only when get is first called, by which point it is set.
			m_canonicalPath = new LazyAllocator<String>(new LazyAllocator.HasAllocate<String>() {

				@Override
				public String allocate() {

					String cp;

					try {
						cp = m_file.getCanonicalPath();
					} catch (IOException _ioe) {
						// Wrapping the checked IOException lets getCanonicalPath declare no
						// exception; the Locator constructor catches it as a plain Exception.
						throw new IllegalStateException("Error resolving canonical path", _ioe);
					}

					return cp;
				}
			});
		}

		private static final String ATTRIBUTE_ABSOLUTE_PATH = "absolutePath";
		private static final String ATTRIBUTE_CANONICAL_PATH = "canonicalPath";
		private static final String ATTRIBUTE_EXISTS = "exists";
		private static final String ATTRIBUTE_ISDIRECTORY = "isDirectory";
		private static final String ATTRIBUTE_CANREAD = "canRead";
		private static final String ATTRIBUTE_STATUS = "status";
		private static final String ATTRIBUTE_STATUS_VALUE_ACCEPTED = "accepted";
		private static final String ATTRIBUTE_STATUS_VALUE_NOT_EXISTING = "notExisting";
		private static final String ATTRIBUTE_STATUS_VALUE_NOT_DIRECTORY = "notDirectory";
		private static final String ATTRIBUTE_STATUS_VALUE_NOT_READABLE = "notReadable";

		FileWrapper(File _file) {

			File f;
			
			// The absolute path is fixed here once, so later reports show the same string even if
			// the working directory changes.
			f = m_file = _file;
			m_strAbsolutePath = f.getAbsolutePath();

			m_exists = f.exists();
			boolean dir = false;
			boolean read = false;
			// isDirectory and canRead are asked only for existing files; a missing file records
			// false for both.
			if (m_exists) {
				dir = f.isDirectory();
				read = f.canRead();
			}
			m_isDirectory = dir;
			m_canRead = read;
		}

		/*****************************************************************************************************************
		 * Public API.
		 * 
		 ****************************************************************************************************************/

		public File getFile()
		{
			return m_file;
		}

		public String getAbsolutePath()
		{
			return m_strAbsolutePath;
		}

		public String getCanonicalPath()
		{
			return m_canonicalPath.get();
		}

		/**
		 * True only when all three construction-time flags are true, for example an existing,
		 * readable directory.
		 */
		public boolean isExistingReadableDirectory()
		{
			return exists() && isDirectory() && canRead();
		}

		private boolean exists()
		{
			return m_exists;
		}

		private boolean isDirectory()
		{
			return m_isDirectory;
		}

		private boolean canRead()
		{
			return m_canRead;
		}

		/*****************************************************************************************************************
		 * Boilerplate support.
		 * 
		 ****************************************************************************************************************/
		@Override
		public void toJson(JSONHandler _jh)
		throws IOException {

			// exists, isDirectory and canRead are read live from the file system, while status
			// comes from the construction-time flags, so the two can disagree if the file changed
			// in between.
			_jh.startObject();
			JSONUtils.value(_jh, ATTRIBUTE_ABSOLUTE_PATH, getAbsolutePath());
			JSONUtils.value(_jh, ATTRIBUTE_CANONICAL_PATH, getCanonicalPath());
			if (null != getFile()) {
				JSONUtils.value(_jh, ATTRIBUTE_EXISTS, getFile().exists());
				if (getFile().exists()) {
					JSONUtils.value(_jh, ATTRIBUTE_ISDIRECTORY, getFile().isDirectory());
					JSONUtils.value(_jh, ATTRIBUTE_CANREAD, getFile().canRead());
				}
			}
			// Precedence is notExisting, then notDirectory, then notReadable, else accepted; an
			// existing readable plain file therefore reports notDirectory.
			String status = ATTRIBUTE_STATUS_VALUE_ACCEPTED;
			if (!exists()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_EXISTING;
			} else if (!isDirectory()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_DIRECTORY;
			} else if (!canRead()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_READABLE;
			}
			JSONUtils.value(_jh, ATTRIBUTE_STATUS, status);
			_jh.endObject();
		}

		@Override
		public void toXml(XMLStreamWriter _xsw)
		throws XMLStreamException {

			Namespace ns;
			
			ns = Namespace.NULL;
			// Writes attributes only, onto the element the caller has just opened.
			XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_ABSOLUTE_PATH, getAbsolutePath());
			XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_CANONICAL_PATH, getCanonicalPath());

			if (null != getFile()) {
				// Concatenating with an empty string turns the boolean into "true" or "false".
				XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_EXISTS, "" + getFile().exists());
				if (getFile().exists()) {
					XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_ISDIRECTORY, "" + getFile().isDirectory());
					XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_CANREAD, "" + getFile().canRead());
				}
			}
			String status = ATTRIBUTE_STATUS_VALUE_ACCEPTED;
			if (!exists()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_EXISTING;
			} else if (!isDirectory()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_DIRECTORY;
			} else if (!canRead()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_READABLE;
			}
			XMLUtil.setAttributeNS(_xsw, ns, ATTRIBUTE_STATUS, "" + status);
		}

		@Override
		public String toText() {

			return toText(0);
		}

		private String toText(int _depth) {

			StringBuilder sb;

			sb = new StringBuilder(128);

			// Same content as toJson, one "name: value" line each at _depth, ending with the
			// status derived from the construction-time flags.
			if (null != getAbsolutePath()) {
				sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_ABSOLUTE_PATH).append(": ").append(getAbsolutePath()).append("\n");
			}
			if (null != getCanonicalPath()) {
				sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_CANONICAL_PATH).append(": ").append(getCanonicalPath()).append("\n");
			}
			if (null != getFile()) {
				sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_EXISTS).append(": ").append(getFile().exists()).append("\n");
				if (getFile().exists()) {
					sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_ISDIRECTORY).append(": ").append(getFile().isDirectory()).append("\n");
					sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_CANREAD).append(": ").append(getFile().canRead()).append("\n");
				}
			}
			String status = ATTRIBUTE_STATUS_VALUE_ACCEPTED;
			if (!exists()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_EXISTING;
			} else if (!isDirectory()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_DIRECTORY;
			} else if (!canRead()) {
				status = ATTRIBUTE_STATUS_VALUE_NOT_READABLE;
			}
			sb.append(StringUtil.getSpaces(_depth)).append(ATTRIBUTE_STATUS).append(": ").append(status).append("\n");
			return sb.toString();
		}

		/*****************************************************************************************************************
		 * Boilerplate support.
		 * 
		 ****************************************************************************************************************/
		@Override
		public StringBuilder buildString(StringBuilder _sb, int _depth) {

			StringUtil.toString(_sb, "File", getAbsolutePath(), _depth);
			if (!getAbsolutePath().equals(getAbsolutePath())) {
				StringUtil.toString(_sb, "Canonical path", getCanonicalPath(), _depth);
			}
            // These three lines report the construction-time flags, not a fresh file-system check.
            StringUtil.toString(_sb, "Exists", exists(), true, _depth);
            StringUtil.toString(_sb, "Directory", isDirectory(), true, _depth);
            StringUtil.toString(_sb, "Readable", canRead(), true, _depth);

			return _sb;
		}

		@Override
		public final String toString() {

			// Starts a fresh 512-character builder at depth 0.
			return buildString(new StringBuilder(512), 0).toString();
		}
	}

	/*****************************************************************************************************************
	 * Internal managements.
	 * 
	 ****************************************************************************************************************/
	public static enum ConfigurationSource {
		/**
		 * INVALID when nothing was accepted, EXTERNAL for the external context directory, INTERNAL
		 * for the webapp path.
		 */
		INVALID, EXTERNAL, INTERNAL
	}
	
	/*****************************************************************************************************************
	 * XML constants.
	 * 
	 ****************************************************************************************************************/

	private static final String ELEMENT_CONFIGURATION_LOCATOR = "ConfigurationLocator";

	/**
	 * These names are shared by the JSON members, XML elements and text labels of the outer
	 * locator.
	 */
	private static final String ELEMENT_ACCEPTED_LOCATION = "AcceptedLocation";
	private static final String ELEMENT_SEARCHPATH = "SearchPath";
	/**
	 * Each strategy's result takes one of the three values below, chosen by its position relative
	 * to the accepted strategy.
	 */
	private static final String ATTRIBUTE_RESULT = "result";
	private static final String ATTRIBUTE_RESULT_VALUE_IGNORED = "ignored";
	private static final String ATTRIBUTE_RESULT_VALUE_ACCEPTED = "accepted";
	private static final String ATTRIBUTE_RESULT_VALUE_FAILED = "failed";

	/**
	 * Reason is the element or label holding a failed strategy's locator details; reason "notset"
	 * stands in when that strategy has no locator.
	 */
	private static final String ELEMENT_REASON = "Reason";
	private static final String ATTRIBUTE_REASON = "reason";
	private static final String ATTRIBUTE_REASON_VALUE_NOTSET = "notset";
}
