/*
 * Describes a document belonging to a kvp id, built from given values, from an XML element's
 * attributes or from a database row. getFileName derives the local file name. isDownloaded and
 * delete both use that name to find the copy in the app's private files directory, while save and
 * delete reach the database through the TicketDatabase singleton.
 */
package unnamed;

import android.database.Cursor;

import java.io.File;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class KvpDocument extends BaseRequest
{
	private int id = 0;
	private Date docDate = new Date();
	private String docName = "";
	private String docType = "";
	private int kvpId = 0;

	public KvpDocument(int kvpId, String documentName, String documentType)
	{
		super();
		this.docName = documentName;
		this.docType = documentType;
		this.docDate = new Date();
		this.kvpId = kvpId;
	}

	public KvpDocument(int kvpId, Node n)
	{
		this.kvpId = kvpId;
		parseFromXml(n);
	}

	public KvpDocument(Cursor cur)
	{
		id = cur.getInt(cur.getColumnIndex("id"));
		kvpId = cur.getInt(cur.getColumnIndex("kvp"));
		docName = cur.getString(cur.getColumnIndex("docname"));
		docType = cur.getString(cur.getColumnIndex("doctype"));
		String dateString = cur.getString(cur.getColumnIndex("docdate"));
		// The stored date text goes through DateUtil.parseXmlDate, the same parser used for the
		// XML date attribute.
		docDate = DateUtil.parseXmlDate(dateString).getTime();
	}
	
	public String getFileName()
	{
		// The name is the kvp id padded to width 5, an underscore, the document name with spaces
		// turned into underscores, a dot and the type, so a document named Plan A of type pdf ends
		// in _Plan_A.pdf.
		String fileName = PhoneFormat.padLeft(kvpId, 5) + "_" + docName.replaceAll(" ",
				"_") + "." + docType;						
		return fileName;		
	}

	public void parseFromXml(Node node)
	{
		NamedNodeMap attributes = node.getAttributes();
		// A missing name or type attribute becomes an empty string; the date attribute is read
		// without such a default.
		docName = attributes.getNamedItem("name") == null ? "" : attributes.getNamedItem("name").getNodeValue();
		docType = attributes.getNamedItem("type") == null ? "" : attributes.getNamedItem("type").getNodeValue();	
		docDate = DateUtil.parseXmlDate(attributes.getNamedItem("date").getNodeValue()).getTime();
	}
	
	public void delete(boolean deleteFromDatabase)
	{
		if(deleteFromDatabase)
		{
			TicketDatabase ticketDb = TicketDatabase.getInstance(TicketNavigator.getContext());
			ticketDb.deleteDocument(this);
		}
		// The local file is removed whether or not the database row was deleted.
		TicketNavigator.getContext().deleteFile(getFileName());
	}

	public int getId()
	{
		return id;
	}

	public String getDocName()
	{
		return docName;
	}

	public String getDocType()
	{
		return docType;
	}

	public Date getDocDate()
	{
		return docDate;
	}

	public boolean isDownloaded()
	{
		File filesDir = TicketNavigator.getContext().getFilesDir();
		File file = new File(filesDir.getAbsolutePath()+"/"+this.getFileName());		
		return file.exists();
	}

	@Override
	public String getElementName()
	{
		return "";
	}

	public void save()
	{
		TicketDatabase ticketDb = TicketDatabase.getInstance(TicketNavigator.getContext());
		ticketDb.storeDocument(this, true);
	}

	public int getKvpId()
	{
		return this.kvpId;
	}
}
