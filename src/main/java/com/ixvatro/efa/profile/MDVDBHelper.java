/*
 * Opens a private SQLite database file named after databaseName and brings its schema to
 * currentVersion using SQL scripts read from the app's assets. prepareDatabase opens the file,
 * then runs the create script when the stored version is 0, or otherwise the stepwise update
 * scripts. getDatabase returns the handle, which stays null when opening failed.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;

public class MDVDBHelper
{
	protected Context context;
	protected SQLiteDatabase database;
	protected String databaseName;
	/**
	 * Target schema version, stored in the database after a full create or after each update step.
	 */
	protected final int currentVersion;
	
	public MDVDBHelper(Context context, String databaseName, int currentVersion)
	{
		this.context = context;
		this.databaseName = databaseName;
		this.currentVersion = currentVersion;
	}
	
	protected void checkForUpdates()
	{
		int installedVersion = database.getVersion();
		if (installedVersion < currentVersion)
		{
			try
			{
				// Steps one version at a time; for example, installed 2 and current 4 load
				// update_<name>_2_3.sql and then update_<name>_3_4.sql. A failed step stops the
				// loop and leaves the version at the last step that succeeded.
				for(int version = installedVersion; version < currentVersion; version++)
				{
					// execute every update file one by one
					String updateTables = TextHelper.readAssetTextFile(context, "update_" + databaseName + "_" + version + "_" + (version + 1) + ".sql");
					// The version is set after each step, so a later prepareDatabase does not run
					// these same steps again.
					if (!SQLiteHelper.executeStatements(database, updateTables))
						break;
					database.setVersion(version + 1);
				}
			}
			catch (Exception e)
			{
				// Any exception thrown in the loop ends the updates here without rethrowing, and
				// versions already set stay set.
				Log.e("ProfileManager", "Update of database failed!");
			}
		}
	}
	
	protected void createDatabase()
	{
		boolean isCreated = false;
		try
		{
			String createTables = TextHelper.readAssetTextFile(context, "create_" + databaseName + ".sql");
			if(SQLiteHelper.executeStatements(database, createTables))
			{
				// set version for new tables
				database.setVersion(currentVersion);
				isCreated = true;				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached when the script failed or threw; the version was not set, and the file is
		// deleted under the same name prepareDatabase opens.
		if(!isCreated)
		{
			Log.e("ProfileManager", "Could not create profile database!");
			context.deleteDatabase(databaseName + ".db");
		}
	}
	
	public SQLiteDatabase getDatabase()
	{
		return database;
	}
	
	public void prepareDatabase()
	{
		database = null;
		try
		{
			// The file is opened as databaseName + ".db", the same name deleteDatabase above is
			// given.
			database = context.openOrCreateDatabase(databaseName + ".db", Context.MODE_PRIVATE, null);
		}
		catch (SQLiteException ex)
		{
			MDVLogger.e("ProfileManager", ex.getMessage(), ex);
			Log.i("ProfileManager", "Could not access or create profile database!");
			
			return;
		}
		
		// Version 0 marks a file whose version was never set, as in a new database, so it gets the
		// full create script; any other value goes through the update steps, which do nothing when
		// already current.
		if (database.getVersion() == 0)
			createDatabase();
		else
			checkForUpdates();
	}
}
