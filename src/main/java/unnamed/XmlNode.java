/*
 * Holds an element name, optional text, ordered attribute pairs and child elements. The tree is
 * filled either by hand through the constructors and adders, or by parse, which walks a parsed DOM
 * tree recursively through fromNode. toString writes the tree back as XML text, escaping text and
 * attribute values, so a parsed tree can be written out again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Small XML element with attributes, text and children; toString gives the XML text. */
public class XmlNode {
	private final String name;
	private final String text;
	/**
	 * Key/value pairs in insertion order; a repeated key is kept twice and written twice.
	 */
	private final List<String[]> attributes = new ArrayList<String[]>();
	private final List<XmlNode> children = new ArrayList<XmlNode>();

	public XmlNode(String name) {
		this(name, null);
	}

	public XmlNode(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public void addAttribute(String key, String value) {
		attributes.add(new String[] { key, value });
	}

	public void addChild(XmlNode child) {
		if (child != null)
			children.add(child);
	}

	/** Builds the element tree from XML text; null if it cannot be parsed. */
	public static XmlNode parse(String xml) {
		// Null or empty input returns null without calling the parser; a null from the parser also
		// passes through as null.
		Node n = xml == null || xml.length() == 0 ? null : XmlParser.parseXml(xml);
		return n == null ? null : fromNode(n);
	}

	private static XmlNode fromNode(Node n) {
		StringBuffer txt = new StringBuffer();
		List<XmlNode> kids = new ArrayList<XmlNode>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				kids.add(fromNode(c));
			else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				txt.append(c.getNodeValue());
		}
		// Text is kept only for a leaf: for <a>x<b/>y</a> the node a gets child b and no text, so
		// x and y are dropped, while whitespace-only text of a leaf is kept.
		XmlNode e = new XmlNode(n.getNodeName(), kids.isEmpty() && txt.length() > 0 ? txt.toString() : null);
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++)
			e.addAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		e.children.addAll(kids);
		return e;
	}

	private static String esc(String s) {
		// & is replaced first so the entities added after it are not escaped again: a<b becomes
		// a&lt;b, not a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("<").append(name);
		for (String[] a : attributes)
			b.append(' ').append(a[0]).append("=\"").append(esc(a[1] == null ? "" : a[1])).append('"');
		// Only null text with no children gives <name/>; an empty, non-null text gives
		// <name></name>.
		if (text == null && children.isEmpty())
			return b.append("/>").toString();
		b.append('>');
		if (text != null)
			b.append(esc(text));
		for (XmlNode c : children)
			b.append(c.toString());
		return b.append("</").append(name).append('>').toString();
	}
}
