/*
 * Represents an inbox message loaded from a database row, from an XML element or from given
 * values. Every constructor except the empty one ends in setRead. setRead updates the read flag
 * together with its icon and writes the message back through the TicketDatabase singleton, so
 * building a message this way also triggers a database update.
 */
package unnamed;

import android.database.Cursor;

import de.norlalin.htd.android.lib.R;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InboxMessage extends BaseRequest
{
	private int id = 0;
	private Date messageDate = new Date();
	private String title = "";
	private String text = "";
	private int iconResId = R.drawable.ic_post;
	 private boolean read = false;
	public InboxMessage()
	{
		
	}
	
	public InboxMessage(Cursor cur)
	{
		id = cur.getInt(cur.getColumnIndex("id"));
		title = cur.getString(cur.getColumnIndex("title"));
		text = cur.getString(cur.getColumnIndex("msg"));
		messageDate = new Date(cur.getLong(cur.getColumnIndex("mdate")));
		// Only a stored value of 1 counts as read; any other value is unread.
		setRead(cur.getInt(cur.getColumnIndex("gelesen")) == 1);
	}
	
	public InboxMessage(Node messageNode)
	{
		readFromXml(messageNode);
	}

	public InboxMessage(String title, String text, boolean read)
	{
		super();
		this.title = title;
		this.text = text;
		this.messageDate = new Date();
		setRead(read);
	}

	@Override
	public String getElementName()
	{
		return "";
	}

	public int getId()
	{
		return id;
	}
	
	public void readFromXml(Node messageNode)
	{
		// Only direct children named title or text are used, each taking the value of its first
		// child node; other elements are skipped.
		NodeList nodes = messageNode.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if(n.getNodeName().compareTo("title") == 0)
				title = n.getFirstChild().getNodeValue();
			else if(n.getNodeName().compareTo("text") == 0)
				text = n.getFirstChild().getNodeValue();
		}
		// Messages read from XML carry no date or read state here, so they get the current time
		// and start unread.
		messageDate = new Date();
		setRead(false);
	}
	
	
	public void setRead(boolean read)
	{
		this.read = read;
		iconResId = read ? R.drawable.ic_post_offen : R.drawable.ic_post;
		TicketDatabase.getInstance(TicketNavigator.getContext()).updateMitteilung(this);
	}

	public String getTitle()
	{
		return (title);
	}

	public String getText()
	{
		return (text);
	}
	public Date getMessageDate()
	{
		return (messageDate);
	}
	public boolean isRead()
	{
		return (read);
	}

	public int getIconResId()
	{
		return iconResId;
	}
}
