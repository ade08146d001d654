package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLStreamWriterWrapper;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A class that represents a response to a request.
 *
 */
public class OSPResponse implements HasToResponseTypes, HasHttpStatus, HasBuildString, HasLoggableName
{
	// Static Constants

	/**
	 * The tag name.
	 */
	private static final String TAG_NAME = "OSPResponse";

	/**
	 * The attribute indicating the command name related to the response.
	 */
	private static final String ATTR_CMD = "cmd";

	/**
	 * The attribute indicating the status for the response.
	 */
	private static final String ATTR_STATUS = "status";

	/**
	 * The error message attribute.
	 */
	private static final String ATTR_MESSAGE = "message";


	// Static Enumerations

	/**
	 * Response status
	 */
	public enum Status implements XMLEnum<Status>
	{
		/**
		 * The status for success.
		 */
		SUCCESS("success")
		,
		/**
		 * The status for failed.
		 */
		FAILURE("failure");

		// Fields

		/**
		 * The XML value.
		 */
		private final String m_xmlValue;

		// Methods

		/**
		 * Constructor
		 *
		 * @param xmlValue The XML value to assign to the enumeration instance.
		 */
		Status(String xmlValue)
		{
			m_xmlValue = xmlValue;
		}

		/**
		 * Maps xmlValue to a Status value.
		 *
		 * @param xmlValue XML representation of the status.
		 * @return the object representation of the status or this value for no match.
		 */
		@Override
		public Status fromXml(String xmlValue)
		{
			// Starts from the receiver, so a value that matches no constant falls back to the
			// constant fromXml was called on rather than to null. For example,
			// SUCCESS.fromXml("bogus") yields SUCCESS.
			Status result = this;

			for (Status value : values())
			{
				// The match ignores case, so "FAILURE" and "Failure" both map to FAILURE.
				// equalsIgnoreCase returns false for a null argument, so null never matches and
				// also falls back to the receiver.
				if (value.toXml().equalsIgnoreCase(xmlValue))
				{
					result = value;
					break;
				}
			}

			return result;
		}

		/**
		 * Gets the xmlValue for the enumeration.
		 *
		 * @return the XML equivalent of the enumeration.
		 */
		@Override
		public String toXml()
		{
			return m_xmlValue;
		}


		/**
		 * Gets the values.
		 *
		 * @return The list of values.
		 */
		@Override
		public Status[] enumValues()
		{
			return values();
		}
	}


	// Static Methods

	/**
	 * Creates a success message.
	 *
	 * @param message The message to return.
	 * @return The object to use to output a success response message.
	 */
	public static HasToResponseTypes newSuccessMessage(String message)
	{
		// The returned object writes only a message field or attribute. It opens no object or
		// element of its own, so its output goes into whatever object or element is currently
		// open.
		return new SuccessMessage(message);
	}

	// Fields

	/**
	 * The HTTP status code.
	 */
	private final int m_httpStatusCode;

	/**
	 * The name of the operation being processed.
	 */
	private final String m_operationName;

	/**
	 * The status of the response
	 */
	private final Status m_status;

	/**
	 * The error message.
	 */
	private final String m_errorMsg;

	/**
	 * The response content.
	 */
	private final Collection<? extends HasToResponseTypes> m_content;


	// Methods

	/**
	 * Creates a new OESPResponse from the specified operation name.
	 *
	 * @param operationName the operation name.
	 *
	 */
	public OSPResponse(String operationName)
	{
		// No content, SUCCESS status and HTTP 200, reached through the collection constructor.
		this(operationName, Collections.emptyList());
	}

	/**
	 * Creates a new OESPResponse from the specified operation name with the
	 * given content.
	 *
	 * @param operationName the operation name.
	 * @param content an object to represent the content
	 *
	 */
	public OSPResponse(String operationName, HasToResponseTypes content)
	{
		// The single item is wrapped as a one-element collection. The main constructor then copies
		// it into a list of its own.
		this(operationName, Collections.singleton(content));
	}

	/**
	 * Creates a new OESPResponse from the specified operation name with the
	 * given content.
	 *
	 * @param operationName the operation name.
	 * @param content Collection of objects to represent the content
	 *
	 */
	public OSPResponse(String operationName, Collection<? extends HasToResponseTypes> content)
	{
		// A success response never carries an error message, and its HTTP code is 200.
		this(operationName, Status.SUCCESS, null, content, 200);
	}

	/**
	 * Creates a new OESPResponse from the specified operation name with a
	 * http status code of 400. Sets the status to failed.
	 *
	 * @param operationName the operation name.
	 * @param errorMessage the error message.
	 */
	public OSPResponse(String operationName, String errorMessage)
	{
		// When no code is given, a failure response uses HTTP 400.
		this(operationName, errorMessage, 400);
	}


	/**
	 * Creates a new OESPResponse from the specified operation name with the given HTTP status code.
	 * Sets the status to failed.
	 *
	 * @param operationName the operation name.
	 * @param errorMessage the error message.
	 * @param status The http status code.
	 */
	public OSPResponse(String operationName, String errorMessage, int status)
	{
		// Because errorMessage is a String, overload resolution picks the protected (String,
		// Status, String, int) constructor, not the content overload. The content is therefore
		// empty.
		this(operationName, Status.FAILURE, errorMessage, status);
	}

	/**
	 * Creates a new OESPResponse from the specified operation name with a
	 * http status code corresponding to a CoreRequestException. Sets the status to failed.
	 *
	 * @param operationName the operation name.
	 * @param e the core request exception.
	 */
	public OSPResponse(String operationName, CoreRequestException e)
	{
		// The HTTP code comes from the exception instead of the fixed 400, and the message is its
		// localized form.
		this(operationName, Status.FAILURE, e.getLocalizedMessage(), e.getHttpStatus());
	}

	/**
	 * Creates a new OESPResponse from the specified operation name
	 * and the optional parameter.
	 *
	 * @param operationName the operation name.
	 * @param status The status.
	 * @param content HasToResponseTypes.
	 * @param httpStatusCode the http status code
	 */
	public OSPResponse(String operationName, Status status, HasToResponseTypes content, int httpStatusCode)
	{
		this(operationName, status, Collections.singleton(content), httpStatusCode);
	}

	/**
	 * Creates a new OESPResponse from the specified operation name
	 * and a collection of objects to represent the content
	 *
	 * @param operationName the operation name.
	 * @param status The status.
	 * @param content Collection of objects to represent the content
	 * @param httpStatusCode the http status code
	 */
	public OSPResponse(String operationName, Status status, Collection<? extends HasToResponseTypes> content, int httpStatusCode)
	{
		this(operationName, status, null, content, httpStatusCode);
	}

	/**
	 * Creates a new OESPResponse from the specified operation name,
	 * status, error message and the given HTTP code.
	 *
	 * @param operationName the operation name.
	 * @param status The status.
	 * @param errorMsg the error message.
	 * @param httpStatusCode The http status code.
	 */
	protected OSPResponse(String operationName, Status status, String errorMsg, int httpStatusCode)
	{
		// A failure built this way has no content, only the message.
		this(operationName, status, errorMsg, Collections.emptyList(), httpStatusCode);
	}

	/**
	 * Creates a new OESPResponse from the specified operation name,
	 * status, error message, collection of objects to represent the content and the given HTTP code.
	 *
	 * @param operationName the operation name.
	 * @param status The status.
	 * @param errorMsg the error message.
	 * @param content Collection of objects to represent the content
	 * @param httpStatusCode The http status code.
	 */
	protected OSPResponse(String operationName, Status status, String errorMsg, Collection<? extends HasToResponseTypes> content, int httpStatusCode)
	{
		m_httpStatusCode = httpStatusCode;
		m_operationName = operationName;
		m_status = status;
		m_errorMsg = errorMsg;

		// Non-empty input is copied into a new ArrayList, so later changes to the caller's
		// collection do not alter this response. Empty input shares the immutable empty list.
		if (!CollectionUtil.isEmpty(content))
		{
			m_content = new ArrayList<>(content);
		}
		else
		{
			m_content = Collections.emptyList();
		}
	}

	/**
	 * Gets Http Status.
	 *
	 * @return the http status
	 */
	@Override
	public int getHttpStatus()
	{
		return m_httpStatusCode;
	}

	/**
	 * Gets Operation Name.
	 *
	 * @return the operation name
	 */
	public String getOperationName()
	{
		return m_operationName;
	}

	/**
	 * Gets Status.
	 *
	 * @return the status
	 */
	public Status getStatus()
	{
		return m_status;
	}

	/**
	 * Gets Error Message.
	 *
	 * @return the error message
	 */
	public String getErrorMsg()
	{
		return m_errorMsg;
	}

	/**
	 * Get the Collection of Objects that represent the content.
	 *
	 * @return the content
	 */
	public Collection<? extends HasToResponseTypes>getContent()
	{
		return m_content;
	}

	/**
	 * Create the Text representation for the OSPResponse object.
	 *
	 * @return String containing the text representation for the OSPResponse object.
	 */
	@Override
	public String toText()
	{
		// Content takes priority. When there is any, neither the error message nor the status
		// appears in the text.
		if (!CollectionUtil.isEmpty(getContent()))
		{
			StringBuilder textRep = new StringBuilder();
			boolean first = true;

			for (HasToResponseTypes responseType : getContent())
			{
				HasToText content = responseType;
				// Items are separated by ';'. A newline goes before each separator unless
				// StringUtil.terminatedByCrLf reports that the text so far already ends in a line
				// break. For example, items "a" and "b" give "a\n;b".
				if (!first)
				{
					if (!StringUtil.terminatedByCrLf(textRep))
					{
						textRep.append("\n");
					}
					textRep.append(';');
				}
				else
				{
					first = false;
				}

				if (content instanceof HasToText)
				{
					textRep.append(content.toText());
				}
				else
				{
					textRep.append(content.toString());
				}
			}

			return textRep.toString();
		}
		else
		{
			// Without content, a defined error message wins. Otherwise the result is the enum
			// constant's name, such as "SUCCESS", and not its XML value "success", since Status
			// does not override toString.
			if (StringUtil.isDefined(getErrorMsg()))
				return getErrorMsg();
			else
				return getStatus().toString();
		}
	}

	/**
	 * The subclass implementation of this method is responsible for generating the content for the JSON.
	 *
	 * @param jsonHandler The object to use for generating JSON objects.
	 * @throws IOException If unable to write data to the stream.
	 */
	protected void createJson(JSONHandler jsonHandler) throws IOException
	{
		// Content items write into this same JSON object after these three fields. An override
		// that does not call this method leaves out cmd, status and message.
		JSONUtils.value(jsonHandler, ATTR_CMD, getOperationName());
		JSONUtils.value(jsonHandler, ATTR_STATUS, getStatus());
		JSONUtils.value(jsonHandler, ATTR_MESSAGE, getErrorMsg());
		for (HasToResponseTypes obj : getContent())
		{
			obj.toJson(jsonHandler);
		}
	}

	/**
	 * This is a final method which should not be overridden.  Most subclasses
	 * will want to override {@link OSPResponse#createJson(JSONHandler)}.
	 *
	 * @param jsonHandler The object to use for generating JSON objects.
	 * @throws IOException If unable to write data to the stream.
	 */
	@Override
	public final void toJson(JSONHandler jsonHandler) throws IOException
	{
		// Final, so the enclosing braces are always written here. Subclasses can only add fields
		// between them through createJson.
		jsonHandler.startObject();

		createJson(jsonHandler);

		jsonHandler.endObject();
	}

	/**
	 * The subclass implementation of this method is responsible for generating the content for the Xml.
	 *
	 * @param out The writer to use for writing the XML packets.
	 * @throws XMLStreamException If unable to write data to the stream.
	 */
	protected void createXml(XMLStreamWriter out) throws XMLStreamException
	{
		// StAX attributes must follow the start tag before any child is written, so these come
		// ahead of the content. A content item that writes attributes, such as SuccessMessage,
		// puts them on the OSPResponse element itself.
		XMLUtil.setAttributeNS(out, Namespace.NULL, ATTR_CMD, getOperationName());
		XMLUtil.setAttributeNS(out, Namespace.NULL, ATTR_STATUS, getStatus());
		XMLUtil.setAttributeNS(out, Namespace.NULL, ATTR_MESSAGE, getErrorMsg());
		for (HasToResponseTypes obj : getContent())
		{
			obj.toXml(out);
		}
	}

	/**
	 * This is a final method which should not be overridden.  Most subclasses
	 * will want to override {@link OSPResponse#createXml(XMLStreamWriter)}.
	 *
	 * @param out The writer to use for writing the XML packets.
	 * @throws XMLStreamException If unable to write data to the stream.
	 */
	@Override
	public final void toXml(XMLStreamWriter out) throws XMLStreamException
	{
		// All writing goes through the wrapper. A writeEndDocument call from a subclass or content
		// item is then ignored and cannot end the document while this element is still open.
		DelayCloseWriter delayCloseWriter = new DelayCloseWriter(out);
		XMLUtil.startElementNS(delayCloseWriter, Namespace.NULL, TAG_NAME);
		createXml(delayCloseWriter);
		XMLUtil.endElementNS(delayCloseWriter);
	}

	/**
	 * Create the cmd and status and message for the OSPResponse object.
	 *
	 * @return String containing the cmd and status and message for the OSPResponse object.
	 */
	@Override
	public String getLoggableName()
	{
		// The format is operation=STATUS. ";message" is added only when an error message is
		// defined, for example "login=FAILURE;Bad password".
		StringBuilder name = new StringBuilder();

		name.append(getOperationName());
		name.append('=');
		name.append(getStatus());

		if (StringUtil.isDefined(getErrorMsg()))
		{
			name.append(';');
			name.append(getErrorMsg());
		}

		return name.toString();
	}

	/**
	 * Appends a string representation of this object to the specified string
	 * builder with optional left indentation using simple class notation.
	 *
	 * @see #toString()
	 *
	 * @param sb The string builder to be changed.
	 * @param indent The number of levels to indent.
	 * @return The specified string builder.
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringUtil.toStringSimpleClass(sb, this, indent);

		StringUtil.toString(sb, "Status", getHttpStatus(), indent + 1);
		StringUtil.toString(sb, "Operation", getOperationName(), indent + 1);
		StringUtil.toString(sb, "Status", getStatus(), indent + 1);
		StringUtil.toString(sb, "Error", getErrorMsg(), indent + 1);

		// The Content heading is written only when there is at least one item. Items are indented
		// one level deeper than the heading.
		if (!getContent().isEmpty())
		{
			sb.append(StringUtil.getSpaces(indent + 1)).append("Content:\n");

			for (HasToResponseTypes content : getContent())
			{
				if (content instanceof HasBuildString)
				{
					StringUtil.toString(sb, (HasBuildString)content, indent + 2);
				}
				else
				{
					// An item that cannot describe itself gets a placeholder "Response" entry, not
					// its toString output.
					StringUtil.toString(sb, "Response", true, indent + 2);
				}
			}
		}

		return sb;
	}


	/**
	 * Gets a string representation of this object.
	 *
	 * @return The string.
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		buildString(sb, 0);
		return sb.toString();
	}


	// Inner Classes

	/**
	 * A simple class to return a success message.
	 */
	private static class SuccessMessage implements HasToResponseTypes
	{
		// Fields

		/**
		 * The message to return.
		 */
		private final String m_msg;

		// Methods

		/**
		 * Constructor
		 *
		 * @param msg The message to output.
		 */
		SuccessMessage(String msg)
		{
			m_msg = msg;
		}

		/**
		 * Gives the message to output.
		 *
		 * @return The message to output.
		 */
		protected String getMsg()
		{
			return m_msg;
		}


		@Override
		public void toJson(JSONHandler jsonHandler) throws IOException
		{
			JSONUtils.value(jsonHandler, ATTR_MESSAGE, getMsg());
		}


		@Override
		public void toXml(XMLStreamWriter out) throws XMLStreamException
		{
			XMLUtil.setAttributeNS(out, Namespace.NULL, ATTR_MESSAGE, getMsg());
		}


		@Override
		public String toText()
		{
			return getMsg();
		}
	}


	/**
	 * A largely pass-through implementation that does not close the output
	 * stream writer with the assumption that completion will be managed
	 * externally.
	 */
	private static class DelayCloseWriter extends XMLStreamWriterWrapper
	{
		// Methods

		private DelayCloseWriter(XMLStreamWriter out)
		{
			super(out);
		}


		/**
		 * Only this call is swallowed; every other call passes through to the wrapped writer.
		 * Ending the document stays with whoever owns the underlying writer.
		 */
		@Override
		public void writeEndDocument() throws XMLStreamException
		{
			// no operation.
		}
	}
}
