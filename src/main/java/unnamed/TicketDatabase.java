/*
 * Keeps the app's tariff, ticket, favorite, point, message, configuration, document, disruption,
 * section and style data in one SQLite database, reached through the single helper instance that
 * getInstance hands out. Most public methods first call getReadableDatabase or getWritableDatabase
 * and store the handle in the static db field; clearXmlData reads that field, so its caller must
 * set it first. deleteTarifData also deletes files in the app's files directory that belong to a
 * kvp number. Several read paths drop and recreate a table when reading it fails. The schema is
 * built in onCreate and moved forward one version at a time in onUpgrade, and most SQL errors are
 * logged and swallowed, so callers see empty results, false or 0 rather than exceptions.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The constructor is private, so getInstance is the way to obtain the helper. All state lives in
 * static fields shared by every caller.
 */
public final class TicketDatabase extends SQLiteOpenHelper
{
	/**
	 * Cached helper. resetDatabase sets it back to null so that the next getInstance call builds a
	 * new helper.
	 */
	private static TicketDatabase instance = null;
	/**
	 * Shared handle that almost every method overwrites before use. clearXmlData takes no handle
	 * parameter and executes on whatever this field holds.
	 */
	private static SQLiteDatabase db = null;
	
	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade run once for each step
	 * from the stored version to this one. A step without a matching case falls into the default
	 * branch, which rebuilds the ten core tables.
	 */
	private static int version = 6;
	/**
	 * Context used by storeTarif (TariffStore), getPoints (string resource), clearRegistration and
	 * resetDatabase. resetDatabase clears it, so this helper must not be used after a reset.
	 */
	private static Context appContext = null;
	
	private TicketDatabase(Context context)
	{
		// The null cursor factory means the default SQLite cursors are used.
		super(context, "HandyTicket_Deutschland", null, version);
		appContext = context;
	}
	
	/**
	 * Singleton-Pattern
	 */
	public static TicketDatabase getInstance(Context context)
	{
		// Only the context from the first call is kept; contexts passed on later calls are ignored
		// until resetDatabase clears the instance.
		if(instance == null)
			instance = new TicketDatabase(context);
		return instance;
	}
	
	/**
	 * Deletes the database file and creates an empty file with the same name. That file has no
	 * tables and user version 0, so the next helper that opens it runs onCreate. Afterwards the
	 * caller must get a fresh helper through getInstance, because this one has lost appContext.
	 */
	public void resetDatabase() {
		appContext.deleteDatabase("HandyTicket_Deutschland");
		SQLiteDatabase db = appContext.openOrCreateDatabase("HandyTicket_Deutschland", Context.MODE_PRIVATE, null);
		db.close();
		
		instance = null;
		appContext = null;
	}
	
	/**
	 * Method will delete all TMs that are not finished loaded yet.
	 */
	public void deleteNotLoadedTarife()
	{
		// Rows with an empty xml_data are the ones updateTarife inserts or clears before
		// storeTarif fills in the tariff XML. Deleting them removes every tariff that was
		// announced but never downloaded.
		db = getWritableDatabase();
		
		String sqlStr = "DELETE FROM tarife WHERE xml_data=\"\"";
		try
		{
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteNotLoadedRegions");
		}
	}
	
	/**
	 * Takes the handle as a parameter because it runs from onUpgrade, while the helper is still
	 * opening the database.
	 */
	private void deleteOldPoints(SQLiteDatabase out_db)
	{
		String sqlStr = "DELETE FROM points";
		try
		{
			out_db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteOldPointsForKvb");
		}
	}
	
	/**
	 * Method will delete the xml-data-field of the specified table for the specified TM.
	 *
	 * @param table, kvp
	 */
	private void clearXmlData(String table, int kvp)
	{
		// The table name is spliced in as text. The only callers pass the fixed names tarife and
		// topseller. The statement runs on the static db, which deleteTarifData sets just before
		// calling.
		String sqlStr = "UPDATE "+table+ " SET xml_data=\"\" WHERE id_kvp = " + kvp;
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteTarifData (table="+table+"). ", ex);
		}
		
	}
	
	@SuppressLint("DefaultLocale")
	public void deleteTarifData(int kvp)
	{
		// Must run before clearXmlData, which uses the static db field rather than taking a
		// handle.
		db = getWritableDatabase();
		
		//Xml-Informationen löschen
		clearXmlData("tarife", kvp);
		clearXmlData("topseller", kvp);
		
		//Tariftabellen löschen
		String sqlStr = "SELECT name FROM sqlite_master WHERE type='table' AND name GLOB '"+kvp+"[^0-9]*'";
		try {
			Cursor c = db.rawQuery(sqlStr, null);
			if(c.getCount() > 0)
			{
				while(c.moveToNext())
				{
					try {
						// Table names come from sqlite_master rows, so they are quoted before
						// being placed in DROP TABLE. A failed drop is logged and the loop moves
						// on to the next table.
						sqlStr = "DROP TABLE IF EXISTS "+quoteIdentifier(c.getString(c.getColumnIndex("name")));
						db.execSQL(sqlStr);
					} catch(SQLException ex) {
						Log.e("DBHandler", "SQLException in deleteTarifData (2). ", ex);
					}
				}
			}
			c.close();
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteTarif");
		}
		
		//Dokumente löschen
		sqlStr = "SELECT * FROM docs WHERE kvp = " + kvp;
		try {
			Cursor c = db.rawQuery(sqlStr, null);
			if(c.getCount() > 0)
			{
				while(c.moveToNext())
				{
					// The document rows are read before the docs delete near the end of this
					// method, because each row supplies the name of the file to remove from the
					// files directory.
					KvpDocument doc = new KvpDocument(c);
					File cacheDir = TicketNavigator.getContext().getFilesDir();
					File file = new File(cacheDir.getAbsolutePath()+"/"+doc.getFileName());
					if(file.exists())
						file.delete();
				}
			}
			c.close();
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteDocuments");
		} catch(Exception e) {}
		
		//Templates löschen
		try {
			File[] files = TicketNavigator.getContext().getFilesDir().listFiles();
			// If listFiles returns null, the resulting NullPointerException is caught by the empty
			// catch below and template cleanup is skipped.
			for(int i=0; i<files.length; i++)
			{
				// Matches names that, lowercased, start with "template_", then the kvp as padded
				// by GlobalUtil.padNumber to width 5, then "_".
				if (files[i].getName().toLowerCase().startsWith("template_" + GlobalUtil.padNumber(kvp, 5) + "_"))
				{
					files[i].delete();
				}
			}
		} catch(Exception e) {}
		
		//Logos entfernen
		try {
			// The logo file name uses the same padded kvp as the templates, with a .png suffix.
			File localfile = new File(TicketNavigator.getContext().getFilesDir().getAbsolutePath() + "/logo_" + GlobalUtil.padNumber(kvp, 5) + ".png");
			if(localfile.exists())
			{
				localfile.delete();
			}
		} catch (Exception e) {
		}
		
		//Favoriten, Auskunftsanfragen und Dokumente des Tarifs löschen
		for(String statement : new String[]{"DELETE FROM favoriten WHERE id_kvp = " + kvp, "DELETE FROM auskunftanfrage WHERE id_kvp = " + kvp, "DELETE FROM docs WHERE kvp = " + kvp})
		{
			try {
				db.execSQL(statement);
			} catch (SQLException e) {
				Log.e("DBHandler", "SQLException when executing '"+statement+"' in deleteTarifData");
			}
			
		}
	}
	
	/**
	 * This method will return the number of loaded TMs there are in the DB.
	 *
	 * @return int
	 */
	public int countLoadedTarife()
	{
		// The bound empty string counts only rows with a non-empty xml_data. Rows where xml_data
		// is NULL are excluded too, since NULL != '' is not true in SQL.
		db = getReadableDatabase();
		String sqlStr = "tarife";
		String[] cols = new String[] {"id_kvp"};
		String where = "xml_data!=?";
		String[] args = new String[] {""};
		Cursor c = db.query(sqlStr, cols, where, args, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Returns every section row for the kvp. If reading fails with IllegalStateException, the
	 * abschnitte table is dropped and recreated empty. Any failure returns an empty Vector, even
	 * if some rows had already been read.
	 */
	public Vector getSections(int kvp_key)
	{
		Vector sect = new Vector();
		Cursor c = null;
		
		//Alle Abschnitte für KVP laden
		db = getReadableDatabase();
		String sqlStr = "SELECT * FROM abschnitte WHERE id_kvp = " + kvp_key;
		try {
			c = db.rawQuery(sqlStr, null);
			while(c.moveToNext())
			{
				sect.add(new Section(c));
			}
		} catch(Exception ex) {
			if(ex instanceof IllegalStateException) {
				//Tabelle "abschnitte" löschen und neu anlegen
				db.execSQL("DROP TABLE IF EXISTS abschnitte");
				String sqlStmt = "CREATE TABLE IF NOT EXISTS abschnitte(id integer primary key AUTOINCREMENT,id_kvp integer,title varchar(50),xml varchar(10000),aktuell integer,von integer)";
				db.execSQL(sqlStmt);
			}
			// Replaces any partly filled result so that a failed read never returns a subset.
			sect = new Vector();
		} finally {
			if(c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return sect;
	}
	
	public Collection getAllMitteilungen()
	{
		// Passing false means read and unread messages are both returned.
		return getMitteilungen(false);
	}
	
	public Vector getMitteilungen(boolean onlyNew)
	{
		Vector planSt = new Vector();
		
		db = getReadableDatabase();
		String queryStr = "SELECT * FROM mitteilung";
		// Unread messages are those with gelesen = 0, the value insertMitteilung writes. Newest
		// mdate comes first in both cases.
		if(onlyNew)
			queryStr += " WHERE gelesen =0";
		queryStr += " ORDER BY mdate DESC";
		
		Cursor c = db.rawQuery(queryStr,null);
		while(c.moveToNext())
			planSt.add(new InboxMessage(c));
		c.close();
		
		return planSt;
	}
	
	public void insertMitteilung(InboxMessage m)
	{
		db = getWritableDatabase();
		
		// Title and text are escaped with sqlEscapeString. The date is stored as epoch
		// milliseconds, and every new message starts unread (gelesen 0).
		String sqlStr = "INSERT INTO mitteilung(title, msg, mdate, gelesen) VALUES ("
				+ DatabaseUtils.sqlEscapeString(m.getTitle()) + ","
				+ DatabaseUtils.sqlEscapeString(m.getText()) + ","
				+ m.getMessageDate().getTime() + ", 0)";
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in insertMitteilung");
		}
	}
	
	public void updateMitteilung(InboxMessage m)
	{
		db = getWritableDatabase();
		
		// Stores the read flag as 1 or 0, matching the gelesen = 0 test in getMitteilungen.
		String sqlStr = "UPDATE mitteilung SET gelesen = " + (m.isRead() ? 1 : 0) + " WHERE id" + " = " + m.getId();
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in updateMitteilung");
		}
	}
	
	public void deleteMitteilung(InboxMessage m)
	{
		db = getWritableDatabase();
		
		String sqlStr = "DELETE FROM mitteilung WHERE id=" + m.getId();
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteMitteilung");
		}
	}
	
	/**
	 * Upserts the tariff XML for one kvp into tarife when tarif is true, otherwise into topseller,
	 * creating topseller first if it is missing. Name and version are not parameters: they are
	 * read from the TariffStore singleton, so that store must already describe this tariff when
	 * the call is made.
	 */
	public void storeTarif(int kvp_key, String xml, boolean tarif)
	{
		db = getWritableDatabase();
		
		String tabName = "topseller";
		if(tarif)
			tabName = "tarife";
		
		if(tabName.equals("topseller") && !tableExists(db, "topseller")) {
			String sqlStmt = "CREATE TABLE IF NOT EXISTS topseller(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data varchar(10000),lists varchar(1000))";
			db.execSQL(sqlStmt);
		}
		
		TariffStore ts = TariffStore.getInstance(appContext);
		
		String sqlStr = "SELECT id_kvp FROM "+ tabName +" WHERE id_kvp = " + kvp_key;
		Cursor c = db.rawQuery(sqlStr, null);
		try {
			Object[] bindArgs;
			// No row yet means insert; otherwise the row is updated in place. String.valueOf turns
			// a null name, version or xml into the text "null".
			if(c.getCount() < 1)
			{
				sqlStr = "INSERT INTO "+tabName+"(id_kvp, name, ver, xml_data) VALUES (?, ?, ?, ?)";
				bindArgs = new Object[] {kvp_key, String.valueOf(ts.getTariffName()), String.valueOf(ts.getVersion()), String.valueOf(xml)};
			} else
			{
				sqlStr = "UPDATE "+tabName+" SET name = ?, ver = ?, xml_data = ? WHERE id_kvp = ?";
				bindArgs = new Object[] {String.valueOf(ts.getTariffName()), String.valueOf(ts.getVersion()), String.valueOf(xml), kvp_key};
			}
			
			db.execSQL(sqlStr, bindArgs);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeTarif: ", ex);
		} finally
		{
			// Closes the lookup cursor whether or not the write succeeded.
			c.close();
		}
	}
	
	/**
	 * Method will update all specified Tms. If a Tm with the id exists, it will be updated (the xml-data
	 * is reset when the version changed), otherwise it will be inserted.
	 *
	 * @param v Vector
	 */
	public void updateTarife(Vector v)
	{
		
		// For each Item, one lookup by id decides between insert and update, and each write's
		// error is logged without stopping the loop. Items must be of type Item, or the cast
		// throws outside any catch.
		db = getWritableDatabase();
		for(int i=0; i<v.size(); i++)
		{
			Item item = (Item) v.get(i);
			String id = String.valueOf(item.getId());
			String sqlStr = "SELECT * FROM tarife WHERE id_kvp = ?";
			Cursor c = db.rawQuery(sqlStr, new String[] {id});
			Object[] bindArgs;
			if(c.moveToFirst())
			{
				String version = c.getString(c.getColumnIndex("ver"));
				// If the item's code equals the stored ver, or is "0", only reg_url and lists
				// change and the downloaded XML is kept. Any other code counts as a new version:
				// the name and ver are replaced and xml_data is cleared. Example: stored ver "3",
				// item code "4" leads to the second branch, after which countLoadedTarife no
				// longer counts this tariff.
				if(item.getCode().compareTo(version) == 0 || item.getCode().compareTo("0") == 0)
				{
					sqlStr = "UPDATE tarife SET reg_url = ?, lists = ? WHERE id_kvp = ?";
					bindArgs = new Object[] {String.valueOf(item.getUrl()), String.valueOf(item.getTagString()), id};
					
				} else
				{
					sqlStr = "UPDATE tarife SET name = ?, ver = ?, reg_url = ?, xml_data = \"\", lists = ? WHERE id_kvp = ?";
					bindArgs = new Object[] {String.valueOf(item.getTitle()), String.valueOf(item.getCode()), String.valueOf(item.getUrl()), String.valueOf(item.getTagString()), id};
				}
			} else {
				// New tariffs start with an empty xml_data, which marks them as not yet loaded
				// until storeTarif writes the XML.
				sqlStr = "INSERT INTO tarife(id_kvp, name, ver, reg_url, xml_data, lists) VALUES (?, ?, ?, ?, \"\", ?)";
				bindArgs = new Object[] {id, String.valueOf(item.getTitle()), String.valueOf(item.getCode()), String.valueOf(item.getUrl()), String.valueOf(item.getTagString())};
			}
			
			if(sqlStr.length() > 0)
			{
				try {
					db.execSQL(sqlStr, bindArgs);
				} catch(SQLException ex) {
					Log.e("DBHandler", "SQLException in updateTMs");
				}
			}
			c.close();
		}
	}
	
	/**
	 * Replaces the stored disruption reports for one kvp: rows for that kvp are deleted first,
	 * then each record is inserted. An empty html value is stored as NULL instead of an empty
	 * string.
	 */
	public void updateStoerungen(int kvp_key, Collection v)
	{
		try {
			String sqlStr = "DELETE FROM stoer WHERE kvp=" + kvp_key;
			
			db = getReadableDatabase();
			try {
				db.execSQL(sqlStr);
			} catch (Exception e) {
				Log.e("DBHandler", "Problem beim löschen der Störungsmeldungen für KVP: " + kvp_key);
			}
			
			// Elements must be MessageRecord. A ClassCastException is not caught here, because
			// only SQLException is.
			for(MessageRecord knz : (Collection<MessageRecord>) v)
			{
				ContentValues values = new ContentValues();
				
				values.put("kvp", knz.getKvp());
				values.put("dt", knz.getCalendar().getTimeInMillis());
				values.put("msg", knz.getMessage());
				values.put("url", knz.getUrl());
				if(TextUtils.isEmpty(knz.getHtml()))
				{
					values.putNull("html_content");
				} else
				{
					values.put("html_content", knz.getHtml());
				}
				// SQLiteDatabase.insert signals failure by returning -1 instead of throwing, so a
				// rejected row is skipped silently.
				db.insert("stoer", null, values);
			}
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in updateStoerungen");
		}
		
	}
	
	/**
	 * Returns the reports for one kvp with the newest dt first. If reading fails, the stoer table
	 * is dropped and recreated, which removes every stored report. The records read before the
	 * failure are still returned.
	 */
	public Collection getStoerungen(int kvp_key)
	{
		Collection stList = new Vector();
		
		db = getReadableDatabase();
		String queryStr = "SELECT * FROM stoer WHERE kvp=" + kvp_key + " ORDER BY dt desc";
		
		try {
			Cursor c = db.rawQuery(queryStr, null);
			while(c.moveToNext())
				stList.add(new MessageRecord(c));
			c.close();
		} catch (Exception e) {
			/* Problem mit der Datenbanktabelle: Tabelle löschen und neu anlegen */
			recreateStoer(db);
		}
		
		return stList;
	}
	
	/**
	 * Method will return a Tm based on the specified kvp.
	 *
	 * @param kvp
	 * @return kvp
	 */
	public KvpInfo getTarif(int kvp)
	{
		// Returns null when no tarife row has this id_kvp.
		db = getReadableDatabase();
		String sqlStmt = "SELECT * FROM tarife WHERE id_kvp = " + kvp;
		Cursor c = db.rawQuery(sqlStmt, null);
		KvpInfo ts = null;
		if(c.moveToFirst())
			ts = new KvpInfo(c);
		c.close();
		return ts;
	}
	
	/**
	 * Method will return every Tm in the tm-Table, sorted by name.
	 *
	 * @return
	 */
	public Vector getAllTarife()
	{
		// Sorted by name. A row whose KvpInfo or Item cannot be built is logged and skipped rather
		// than aborting the list. c.move(1) steps forward one row, like moveToNext.
		db = getReadableDatabase();
		String sqlStr = "SELECT * FROM tarife ORDER BY name";
		Cursor c = db.rawQuery(sqlStr, null);
		
		Vector v = new Vector(c.getCount());
		if(c.moveToFirst())
		{
			do {
				try {
					KvpInfo k = new KvpInfo(c);
					v.add(new Item(k));
				} catch(Exception ex) {
					Log.e("DBHandler", ex.getMessage());
				}
			} while(c.move(1));
		}
		
		c.close();
		return v;
	}
	
	/**
	 * Builds an Item for every tarife row without a WHERE clause or ORDER BY. Unlike getAllTarife,
	 * one bad row throws out of this method.
	 */
	public Vector getTarifItems(int kvp)
	{
		Vector v = new Vector();
		
		db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM tarife", null);
		while(c.moveToNext())
			v.add(new Item(new KvpInfo(c)));
		c.close();
		return v;
	}
	
	/**
	 * This method will store the specified Berechtigung to the DB. If an Berechtigung with the same id does already exists it will be updated.
	 *
	 * @param b
	 */
	public boolean storeBerechtigung(Permit b)
	{
		// Upsert keyed by ticketId. The return value is false only when the write throws
		// SQLException. The two bind arrays follow their own column lists: the INSERT lists
		// beschreibung before preis and the UPDATE lists preis first, so a column added later must
		// go into both lists at matching positions.
		Log.i("DBHandler", "Store Berechtigung: " + b.toString());

		db = getWritableDatabase();
		boolean anythingStored = true;
		String ticketId = String.valueOf(b.getTicketId());
		String sqlStr = "SELECT ticketId FROM berechtigung WHERE ticketId = ?";
		Cursor c = db.rawQuery(sqlStr, new String[] {ticketId});
		Object[] bindArgs;
		if(c.moveToFirst())
		{
			sqlStr = " UPDATE berechtigung SET id_kvp = ?, id_pv = ?, sicherheitsMerkmal = ?, preis = ?, beschreibung = ?, barcode = ?, gueltigBeginn = ?, gueltigEnde = ?, stornoEnde = ?, favorit = ?, tarifinfo = ?, kaufZeitpunkt = ? WHERE ticketId = ?";
			bindArgs = new Object[] {b.getKvpId(), b.getPvId(), String.valueOf(b.getSecurityFeature()), String.valueOf(b.getPrice()), String.valueOf(b.getDescription()), String.valueOf(b.getBarcode()), String.valueOf(b.getValidFrom()), String.valueOf(b.getValidUntil()), String.valueOf(b.getCancellationEnd()), String.valueOf(b.getFavorite()), String.valueOf(b.getTariffInfo()), String.valueOf(b.getPurchaseTime()), ticketId};
		}
		else
		{
			sqlStr = "INSERT INTO berechtigung(id_kvp, id_pv, ticketId, sicherheitsMerkmal, beschreibung, preis, barcode, gueltigBeginn, gueltigEnde, stornoEnde, favorit, tarifinfo, kaufZeitpunkt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			bindArgs = new Object[] {b.getKvpId(), b.getPvId(), ticketId, String.valueOf(b.getSecurityFeature()), String.valueOf(b.getDescription()), String.valueOf(b.getPrice()), String.valueOf(b.getBarcode()), String.valueOf(b.getValidFrom()), String.valueOf(b.getValidUntil()), String.valueOf(b.getCancellationEnd()), String.valueOf(b.getFavorite()), String.valueOf(b.getTariffInfo()), String.valueOf(b.getPurchaseTime())};
		}
		
		try {
			db.execSQL(sqlStr, bindArgs);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeBerechtigung");
			anythingStored = false;
		} finally
		{
			c.close();
		}
		return anythingStored;
	}
	
	/**
	 * Method will delete a specific Berechtigung.
	 *
	 * @param id
	 */
	public void deleteBerechtigung(String id)
	{
		// Removes the row by ticketId, not by the autoincrement id.
		db = getWritableDatabase();
		
		String sqlStr = "DELETE FROM berechtigung WHERE ticketId = ?";
		try {
			db.execSQL(sqlStr, new Object[] {String.valueOf(id)});
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteBerechtigung");
		}
	}
	
	/**
	 * Method will clear the barcode of the Berechtigung with the specified ticketId.
	 */
	public void clearBerechtigungBarcode(String id)
	{
		db = getWritableDatabase();
		
		// An empty barcode moves the ticket into the set that getNoBarcodeTicketIds returns, which
		// makes it a candidate for deletion in reduceBerechtigungen.
		String sqlStr = "UPDATE berechtigung SET barcode = \"\" WHERE ticketId = ?";
		try {
			db.execSQL(sqlStr, new Object[] {String.valueOf(id)});
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storePoint");
		}
	}
	
	/**
	 * Method will return an Berechtigung to the specified ID.
	 *
	 * @param id
	 * @return berechtigung
	 */
	public Permit getBerechtigung(int id)
	{
		// Looks up by the autoincrement id column, unlike deleteBerechtigung, which takes a
		// ticketId. Returns null when there is no match.
		db = getReadableDatabase();
		String sqlStr = "SELECT * FROM berechtigung WHERE id = " + id;
		Cursor c = db.rawQuery(sqlStr, null);
		Permit b = null;
		if(c.moveToFirst())
			b = new Permit(c);
		c.close();
		return b;
	}
	
	/**
	 * Method will return a Collection of all Berechtigungen.
	 *
	 * @return collection
	 */
	public Vector getAllBerechtigungen()
	{
		Vector v = new Vector();
		
		db = getReadableDatabase();
		// Newest rows, meaning highest id, come first.
		Cursor c = db.rawQuery("SELECT * FROM berechtigung ORDER BY id DESC", null);
		while(c.moveToNext())
			v.add(new Permit(c));
		c.close();
		return v;
	}
	
	/**
	 * Method will keep the number of stored Berechtigungen at 15 by deleting
	 * Berechtigungen without barcode.
	 */
	public void reduceBerechtigungen()
	{
		// Keeps at most 15 tickets by deleting only tickets without a barcode. If 15 or more have
		// a barcode, every ticket without one is deleted. Otherwise count - 15 of them are
		// deleted, those with the oldest gueltigBeginn first. Example: 20 tickets, 6 with a
		// barcode gives 20 - 6 - (15 - 6) = 5 deletions from the 14 without a barcode, leaving 15.
		Collection all = getAllBerechtigungen();
		int count = all.size();
		if(count > 15)
		{
			int barcodeCount = getBarcodeTicketIds().size();
			if(barcodeCount >= 15)
			{
				for(Permit b : (Collection<Permit>) all)
				{
					// getBarcode must not return null here. Stored barcodes are written through
					// String.valueOf, so a stored row has at least an empty or "null" text.
					if(b.getBarcode().length() == 0)
						deleteBerechtigung(b.getTicketId());
				}
				return;
			}
			Iterator it = getNoBarcodeTicketIds().iterator();
			for(int i = count - barcodeCount - (15 - barcodeCount); i > 0 && it.hasNext(); i--)
				deleteBerechtigung(getBerechtigung(((Integer) it.next()).intValue()).getTicketId());
		}
	}
	
	
	/**
	 * Method will return the ids of all tickets, where a barcode
	 * is stored, sorted by gueltigBeginn.
	 *
	 * @return
	 */
	public Vector getBarcodeTicketIds()
	{
		Vector v = new Vector();
		
		db = getReadableDatabase();
		// Any non-empty text compares greater than the empty string, so this selects rows with a
		// barcode. NULL barcodes fall into neither this set nor the getNoBarcodeTicketIds set.
		Cursor c = db.rawQuery("SELECT * FROM berechtigung WHERE barcode > \"\" ORDER BY gueltigBeginn ASC", null);
		if(c.moveToFirst())
		{
			do
			{
				v.add(c.getInt(c.getColumnIndex("id")));
			} while(c.moveToNext());
		}
		c.close();
		return v;
	}
	
	
	/**
	 * Method will return the ids of all Berechtigungen
	 * with an empty barcode-field sorted by gueltigBeginn.
	 *
	 * @return vector
	 */
	public Vector getNoBarcodeTicketIds()
	{
		Vector v = new Vector();
		
		db = getReadableDatabase();
		// Counterpart of getBarcodeTicketIds: the ids of tickets whose barcode is exactly empty,
		// oldest gueltigBeginn first.
		Cursor c = db.rawQuery("SELECT * FROM berechtigung WHERE barcode = \"\" ORDER BY gueltigBeginn ASC", null);
		if(c.moveToFirst())
		{
			do
			{
				v.add(c.getInt(c.getColumnIndex("id")));
			} while(c.moveToNext());
		}
		c.close();
		return v;
	}
	
	/**
	 * Inserts a point only if no row has the same ort, point, id_pv, ptyp and usage, so repeated
	 * calls do not create duplicates. The insert escapes its text values with sqlEscapeString.
	 */
	public void storePoint(Place place)
	{
		db = getWritableDatabase();
		String sqlStr = "SELECT id FROM points WHERE ort = ? AND point = ? AND id_pv = ? AND ptyp = ? AND usage = ?";
		Cursor c = db.rawQuery(sqlStr, new String[] {place.getLocality().toString(), place.getPointName().toString(), String.valueOf(place.getPvId()), String.valueOf(place.getPointType()), String.valueOf(place.getUsage())});
		if(c.getCount() < 1)
		{
			sqlStr = "INSERT INTO points(id_pv, ort, point, ptyp, nr, extid, usage) VALUES ("+place.getPvId()+", "+DatabaseUtils.sqlEscapeString(place.getLocality())+", "+DatabaseUtils.sqlEscapeString(place.getPointName())+", "+place.getPointType()+", "+DatabaseUtils.sqlEscapeString(place.getNumber())+", "+DatabaseUtils.sqlEscapeString(place.getExternalId())+", "+place.getUsage()+")";
			try {
				db.execSQL(sqlStr);
			} catch(SQLException ex) {
				Log.e("DBHandler", "SQLException in storePoint");
			}
		}
		c.close();
	}
	
	/**
	 * Finds points by prefix: the locality and the point name each get "%" appended for LIKE. The
	 * point filter is dropped when point equals the localized aktueller_Ort string. A ptyp of 6 or
	 * 0 drops the type filter. Example: locality "Ber", point "Haupt", ptyp 2 adds ort LIKE
	 * 'Ber%', point like 'Haupt%' and ptyp=2. The id_kvp argument is compared against the id_pv
	 * column.
	 */
	public Vector getPoints(int id_kvp, String locality, String point, int ptyp, int usage)
	{
		Vector points = new Vector();
		String sqlStr = "";
		String sqlPoint = "";
		String sqlUsage = " AND usage = "+usage;
		String[] args = new String[] {locality + "%"};
		
		String sqlPTyp = "";
		if(ptyp != 6 && ptyp != 0)
		{
			sqlPTyp = " AND ptyp="+ptyp;
		}
		
		if(point.compareTo(appContext.getString(R.string.aktueller_Ort)) != 0)
		{
			sqlPoint = " AND point like ?";
			// The argument array is rebuilt so that its order matches the placeholders: ort first,
			// then point.
			args = new String[] {locality + "%", point + "%"};
		}
		
		sqlStr = "SELECT * FROM points WHERE id_pv = " + id_kvp + " AND ort LIKE ?" + sqlPoint + sqlPTyp + sqlUsage;
		
		db = getReadableDatabase();
		Cursor c = db.rawQuery(sqlStr, args);
		
		if(c.moveToFirst())
		{
			do
			{
				Place p = new Place(c);
				points.add(p);
			} while(c.moveToNext());
		}
		
		c.close();
		return points;
	}
	
	/**
	 * An identical earlier request is deleted first, so storing it again gives it a new, higher
	 * id. getAuskunftanfragen then lists it first. The handle is closed afterwards, and the next
	 * get call on the helper reopens it.
	 */
	public void storeAuskunftAnfrage(SavedRoute anfr)
	{
		deleteAuskunftAnfrage(anfr);
		db = getWritableDatabase();
		String sqlStr = "INSERT INTO auskunftanfrage(id_kvp, typ, xml_data) VALUES ("+anfr.getKvpId()+","+anfr.getType()+","+DatabaseUtils.sqlEscapeString(anfr.getXmlData())+")";
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeAuskunftAnfrage");
		}
		db.close();
	}
	
	public void deleteAuskunftAnfrage(SavedRoute anfr)
	{
		db = getWritableDatabase();
		String sqlStr = "DELETE FROM auskunftanfrage WHERE id_kvp="+anfr.getKvpId()+" AND typ="+anfr.getType()+" AND xml_data="+DatabaseUtils.sqlEscapeString(anfr.getXmlData());
		// This execSQL has no catch, so an SQLException reaches the caller, including
		// storeAuskunftAnfrage.
		db.execSQL(sqlStr);
		db.close();
	}
	
	public Collection getAuskunftanfragen(int kvp, int type)
	{
		Collection c = new Vector();
		
		db = getReadableDatabase();
		// Ordered by id descending, so the most recently stored request comes first.
		String queryStr = "SELECT * FROM auskunftanfrage WHERE id_kvp="+kvp+" AND typ="+type+" ORDER BY id desc";
		Cursor cur = db.rawQuery(queryStr, null);
		while(cur.moveToNext())
			c.add(new SavedRoute(cur));
		cur.close();
		
		return c;
	}
	
	/**
	 * The list table is named by the kvp number directly followed by the list name; for example,
	 * kvp 12 and "orte" give table 12orte. Returns null when that table does not exist, and an
	 * empty list when it exists with no rows.
	 */
	public List getListEntries(int kvp, String list)
	{
		Vector c = null;

		db = getReadableDatabase();
		String listname = kvp + list;
		if(tableExists(db, listname))
		{
			c = new Vector();
			String queryStr = "SELECT * FROM  " + quoteIdentifier(listname);
			Cursor cur = db.rawQuery(queryStr, null);
			if(cur.moveToFirst()) 
			{
				do {
					c.add(cur.getString(cur.getColumnIndex("name")));
				} while(cur.moveToNext());
			}
			cur.close();
		}
		return(c);
	}
	
	/**
	 * Matches case-insensitively and returns the spelling stored in the table, or "" when there is
	 * no match or no table. SQLite's UPPER folds only ASCII letters by default, so non-ASCII
	 * letters must match in case.
	 */
	public String findListEntryName(int kvp, String list, String entryName)
	{
		String foundName = "";
		
		db = getReadableDatabase();
		String listname = kvp + list;
		if(tableExists(db, listname))
		{
			String queryStr = "SELECT * FROM  " + quoteIdentifier(listname) + " WHERE UPPER(name) = UPPER(?)";
			Cursor cur = db.rawQuery(queryStr, new String[] {String.valueOf(entryName)});
			if(cur.moveToFirst()) 
			{
				foundName = cur.getString(cur.getColumnIndex("name"));
			}
			cur.close();
		}
		return(foundName);
	}

	public void createWortlistTable(String listname)
	{
		db = getWritableDatabase();
		// name is UNIQUE, so inserting an existing entry raises a constraint error.
		String createIDX = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(listname) + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name varchar(100) UNIQUE)";
		db.execSQL(createIDX);
	}

	/**
	 * Creates the list table if it is missing. When the entry already exists, sqlStr remains the
	 * lookup statement, so the execSQL below inserts nothing.
	 */
	public void storeWortlistEntry(String listname, String entry)
	{
		boolean createTab = false;
		
		db = getReadableDatabase();
		if(!tableExists(db, listname))
		{
			createTab = true;
		}
		
		if(createTab)
		{
			createWortlistTable(listname);
		}
		db = getWritableDatabase();
		
		String indexName = listname;
		String[] args = new String[] {String.valueOf(entry)};
		String sqlStr = "SELECT * FROM " + quoteIdentifier(indexName) + " WHERE name = ?";
		Cursor c = db.rawQuery(sqlStr, args);
		if(c.getCount() < 1)
		{
			sqlStr = "INSERT INTO  " + quoteIdentifier(listname) + " (name) VALUES (?)";
		}
		try {
			db.execSQL(sqlStr, args);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeWortlistEntry");
		}
		c.close();
	}
	
	/**
	 * Inserts every entry in one transaction. The table must already exist, because this method
	 * does not create it. Any SQLException, such as a duplicate name against the UNIQUE column,
	 * skips setTransactionSuccessful, and endTransaction then rolls back every insert from this
	 * call.
	 */
	public void storeWortlistEntries(String listname, Vector entries)
	{
		db = getWritableDatabase();
		
		Iterator it = entries.iterator();
		db.beginTransaction();
		try
		{
			while(it.hasNext())
			{
				String sqlStr = "INSERT INTO  " + quoteIdentifier(listname) + " (name) VALUES (?)";
				db.execSQL(sqlStr, new Object[] {String.valueOf((String) it.next())});
			}
			db.setTransactionSuccessful();
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeWortlistEntry");
		}
		db.endTransaction();
	}
	
	/**
	 * Method will clear the barcode of all Berechtigungen, where validUntil + 3h lies
	 * before the specified time.
	 * Comparison will be done by calculating with milli seconds.
	 */
	public void deleteExpiredBerechtigungen(Calendar currTime)
	{
		// Clears the barcode of each ticket whose gueltigEnde is more than three hours before
		// currTime. Example: currTime 12:00 gives a cutoff of 09:00; a ticket ending at 08:59
		// loses its barcode, while one ending at 09:30 keeps it.
		Log.d("DBHandler", "Systemzeit: " + DateUtil.formatDateTime(currTime));
		
		Vector v = new Vector();
		
		// 3600000 * 3 = 10,800,000 ms, which is three hours and fits in an int before widening to
		// long.
		long compCount = 3600000 * 3;
		long currTimeL = currTime.getTimeInMillis();
		
		long compStart = currTimeL - compCount;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(compStart);
		
		Log.d("DBHandler", "Stichzeitpunkt: " + DateUtil.formatDateTime(c));
		
		db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM berechtigung WHERE barcode != \"\" ORDER BY gueltigEnde DESC", null);
		if(cursor.moveToFirst())
		{
			do {
				Calendar validUntil = DateUtil.parseXmlDate(cursor.getString(cursor.getColumnIndex("gueltigEnde")));
				Log.d("DBHandler", "Ablaufdatum Ticket: " + DateUtil.formatDateTime(validUntil));
				
				if(validUntil.getTimeInMillis() < compStart)
				{
					Log.d("DBHandler", "Ticket sollte gelöscht werden.");
					// Ticket ids are collected first and cleared only after the cursor is closed,
					// so the updates do not run while this query over the same rows is still open.
					v.add(cursor.getString(cursor.getColumnIndex("ticketId")));
				} else
					Log.d("DBHandler", "Ticket darf NICHT gelöscht werden.");
			} while(cursor.moveToNext());
		}
		cursor.close();
		//Vector v ist nun mit allen ungültigen Berechtigungen gefüllt:
		Iterator it = v.iterator();
		while(it.hasNext())
			clearBerechtigungBarcode((String)it.next());
	}
	
	/**
	 * Method will return all Favoriten.
	 *
	 * @return collection
	 */
	public Collection getAllFavoriten()
	{
		Collection fo = new Vector();
		
		db = getReadableDatabase();
		// Has no ORDER BY, so rows come in whatever order SQLite returns. moveFavoritUp and
		// moveFavoritDown iterate over this result.
		Cursor cur = db.rawQuery("SELECT * FROM favoriten", null);
		while(cur.moveToNext())
			fo.add(new FormTemplate(cur));
		cur.close();
		
		return fo;
	}
	
	/**
	 * Method will delete all Favoriten for the specified KVP_KEY
	 *
	 * @param kvp
	 */
	public void deleteFavoritesForKvp(int kvp)
	{
		db = getWritableDatabase();
		// Deletes every favorite of the kvp in a single statement.
		String sqlStr = "DELETE FROM favoriten WHERE id_kvp = " + kvp;
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteFavorits");
		}
	}
	
	/**
	 * Uses the same matching rules as storeFavorit. A set id matches by id. Type 1 matches by
	 * display name, kvp, type and XML. Types 2 and 4 match by display name, kvp and type, ignoring
	 * the XML. Any other type with id -1 queries id = -1.
	 */
	public boolean favoritExists(FormTemplate f)
	{
		db = getWritableDatabase();
		
		String sqlStr;
		String[] args = null;
		if(f.getId() != -1)
			sqlStr = "SELECT id FROM favoriten WHERE id = " + f.getId();
		else
		{
			switch(f.getType())
			{
				case 1:
					sqlStr = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getKvpId() + " AND typ = " + f.getType() + " AND xml_data = ?";
					args = new String[] {String.valueOf(f.getDisplayName()), String.valueOf(f.getXmlData())};
					break;
				case 2:
				case 4:
					sqlStr = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getKvpId() + " AND typ = " + f.getType();
					args = new String[] {String.valueOf(f.getDisplayName())};
					break;
				default:
					sqlStr = "SELECT id FROM favoriten WHERE id = " + f.getId();
			}
		}
		
		Cursor c = db.rawQuery(sqlStr, args);
		boolean e = c.moveToFirst();
		
		c.close();
		return e;
	}
	
	
	/**
	 * Upserts a favorite: the lookup is the same as in favoritExists, a match updates that row's
	 * fields by its id, and no match inserts the SQL from buildInsertSql. Returns true only for a
	 * successful insert, so a successful update also returns false.
	 */
	public boolean storeFavorit(FormTemplate f)
	{
		boolean insert = false;
		db = getWritableDatabase();
		
		String sqlStr;
		String[] args = null;
		if(f.getId() != -1)
			sqlStr = "SELECT id FROM favoriten WHERE id = " + f.getId();
		else
		{
			switch(f.getType())
			{
				case 1:
					sqlStr = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getKvpId() + " AND typ = " + f.getType() + " AND xml_data = ?";
					args = new String[] {String.valueOf(f.getDisplayName()), String.valueOf(f.getXmlData())};
					break;
				case 2:
				case 4:
					sqlStr = "SELECT id FROM favoriten WHERE disp_name = ? AND id_kvp = " + f.getKvpId() + " AND typ = " + f.getType();
					args = new String[] {String.valueOf(f.getDisplayName())};
					break;
				default:
					sqlStr = "SELECT id FROM favoriten WHERE id = " + f.getId();
			}
		}
		
		Cursor c = db.rawQuery(sqlStr, args);
		if(c.moveToFirst())
		{
			sqlStr = "UPDATE favoriten SET xml_data = " + DatabaseUtils.sqlEscapeString(f.getXmlData()) + ", beschreibung = " + DatabaseUtils.sqlEscapeString(f.getDescription()) + ", ver = " + DatabaseUtils.sqlEscapeString(f.getVersion()) + ", id_kvp = " + f.getKvpId() + ", typ = " + f.getType() + ", disp_name = " + DatabaseUtils.sqlEscapeString(f.getDisplayName()) + " WHERE id = " + c.getInt(c.getColumnIndex("id"));
		} else
		{
			sqlStr = f.buildInsertSql("favoriten");
			insert = true;
		}
		
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in storeFavorit");
			insert = false;
		}
		
		c.close();
		return insert;
	}
	
	/**
	 * The config name column is not unique. If several rows share a name, the loop leaves the
	 * value of the last row read. Returns "" when the key is missing.
	 */
	public String getConfigValue(String key)
	{
		String value = "";
		
		db = getReadableDatabase();
		String queryStr = "SELECT * FROM config WHERE name = ?";
		Cursor cur = db.rawQuery(queryStr, new String[] {String.valueOf(key)});
		if(cur.moveToFirst())
		{
			do
			{
				value = cur.getString(cur.getColumnIndex("value"));
			} while(cur.moveToNext());
		}
		
		cur.close();
		
		return value;
	}
	
	/**
	 * Upsert by name. When duplicate names exist, the UPDATE changes all of them.
	 */
	public void setConfigItem(String key, String value)
	{
		db = getWritableDatabase();
		String sqlStr = "SELECT * FROM config WHERE name = ?";
		Cursor c = db.rawQuery(sqlStr, new String[] {String.valueOf(key)});
		Object[] bindArgs;
		if(c.getCount() < 1)
		{
			sqlStr = "INSERT INTO config(name, value) VALUES (?, ?)";
			bindArgs = new Object[] {String.valueOf(key), String.valueOf(value)};
		} else
		{
			sqlStr = "UPDATE config SET value = ? WHERE name = ?";
			bindArgs = new Object[] {String.valueOf(value), String.valueOf(key)};
		}
		try {
			db.execSQL(sqlStr, bindArgs);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in setConfigItem");
		}
		c.close();
	}
	
	/**
	 * Method will clear the stored registration data.
	 */
	public void clearRegistration()
	{
		// Registration values are overwritten with "" instead of being deleted, so getConfigValue
		// returns "" whether or not they existed. commit writes the preferences synchronously.
		getInstance(appContext).setConfigItem("uid", "");
		getInstance(appContext).setConfigItem("key", "");
		getInstance(appContext).setConfigItem("pkvp", "");
		SharedPreferences.Editor editor = appContext.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE).edit();
		editor.putString("REG_MOB", "");
		editor.putString("STORED_PIN", "");
		editor.commit();
	}
	
	/**
	 * Method will return the Favorit to the specified Favorit-Id. If Favorit-Id is not vaild,
	 * null is returned.
	 *
	 * @param id
	 * @return
	 */
	public FormTemplate getFavorit(int id)
	{
		// Returns null when no favorite has this id.
		db = getReadableDatabase();
		String sqlStr = "SELECT * FROM favoriten WHERE id = " + id;
		Cursor c = db.rawQuery(sqlStr, null);
		FormTemplate f = null;
		if(c.moveToFirst())
		{
			f = new FormTemplate(c);
		}
		c.close();
		return f;
	}
	
	/**
	 * Method will delete the specified Favorit.
	 *
	 * @param id
	 * @return
	 */
	public boolean deleteFavoritById(int id)
	{
		// Returns true whenever the statement runs, even if no row had this id.
		boolean d = false;
		db = getWritableDatabase();
		String sqlStr = "DELETE FROM favoriten WHERE id=" + id;
		try {
			db.execSQL(sqlStr);
			d = true;
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteFavorit");
		}
		return d;
	}
	
	/**
	 * Method will delete the specified Favorit.
	 *
	 * @param f
	 */
	public void deleteFavorit(FormTemplate f)
	{
		// Needs f to carry its database id. A favorite with id -1 deletes nothing.
		deleteFavoritById(f.getId());
	}
	
	/**
	 * Method will swap the specified Favorit with the Favorit
	 * that has the next lower id.
	 * The ID is the autoincrement id from the favoriten-Table.
	 *
	 * @param f
	 */
	public void moveFavoritUp(FormTemplate f)
	{
		// Looks for the favorite with the highest id below f's id. The candidate starts as the
		// first favorite returned and is replaced by any favorite whose id lies between the
		// candidate's id and f's. Example with rows arriving in ids 1, 3, 5, 7 and f = 5: 1, then
		// 3, and the result is 3. If f is the first row, the candidate stays f and the swap
		// changes nothing.
		Collection v = getAllFavoriten();
		Iterator it = v.iterator();
		FormTemplate fU = null;
		while(it.hasNext())
		{
			FormTemplate nF = (FormTemplate) it.next();
			if(fU == null)
				fU = nF;
			else {
				if(nF.getId() > fU.getId() && nF.getId() < f.getId())
					fU = nF;
			}
		}
		swapFavorites(fU, f);
	}
	
	/**
	 * Picks the first favorite in iteration order whose id is greater than f's. Callers must not
	 * pass the favorite with the highest id, because fD then stays null and swapFavorites
	 * dereferences it.
	 */
	public void moveFavoritDown(FormTemplate f)
	{
		Collection v = getAllFavoriten();
		Iterator it = v.iterator();
		FormTemplate fD = null;
		while(it.hasNext())
		{
			FormTemplate nF = (FormTemplate) it.next();
			if(nF.getId() > f.getId())
			{
				fD = nF;
				break;
			}
		}
		swapFavorites(fD, f);
	}
	
	/**
	 * Swaps every content field but not the ids, then saves both. Since the ids are not -1,
	 * storeFavorit updates each row by id, so the two rows exchange content and the order by id
	 * changes.
	 */
	private void swapFavorites(FormTemplate f1, FormTemplate f2)
	{
		String v1, v2; //für tausch
		v1 = f1.getDescription();
		f1.setDescription(f2.getDescription());
		f2.setDescription(v1);
		
		v1 = f1.getDisplayName();
		f1.setDisplayName(f2.getDisplayName());
		f2.setDisplayName(v1);
		
		int kvp = f1.getKvpId();
		f1.setKvpId(f2.getKvpId());
		f2.setKvpId(kvp);
		
		int typ = f1.getType();
		f1.setType(f2.getType());
		f2.setType(typ);
		
		v1 = f1.getVersion();
		f1.setVersion(f2.getVersion());
		f2.setVersion(v1);
		
		v1 = f1.getXmlData();
		f1.setXmlData(f2.getXmlData());
		f2.setXmlData(v1);
		
		storeFavorit(f1);
		storeFavorit(f2);
	}
	
	/**
	 * The document date is stored as an XML date-time string. With no row for kvp, name and type,
	 * a row is inserted. An existing row gets a new docdate only when checkVersion is true;
	 * otherwise nothing is written.
	 */
	public void storeDocument(KvpDocument d, boolean checkVersion)
	{
		db = getWritableDatabase();
		
		Calendar c = Calendar.getInstance();
		c.setTime(d.getDocDate());
		String cStr = DateUtil.formatXmlDateTime(c);
		
		db = getWritableDatabase();
		String sqlStr;
		
		Object[] bindArgs = new Object[0];
		sqlStr = "SELECT * FROM docs WHERE kvp = " + d.getKvpId() + " AND docname = ? AND doctype = ?";
		Cursor cur = db.rawQuery(sqlStr, new String[] {String.valueOf(d.getDocName()), String.valueOf(d.getDocType())});
		if(cur.getCount() < 1)
		{
			sqlStr = "INSERT INTO docs(kvp, docname, doctype, docdate) VALUES (" + d.getKvpId() + "," + DatabaseUtils.sqlEscapeString(d.getDocName()) + "," + DatabaseUtils.sqlEscapeString(d.getDocType()) + "," + DatabaseUtils.sqlEscapeString(cStr) + ")";
		} else
		{
			if(checkVersion)
			{
				sqlStr = "UPDATE docs SET docdate = ? WHERE kvp = " + d.getKvpId() + " AND docname = ? AND doctype = ?";
				bindArgs = new Object[] {String.valueOf(cStr), String.valueOf(d.getDocName()), String.valueOf(d.getDocType())};
			} else
			{
				sqlStr = "";
			}
		}
		
		try {
			if(sqlStr.length() > 0)
				db.execSQL(sqlStr, bindArgs);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in insertPlan");
		}
		cur.close();
	}
	
	public Vector getDocuments(int kvp)
	{
		Vector docs = new Vector();
		
		db = getReadableDatabase();
		String sqlStmt = "SELECT * FROM docs WHERE kvp=" + kvp + " ORDER BY docname asc";
		
		Cursor cur = db.rawQuery(sqlStmt, null);
		while(cur.moveToNext())
			docs.add(new KvpDocument(cur));
		cur.close();
		
		return docs;
	}
	
	/**
	 * method will synchronize the planst-list with the collection of docs returned
	 * by the service. All documents on the phone which are older than those in the collection
	 * will be deleted. All which are on the phone but not in the collection of the service, will be removed.
	 *
	 * @param v Collection
	 */
	public void syncDocuments(int kvp, Collection v)
	{
		// With no local documents, each service document is saved. Otherwise each local document
		// is matched to a service document by name and type: an older local date calls
		// delete(false), and no match calls delete(true). If the local count, taken before those
		// deletions, is below the service count, every service document goes through storeDocument
		// with checkVersion false, which inserts only the missing ones. Example: 3 local and 4
		// from the service, so the one new document is inserted.
		Vector planSt = getDocuments(kvp);
		if(planSt.size() == 0)
		{
			Iterator it = v.iterator();
			while(it.hasNext())
			{
				((KvpDocument) it.next()).save();
			}
		} else
		{
			Iterator it;
			KvpDocument pSt;
			boolean exists;
			for(int i = 0; i < planSt.size(); i++)
			{
				pSt = (KvpDocument) planSt.get(i);
				
				it = v.iterator();
				exists = false;
				while(it.hasNext())
				{
					KvpDocument ps2 = (KvpDocument) it.next();
					if(pSt.getDocName().compareTo(ps2.getDocName()) == 0 && pSt.getDocType().compareTo(ps2.getDocType()) == 0)
					{
						exists = true;
						if(pSt.getDocDate().getTime() < ps2.getDocDate().getTime())
							pSt.delete(false);
						break;
					}
				}
				if(!exists)
					pSt.delete(true);
			}
			if(planSt.size() < v.size())
			{
				it = v.iterator();
				while(it.hasNext())
				{
					storeDocument((KvpDocument) it.next(), false);
				}
			}
		}
	}
	
	public void deleteDocument(KvpDocument d)
	{
		db = getWritableDatabase();
		
		String sqlStr = "DELETE FROM docs";
		// Removes only the database row. File cleanup is left to the caller, unlike
		// deleteTarifData.
		sqlStr = sqlStr + " WHERE id = " + d.getId();
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deletePlan");
		}
	}
	
	public KvpInfo getTopseller(int kvpKey)
	{
		KvpInfo k = null;
		
		db = getReadableDatabase();
		
		// Creates topseller on demand with the same columns as tarife, then returns null if no row
		// has this kvp.
		if(!tableExists(db, "topseller")) {
			String sqlStmt = "CREATE TABLE IF NOT EXISTS topseller(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data varchar(10000),lists varchar(1000))";
			db.execSQL(sqlStmt);
		}

		String sqlStr = "SELECT * FROM topseller WHERE id_kvp = " + kvpKey;
		Cursor c = db.rawQuery(sqlStr, null);
		if(c.moveToFirst())
		{
			k = new KvpInfo(c);
		}
		c.close();
		
		return k;
	}
	
	public void deleteAbschnitt(Section sp)
	{
		db = getWritableDatabase();
		
		// The statement text comes from Section.deleteSql, so the rows it touches are decided
		// there.
		String sqlStr = sp.deleteSql();
		try {
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in deleteAbschnitt");
		}
	}
	
	/**
	 * Returns 1 after an insert or update, -1 after a delete, and 0 when nothing ran, when the
	 * write failed, or immediately when getFrom() is 1. When no stored row exists and current
	 * equals from, nothing is written; otherwise a row is inserted. When a stored row exists,
	 * current equal to from deletes it; otherwise it is updated. More than one matching row
	 * throws, which recreates abschnitte empty and continues as if no row existed.
	 */
	public int updateAbschnitt(Section sp)
	{
		if(sp.getFrom() == 1)
			return 0;
		
		int r = 0;
		db = getWritableDatabase();
		String sqlStr = sp.selectSql();
		Cursor c = null;
		Section o = null;
		try {
			c = db.rawQuery(sqlStr, null);
			if(c.getCount() > 1)
				throw new Exception("mehr als ein gleiche Abschnittszähler");
			while(c.moveToNext())
				o = new Section(c);
		} catch(Exception ex) {
			o = null;
			//Tabelle "abschnitte" löschen und neu anlegen
			db.execSQL("DROP TABLE IF EXISTS abschnitte");
			String sqlStmt = "CREATE TABLE IF NOT EXISTS abschnitte(id integer primary key AUTOINCREMENT,id_kvp integer,title varchar(50),xml varchar(10000),aktuell integer,von integer)";
			db.execSQL(sqlStmt);
		} finally {
			if(c != null)
				c.close();
		}
		if(o == null)
		{
			if(sp.getCurrent() == sp.getFrom())
			{
				sqlStr = "";
				r = 0;
			} else {
				sqlStr = sp.insertSql();
				r = 1;
			}
		} else
		{
			if(sp.getCurrent() == sp.getFrom())
			{
				sqlStr = sp.deleteSql();
				r = -1;
			} else {
				sqlStr = sp.updateSql();
				r = 1;
			}
		}
		try {
			// The reference comparison skips execution in the branch above because the empty
			// literal assigned there is the same interned String instance.
			if(sqlStr != "")
				db.execSQL(sqlStr);
		} catch(SQLException ex) {
			Log.e("DBHandler", "SQLException in updateAbschnitte");
			r = 0;
		}
		return r;
	}
	
	/**
	 * Any failure while querying or loading drops the style table, recreates it, and returns an
	 * empty StyleInfo. The writable handle is needed for that recreation.
	 */
	public StyleInfo getStyling(int kvp)
	{
		StyleInfo si = new StyleInfo();
		db = getWritableDatabase();
		
		String sqlStr = si.getSelectSql(kvp);
		Cursor c = null;
		try {
			c = db.rawQuery(sqlStr, null);
			si.load(c);
		} catch(Exception ex) {
			try {
				db.execSQL("DROP TABLE IF EXISTS style");
			} catch (Exception e) {}
			db.execSQL("CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))");
			si = new StyleInfo();
		} finally {
			if(c != null)
				c.close();
		}
		return si;
	}
	
	/**
	 * Runs StyleInfo's reset statement for the kvp and rebuilds the style table if that fails.
	 * Only the first key of the map from getInsertStatements is used, as a template. For each
	 * String[] pair, ##kvp##, ##name## and ##value## are replaced textually: kvp 12 and the pair
	 * {"a","b"} give 12, a and b. Any quoting the statement needs must already be in the template
	 * or the values. An empty map throws NoSuchElementException, and insert errors are not caught.
	 */
	public void saveStyling(int kvp, StyleInfo si)
	{
		String sqlStr = "";
		Log.i("DBHandler", "saveStylingInfo (" + kvp + ") - start");
		db = getWritableDatabase();
		try {
			sqlStr = si.getResetSql(kvp);
			db.execSQL(sqlStr);
		} catch(SQLException ex) {
			db.execSQL("DROP TABLE IF EXISTS style");
			String sqlStmt = "CREATE TABLE IF NOT EXISTS style(id_kvp integer,name varchar(50),value varchar(50000))";
			db.execSQL(sqlStmt);
		}
		HashMap h = si.getInsertStatements(kvp);
		String command = (String) h.keySet().iterator().next();
		Vector v = (Vector) h.get(command);
		for(int x = 0; x < v.size(); x++)
		{
			String[] s = (String[]) v.get(x);
			sqlStr = command.replace("##kvp##", "" + kvp);
			sqlStr = sqlStr.replace("##name##", s[0]);
			sqlStr = sqlStr.replace("##value##", s[1]);
			Log.i("DBHandler", "saveStylingInfo (" + kvp + "): " + sqlStr);
			db.execSQL(sqlStr);
		}
		Log.i("DBHandler", "saveStylingInfo (" + kvp + ") - finished");
	}
	
	/**
	 * Creates the ten core tables. The abschnitte and style tables are not created here:
	 * recreateAbschnitte, getSections, updateAbschnitt, getStyling and saveStyling create them.
	 * createWortlistTable creates the word-list tables when needed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d("DBHandler", "onCreate");
		// Tabelle für KVP-Informationen = Verkehrsverbund
		String sqlStmt = "CREATE TABLE IF NOT EXISTS tarife(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data varchar(10000),lists varchar(1000))";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS topseller(id_kvp integer primary key,name varchar(100),ver varchar(10),reg_url varchar(100),xml_data varchar(10000),lists varchar(1000))";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS favoriten(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,disp_name varchar(50),beschreibung varchar(255),ver varchar(10),xml_data varchar(10000))";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer)";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS berechtigung(id integer primary key AUTOINCREMENT,id_kvp integer,id_pv integer,ticketId varchar(100),sicherheitsMerkmal varchar(100),beschreibung varchar(1000),preis varchar(15),barcode varchar(1000),gueltigBeginn varchar(20),gueltigEnde varchar(20),stornoEnde varchar(20),favorit varchar(10000),tarifinfo varchar(10000),kaufZeitpunkt varchar(20))";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS mitteilung(id integer primary key AUTOINCREMENT,title varchar(100),msg varchar(256),mdate long,gelesen integer)";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS config(id integer primary key AUTOINCREMENT,name varchar(100),value varchar(100))";
		db.execSQL(sqlStmt);
		sqlStmt = "CREATE TABLE IF NOT EXISTS auskunftanfrage(id integer primary key AUTOINCREMENT,id_kvp integer,typ integer,xml_data varchar(10000))";
		db.execSQL(sqlStmt);
		
		sqlStmt = "CREATE TABLE IF NOT EXISTS docs(id integer primary key AUTOINCREMENT,kvp integer,docname varchar(80),doctype varchar(4),docdate varchar(20))";
		db.execSQL(sqlStmt);
		
		sqlStmt = "CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))";
		db.execSQL(sqlStmt);
	}
	
	/**
	 * Applies one case per version step from oldVersion+1 to newVersion. Example: from 1 to 6, x =
	 * 2 runs createVersion2Tables and the extra x++ skips 3, then 4, 5 and 6 run. From 2, steps 3
	 * through 6 run. Any step outside 2 to 6 drops the ten core tables, rebuilds them through
	 * onCreate and ends the loop. abschnitte, style and the word-list tables are not dropped
	 * there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.d("DBHandler", "onUpgrade: " + oldVersion + " -> " + newVersion);
		
		for(int x=oldVersion+1; x<=newVersion; x++)
		{
			switch(x)
			{
				case 2:
					createVersion2Tables(db);
					// die Änderungen von Version 3 sind in Version 2 bereits enthalten
					x++;
					break;
				case 3:
					migratePoints(db);
					break;
				case 4:
					addListsColumn(db);
					break;
				case 5:
					recreateStoer(db);
					break;
				case 6:
					recreateAbschnitte(db);
					break;
				default:
					db.execSQL("DROP TABLE IF EXISTS tarife");
					db.execSQL("DROP TABLE IF EXISTS topseller");
					db.execSQL("DROP TABLE IF EXISTS favoriten");
					db.execSQL("DROP TABLE IF EXISTS points");
					db.execSQL("DROP TABLE IF EXISTS berechtigung");
					db.execSQL("DROP TABLE IF EXISTS mitteilung");
					db.execSQL("DROP TABLE IF EXISTS config");
					db.execSQL("DROP TABLE IF EXISTS auskunftanfrage");
					
					db.execSQL("DROP TABLE IF EXISTS docs");
					db.execSQL("DROP TABLE IF EXISTS stoer");
					onCreate(db);
					x = newVersion;
			}
		}
	}
	
	/**
	 * Checks first, so it is a no-op when the lists column is already present.
	 */
	private void addListsColumn(SQLiteDatabase db) {
		if(!columnExists(db, "tarife", "lists")) {
			String sqlStr = "ALTER TABLE tarife ADD COLUMN lists varchar(1000)";
			db.execSQL(sqlStr);
		}
	}
	
	/**
	 * Method will recreate the points table if it is empty or cannot be read,
	 * and add missing columns to the berechtigung table.
	 *
	 * @param out_db
	 */
	private void migratePoints(SQLiteDatabase out_db)
	{
		String sqlStr = "";
		boolean migrate = false;
		Cursor c = null;
		try
		{
			sqlStr = "SELECT * FROM points";
			c = out_db.rawQuery(sqlStr, null);
			if(c.moveToFirst())
			{
				do
				{
					// nur ein Test auf Kompatibilität
					new Place(c);
				} while(c.moveToNext());
			} else
			{
				migrate = true;
			}
			c.close();
		} catch(Exception ex) {
			if(c != null)
				c.close();
			migrate = true;
		}
		
		if(migrate)
		{
			sqlStr = "DROP TABLE IF EXISTS points";
			out_db.execSQL(sqlStr);
			
			sqlStr = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer)";
			out_db.execSQL(sqlStr);
		}
		
		if(!columnExists(out_db, "berechtigung", "tarifinfo"))
		{
			sqlStr = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
			out_db.execSQL(sqlStr);
		}
		
		if(!columnExists(out_db, "berechtigung", "id_pv"))
		{
			sqlStr = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
			out_db.execSQL(sqlStr);
		}
		if(!columnExists(out_db, "berechtigung", "kaufZeitpunkt"))
		{
			sqlStr = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
			out_db.execSQL(sqlStr);
		}
	}
	
	
	/**
	 * Adds three berechtigung columns without checking first. It only succeeds when those columns
	 * are absent, as in a version 1 schema; otherwise the SQLException leaves onUpgrade. The
	 * points table is rebuilt empty in the same step.
	 */
	private void createVersion2Tables(SQLiteDatabase out_db)
	{
		String sqlStr = "";
		//- Neue Tabelle für die Verwaltung der Auskunftsanfragen
		Log.d("DBHandler", "creating table: " + "auskunftanfrage");
		sqlStr = "CREATE TABLE IF NOT EXISTS auskunftanfrage(";
		sqlStr = sqlStr + "id integer primary key AUTOINCREMENT,";
		sqlStr = sqlStr + "id_kvp integer,";
		sqlStr = sqlStr + "typ integer,";
		sqlStr = sqlStr + "xml_data varchar(10000)";
		sqlStr = sqlStr + ")";
		out_db.execSQL(sqlStr);
		
		Log.d("DBHandler", "creating table: " + "docs");
		// neue Tabelle für Pläne der Linien bzw. Verkehrsverbünde
		sqlStr = "CREATE TABLE IF NOT EXISTS docs(";
		sqlStr = sqlStr + "id integer primary key AUTOINCREMENT,";
		sqlStr = sqlStr + "kvp integer,";
		sqlStr = sqlStr + "docname varchar(80),";
		sqlStr = sqlStr + "doctype varchar(4),";
		sqlStr = sqlStr + "docdate varchar(20)";
		sqlStr = sqlStr + ")";
		out_db.execSQL(sqlStr);
		
		sqlStr = "DROP TABLE IF EXISTS points";
		out_db.execSQL(sqlStr);
		
		sqlStr = "CREATE TABLE IF NOT EXISTS points(id integer primary key AUTOINCREMENT,id_pv integer,ort varchar(100),point varchar(100),ptyp integer,extid varchar(100), nr varchar(100), usage integer)";
		out_db.execSQL(sqlStr);
		
		Log.d("DBHandler", "new column to table " + "berechtigung");
		sqlStr = "ALTER TABLE berechtigung ADD COLUMN tarifinfo varchar(10000)";
		out_db.execSQL(sqlStr);
		
		sqlStr = "ALTER TABLE berechtigung ADD COLUMN id_pv integer";
		out_db.execSQL(sqlStr);
		
		sqlStr = "ALTER TABLE berechtigung ADD COLUMN kaufZeitpunkt varchar(20)";
		out_db.execSQL(sqlStr);
	}
	
	/**
	 * Drops all stored disruption reports. It runs as upgrade step 5 and after a failed read in
	 * getStoerungen.
	 */
	private void recreateStoer(SQLiteDatabase out_db) {
		out_db.execSQL("DROP TABLE IF EXISTS stoer");
		out_db.execSQL("CREATE TABLE IF NOT EXISTS stoer(kvp integer,dt long,msg varchar(10000),html_content varchar(500000),url varchar(10000))");
	}
	
	/**
	 * Besides rebuilding abschnitte empty, this upgrade step also empties points through
	 * deleteOldPoints.
	 */
	private void recreateAbschnitte(SQLiteDatabase out_db) {
		out_db.execSQL("DROP TABLE IF EXISTS abschnitte");
		String sqlStmt = "CREATE TABLE IF NOT EXISTS abschnitte(id integer primary key AUTOINCREMENT,id_kvp integer,title varchar(50),xml varchar(10000),aktuell integer,von integer)";
		out_db.execSQL(sqlStmt);
		
		// alle alten POINT-Informationen löschen
		deleteOldPoints(out_db);
	}
	
	/**
	 * Wraps the name in double quotes and doubles any inner quote, so my"list becomes "my""list"
	 * and stays a single identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Returns false for a null name and for a null or closed handle. Otherwise it counts
	 * sqlite_master rows of type table whose name equals tableName exactly.
	 */
	private boolean tableExists(SQLiteDatabase cur_db, String tableName)
	{
		boolean tableExists = false;
		if(tableName != null) {
			if(cur_db != null) {
				if(cur_db.isOpen()) {
					String sqlStr = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
					Cursor c = cur_db.rawQuery(sqlStr, new String[]{"table", tableName});
					if(c.moveToFirst()) {
						int tableCount = c.getInt(0);
						c.close();
						if(tableCount > 0) {
							tableExists = true;
						}
					}
				}
			}
		}
		return tableExists;
	}
	
	/**
	 * LIMIT 0 fetches no rows, but the cursor still reports the column names, so getColumnIndex
	 * returns -1 only for a missing column. Any exception, such as a missing table, is logged and
	 * yields false. The table name is not quoted; the callers pass fixed names.
	 */
	private boolean columnExists(SQLiteDatabase cur_db, String tableName, String columnName) {
		boolean check_result = false;
		
		try {
			Cursor mCursor = cur_db.rawQuery("SELECT * FROM "+tableName +" LIMIT 0", null);
			if(mCursor != null){
				if(mCursor.getColumnIndex(columnName) != -1) {
					//Wenn es die Spalte gibt, dann bekommen wir hier den Index der Spalte gesagt.
					//Im Fehlerfall bekommen wir -1 geliefert! Dann muss also ein
					//ALTER TABLE MyTable ADD COLUMN new_column INTEGER; ausgeführt werden!
					check_result = true;
				}
			}
		} catch (Exception e) {
			Log.d("DBHandler - existsColumnInTable",
					"When checking whether a column exists in the table, an error occurred: " + e.getMessage());
		}
		
		return check_result;
	}
}
