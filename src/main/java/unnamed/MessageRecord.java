/*
 * Holds one message with its KVP number, text, timestamp in milliseconds, HTML content and URL. It
 * is built either from a database cursor row or from an XML element.
 */
package unnamed;

import android.database.Cursor;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MessageRecord {

	private String message = "";
	private long timestamp = 0;
	private int kvp = 0;
	
	private String html = "";
	private String url = "";
	
	public MessageRecord(Cursor cWs)
	{
		// Reads the cursor's current row, so the cursor must already be positioned on a row. dt is
		// stored as epoch milliseconds, which getCalendar uses.
		kvp = cWs.getInt(cWs.getColumnIndex("kvp"));
		message = cWs.getString(cWs.getColumnIndex("msg"));
		timestamp = cWs.getLong(cWs.getColumnIndex("dt"));
		html = cWs.getString(cWs.getColumnIndex("html_content"));
		url = cWs.getString(cWs.getColumnIndex("url"));
	}
	
	   public MessageRecord(Node node)
	   {
	   	parseNode(node);
	   }
	
	
	public String getMessage() {
		return message;
	}

	/**
	 * extrahiert alle selbst interpretierbaren Textelemente sowie Subnodes
	 * 
	 * @param node
	 *            Node
	 */
	public void parseNode(Node node) {

		// Each field is read in its own try block. A missing attribute or child, or a number or
		// date that cannot be parsed, leaves that field at its previous value while the others
		// still load.
		node.getChildNodes();
		NamedNodeMap map = node.getAttributes();
	
		try {
			kvp = Integer.parseInt(map.getNamedItem("kvp").getNodeValue());
		} catch (Exception e) {
		}

		try {
			timestamp = DateUtil.parseXmlDate(map.getNamedItem("timeStamp").getNodeValue()).getTimeInMillis(); 
		} catch (Exception e) {
		}

		try {
			// The message is the value of the element's first child, normally its leading text.
			message = node.getFirstChild().getNodeValue();
		} catch (Exception e) {
		}
		
		try {
			html = map.getNamedItem("html").getNodeValue();
		} catch (Exception e) {
		}
		
		try {
			url = map.getNamedItem("url").getNodeValue();
		} catch (Exception e) {
		}
	}

	public Calendar getCalendar() {

		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(timestamp);
		return temp;
	}

	public int getKvp() {
		return kvp;
	}

	public String getHtml() {
		return html;
	}

	public String getUrl() {
		return url;
	}
}
