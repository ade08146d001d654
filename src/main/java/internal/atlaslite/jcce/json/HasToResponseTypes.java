package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;

/**
 * An object that can be rendered as any HTTP response type: JSON, an XML stream or plain text.
 */
public interface HasToResponseTypes extends HasToJson, HasToXmlStream, HasToText
{
}
