/*
 * Holds one row of the abschnitte table (kvp id, title, XML, aktuell and von values) and builds
 * the SQL text that inserts, selects, deletes or updates it. Select, delete and update identify
 * rows by the xml column rather than by id. String values are quoted with
 * DatabaseUtils.sqlEscapeString, while numbers are concatenated directly.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;

public class Section extends BaseRequest {
	private int sectionId = 0;
	private int kvpId = 0;
	private String title = "";
	private String xml = "";
	private int current = 1;
	private int from = 1;
	
	public Section(int kvpId, String title, String place, String xml, int current, int from) {
		super();
		
		// -1 marks a section that was not read from the database; the Cursor constructor takes the
		// stored id instead.
		sectionId = -1;
		this.kvpId = kvpId;
		this.title = title;
		this.xml = xml;
		this.current = current;
		this.from = from;
	}
	
	public Section(Cursor cur) {
		super();
		sectionId = cur.getInt(cur.getColumnIndex("id"));
		title = cur.getString(cur.getColumnIndex("title"));
		xml = cur.getString(cur.getColumnIndex("xml"));
		current = cur.getInt(cur.getColumnIndex("aktuell"));
		from = cur.getInt(cur.getColumnIndex("von"));
		kvpId = cur.getInt(cur.getColumnIndex("id_kvp"));
	}

	public String getTitle() {
		return title;
	}

	public void setKvpId(int id) {
		kvpId = id;
	}

	@Override
	public String getElementName() {
		return "";
	}

	public void setXml(String content) {
		xml = content;
	}

	public String getXml() {
		return xml;
	}

	public int getCurrent() {
		return current;
	}

	public int getFrom() {
		return from;
	}
	
	public String insertSql()
	{
		// No id column is written, so the row's id is left to the database.
		return "INSERT INTO abschnitte(id_kvp, title, xml, aktuell, von) VALUES (" + kvpId + ", " + DatabaseUtils.sqlEscapeString(getTitle()) + ", " + DatabaseUtils.sqlEscapeString(getXml()) + ", " + current + ", " + from + ")"; 
	}

	public String selectSql()
	{
		return "SELECT * FROM abschnitte WHERE xml = " + DatabaseUtils.sqlEscapeString(getXml());
	}

	public String deleteSql()
	{
		return "DELETE FROM abschnitte WHERE xml = " + DatabaseUtils.sqlEscapeString(getXml());
	}
	
	/**
	 * Only aktuell changes, and every row whose xml equals this section's xml receives the new
	 * value.
	 */
	public String updateSql()
	{
		return "UPDATE abschnitte SET aktuell = " + getCurrent() + " WHERE xml = " + DatabaseUtils.sqlEscapeString(getXml());
	}
}
