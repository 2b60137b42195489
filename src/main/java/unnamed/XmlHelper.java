package unnamed;

import org.w3c.dom.Node;

public class XmlHelper {
	/** Text content of a node, "" when it has none. */
	public static String getNodeText(Node n) {
		// getTextContent joins the text of all descendants, not just direct text children.
		String s = n == null ? null : n.getTextContent();
		return s == null ? "" : s;
	}
}
