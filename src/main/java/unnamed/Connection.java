/*
 * Holds one connection, written as the element "verbindung": a title, an ordered list of
 * RouteSegment objects, an optional ProductParameter and two Calendar values for the earlier and
 * the later trip. The Node constructor fills these fields through parseXml. toXml writes them back
 * between prefixXml and suffixXml, and each segment serialises itself.
 */
package unnamed;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Connection extends BaseRequest {
	private String title = "";
	private Place start = new Place();
	private Place end = new Place();
	private Calendar earlierDeparture = null;
	private Calendar laterDeparture = null;
	private String info = "";
	private ProductParameter product = null;
	/**
	 * Stays null until parseXml meets a "teilstrecken" element, and toXml iterates it directly, so
	 * a Connection must have parsed one before it is serialised.
	 */
	private Vector segments = null;
	
	public Connection()
	{
		super();
	}
	
	public Connection(Node data)
	{
		super();
		parseXml(data);
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Output order is fixed: title, the segments in list order inside teilstrecken, the product
	 * text only when a product was parsed, then both timestamps formatted by DateUtil.
	 */
	public String toXml(boolean locationOnly) {
		String res = prefixXml();
			
		res += "<titel>" + title + "</titel>";
		
		res += "<teilstrecken>";
		for (Iterator it = segments.iterator(); it.hasNext(); ) 
		{
			RouteSegment req = (RouteSegment)it.next();
			res += req.toXml(false);
		}
		res += "</teilstrecken>";
		
		if (product != null)
			res += product.getDisplayText(false);
		
		res += "<datumZeitFruehereFahrt>" + DateUtil.formatXmlDateTime(earlierDeparture) + "</datumZeitFruehereFahrt>";
		res += "<datumZeitSpaetereFahrt>" + DateUtil.formatXmlDateTime(laterDeparture) + "</datumZeitSpaetereFahrt>";
		
		res += suffixXml();
		
		return res;
	}

	/**
	 * Only direct children are matched, by exact tag name, and in any order. Unknown tags are
	 * ignored, and a repeated tag overwrites the earlier value.
	 */
	public void parseXml(Node data) {
		NodeList children = data.getChildNodes();
		for (int k = 0; k < children.getLength(); k++)
		{
			Node child = children.item(k);
			
			if (child.getNodeName().compareTo("titel") == 0)
				title = child.getFirstChild().getNodeValue();
			else if (child.getNodeName().compareTo("teilstrecken") == 0)
			{
				segments = new Vector();
				// Each child node of teilstrecken becomes one RouteSegment in document order, with
				// no filter on node name. A second teilstrecken element replaces the whole list.
				for (int j = 0; j < child.getChildNodes().getLength(); j++)
				{
					segments.add(new RouteSegment(child.getChildNodes().item(j)));
				}
			}
			else if (child.getNodeName().compareTo("produktParameter") == 0)
			{
				product = new ProductParameter(child);
			}
			else if (child.getNodeName().compareTo("datumZeitFruehereFahrt") == 0)
				earlierDeparture = DateUtil.parseXmlDate(child.getFirstChild().getNodeValue());
			else if (child.getNodeName().compareTo("datumZeitSpaetereFahrt") == 0)
				laterDeparture = DateUtil.parseXmlDate(child.getFirstChild().getNodeValue());
		}
	}

	public Calendar getEarlierDeparture() {
		return earlierDeparture;
	}

	public Calendar getLaterDeparture() {
		return laterDeparture;
	}
	
	public ProductParameter getProduct() {
		return product;
	}

	public Vector getSegments() {
		return segments;
	}

	@Override
	public String getElementName() {
		return "verbindung";
	}
}
