/*
 * Parses a route element from its direct children into title, detail, vias, pv text and an
 * optional nested ProductParameter.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RouteInfo extends BaseRequest {

	private String title = "";
	private String detail = "";
	private String vias = "";
	private String pv = "";
	
	private ProductParameter produktParameter = null;

	public RouteInfo(Node node)
	{
		parseNode(node);
	}

	public String getDetail() {
		return detail;
	}
	
	/**
	 * extrahiert alle selbst interpretierbaren Textelemente sowie Subnodes
	 * @param node Node
	 */
	protected void parseNode(Node node) {

		// title and detail need text content, while vias and pv stay empty when their element has
		// no child. A later duplicate child overwrites an earlier one.
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node current = list.item(i);
			if (current.getNodeName().compareTo("title") == 0) {
				title = current.getFirstChild().getNodeValue();
			} else if (current.getNodeName().compareTo("detail") == 0) {
				detail = current.getFirstChild().getNodeValue();
			} else if (current.getNodeName().compareTo("vias") == 0) {
				if (current.getFirstChild() != null) {
					vias = current.getFirstChild().getNodeValue();
				}
			}
			else if (current.getNodeName().compareTo("produktParameter") == 0) {
				// This stays null when the route has no produktParameter child, so the result of
				// getProductParameter has to be checked.
				produktParameter = new ProductParameter(current);
			}
			else if ((current.getNodeName().compareTo("pv") == 0) && (current.getFirstChild() != null)) {
				pv = current.getFirstChild().getNodeValue();
			}
		}
	}

	public String getVias() {
		return vias;
	}
	public String getPv()
	{
		return pv;
	}
	
    public String getTitle() {
		return title;
	}

	@Override
	public String getElementName() {
		return "route";
	}

	public ProductParameter getProductParameter() {
		return produktParameter;
	}

}
