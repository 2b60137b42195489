/*
 * Built from a response node, which the constructor walks in one pass; fields start empty or null
 * and keep those defaults when their element is missing.
 */
package unnamed;

import org.w3c.dom.Node;

/** Answer of the price request: price, unit, validity, tariff note and open selections. */
public class PriceQuote {
	private String price = "";
	private String unit = "";
	private String validFromXml = "";
	private String tariffNote = "";
	private ParamSelectionRequest selection = null;
	private PriceChoice priceChoice = null;

	public PriceQuote(Node step) {
		parse(step);
	}

	/**
	 * Scans children in document order, and a later element of the same name overwrites an earlier
	 * one; only unmatched element children are searched recursively, so named elements are found
	 * at any depth but matched ones are not looked into.
	 */
	private void parse(Node node) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("preis"))
				price = XmlHelper.getNodeText(n);
			else if (name.equals("waehrung") || name.equals("einheit"))
				unit = XmlHelper.getNodeText(n);
			else if (name.equals("gueltigAb"))
				validFromXml = XmlHelper.getNodeText(n);
			else if (name.equals("tarifHinweis"))
				tariffNote = XmlHelper.getNodeText(n);
			else if (name.equals("auswahl"))
				selection = new ParamSelectionRequest(n);
			else if (name.equals("gewaehlt")) {
				// Each gewaehlt element replaces the whole choice, so parameters it does not list
				// stay -1.
				priceChoice = new PriceChoice();
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeType() != Node.ELEMENT_NODE)
						continue;
					// Text nodes between elements are skipped above; element text must be an
					// integer after trimming, or the NumberFormatException propagates out of the
					// constructor.
					int v = Integer.parseInt(XmlHelper.getNodeText(c).trim());
					String p = c.getNodeName();
					if (p.equals("area")) priceChoice.area = v;
					else if (p.equals("time")) priceChoice.time = v;
					else if (p.equals("user")) priceChoice.user = v;
					else if (p.equals("qual")) priceChoice.qual = v;
					else if (p.equals("comf")) priceChoice.comf = v;
				}
			} else if (n.getNodeType() == Node.ELEMENT_NODE && n.hasChildNodes())
				parse(n);
		}
	}

	public String getPrice() { return price; }
	public String getUnit() { return unit; }
	public String getValidFromXml() { return validFromXml; }
	public String getTariffNote() { return tariffNote; }
	public ParamSelectionRequest getSelection() { return selection; }
	public PriceChoice getPriceChoice() { return priceChoice; }
}
