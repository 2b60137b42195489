/*
 * Holds one form template row, filled either from given values or from a database cursor, and
 * turns it back into an SQL INSERT for a table the caller names. The cursor constructor and
 * buildInsertSql use the same column names. This lets a template read from one table be written
 * into another, with the row id read but left out of the insert.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class FormTemplate extends BaseRequest
{
	private int m_id = 0;
	private int m_KvpId = 0;
	private int m_Typ = 0;
	private String m_DispName = "";
	private String m_Description = "";
	private String m_Version = "";
	private String m_XmlData = "";

	public FormTemplate(int KvpId, int typ, String dispName, String description,  String version)
	{
		// Values built here have no database row yet, so the id is -1; the xml data keeps its
		// empty default until setXmlData is called.
		m_id = -1;
		m_KvpId = KvpId;
		m_Typ = typ;
		m_DispName = dispName;
		m_Description = description;
		m_Version = version;
	}
	
	public FormTemplate(Cursor cur)
	{
		// The cursor must already sit on a row; each column is looked up by its name.
		m_id = cur.getInt(cur.getColumnIndex("id"));
		m_KvpId = cur.getInt(cur.getColumnIndex("id_kvp"));
		m_Typ = cur.getInt(cur.getColumnIndex("typ"));
		m_DispName = cur.getString(cur.getColumnIndex("disp_name"));
		m_Description = cur.getString(cur.getColumnIndex("beschreibung"));
		m_Version = cur.getString(cur.getColumnIndex("ver"));
		m_XmlData = cur.getString(cur.getColumnIndex("xml_data"));
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public String buildInsertSql(String dstTable)
	{
		// Numbers are concatenated as they are, and strings pass through sqlEscapeString, which
		// wraps them in single quotes and doubles any inner quote, so It's becomes 'It''s'; the
		// table name goes in unescaped.
		String sql = "INSERT INTO " + dstTable + "(id_kvp, typ, disp_name, beschreibung, ver, xml_data) VALUES (" + m_KvpId + ", " + m_Typ + ", "
		+ DatabaseUtils.sqlEscapeString(m_DispName) + "," + DatabaseUtils.sqlEscapeString(m_Description) + ","
		+ DatabaseUtils.sqlEscapeString(m_Version) + "," + DatabaseUtils.sqlEscapeString(m_XmlData) + ")"; 
		return sql;
	}

	public void setKvpId(int mKvpId)
	{
		m_KvpId = mKvpId;
	}

	public int getKvpId()
	{
		return m_KvpId;
	}

	public void setType(int mTyp)
	{
		m_Typ = mTyp;
	}

	public void setDisplayName(String mDispName)
	{
		m_DispName = mDispName;
	}

	public int getType()
	{
		return m_Typ;
	}

	public void setDescription(String mDescription)
	{
		m_Description = mDescription;
	}

	public String getDisplayName()
	{
		return m_DispName;
	}

	public void setVersion(String mVersion)
	{
		m_Version = mVersion;
	}

	public String getDescription()
	{
		return m_Description;
	}

	public void setXmlData(String mXmlData)
	{
		m_XmlData = mXmlData;
	}

	public String getVersion()
	{
		return m_Version;
	}

	@Override
	public String getElementName()
	{
		return "";
	}

	public String getXmlData()
	{
		return m_XmlData;
	}


}
