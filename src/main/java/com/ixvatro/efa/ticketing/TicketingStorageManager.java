/*
 * Keeps a small SQLite registry, in ticketing.db, of storage backends and the schema version each
 * has reached. The constructor opens the database for writing, and the inner open helper creates
 * the TicketingSystems table on first use. registerStorageBackend inserts or reads a backend's row
 * and stores the version its update method returns. The dump methods write tables and rows to the
 * debug log. teardown closes the shared connection, after which the other methods can no longer
 * use it.
 */
package com.ixvatro.efa.ticketing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.HashMap;
import java.util.Map;

public class TicketingStorageManager {

	private static final int DB_VERSION = 1;
	public static final String DB_NAME = "ticketing.db";
	private static final String LOG_TAG = "StorageManager";
	
	Context context;
	SQLiteDatabase database;
	SQLiteOpenHelper openHelper;

	private final String TABLE_NAME = "TicketingSystems";
	/**
	 * Names are unique, so each backend class has at most one row; elsewhere columns are read by
	 * position as 0 _id, 1 name, 2 version.
	 */
	String scheme = "create table " + TABLE_NAME + "(" + "_id integer primary key autoincrement, " + "name text unique not null, " + "version integer not null)";
	
	/**
	 * scheme is an instance field set before this body runs, so onCreate can read it;
	 * getWritableDatabase triggers onCreate on the first open, so the table exists before any
	 * other call.
	 */
	public TicketingStorageManager(Context context) {
		openHelper = new TicketingOpenHelper(context, DB_NAME, null, DB_VERSION);
		database = openHelper.getWritableDatabase();
		this.context = context;
	}
	
	public void dumpDatabase() {
		// Lists every table name from sqlite_master, sorted by name, and dumps each one.
		Cursor c = database.query("sqlite_master", new String[] { "name" }, "type = ?", new String[] { "table" }, null, null, "name");
		while (c.moveToNext()) {
			String table = c.getString(0);
			dumpTable(table);
		}
		c.close();
	}

	public void dumpTable(String tableName) {
		// tableName is concatenated into the SQL, so it must be an existing table name; the output
		// is a header of column names, then one line per row.
		String sql = "select * from " + tableName;
		Cursor c = database.rawQuery(sql, null);
		StringBuffer sb = new StringBuffer();
		MDVLogger.d(LOG_TAG, "------------------------ " + tableName + " ------------------");
		for (int i = 0; i < c.getColumnCount(); i++) {
			sb.append(c.getColumnName(i)).append(" ");
		}
		MDVLogger.d(LOG_TAG, sb.toString());
		while (c.moveToNext()) {
			MDVLogger.d(LOG_TAG, rowToString(c));
		}
		c.close();
	}
	
	public Context getContext() {
		return context;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	/**
	 * Maps each backend class name to its stored version, read by column positions 1 and 2.
	 */
	public Map<String, Integer> getRegisteredStorageBackends() {
		Map<String, Integer> retVal = new HashMap<String, Integer>();
		database.beginTransaction();
		Cursor c1 = database.query(TABLE_NAME, null, null, null, null, null, null);
		while (c1.moveToNext()) {
			String name = c1.getString(1);
			Integer version = c1.getInt(2);
			retVal.put(name, version);
		}
		c1.close();
		database.setTransactionSuccessful();
		database.endTransaction();
		return retVal;
	}
	
	public void registerStorageBackend(TicketingStorage backend) throws TicketingStorageException {
		database.beginTransaction();
		// The fully qualified class name is the key, so moving or renaming a backend class makes
		// it register as new at version 0.
		String name = backend.getClass().getName();
		Cursor c = database.rawQuery("select * from TicketingSystems where name = ?", new String[] { name });
		int count = c.getCount();
		c.close();
		int version = 0;
		// A first registration inserts the row at version 0, and that 0 is what update receives.
		if (count == 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("version", 0);
			database.insert(TABLE_NAME, null, cv);
		} else {
			c = database.query(TABLE_NAME, new String[] { "version" }, "name = ?", new String[] { name }, null, null, null);
			c.moveToFirst();
			version = c.getInt(c.getColumnIndex("version"));
			c.close();
		}
		int newVersion = 0;
		try {
			// update gets the stored version and returns the version it reached; for example
			// stored 1 and returned 3 writes 3, while an equal value skips the write.
			newVersion = backend.update(version);
		} catch (TicketingStorageException e) {
			// The transaction is marked successful before rethrowing, so a row inserted above is
			// committed at version 0.
			if (database.inTransaction()) {
				database.setTransactionSuccessful();
				database.endTransaction();
				throw e;
			}
		}
		if (version != newVersion) {
			ContentValues values = new ContentValues();
			values.put("version", newVersion);
			database.update(TABLE_NAME, values, "name = ?", new String[] { name });
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	/**
	 * Shortens long values: a 50-character value keeps its first 39 characters, one of 40 or fewer
	 * stays whole, and null prints as "null".
	 */
	private String rowToString(Cursor c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String data = c.getString(i);
			if (data != null && data.length() > 40)
				data = data.substring(0, 39);
			sb.append(data).append("|\t|");
		}
		return sb.toString();
	}

	
	public void teardown() {
		database.close();
	}

	class TicketingOpenHelper extends SQLiteOpenHelper {
		public TicketingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL(scheme);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
		}
	}
}
