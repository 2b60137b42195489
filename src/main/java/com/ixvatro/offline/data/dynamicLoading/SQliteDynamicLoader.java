/*
 * Implements the offline timetable loader on an Android SQLite database. importData reads a set of
 * binary .efaoffline files, deserializes their records one after another, writes them into fixed
 * tables and then builds indices. The load methods later rebuild single Direction, Note, Place,
 * Line, Stop, LineConnection, JourneyPatternTime and FirstDepartures objects by ID into Hashtables
 * supplied by the caller. The database handle and shared preferences are opened in the constructor
 * and used by every query. The three calendar values at the head of the service-restriction file
 * go to shared preferences rather than a table, and loadParameters returns them; lookups find rows
 * only after importData has filled the tables.
 */
package com.ixvatro.offline.data.dynamicLoading;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.common.sqlite.SQLiteHelper;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.POI;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several interface methods are left empty or return fixed values. The count getters report the
 * sizes of the in-memory tables below, except getStopCount, which queries the database.
 */
public class SQliteDynamicLoader implements IDynamicLoader {

	/**
	 * Schema version and file name handed to SQLiteHelper.openAndUpdateDatabase in the
	 * constructor. The shown code creates indices but no tables, so the tables and their column
	 * order must already exist when importData inserts into them.
	 */
	private final int currentVersion=1;
	private final String databaseName="offline_data";
	
	private SQLiteDatabase db;
	private Context context;
	
	/**
	 * Name of the private SharedPreferences file that holds firstDay, firstValidDay and
	 * lastValidDay as written by importData.
	 */
	private static final String PREFERENCES_KEY = "SQliteDynamicLoaderPReferences";
	/*
	<SQLiteDatabaseName> := offline_data
	<DirectionTableName> := Direction
	<NoteTableName> := Note
	<StopTableName> := Stop
	<ServingLineTableName> := ServingLine
	<LineConnectionTableName> := LineConnectionInterchange
	<ServiceRestrictionTableName> := ServiceRestriction
	<LineTableName> := Line
	<PlaceTableName> := Place
	<JourneyPatternPartialRouteTableName> := JourneyPatternPartialRoute
	<JourneyPatternPartialRouteStepTableName> := JourneyPatternPartialRouteStep
	<FirstDeparturesTableName> := FirstDepartures
	<FirstDeparturesLaunchTableName> := FirstDeparturesLaunch
	*/
	
	private static final String DIRECTION_TABLE="Direction";
	/**
	 * These names are concatenated directly into the SQL text; only the looked-up values are
	 * passed through ? placeholders.
	 */
	private static final String NOTE_TABLE="Note";
	private static final String STOP_TABLE="Stop";
	private static final String SERVINGLINES_TABLE="ServingLine";
	private static final String LINECONNECTION_TABLE="LineConnectionInterchange";
	private static final String SERVICERESTRICTION_TABLE="ServiceRestriction";
	private static final String LINE_TABLE="Line";
	private static final String PLACE_TABLE="Place";
	private static final String JOURNEYPATTERN_PARTIALROUTE_TABLE="JourneyPatternPartialRoute";
	private static final String JOURNEYPATTERN_PARTIALROUTESTEP_TABLE="JourneyPatternPartialRouteStep";
	private static final String FIRSTDEPARTURES_TABLE="FirstDepartures";
	private static final String FIRSTDEPARTURESLAUNCH_TABLE="FirstDeparturesLaunch";
	
	/**
	 * importData sets this to the failing section's name plus the exception text, and
	 * initFromPermanentStorage resets it to an empty string; other failures are only printed.
	 */
	private String lastError;
	
	@Override
	public String getLastError() {
		return lastError;
	}
	
	//Hashtables to store objects
	//Your dynamic class can choose whether or not to store those hashtables as instance-variables
	//or as static to share those between instances
	LastAccessRestrictedHashtable<Short, Direction> directions = new LastAccessRestrictedHashtable<Short, Direction>();
	LastAccessRestrictedHashtable<Integer, FirstDepartures> firstDepartures=new LastAccessRestrictedHashtable<Integer, FirstDepartures>();
	LastAccessRestrictedHashtable<Short, JourneyPatternTime> journeyPatterns=new LastAccessRestrictedHashtable<Short, JourneyPatternTime>();
	LastAccessRestrictedHashtable<Short, LineConnection> lineConnections=new LastAccessRestrictedHashtable<Short, LineConnection>();
	/**
	 * Per-line cache of first-departure IDs, filled only by
	 * getFirstDeparturesForServiceRestrictions, so getFirstDepartureIDSForLine returns null for a
	 * line that has not been queried yet.
	 */
	HashMap<Short, ArrayList<Integer>> lineIDToFirstDepartures=new HashMap<Short, ArrayList<Integer>>();
	
	//App-level
	LastAccessRestrictedHashtable<Short,Line> lines=new LastAccessRestrictedHashtable<Short,Line>();
	LastAccessRestrictedHashtable<Short,NoteIndex> noteIndex=new LastAccessRestrictedHashtable<Short,NoteIndex>();
	LastAccessRestrictedHashtable<Short,Note> notes=new LastAccessRestrictedHashtable<Short,Note>();
	/**
	 * A single map is reused by loadParameters: each call clears and refills it, so a caller
	 * holding an earlier result sees it change.
	 */
	private final HashMap params = new HashMap();
	LastAccessRestrictedHashtable<Short,Place> places=new LastAccessRestrictedHashtable<Short,Place>();
	LastAccessRestrictedHashtable<Short,POI> pois=new LastAccessRestrictedHashtable<Short,POI>();
	LastAccessRestrictedHashtable<Integer,AssignedStop> assignedStops=new LastAccessRestrictedHashtable<Integer,AssignedStop>();
	LastAccessRestrictedHashtable<Integer,ConnectionInfo> connectionInfos=new LastAccessRestrictedHashtable<Integer,ConnectionInfo>();
	
	private SharedPreferences prefs=null;
	
	
	/**
	 * Opens the database at once, so every other method can rely on db being set; the context is
	 * kept for reading the import files.
	 */
	public SQliteDynamicLoader(Context context)
	{
		this.context=context;
		prefs= context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		db=SQLiteHelper.openAndUpdateDatabase(context, databaseName, currentVersion);	
	}
	
	@Override
	public int getAssignedStopsCount() {
		return assignedStops.size();
	}

	@Override
	public int getConnectionInfoCount() {
		return connectionInfos.size();
	}

	@Override
	public int getDirectionsCount() {
		return directions.size();
	}

	@Override
	public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID) {
		return lineIDToFirstDepartures.get(lineID);
	}

	@Override
	public int getFirstDeparturesCount() {
		return firstDepartures.size();
	}

	@Override
	public int getJourneyPatternCount() {
		return journeyPatterns.size();
	}

	@Override
	public int getLineConnectionCount() {
		return lineConnections.size();
	}

	@Override
	public int getLineCount() {
		return lines.size();
	}

	@Override
	public int getNoteCount() {
		return notes.size();
	}

	@Override
	public int getNoteIndexCount() {
		return noteIndex.size();
	}

	@Override
	public int getPlaceCount() {
		return places.size();
	}

	@Override
	public int getServiceRestrictionCount() {
		//Ignore
		return 0;
	}

	@Override
	public int getStopConnectionCount() {
		//Ignore
		return 0;
	}

	@Override
	public int getStopCount() {
		// Unlike the other counts, this one asks the database, and initFromPermanentStorage uses
		// it to decide whether imported data exist.
		return getTableCount("Stop");
	}

	/**
	 * Returns the single COUNT(*) value. Any query error, such as a missing table, is printed and
	 * yields 0. The table name is concatenated into the SQL, so callers pass fixed names.
	 */
	protected int getTableCount(String table)
	{
		int count=0;
		Cursor c=null;
		String select="SELECT COUNT(*) FROM "+table;
		try
		{
			c=db.rawQuery(select,null);
			
			// COUNT(*) produces exactly one row, so this loop assigns count once.
			while (c.moveToNext()) {
				count=c.getInt(0);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
		return count;
	}
	
	@Override
	public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(
			short[] serviceRestrictionIDs, short lineID) {

		ArrayList<Integer> fds=new ArrayList<Integer>();
		Cursor c=null;
		try
		{
			// One args array is reused for every query; both slots are rewritten before each one.
			String[] args=new String[2];
			for (int i = 0; i < serviceRestrictionIDs.length; i++) {
				args[0]=""+serviceRestrictionIDs[i];
				args[1]=""+lineID;
				c=db.rawQuery("SELECT * FROM "+FIRSTDEPARTURES_TABLE+" WHERE serviceRestrictionID=? AND lineID=?",args);
				while (c.moveToNext()) {
					// Relies on ID being the first column of FirstDepartures.
					int id=c.getInt(ID_INDEX);
					fds.add(id);
				}
				// Each cursor is closed within its own iteration, so only the last one can still
				// be open when finally runs.
				c.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
		lineIDToFirstDepartures.put(lineID,fds);
		return fds;
		
	}

	
	/**
	 * Imports the files in a fixed order, each in its own transaction. The first section that
	 * throws sets lastError and returns false. Sections before it stay committed, and the sections
	 * after it are not imported.
	 */
	@Override
	public boolean importData(String directory, Hashtable serviceRestrictionToFirstDepartures) {
		//db object should already be initialized - so just import the data
		int ix=0;
		// directory is prepended as is, so it must end with a path separator. Each file is read
		// before its try block, so a failure while reading is not caught here.
		byte[] b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"directions.efaoffline");
		db.beginTransaction();
		try
		{
			// One Direction instance is reused for every record. deserialize overwrites its fields
			// and returns the offset just past the record, and the loop ends once that offset
			// reaches the array length.
			Direction dir=new Direction();
			while(ix<b.length)
			{
				
				ix=dir.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID", dir.id);
				values.put("description", dir.description);
				// The second argument is SQLite's null-column hack, which applies only when
				// ContentValues is empty; that never happens here.
				db.insert(DIRECTION_TABLE, "name", values);
			}
			// Without this call, endTransaction rolls the whole section back.
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="Directions: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"firstDepartures.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			// Each FirstDepartures record becomes one parent row plus one FirstDeparturesLaunch
			// row per launch, linked by firstDeparturesID; a record with 3 launches writes 4 rows.
			FirstDepartures fd=new FirstDepartures();
			while(ix<b.length)
			{
				ix=fd.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID", fd.id);
				values.put("lineID", fd.lineID);
				values.put("serviceRestrictionID", fd.serviceRestrictionID);
				db.insert(FIRSTDEPARTURES_TABLE, "lineID", values);
				for (int i = 0; i < fd.launches.length; i++) {
					values = new ContentValues();
					values.put("firstDeparturesID", fd.id);
					values.put("depTime", fd.launches[i].depTime);
					values.put("journeyPatternID", fd.launches[i].journeyPatternID);
					db.insert(FIRSTDEPARTURESLAUNCH_TABLE, "depTime", values);
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="FirstDepartures: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"journeyPatternTimes.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			// A journey pattern is flattened into two tables. Each partial route gets one row
			// keyed by journeyPatternID and its position j. Each of its stops gets one row keyed
			// by pattern, partial-route position j and stop position i. duration and waitDuration
			// are indexed by the stop position, so they need at least as many entries as stops.
			JourneyPatternTime jp=new JourneyPatternTime();
			while(ix<b.length)
			{
				ix=jp.deserialize(b, ix);
				for (int j = 0; j < jp.partialRoutes.length; j++) {
					ContentValues values=new ContentValues();
					values.put("journeyPatternID", jp.id);
					// sequenceIndex keeps the array order, so loadJourneyPatternTimes can restore
					// it with ORDER BY.
					values.put("sequenceIndex", j);
					values.put("directionID", jp.partialRoutes[j].directionId);
					values.put("noteIndexID", jp.partialRoutes[j].noteIndexID);
					db.insert(JOURNEYPATTERN_PARTIALROUTE_TABLE, "journeyPatternID",values);
					for (int i = 0; i < jp.partialRoutes[j].stops.length; i++) {
						values = new ContentValues();
						values.put("journeyPatternID", jp.id);
						values.put("partialTripSequenceIndex", j);
						values.put("sequenceIndex", i);
						values.put("duration", jp.partialRoutes[j].duration[i]);
						values.put("waitDuration", jp.partialRoutes[j].waitDuration[i]);
						values.put("stop", jp.partialRoutes[j].stops[i]);
						db.insert(JOURNEYPATTERN_PARTIALROUTESTEP_TABLE, "journeyPatternID", values);
					}
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="JourneyPatterns: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"lines.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			Line line=new Line();
			while(ix<b.length)
			{
				ix=line.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID", line.id);
				values.put("name", line.name);
				values.put("motType", line.motType);
				values.put("vmIndex", line.vmIndex);
				values.put("overallSRID", line.overallServiceRestrictionID);
				db.insert(LINE_TABLE, "name",values);
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="Lines: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"lineConnections.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			LineConnection lc=new LineConnection();
			while(ix<b.length)
			{
				ix=lc.deserialize(b, ix);
				// A LineConnection is stored as one row per interchange, each repeating
				// sourceLineID; a connection with no interchanges leaves no row at all.
				for (int i = 0; i < lc.interchanges.length; i++) {
					ContentValues values = new ContentValues();
					values.put("sourceLineID", lc.sourceLineID);
					values.put("fromStopID", lc.interchanges[i].fromStopID);
					values.put("toStopID", lc.interchanges[i].toStopID);
					values.put("targetLineID", lc.interchanges[i].targetLineID);
					values.put("interchangeTime", lc.interchanges[i].interchangeTime);
					values.put("serviceRestrictionID", lc.interchanges[i].serviceRestrictionID);
					db.insert(LINECONNECTION_TABLE, "sourceLineID", values);
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="LineConnections: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"notes.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			Note note=new Note();
			while(ix<b.length)
			{
				ix=note.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID", note.id);
				values.put("content", note.text);
				values.put("contentType", note.contentType);
				db.insert(NOTE_TABLE, "content", values);
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="Notes: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"places.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			Place p=new Place();
			while(ix<b.length)
			{
				ix=p.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID",p.id);
				values.put("name",p.name);
				db.insert(PLACE_TABLE, "name", values);
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="Places: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"stops.efaoffline");
		ix=0;
		db.beginTransaction();
		try
		{
			Stop s=new Stop();
			while(ix<b.length)
			{
				ix=s.deserialize(b, ix);
				ContentValues values = new ContentValues();
				values.put("ID", s.id);
				values.put("name", s.name);
				values.put("placeID", s.placeId);
				values.put("coord_X", s.realX);
				values.put("coord_Y", s.realY);
				db.insert(STOP_TABLE,"name",values);
				// Serving lines go to a separate table as one (stopID, lineID) row each.
				for (int i = 0; i < s.servingLines.length; i++) {
					values=new ContentValues();
					values.put("stopID", s.id);
					values.put("lineID", s.servingLines[i]);
					db.insert(SERVINGLINES_TABLE, "stopID",values);
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="Stops: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		b=DataConverter.getInstance().readBinaryFileAndroid(this.context, directory+"serviceRestrictions.efaoffline");
		ix=0;
		// The service-restriction file starts with three 4-byte values (firstDay, firstValidDay,
		// lastValidDay), so records begin at offset 12. commit writes each value synchronously
		// before the table import starts.
		int firstDay= (int)DataConverter.getInstance().getDWORD(b, ix);
		prefs.edit().putInt("firstDay",firstDay ).commit();
		ix+=4;
    	int firstValidDay = (int)DataConverter.getInstance().getDWORD(b, ix);
		prefs.edit().putInt("firstValidDay",firstValidDay ).commit();
    	ix+=4;
		int lastValidDay = (int)DataConverter.getInstance().getDWORD(b, ix);
		prefs.edit().putInt("lastValidDay",lastValidDay ).commit();
		ix+=4;
		db.beginTransaction();
		try
		{
			// Each restriction becomes one row per validity entry, with its position in
			// sequenceNumber. For example, ID 7 with validity {a,b} yields (7,0,a) and (7,1,b);
			// initFromPermanentStorage regroups these rows.
			ServiceRestrictions sr=new ServiceRestrictions();
			while(ix<b.length)
			{
				ix=sr.deserialize(b, ix);
				for (int i = 0; i < sr.validity.length; i++) {
					ContentValues values = new ContentValues();
					values.put("ID", sr.id);
					values.put("sequenceNumber", i);
					values.put("validity", sr.validity[i]);
					db.insert(SERVICERESTRICTION_TABLE, "ID", values);
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.lastError="ServiceRestrictions: "+e.toString();
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		
		//create indices
		String statements="CREATE UNIQUE INDEX idx_Direction_ID ON Direction (ID);" +
				"CREATE UNIQUE INDEX idx_FirstDepartures_ID ON FirstDepartures (ID);" +
				"CREATE INDEX idx_FirstDeparturesLaunch_fdID ON FirstDeparturesLaunch (firstDeparturesID);" +
				"CREATE INDEX idx_JourneyPatternPartialRoute_jpID ON JourneyPatternPartialRoute (journeyPatternID);" +
				"CREATE INDEX idx_JourneyPatternPartialRouteStep_jpID ON JourneyPatternPartialRouteStep (journeyPatternID,partialTripSequenceIndex,sequenceIndex);" +
				"CREATE UNIQUE INDEX idx_Line_ID ON Line (ID);" +
				"CREATE UNIQUE INDEX idx_Note_ID ON Note (ID);" +
				"CREATE UNIQUE INDEX idx_NoteIndex_ID ON NoteIndex (ID);" +
				"CREATE UNIQUE INDEX idx_Place_ID ON Place (ID);" +
				"CREATE UNIQUE INDEX idx_Stop_ID ON Stop (ID);" +
				"CREATE INDEX idx_ServiceRestriction_ID ON ServiceRestriction (ID);";
		// The indices are created after the bulk inserts, so the inserts do not maintain them. A
		// unique index cannot be built while its table holds duplicate IDs.
		SQLiteHelper.executeStatements(db, statements);
		return true;
	}

	@Override
	public void saveParameters(Hashtable parameters) {
		//readonly dao
	}
	
	/**
	 * Column positions used with SELECT * results; they depend on the tables' column order, with
	 * ID first and placeID third in Stop.
	 */
	protected static final int ID_INDEX=0;
	protected static final int PLACE_ID_INDEX=2;

	/**
	 * Reads every ServiceRestriction row ordered by ID and sequenceNumber. Consecutive rows with
	 * the same ID are grouped into one ServiceRestrictions whose validity array follows
	 * sequenceNumber, and each group is appended to serviceRestrictions. Returns true only if the
	 * Stop table has rows. An error while reading restrictions is only printed.
	 */
	@Override
	public boolean initFromPermanentStorage(Hashtable serviceRestrictionToFirstDepartures,
			Hashtable lineToFirstDepartures, Vector serviceRestrictions,
			Hashtable noteIndex) {
		lastError="";
		Cursor c=null;
		try
		{
			c=db.rawQuery("SELECT * FROM "+SERVICERESTRICTION_TABLE+" ORDER BY ID, sequenceNumber ASC", null);
			// -1 marks that no group has started; sr stays null until the first row, so nothing is
			// flushed for it.
			short lastID=-1;
			ServiceRestrictions sr=null;
			ArrayList<Integer> validity=new ArrayList<Integer>();
			while (c.moveToNext()) {
				short id=c.getShort(ID_INDEX);
				// A new ID closes the previous group. Example: rows (3,0,7), (3,1,9), (5,0,2) give
				// restriction 3 with validity [7,9] when ID 5 arrives, and restriction 5 with [2]
				// after the loop.
				if (lastID!=id)
				{
					if (sr!=null)
					{
						sr.validity=new int[validity.size()];
						for (int i = 0; i < sr.validity.length; i++) {
							sr.validity[i]=validity.get(i);
						}
						serviceRestrictions.add(sr);
						validity.clear();
					}
					sr=new ServiceRestrictions();
					sr.id=id;
					
				}
				lastID=id;
				// Column 2 is validity, after ID and sequenceNumber.
				int val=c.getInt(2);
				validity.add(val);
			}
			// Flushes the last group, which the loop itself never closes.
			if (sr!=null)
			{
				sr.validity=new int[validity.size()];
				for (int i = 0; i < sr.validity.length; i++) {
					sr.validity[i]=validity.get(i);
				}
				serviceRestrictions.add(sr);
				validity.clear();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
		if (getStopCount()>0)
		{
			return true;
		}
		else
			return false;
	}

	@Override
	public void loadAssignedStops(Integer key, Hashtable assignedStops) {
		
	}

	@Override
	public void loadConnectionInfos(Integer key, Hashtable table) {

	}

	/**
	 * Returns the Direction with this ID after also putting it into table under key, or null when
	 * no row matches or the query fails.
	 */
	@Override
	public Direction loadDirections(short key, Hashtable table) {
		Direction direction;
		Cursor c=null;
		try
		{
			String[] args =new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+DIRECTION_TABLE+" WHERE ID=?", args);
			if (c.moveToNext()) {
				direction=new Direction();
				direction.id=c.getShort(ID_INDEX);
				direction.description=c.getString(1);
				table.put(key,direction);
				return direction;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
			{
				c.close();
			}
		}
		return null;
	}

	/**
	 * Loads one FirstDepartures by ID into firstDepartures and records it in
	 * serviceRestrictionToFirstDepartures as restriction ID, then line ID, then first-departures
	 * ID. The inner map is created the first time a restriction is seen. A later entry for the
	 * same restriction and line replaces the earlier ID. Nothing is added when no row matches.
	 */
	@Override
	public void loadFirstDepartures(Integer key, Hashtable serviceRestrictionToFirstDepartures, Hashtable firstDepartures) {
		Cursor c=null;
		try
		{
			String[] args=new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+FIRSTDEPARTURES_TABLE+" WHERE ID=?", args);
			if (c.moveToNext()) {
				FirstDepartures fd=new FirstDepartures();
				fd.id=c.getInt(ID_INDEX);
				fd.lineID=c.getShort(1);
				fd.serviceRestrictionID=c.getShort(2);
				Short key2=new Short(fd.serviceRestrictionID);
				if (serviceRestrictionToFirstDepartures.containsKey(key2))
				{
					// The inner map is changed in place, so the change shows through the outer
					// Hashtable without a second put.
					HashMap<Short, Integer> firstDeparturesIndices = (HashMap)serviceRestrictionToFirstDepartures.get(key2);
					firstDeparturesIndices.put(new Short(fd.lineID),new Integer(fd.id));
				}
				else
				{
					HashMap<Short,Integer> firstDepartureIndices=new HashMap<Short, Integer>();
					firstDepartureIndices.put(new Short(fd.lineID),new Integer(fd.id));
					serviceRestrictionToFirstDepartures.put(key2,firstDepartureIndices);
				}
				//load the trip launches...
				ArrayList<FirstDepartures.TripLaunch> launches=new ArrayList<FirstDepartures.TripLaunch>();
				// ORDER BY depTime restores the launches in departure order; columns 1 and 2 are
				// depTime and journeyPatternID, after firstDeparturesID.
				Cursor c2=db.rawQuery("SELECT * FROM "+FIRSTDEPARTURESLAUNCH_TABLE+" WHERE firstDeparturesID=? ORDER BY depTime ASC", new String[]{""+fd.id});
				while (c2.moveToNext()) {
					FirstDepartures.TripLaunch launch=fd.new TripLaunch();
					launch.depTime=c2.getShort(1);
					launch.journeyPatternID=c2.getShort(2);
					launches.add(launch);
				}
				c2.close();
				fd.launches=launches.toArray(fd.launches);
				firstDepartures.put(key, fd);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
	}

	/**
	 * Rebuilds one journey pattern. Partial routes are read in sequenceIndex order, and for each
	 * one a second query reads its steps in sequenceIndex order, filling duration, waitDuration
	 * and stops arrays of equal length. The result goes into table under key.
	 */
	@Override
	public void loadJourneyPatternTimes(Short key, Hashtable table) {
		Cursor c=null;
		try
		{
			String[] args=new String[1];
    		args[0]=key+"";
			c=db.rawQuery("SELECT * FROM "+JOURNEYPATTERN_PARTIALROUTE_TABLE+" WHERE journeyPatternID=? ORDER BY sequenceIndex ASC",args);
			JourneyPatternTime jp=new JourneyPatternTime();
    		ArrayList<JourneyPatternTime.PartialRoute> partialRoutes=new ArrayList<JourneyPatternTime.PartialRoute>();
    		while (c.moveToNext()) {
				// Every partial-route row carries the same journeyPatternID, so the repeated
				// assignment leaves jp.id equal to key.
				jp.id=c.getShort(ID_INDEX);
				JourneyPatternTime.PartialRoute pr=jp.new PartialRoute();
				// Column 1 is the partial route's position, which selects its steps in the second
				// query.
				int partialRouteSequenceIndex=c.getInt(1);
				pr.directionId=c.getShort(2);
				pr.noteIndexID=c.getShort(3);
				Cursor c2=db.rawQuery("SELECT * FROM "+JOURNEYPATTERN_PARTIALROUTESTEP_TABLE+" WHERE journeyPatternID=? AND partialTripSequenceIndex=? ORDER BY sequenceIndex ASC",new String[]{jp.id+"",partialRouteSequenceIndex+""});
				ArrayList<Byte> duration=new ArrayList<Byte>();
				ArrayList<Byte> waitDuration=new ArrayList<Byte>();
				ArrayList<Integer> stops=new ArrayList<Integer>();
				while (c2.moveToNext()) {
					// Columns 3 to 5 follow journeyPatternID, partialTripSequenceIndex and
					// sequenceIndex; the durations are narrowed back to byte, the element type of
					// pr.duration and pr.waitDuration.
					duration.add((byte)c2.getShort(3));
					waitDuration.add((byte)c2.getShort(4));
					stops.add(c2.getInt(5));
				}
				c2.close();
				pr.duration=new byte[duration.size()];
				for (int i = 0; i < duration.size(); i++) {
					pr.duration[i]=duration.get(i);
				}
				pr.waitDuration=new byte[waitDuration.size()];
				for (int i = 0; i < waitDuration.size(); i++) {
					pr.waitDuration[i]=waitDuration.get(i);
				}
				pr.stops=new int[stops.size()];
				for (int i = 0; i < stops.size(); i++) {
					pr.stops[i]=stops.get(i);
				}
				partialRoutes.add(pr);
			}
    		jp.partialRoutes=partialRoutes.toArray(jp.partialRoutes);
    		table.put(key, jp);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
	}

	/**
	 * Collects all interchange rows whose sourceLineID equals key into one LineConnection; when no
	 * row matches, nothing is put into table.
	 */
	@Override
	public void loadLineConnections(Short key, Hashtable table) {
		Cursor c=null;
		try
		{
			String[] args=new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+LINECONNECTION_TABLE+" WHERE sourceLineID=?", args);
			if (c.moveToNext()) {
				short fromLineID=c.getShort(ID_INDEX);
				LineConnection lc=new LineConnection();
				lc.sourceLineID=fromLineID;
				ArrayList<LineConnection.Interchange> interchanges=new ArrayList<LineConnection.Interchange>();
				// A do-while is needed because the if above has already moved to the first row,
				// which a plain while would skip; three matching rows yield an interchanges array
				// of length 3.
				do{
					LineConnection.Interchange inter=lc.new Interchange();
					inter.fromStopID=c.getInt(1);
					inter.toStopID=c.getInt(2);
					inter.targetLineID=c.getShort(3);
					inter.interchangeTime=(byte)c.getInt(4);
					inter.serviceRestrictionID=(short)c.getInt(5);
					interchanges.add(inter);
				}while(c.moveToNext());
				lc.interchanges=new LineConnection.Interchange[interchanges.size()];
				// The array is presized, so toArray fills it in place and its return value can be
				// ignored.
				interchanges.toArray(lc.interchanges);
				table.put(key, lc);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
	}

	/**
	 * Loads one Line by ID, reading columns in import order (ID, name, motType, vmIndex,
	 * overallSRID); motType and vmIndex are narrowed to byte.
	 */
	@Override
	public void loadLines(Short key, Hashtable table) {
		Cursor c=null;
		try
		{
			String[] args=new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+LINE_TABLE+" WHERE ID=?", args);
			if (c.moveToNext()) {
				Line line=new Line();
				line.id=c.getShort(ID_INDEX);
				line.name=c.getString(1);
				line.motType=(byte)c.getInt(2);
				line.vmIndex=(byte)c.getInt(3);
				line.overallServiceRestrictionID=c.getShort(4);
				table.put(key, line);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
				c.close();
		}
	}

	@Override
	public void loadNoteIndices(Short key, Hashtable table) {

	}

	/**
	 * Returns the Note with this ID after putting it into table, or null when no row matches or
	 * the query fails; contentType is narrowed to byte.
	 */
	@Override
	public Note loadNotes(Short key, Hashtable table) {
		Cursor c=null;
		Note note;
		try
		{
			String[] args =new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+NOTE_TABLE+" WHERE ID=?", args);
			if (c.moveToNext()) {
				note=new Note();
				note.id=c.getShort(ID_INDEX);
				note.text=c.getString(1);
				note.contentType=(byte)c.getInt(2);
				table.put(key,note);
				return note;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
			{
				c.close();
			}
		}
		return null;
	}

	/**
	 * Returns the three calendar values saved by importData as strings, so firstDay 12 becomes
	 * "12"; each value defaults to "0" when import never stored it.
	 */
	@Override
	public HashMap loadParameters() {
		int firstDay = prefs.getInt("firstDay", 0);
    	int firstValidDay = prefs.getInt("firstValidDay", 0);
    	int lastValidDay = prefs.getInt("lastValidDay", 0);
    	params.clear();
		params.put("firstDay", ""+firstDay);
		params.put("firstValidDay", ""+firstValidDay);
		params.put("lastValidDay", ""+lastValidDay);
		return params;
	}

	/**
	 * Returns the Place with this ID after putting it into places under key, or null when no row
	 * matches or the query fails.
	 */
	@Override
	public Place loadPlaces(Short key, Hashtable places) {
		Cursor c=null;
		Place place;
		try
		{
			String[] args=new String[1];
			args[0]=""+key;
			c=db.rawQuery("SELECT * FROM "+PLACE_TABLE+" WHERE ID=?", args);
			if (c.moveToNext()) {
				place=new Place();
				place.id=c.getShort(ID_INDEX);
				place.name=c.getString(1);
				places.put(key,place);
				return place;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
			{
				c.close();
			}
		}
		return null;
	}

	@Override
	public void loadPOIs(Short key, Hashtable table) {

	}

	@Override
	public void loadStopConnections(Integer key, Hashtable table) {

	}

	/**
	 * Loads the stop with this ID, then its serving lines from the ServingLine table in the order
	 * the query returns them. The Stop object is put into table before its servingLines array is
	 * filled; it is the same object, so the entry ends up complete. When no row matches, table is
	 * left unchanged.
	 */
	@Override
	public void loadStops(Integer key, Hashtable table) {
		Cursor c=null;
		try
		{
			Stop stop;
			String[] args=new String[1];
			args[0]=""+key;
			// One argument array is reused for the serving-line query of each stop row.
			String[] argsServingLines=new String[1];
			c=db.rawQuery("SELECT * FROM "+STOP_TABLE+" WHERE ID=?", args);
			while(c.moveToNext())
			{
				stop=new Stop();
				stop.id=c.getInt(ID_INDEX);
				stop.name=c.getString(1);
				stop.placeId=c.getShort(PLACE_ID_INDEX);
				stop.realX=c.getInt(3);
				stop.realY=c.getInt(4);
				table.put(key,stop);
				ArrayList<Short> servingLines=new ArrayList<Short>();
				argsServingLines[0]=""+stop.id;
				Cursor c2=db.rawQuery("SELECT * FROM "+SERVINGLINES_TABLE+" WHERE stopID=?",argsServingLines);
				while (c2.moveToNext()) {
					// Column 1 is lineID, after stopID.
					servingLines.add(c2.getShort(1));
				}
				c2.close();
				stop.servingLines=new short[servingLines.size()];
				for (int i = 0; i < servingLines.size(); i++) {
					stop.servingLines[i]=servingLines.get(i);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (c!=null)
			{
				c.close();
			}
		}
	}

}
