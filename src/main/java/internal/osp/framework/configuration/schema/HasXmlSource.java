package internal.osp.framework.configuration.schema;

import org.xml.sax.InputSource;

/**
 * If anything implements {@link HasXmlSource}, then that indicates that it can be
 * created from an XML source.
 *
 */
public interface HasXmlSource
{
	/**
	 * The XML source this object can be created from. The setter below replaces it.
	 */
	public InputSource getXmlSource();
	public void setXmlSource(InputSource xmlSource);
}
