/*
 * Read-only holder for a kvp settings row, built only from a database cursor.
 */
package unnamed;

import android.database.Cursor;

public class KvpInfo
{
	private int kvpId = 0;
	private String name = "";
	private String version = "";
	private String xmlData = "";
	private String registrationUrl = "";
	private String lists = "";

	/**
	 * Private so that instances come only from a cursor.
	 */
	@SuppressWarnings("unused")
	private KvpInfo()
	{
		
	}
	
	public KvpInfo(Cursor cur)
	{
		kvpId=cur.getInt(cur.getColumnIndex("id_kvp"));
		name = cur.getString(cur.getColumnIndex("name"));
		version = cur.getString(cur.getColumnIndex("ver"));
		xmlData = cur.getString(cur.getColumnIndex("xml_data"));
		registrationUrl = cur.getString(cur.getColumnIndex("reg_url"));
		try
		{
			// When the cursor has no lists column, the lookup fails and the caught exception
			// leaves lists empty.
			lists = cur.getString(cur.getColumnIndex("lists"));
		}
		catch (Exception ex) { lists = ""; }
	}

	public int getKvpId()
	{
		return kvpId;
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public String getRegistrationUrl()
	{
		return registrationUrl;
	}

	public String getXmlData()
	{
		return (xmlData);
	}
	
	public String getLists()
	{
		// A NULL column comes back from the cursor as null and is turned into an empty string
		// here.
		if (lists == null) lists = "";
		return lists;
	}
}
