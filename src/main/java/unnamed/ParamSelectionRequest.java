/*
 * Reads a selection request from a DOM element. Each child named title, hint, filter or param
 * supplies its first child's node value, and param is mapped to a number by parseParam. Other
 * names are skipped, and a repeated name overwrites the earlier one.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamSelectionRequest {
	private final String requestType = "ParamSelectionRequest";

	private String title = "";
	private String hint = "";
	private String filter = "";
	private int param = -1;

	public ParamSelectionRequest(Node node) {
		NodeList nodelist = node.getChildNodes();
		int i = 0;
		do {
			if (i >= nodelist.getLength()) {
				break;
			}
			Node node1 = nodelist.item(i);
			String s = node1.getNodeName();
			if (s.compareTo("title") == 0) {
				// An element with no child makes item(0) null and the call throw, which resets
				// title, and hint below, to "".
				try {
					node1 = node1.getChildNodes().item(0);
					s = node1.getNodeValue();
					title = s;
				} catch (Exception exception) {
					title = "";
				}
			} else if (s.compareTo("hint") == 0) {
				try {
					node1 = node1.getChildNodes().item(0);
					s = node1.getNodeValue();
					hint = s;
				} catch (Exception exception1) {
					hint = "";
				}
			} else if (s.compareTo("filter") == 0) {
				// Unlike title and hint, an empty filter or param element lets the exception leave
				// the constructor.
				node1 = node1.getChildNodes().item(0);
				s = node1.getNodeValue();
				filter = s;
			} else if (s.compareTo("param") == 0) {
				node1 = node1.getChildNodes().item(0);
				s = node1.getNodeValue();
				param = parseParam(s);
			}
			i++;
		} while (true);
	}

	/**
	 * Maps a name to its code, for example "area" to 1; an unknown name gives -1, the field's
	 * default.
	 */
	public static int parseParam(String s) {
		int i = -1;
		if (s.compareTo("time") == 0) {
			i = 2;
		} else if (s.compareTo("area") == 0) {
			i = 1;
		} else if (s.compareTo("user") == 0) {
			i = 3;
		} else if (s.compareTo("comf") == 0) {
			i = 4;
		} else if (s.compareTo("qual") == 0) {
			i = 5;
		} else if (s.compareTo("ts") == 0) {
			i = 0;
		}
		return i;
	}

	public String getTitle() {
		return title;
	}

	public String getHint() {
		return hint;
	}

	public String getFilter() {
		return filter;
	}

	public int getParam() {
		return param;
	}

}
