/*
 * The constructor parses the answer once; order fields start as empty strings and keep them when
 * their element is missing, while permits gets one Permit per berechtigung element, in document
 * order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/** Answer of a ticket purchase: order data and the bought permits. */
public class TicketOrder {
	private String orderId = "";
	private String orderDate = "";
	private String orderMessage = "";
	private final List<Permit> permits = new ArrayList<Permit>();

	public TicketOrder(Node node) {
		parse(node);
	}

	/**
	 * Order fields that appear more than once keep the last value; only unmatched element children
	 * are searched recursively, so a berechtigung nested inside another berechtigung is not
	 * collected.
	 */
	private void parse(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("berechtigung"))
				permits.add(new Permit(n));
			else if (name.equals("auftragsNr"))
				orderId = XmlHelper.getNodeText(n);
			else if (name.equals("auftragsDatum"))
				orderDate = XmlHelper.getNodeText(n);
			else if (name.equals("meldung"))
				orderMessage = XmlHelper.getNodeText(n);
			else if (n.getNodeType() == Node.ELEMENT_NODE && n.hasChildNodes())
				parse(n);
		}
	}

	public String getOrderId() { return orderId; }
	public String getOrderDate() { return orderDate; }
	public String getOrderMessage() { return orderMessage; }
	public List<Permit> getPermits() { return permits; }
}
