/*
 * Represents a stored route record with a kvp id, a type and an XML payload. It is built either
 * from values or from a database Cursor row with the columns id, id_kvp, typ and xml_data.
 * parseStops parses the payload into start and destination Places and, as a side effect, sets the
 * arrival flag that isArrival returns.
 */
package unnamed;

import android.database.Cursor;

import org.w3c.dom.Node;

public class SavedRoute {
	private int id = 0;
	private int kvpId = 0;
	private int type = 0;
	private String xmlData = "";
	/**
	 * Stays true until parseStops reads an ankunft element, so isArrival reflects the payload only
	 * after parseStops has run.
	 */
	private boolean arrival = true;
	
	public SavedRoute(int kvpId, int type, String xmlData)
	{
		super();
		this.kvpId = kvpId;
		this.type = type;
		this.xmlData = xmlData;
	}
	
	public SavedRoute(Cursor cur)
	{
		super();
		id = cur.getInt(cur.getColumnIndex("id"));
		kvpId = cur.getInt(cur.getColumnIndex("id_kvp"));
		type = cur.getInt(cur.getColumnIndex("typ"));
		xmlData = cur.getString(cur.getColumnIndex("xml_data"));
	}

	public int getType() {
		return type;
	}

	public int getKvpId() {
		return kvpId;
	}

	public String getXmlData() {
		return xmlData;
	}
	
	/**
	 * Returns null when the XML does not parse. Otherwise it returns two places [start, ziel], and
	 * an element that is missing leaves an empty Place.
	 */
	public Place[] parseStops()
	{
		Node doc = BaseRequest.parseDocument(xmlData);
		if (doc != null)
		{
			Place[] res = new Place[]{new Place(), new Place()};
			for (int i = 0; i < doc.getChildNodes().getLength(); i++)
			{
				Node nd = doc.getChildNodes().item(i);
				if (nd.getNodeName().compareTo("start") == 0)
					res[0].parseFromXml(nd);
				else if (nd.getNodeName().compareTo("ziel") == 0)
					res[1].parseFromXml(nd);
				else if (nd.getNodeName().compareTo("ankunft") == 0)
					arrival = Boolean.parseBoolean(nd.getTextContent());
			}
			
			return res;
		
		}
		
		return null;
	}

	public boolean isArrival() {
		return arrival;
	}
}
