package unnamed;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Base of the objects that are written to and read from the server's XML. */
public abstract class BaseRequest {
	/** Name of the XML element the object is written as. */
	public abstract String getElementName();

	protected String prefixXml() {
		return "<" + getElementName() + ">";
	}

	protected String suffixXml() {
		return "</" + getElementName() + ">";
	}

	protected String xmlElement(String name, String value) {
		return GlobalUtil.buildXmlElement(name, value, null, null);
	}

	public static Node parseDocument(String xml) {
		return parseXmlNode(xml);
	}

	public static Element parseXmlNode(String xml) {
		// Null or empty text gives null without parsing.
		return xml == null || xml.length() == 0 ? null : XmlParser.parseXml(xml);
	}
}
