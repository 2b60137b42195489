/*
 * Stateless static helpers; parse hands the text to XmlParser.parseXml and returns its result
 * unchanged.
 */
package unnamed;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** Turns DOM nodes into XML text and back. */
public class LogFormatter {
	/**
	 * Uses an identity transform that leaves out the XML declaration; any failure returns an empty
	 * string, which callers cannot tell apart from empty output.
	 */
	public static String toXmlString(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static Node parse(String xml) {
		return XmlParser.parseXml(xml);
	}
}
