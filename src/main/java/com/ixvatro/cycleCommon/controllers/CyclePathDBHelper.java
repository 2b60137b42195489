/*
 * Keeps cycle paths and everything attached to them in one SQLite database, extending
 * ProfileDBHelper and reaching its database through the static openHelper that the constructor
 * fills. Writes go from parent to child: a CyclePaths row first, then descriptions, region links,
 * partial paths with their end points, and turn instructions keyed by the partial path's row id,
 * so each parent id must exist before its children are written. Reads go the other way:
 * getCyclePath fills the row's fields and the locale's description, and the load methods attach
 * partial trips, inns, images, notes and sights when asked. List screens receive Cursors filtered
 * by title or description in the helper's locale and sorted by a column, by the user's ordering
 * positions or by distance to a position. Deletes remove end points only when nothing else
 * references them, and shift ordering positions to close the gap.
 */
package com.ixvatro.cycleCommon.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.SystemClock;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TwoReturnValues;
import com.ixvatro.cycleCommon.model.CycleFriendlyInn;
import com.ixvatro.cycleCommon.model.CycleFriendlyInnLink;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.model.CyclePathPoint;
import com.ixvatro.cycleCommon.model.Description;
import com.ixvatro.cycleCommon.model.Image;
import com.ixvatro.cycleCommon.model.Note;
import com.ixvatro.cycleCommon.model.PartialCyclePath;
import com.ixvatro.cycleCommon.model.Region;
import com.ixvatro.cycleCommon.model.Sight;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.http.elevation.ElevationData;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.MDVDBHelper;
import com.ixvatro.efa.profile.ProfileDBHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CyclePathDBHelper extends ProfileDBHelper {

	/**
	 * Shared by the methods of every instance; the constructor overwrites it, so after a second
	 * construction every helper, old or new, reads and writes through the newest one.
	 */
	static MDVDBHelper openHelper = null; 
	

	/**
	 * Fixed at construction. It filters description, note and sight rows, and loadImages and the
	 * region ordering query use it as a column name, so it must also name an existing column
	 * there, such as the en and de caption columns the importer writes.
	 */
	private final String locale;

	public static final String COLUMN_PRIMARY_ID = "_id";
	
	/**
	 * The values the code compares: 1 sends deleteCyclePath to the full delete and is the type
	 * checked when cleaning unused Odvs; 0 is written for imported paths and selected by the
	 * official list queries.
	 */
	public static final String CYCLE_PATH_TYPE = "cycle_path_type";
	
	@Deprecated
	public static final String CYCLE_PATH_REGION = "region";	
	
	public static final String CYCLE_PATH_LENGTH = "length";
	
	public static final String CYCLE_PATH_TOTAL_UPWARD = "total_upward";
	
	/**
	 * Stored as an int. The list queries treat any value above 0 as saved,
	 * numberOfStoredCyclePahtsAndSize counts only the value 2,
	 * updateAllSavedCyclepathsToPartialStoredState turns every positive value into 2, and the
	 * virtual delete writes 0.
	 */
	public static final String CYCLE_PATH_LOCALLY_STORED = "stored_locally";
	
	/**
	 * Same column as CYCLE_PATH_LENGTH. It holds the length as text, so
	 * getOfficialCyclePathsOrderedByLength casts it to real to sort by value.
	 */
	public static final String COLUMN_LENGTH = "length";
	
	public static final String COLUMN_TOTAL_UPWARD = "total_upward";
	
	public static final String COLUMN_CYCLE_DURATION = "cycle_duration";
	
	public static final String COLUMN_CYCLE_DISTANCE = "cycle_distance";
	
	public static final String COLUMN_SIZE_ON_SDCARD = "size_on_sdcard";

	public static final String COLUMN_STORED_LOCALLY = "stored_locally";
	
	public static final String  COLUMN_SAVE_LATER        = "save_later";
 
	public static final String COLUMN_THUMB_URI = "thumb_uri";
	
	public static final String COLUMN_CYCLE_TRIP = "cycle_trip";
	
	public static final String COLUMN_OFFICIAL_ID = "official_id";
	
	public static final String COLUMN_TITLE = "title";
	
	public static final String COLUMN_DESCRIPTION = "description";
	
	public static final String COLUMN_MODIFIED_TIMESTAMP = "ts_modified";
	
    /**
     * Written only by updateDistanceValues and read by the distance-ordered queries as an integer
     * sort key.
     */
    public static final String COLUMN_DISTANCE_CURRENT_POSITION = "distance_current_position";

    public static final String COLUMN_PROGRESS = "progress";
    
    public static final String COLUMN_STATE = "state";
    
	public static final String COLUMN_TOTAL = "total";
    
	public static final String COLUMN_NAME = "name";

	public static final String TURNINSTRUCTIONS_TABLE = "TurnInstructions";
	
	
	private static final String BIG_BROTHER_TABLE = "BigBrother";

	
	private static final String CYCLE_PATH_TABLE = "CyclePaths";
	
	/**
	 * One row per path in the user's list; insertCyclePathOrdering puts new entries at position 0
	 * and deleteCyclePathOrdering closes gaps, so positions run from 0 upward with the newest
	 * entry first.
	 */
	private static final String CYCLE_PATH_ORDERING_TABLE = "CyclePathsOrdering";

	private static final String CYCLE_PATH_ORDERING_CYCLE_PATH_ID = "cycle_path";

	private static final String CYCLE_PATH_ORDERING_POSITION = "position";

	/**
	 * End points of imported paths. insertCyclePathPoint reuses a row with equal name and
	 * coordinate text, so one point can serve several paths, and deletion keeps a point while
	 * another path's partial path still uses it.
	 */
	private static final String CYCLE_PATH_POINTS_TABLE = "CyclePathPoints";
	
	private static final String CYCLE_PATH_REGIONS_TABLE = "CyclePathRegions";
	
	private static final String DESCRIPTION_TABLE = "Descriptions";

	private static final String SIGHTS_TABLE = "Sights";
	
	private static final String NOTES_TABLE = "Notes";
	
	private static final String IMAGES_TABLE = "Images";

	private static final String PARTIAL_CYCLE_PATH_TABLE     = "PartialCyclePaths";
	
	private static final String REGIONS_TABLE = "regions";
	
	private static final String ODV_TABLE = "Odvs";
	
	private static final String LAST_ODV_TABLE = "LastOdvs";
	
	private static final String LAST_TRIP_TABLE = "LastTrips";
	
	/**
	 * Holds the point as "x,y" text; getCyclePathPoint splits it at the comma.
	 */
	private static final String COLUMN_COORD = "coord";
	
	private static final String COLUMN_URL = "url";
	
	private static final String COLUMN_NOTE = "note";

	private static final String COLUMN_IMG_TYPE = "img_type";

	private static final String COLUMN_FILE = "file";
	
	private static final String IMAGE_FILE = "file";
	
	private static final String IMAGE_TYPE = "img_type";
		
	/**
	 * Image caption columns, one per language; loadImages reads the one whose name equals the
	 * helper's locale.
	 */
	private static final String COLUMN_EN = "en";

	private static final String COLUMN_DE = "de";

	private static final String COLUMN_REGION_FOREIGN_KEY = "region";
	
	private static final String COLUMN_CYCLE_PATH_FOREIGN_KEY = "cycle_path";
	
	private static final String COLUMN_PARTIAL_CYCLE_PATH_FOREIGN_KEY = "partial_cycle_path";

	private static final String COLUMN_LINE_NAME = "line_name";
	
	private static final String COLUMN_MOT = "mot";

	private static final String COLUMN_DEPARTURE_STAMP   = "departure_stamp";
	
	private static final String COLUMN_ARRIVAL_STAMP     = "arrival_stamp";
	
	private static final String COLUMN_ORIGIN = "origin";

	private static final String COLUMN_DESTINATION = "destination";

	private static final String COLUMN_LINEID = "line_id";
	
	private static final String COLUMN_TOWARDSTEXT = "towards";

	private static final String COLUMN_ROUTE = "route";
	
	private static final String COLUMN_CITY = "city";
	
	private static final String COLUMN_STREET = "street";
	
	private static final String COLUMN_EMAIL = "email";
	
	private static final String COLUMN_PHONE = "phone";
	
	private static final String COLUMN_DATA = "data";		
	
	private static final String COLUMN_STORED_SAT_TILES = "stored_sat_tiles";

	private static final String COLUMN_STORED_HYBRID_TILES = "stored_hybrid_tiles";

	/**
	 * Zero-based list position for partial paths, turn instructions, images and inns; the loaders
	 * sort by it to rebuild the original order.
	 */
	private static final String COLUMN_INDEX = "idx";

	private static final String NOTE_NOTE = "note";

	private final Map<Integer, Long> regionIdLookupTable = new HashMap<Integer, Long>();

	private final DateFormat dateFormatter;

	@SuppressWarnings("unused")
	private static final int MAX_LAST_TRIPS = 10;
	
	/**
	 * Passed to removeExcessiveLastOdvs after each favourite or last-Odv update.
	 */
	private static final int MAX_LAST_ODVS = 10;
	
	private static final String COLUMN_HIKE_PATH_NAME = "hike_path_name";
	
	private static final String COLUMN_X = "x";
	
	private static final String COLUMN_DISTANCE = "distance";
	
	private static final String COLUMN_POSITION = "position";
	
	private static final String COLUMN_Y = "y";
	
	private static final String COLUMN_SIGHT = "sight";
	
	private static final String SIGHT_SIGHT = "sight";
	
	private static final String COLUMN_LINK_TYPE = "link_type";

	private static final String COLUMN_LOCATION_NAME = "location_name";
	
	private static final String COLUMN_LOCALE = "locale";

	private static final String COLUMN_CYCLE_FRIENDLY_INN_ = "cycle_friendly_inn";

	private static final String CYCLE_FRIENDLY_INNS_TABLE = "CycleFriendlyInns";

	private static final String CYCLE_FRIENDLY_INN_LINKS_TABLE = "CycleFriendlyInnLinks";

	private static final String COLUMN_ZIP = "zip";

	private static final String COLUMN_ORIGIN_HEIGHT = "orig_height"; /* this is a height model column! */

	private static final String COLUMN_DESTINATION_HEIGHT = "dest_height";/* this is a height model column! */
 
	private static final String COLUMN_TOTAL_DECLINE = "total_decline";/* this is a height model column! */

	private static final String COLUMN_MAX_INCLINE_PERCENT = "max_incline_percent"; /* this is a height model column! */

	private static final String COLUMN_TOTAL_INCLINE = "total_incline";/* this is a height model column! */

	private static final String COLUMN_MAX_HEIGHT = "max_height"; /* this is a height model column! */

	private static final String COLUMN_MAX_DECLINE_PERCENT = "max_decline_percent";/* this is a height model column! */

	private static final String COLUMN_TOTAL_DOWNWARD = "total_downward";/* this is a height model column! */

	private static final String COLUMN_MIN_HEIGHT = "min_height";/* this is a height model column! */
	
	/**
	 * Not final; the constructor passes its current value to the superclass, so a different name
	 * must be set before the first instance is built.
	 */
	public static String DATABASE_NAME = "cyclecommon";

	private static final String LOG_TAG = "CyclePathDBHelper";

	public static final int DB_VERSION = 7;

	/**
	 * Publishes this instance in openHelper before calling prepareDatabase, so any method of this
	 * class reached from there uses this instance's database; locale is assigned only afterwards
	 * and is still null during that call. The construction time is logged in milliseconds under
	 * the BENCHMARK tag.
	 */
	public CyclePathDBHelper(Context ctx, int version, String locale) {
		super(ctx, DATABASE_NAME, version); 

		long begin = SystemClock.elapsedRealtime();
		
		openHelper = this; // save instance in static field
		
		MDVLogger.d(LOG_TAG, "new instance of openHelper: " + openHelper.toString());

		prepareDatabase();

		this.locale = locale;
		
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		MDVLogger.d("BENCHMARK", "CyclePathDBHelper:ctor took: " + (SystemClock.elapsedRealtime() - begin)); 
	}

	/**
	 * Walks every CyclePaths row, loads the path with its partial trips, inns, images, sights and
	 * turn instructions, and logs a one-line summary per path. The result is false when any path
	 * has a partial trip whose origin or destination row is missing, or when an exception is
	 * thrown, which also stops the walk; with no paths it returns true.
	 */
	public boolean checkDatabaseIntegrity() {
		
		Cursor c;
		
		boolean retVal = false;
		
		try {		

			retVal = true;
			
			c = openHelper.getDatabase().query("CyclePaths", null, null, null, null,  null, null);
			
			while (c.moveToNext()) {
				
				long id = c.getLong(c.getColumnIndex(CyclePathDBHelper.COLUMN_PRIMARY_ID));
				
				// getCyclePath reads only the row and its description; the load calls below add
				// the attached lists.
				CyclePath cyclePath = getCyclePath(id);
				
				// The result is combined over all iterations, so one broken path makes it false.
				retVal = loadPartialTrips(cyclePath) && retVal;

				loadCycleFriendlyInns(cyclePath);

				loadImages(cyclePath);
				
				loadSights(cyclePath);
				
				Iterator<PartialTrip> iter = cyclePath.getPartialTrips().iterator();

				while (iter.hasNext()) {

					PartialTrip partialCyclePath = iter.next();

					if (partialCyclePath instanceof PartialCyclePath) {
						
						partialCyclePath = (PartialCyclePath) partialCyclePath;

						loadTurnInstructions((PartialCyclePath) partialCyclePath);
					}
				}

				String msg = "Cyclepath: id " + id + " officialID: " + cyclePath.getOfficialID() + " parTrips: " + cyclePath.getPartialTripCount() + " cfis: " + cyclePath.getCycleFriendlyInns().size() + " sights: "+ cyclePath.getSights().size();
				MDVLogger.i(LOG_TAG, msg);	
			}
			
			c.close();

		} catch (Exception e) {
			MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
			e.printStackTrace();
			retVal = false;
		}
		
		return retVal;
	}

	/**
	 * Scans all Odvs rows and deletes each one that no LastOdvs row, no LastTrips origin or
	 * destination, and no partial path of a type 1 cycle path refers to. An exception is printed
	 * and ends the scan early, leaving the remaining rows in place; the finally block closes
	 * whichever cursors are still set.
	 */
	@Override
	protected void cleanUpUnusedOdvs() {

		Cursor odvCursor = null;
		Cursor odvReferencedCursor = null;
		
		try {
			odvCursor = openHelper.getDatabase().rawQuery("SELECT ROWID FROM " + ODV_TABLE, null);

			while (odvCursor.moveToNext()) {

				long odvRowId = odvCursor.getLong(0);

				// Each check opens its own cursor and closes it before the next; a hit skips to
				// the next Odv without running the remaining checks.
				String query = "SELECT ROWID FROM " + LAST_ODV_TABLE + " WHERE odv=" + odvRowId;

				odvReferencedCursor = openHelper.getDatabase().rawQuery(query, null);

				if (odvReferencedCursor.moveToFirst()) {

					odvReferencedCursor.close();

					continue;
				}

				odvReferencedCursor.close();
				
				String query1 = "SELECT ROWID FROM " + LAST_TRIP_TABLE + " WHERE (" + COLUMN_ORIGIN + "=" + odvRowId + " or " + COLUMN_DESTINATION + "=" + odvRowId + ")";
				
				odvReferencedCursor = openHelper.getDatabase().rawQuery(query1, null);
				
				if (odvReferencedCursor.moveToFirst()) {
					odvReferencedCursor.close();
					continue;
				}
				odvReferencedCursor.close();
				
				// The join limits this check to partial paths of type 1 cycle paths, whose origin
				// and destination columns deleteCalculatedCyclePath also treats as Odvs row ids.
				String query2 = "select pcp._id, pcp.origin, pcp.destination from PartialCyclePaths pcp, CyclePaths cp where ( pcp.origin = "+ odvRowId + " or pcp.destination = " + odvRowId + ") and cp._id = pcp.cycle_path and cp.cycle_path_type = 1";
				
				odvReferencedCursor = openHelper.getDatabase().rawQuery(query2, null);
				
				if (odvReferencedCursor.moveToFirst()) {
					odvReferencedCursor.close();
					continue;
				}
				odvReferencedCursor.close();
				
				
				MDVLogger.d(LOG_TAG, "no reference found, delete it **********************************************************************************");
				
				String[] args = new String[] { "" + odvRowId };

				// only reached if the odv is referenced neither by last odvs, last trips nor calculated partial cycle paths
				openHelper.getDatabase().delete(ODV_TABLE, "ROWID=?", args);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (odvCursor != null) {
				odvCursor.close();
			}

			if (odvReferencedCursor != null) {
				odvReferencedCursor.close();
			}
		}
	}

	/**
	 * Deletes all rows of every table this helper reads or writes, including the Odv and last-trip
	 * tables, one table at a time and outside a transaction; the tables themselves stay in place.
	 */
	public void clearTables() {
		openHelper.getDatabase().delete(ODV_TABLE, null, null);
		openHelper.getDatabase().delete(LAST_ODV_TABLE, null, null);
		openHelper.getDatabase().delete(LAST_TRIP_TABLE, null, null);

		openHelper.getDatabase().delete(CYCLE_PATH_TABLE, null, null);
		openHelper.getDatabase().delete(CYCLE_PATH_POINTS_TABLE, null, null);
		openHelper.getDatabase().delete(BIG_BROTHER_TABLE, null, null);
		openHelper.getDatabase().delete(DESCRIPTION_TABLE, null, null);
		openHelper.getDatabase().delete(SIGHTS_TABLE, null, null);
		openHelper.getDatabase().delete(IMAGES_TABLE, null, null);
		openHelper.getDatabase().delete(NOTES_TABLE, null, null);
		openHelper.getDatabase().delete(PARTIAL_CYCLE_PATH_TABLE, null, null);
		openHelper.getDatabase().delete(TURNINSTRUCTIONS_TABLE, null, null);
		openHelper.getDatabase().delete(CYCLE_PATH_ORDERING_TABLE, null, null);
		openHelper.getDatabase().delete(REGIONS_TABLE, null, null);
		openHelper.getDatabase().delete(CYCLE_PATH_REGIONS_TABLE, null, null);
		openHelper.getDatabase().delete(CYCLE_FRIENDLY_INNS_TABLE, null, null);
		openHelper.getDatabase().delete(CYCLE_FRIENDLY_INN_LINKS_TABLE, null, null);		
		
	}

	/**
	 * True when a partial path of any cycle path other than currentCyclePathID uses the id as
	 * origin or destination. References from the current path are left out, so its own partial
	 * paths, about to be deleted, do not keep the point alive.
	 */
	protected boolean cyclePathPointIsReferenced(long cyclePathPointId, long currentCyclePathID) {
	  Cursor c = openHelper.getDatabase().rawQuery("select distinct cycle_path from PartialCyclePaths where cycle_path <> ? " + 
				                                                                       "and (origin = ? or destination = ?)", 
				                                                                       new String[] {String.valueOf(currentCyclePathID), String.valueOf(cyclePathPointId), String.valueOf(cyclePathPointId)});
	  
	  boolean retVal = (c.getCount() > 0 ? true : false);
	  
	  c.close();
	  
	  return retVal;
    }

	/**
	 * Deletes the rows whose _id is in keySet inside one transaction and returns the number of
	 * rows removed; ids without a row add 0, and an empty set returns 0.
	 */
	public int deleteBigBrotherData(Set<Long> keySet) {

		int result = 0;
		
		openHelper.getDatabase().beginTransaction();

		for (Long id : keySet) {

			result += openHelper.getDatabase().delete(BIG_BROTHER_TABLE, COLUMN_PRIMARY_ID + " = ?", new String[] { String.valueOf(id) });
		}

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();

		return result;
	}

	/**
	 * Removes a type 1 path in one transaction: its ordering entry, descriptions, CyclePaths row,
	 * the Odvs at its partial path ends that nothing else uses, its partial paths and its turn
	 * instructions. The partial path rows are read for their end point ids before they are
	 * deleted, so that step must stay ahead of the partial path delete.
	 */
	protected void deleteCalculatedCyclePath(CyclePath cp) {

		openHelper.getDatabase().beginTransaction();

		// Runs while the path's ordering row still exists, since it needs that row's position to
		// shift the later entries down.
		deleteCyclePathOrdering(cp);

		// delete descriptions
		openHelper.getDatabase().delete(DESCRIPTION_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cp.getId()) });

		// delete cyclepath
		openHelper.getDatabase().delete(CYCLE_PATH_TABLE, COLUMN_PRIMARY_ID + " = ?", new String[] { String.valueOf(cp.getId()) });

		// delete origin and destination odvs which are no longer referenced
		String sql = "select origin, destination from PartialCyclePaths where cycle_path = ?";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(cp.getId()) });

		// An end point shared by two partial paths of this path is checked twice; the second
		// delete finds no row and changes nothing.
		while (c.moveToNext()) {

			long originID = c.getLong(c.getColumnIndex(COLUMN_ORIGIN));
			long destID = c.getLong(c.getColumnIndex(COLUMN_DESTINATION));

			// An ODV is removed only if it is neither a recent ODV, an endpoint of a last trip,
			// nor an endpoint of another cycle path's partial paths.
			boolean isLastOdv = odvReferencedInLastOdv(originID) || odvReferencedInLastTrip(originID);
			boolean isReferencedInPartialTrips = cyclePathPointIsReferenced(originID, cp.getId());

			if (!isLastOdv && !isReferencedInPartialTrips) { 
				openHelper.getDatabase().delete(ODV_TABLE, "ROWID = ?", new String[] { String.valueOf(originID) });
			}

			isLastOdv = odvReferencedInLastOdv(destID) || odvReferencedInLastTrip(destID);
			isReferencedInPartialTrips = cyclePathPointIsReferenced(destID, cp.getId());

			if (!isLastOdv && !isReferencedInPartialTrips) {
				openHelper.getDatabase().delete(ODV_TABLE, "ROWID = ?", new String[] { String.valueOf(destID) });
			}
		}
		c.close();

		// delete partialcyclepaths
		openHelper.getDatabase().delete(PARTIAL_CYCLE_PATH_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cp.getId()) });

		// delete turninstructions
		openHelper.getDatabase().delete(TURNINSTRUCTIONS_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cp.getId()) });

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
	}

	/**
	 * Type 1 paths are deleted with their rows; any other type keeps its content and only loses
	 * its saved state, tile flags and ordering entry.
	 */
	public void deleteCyclePath(CyclePath cp) {

		MDVLogger.d(LOG_TAG, "Removing from database: " + cp.getId() + " " + cp.getTitle());

		if (cp.getType() == 1) {
			deleteCalculatedCyclePath(cp);
		} else {
			deleteOfficialCyclePathVirtually(cp);
		}
	}
	
	/**
	 * Closes the gap the path leaves: with positions 0, 1, 2, 3 and the path at 1, the rows at 2
	 * and 3 become 1 and 2, then the path's row is deleted by its cycle path id. Without an
	 * ordering row no position changes and the delete removes nothing.
	 */
	public void deleteCyclePathOrdering(CyclePath cp) {
		
		String sql = "select position from CyclePathsOrdering where cycle_path = ?";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] {String.valueOf(cp.getId())});
		
		if (c.moveToFirst()) {
			
			// Despite its name, this holds the path's position, which bounds the shift.
			long rowID = c.getLong(c.getColumnIndex(COLUMN_POSITION));
			
			sql = "update CyclePathsOrdering set position = position -1 where position > ?";
			
			openHelper.getDatabase().execSQL(sql, new Long[]{rowID});
		}
		
		c.close();

		openHelper.getDatabase().delete(CYCLE_PATH_ORDERING_TABLE, CYCLE_PATH_ORDERING_CYCLE_PATH_ID + " = ?", new String[]{String.valueOf(cp.getId())});		
	}

	/**
	 * Works from an official id instead of a row id: a throwaway CyclePath carries the id into
	 * deleteOfficialCyclePathPhysically, which removes the children, and the CyclePaths row is
	 * then deleted by official_id, all in one transaction. An unknown official id deletes nothing.
	 */
	public void deleteOfficialCyclePath(long cyclePathOfficialID) {

		openHelper.getDatabase().beginTransaction();
		
		CyclePath cp = new CyclePath();
		
		cp.setOfficialID(cyclePathOfficialID);
		
		deleteOfficialCyclePathPhysically(cp);
		
		openHelper.getDatabase().delete(CYCLE_PATH_TABLE, COLUMN_OFFICIAL_ID + " = ?", new String[] { String.valueOf(cyclePathOfficialID)  });
		
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
		
	}	

	/**
	 * Finds the first row with cp's official id and deletes its descriptions, sights, notes, inns,
	 * inn links, region links, images, unshared end points, partial paths and ordering entry, but
	 * keeps the CyclePaths row itself. Returns that row's id, or -1 when no row matches. cp's id
	 * is set only for the ordering call and then reset to -1.
	 */
	protected long deleteOfficialCyclePathPhysically(CyclePath cp) {

		long cyclePathID = -1;
		Cursor d1;

		String sql = "select _id, stored_locally from CyclePaths where official_id = ?";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(cp.getOfficialID()) });

		if(c.moveToFirst()) {
			
			cyclePathID = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			
			MDVLogger.d(LOG_TAG, "Removing official cycle path! " + cp.getOfficialID());

			// delete description
			openHelper.getDatabase().delete(DESCRIPTION_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });

			// delete sights 
			openHelper.getDatabase().delete(SIGHTS_TABLE, " " + COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			// delete notes 
			openHelper.getDatabase().delete(NOTES_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			// delete cycle friendly inns
			openHelper.getDatabase().delete(CYCLE_FRIENDLY_INNS_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			// delete cycle friendly inn links
			openHelper.getDatabase().delete(CYCLE_FRIENDLY_INN_LINKS_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			// delete rows from cyclepathregions table
			openHelper.getDatabase().delete(CYCLE_PATH_REGIONS_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });

			// delete images 
			openHelper.getDatabase().delete(IMAGES_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			// Read before the partial paths are deleted below, since their origin and destination
			// columns are the only link to the points.
			sql = "select origin, destination from PartialCyclePaths where cycle_path = ?";
			
			d1 = openHelper.getDatabase().rawQuery(sql, new String[]{String.valueOf(cyclePathID)});
			
			while (d1.moveToNext()) {
				
				long originId = d1.getLong(d1.getColumnIndex(COLUMN_ORIGIN));
				long destId = d1.getLong(d1.getColumnIndex(COLUMN_DESTINATION));
				
				if (!cyclePathPointIsReferenced(originId, cyclePathID)) {
					
					MDVLogger.v(LOG_TAG, "Deleting CyclePathPoint: " + originId);
					
					openHelper.getDatabase().delete(CYCLE_PATH_POINTS_TABLE, COLUMN_PRIMARY_ID + " = ?", new String[]{String.valueOf(originId)});
				}
				if (!cyclePathPointIsReferenced(destId, cyclePathID)) {
				
					MDVLogger.v(LOG_TAG, "Deleting CyclePathPoint: " + destId);
					
					openHelper.getDatabase().delete(CYCLE_PATH_POINTS_TABLE, COLUMN_PRIMARY_ID + " = ?", new String[]{String.valueOf(destId)});
				}
				
			}
			d1.close();
			
			// delete partial cyclepaths
			openHelper.getDatabase().delete(PARTIAL_CYCLE_PATH_TABLE, COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePathID) });
			
			cp.setId(cyclePathID);
			
			deleteCyclePathOrdering(cp);
			
			cp.setId(-1L);			
		}
		
		c.close();
		
		return cyclePathID;
	}
	
	protected void deleteOfficialCyclePathVirtually(CyclePath cp) {

		/*
		 * official cyclepaths can only be deleted virtually:
		 * the locally stored state, the tile flags and the save later flag are reset
		 * and the ordering entry is removed, all other records are kept
		 */

		openHelper.getDatabase().beginTransaction();

		cp.setSaveLater(false);
		
		cp.setSatelliteTilesSupport(false);
		
		cp.setHybridTilesSupport(false);
		
		cp.setLocallyStored(0);

		// Updates the row found by cp's id, or inserts one if none exists, and also rewrites the
		// locale's description and, when the route is loaded, the region links. Its nested
		// transaction joins this one, so both commit together.
		insertOrUpdateCyclePath(cp);

		deleteCyclePathOrdering(cp);
				
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
	}

	/**
	 * Debug output only; like the other dump methods it logs a banner line and then the table
	 * through dumpTable.
	 */
	private void dumpBigBrother() {

		MDVLogger.d(LOG_TAG, "------------------------ BigBrother table --------------------------------");

		dumpTable(BIG_BROTHER_TABLE);

	}

	public void dumpCycleFriendlyInns() {
		
		MDVLogger.d(LOG_TAG, "--------------------------- CYCLE FRIENDLY INNS ------------------");		
		dumpTable(CYCLE_FRIENDLY_INNS_TABLE);
	}
	
	public void dumpCyclePathPoints() {

		MDVLogger.d(LOG_TAG, "-------------------------- Cycle Path Points table --------------------------------");

		dumpTable(CYCLE_PATH_POINTS_TABLE);
	}

	public void dumpCyclePathRegions() {

		MDVLogger.d(LOG_TAG, "------------------------ CyclePath Regions table --------------------------------");

		dumpTable(CYCLE_PATH_REGIONS_TABLE);
	}

	public void dumpCyclePaths() {

		MDVLogger.d(LOG_TAG, "--------------------------- CYCLE PATHS ------------------");

		dumpTable(CYCLE_PATH_TABLE);

		
	}
	
	/**
	 * Logs each ordering row as cycle path id followed by position, in the order SQLite returns
	 * them rather than sorted by position.
	 */
	public void dumpCyclePathsOrdering() {
		
		MDVLogger.d(LOG_TAG, "----------- TABLE CYCLE_PATHS_ORDERING");
		
		Cursor c = openHelper.getDatabase().rawQuery("select * from CyclePathsOrdering", null);
		
		while (c.moveToNext()) {
			
			long cyclePathId = c.getLong(c.getColumnIndex(CYCLE_PATH_ORDERING_CYCLE_PATH_ID));
			long position = c.getInt(c.getColumnIndex(COLUMN_POSITION));
			
			MDVLogger.d(LOG_TAG, cyclePathId +" " + position);
		}
		c.close();
	}

	/**
	 * Wraps the dumps in one exclusive transaction, so no other connection writes between them;
	 * images, sights, inns, points and turn instructions have their own dump methods.
	 */
	public void dumpDatabase() {
		
		openHelper.getDatabase().beginTransaction();

	 	dumpCyclePaths();
		
		dumpPartialCyclePaths();
		
		dumpCyclePathsOrdering();
		
		dumpDescriptions();
		
		dumpRegions();
		
		dumpBigBrother();
		
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
	}
	

	private void dumpDescriptions() {

		MDVLogger.d(LOG_TAG, "------------------------ Descriptions table --------------------------------");

		dumpTable(DESCRIPTION_TABLE);
	}

	public void dumpImages() {
		
		MDVLogger.d(LOG_TAG, "--------------------------- Images ------------------");

		dumpTable(IMAGES_TABLE);
	}

	public void dumpLastTrips() {

		MDVLogger.d(LOG_TAG, "------------------------ LastTrips table --------------------------------");

		dumpTable(LAST_TRIP_TABLE);
	}

	public void dumpOdv() {

		MDVLogger.d(LOG_TAG, "--------------------------- ODVs ------------------");

		dumpTable(ODV_TABLE);
	}

	public void dumpPartialCyclePaths() {

		MDVLogger.d(LOG_TAG, "------------------------ PartialCyclePaths table --------------------------------");

		dumpTable(PARTIAL_CYCLE_PATH_TABLE);
	}

	public void dumpRegions() {

		MDVLogger.d(LOG_TAG, "------------------------ Regions table --------------------------------");

		dumpTable(REGIONS_TABLE);
	}

	public void dumpSights() {
		
		MDVLogger.d(LOG_TAG, "--------------------------- Sights ------------------");

		dumpTable(SIGHTS_TABLE);
	}

	/**
	 * Logs a header of column names, then each row through rowToString at debug level. tableName
	 * is put into the SQL as is, so it must name an existing table.
	 */
	public void dumpTable(String tableName) {

		Cursor c;
		String sql = "select * from " + tableName;

		c = openHelper.getDatabase().rawQuery(sql, null);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.getColumnCount(); i++) {
			sb.append(c.getColumnName(i) + " ");
		}
		MDVLogger.d(LOG_TAG, sb.toString());

		while (c.moveToNext()) {
			MDVLogger.d(LOG_TAG, rowToString(c));
		}
		c.close();
	}

	public void dumpTurnInstructions() {
		
		MDVLogger.d(LOG_TAG, "--------------------------- TurnInstructions ------------------");

		dumpTable(TURNINSTRUCTIONS_TABLE);

	}

	/**
	 * Returns all rows as a map from _id to the stored data text; an empty table gives an empty
	 * map, and the key set fits deleteBigBrotherData's parameter.
	 */
	public Map<Long, String> getBigBrotherData() {

		Map<Long, String> result = new HashMap<Long, String>();

		Cursor c = openHelper.getDatabase().rawQuery("select * from " + BIG_BROTHER_TABLE, null);

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			String data = c.getString(c.getColumnIndex(COLUMN_DATA));

			result.put(id, data);
		}

		c.close();

		return result;
	}	
	
	/**
	 * Builds a CyclePath from its row: 0/1 flags become booleans, the height columns are gathered
	 * into an ElevationData, and the description comes from the row for the helper's locale.
	 * Attached lists are left for the load methods. When no row has the id, the result keeps its
	 * defaults and its id is not set, though a description for that id is still looked up.
	 */
	public CyclePath getCyclePath(long id) {

		CyclePath cp = new CyclePath();
		String sql;
		Cursor c;

		openHelper.getDatabase().beginTransaction();

		sql = "select * from CyclePaths where _id = ?";
		c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {

			cp.setId(id);

			String title            =           c.getString(c.getColumnIndex(COLUMN_TITLE));
			int type                = (int)     c.getInt(c.getColumnIndex(CYCLE_PATH_TYPE));
			int stored              = (int)     c.getInt(c.getColumnIndex( CYCLE_PATH_LOCALLY_STORED ));
			long officialID         =           c.getLong(c.getColumnIndex(COLUMN_OFFICIAL_ID));
			int satTiles            = (int)     c.getInt(c.getColumnIndex(COLUMN_STORED_SAT_TILES));
			int hybridTiles         = (int)     c.getInt(c.getColumnIndex(COLUMN_STORED_HYBRID_TILES));
			int saveLater           = (int)     c.getInt(c.getColumnIndex(COLUMN_SAVE_LATER));
			// Length is kept as text, not as a number.
			String length           =           c.getString(c.getColumnIndex(COLUMN_LENGTH));
			long sizeOnSDCard       =           c.getLong(c.getColumnIndex(COLUMN_SIZE_ON_SDCARD)); 
			long duration           =           c.getLong(c.getColumnIndex(COLUMN_CYCLE_DURATION)); 
		    
			double totalUpwardMeters     =      c.getDouble(c.getColumnIndex(COLUMN_TOTAL_UPWARD));
			double totalDownwardMeters   =      c.getDouble(c.getColumnIndex(COLUMN_TOTAL_DOWNWARD));
			double maxHeightMeters       =      c.getDouble(c.getColumnIndex(COLUMN_MAX_HEIGHT));
			double minHeightMeters       =      c.getDouble(c.getColumnIndex(COLUMN_MIN_HEIGHT));
						
		    double origHeightMeter       =      c.getDouble(c.getColumnIndex(COLUMN_ORIGIN_HEIGHT));
		    double destHeightMeter       =      c.getDouble(c.getColumnIndex(COLUMN_DESTINATION_HEIGHT));
		    
		    double totalInclineMeter     =      c.getDouble(c.getColumnIndex(COLUMN_TOTAL_INCLINE));	
		    double totalDeclineMeters    =      c.getDouble(c.getColumnIndex(COLUMN_TOTAL_DECLINE));
			double maxInclinePercent     =      c.getDouble(c.getColumnIndex(COLUMN_MAX_INCLINE_PERCENT));
			double maxDeclinePercent     =      c.getDouble(c.getColumnIndex(COLUMN_MAX_DECLINE_PERCENT));
			String thumbUri         =           c.getString(c.getColumnIndex(COLUMN_THUMB_URI));		
			
			cp.setTitle(title);
			cp.setLength(length);
			cp.setType(type);
			cp.setLocallyStored(stored);
			cp.setOfficialID(officialID);
			// Only a stored 1 counts as true; any other value gives false.
			cp.setSatelliteTilesSupport(satTiles == 1 ? true : false);
			cp.setHybridTilesSupport(hybridTiles == 1 ? true : false);
			cp.setSaveLater(saveLater == 1 ? true : false);
	  		cp.setSizeOnSDCard(sizeOnSDCard);
	  		cp.setThumbUri(thumbUri);
	  		cp.setCycleDuration(duration);
	  		
	  		ElevationData elevationData = new ElevationData();
	  		
	  		elevationData.setTotalUpwardMeters(totalUpwardMeters);
	  		elevationData.setTotalDownwardMeters(totalDownwardMeters);
	  		elevationData.setMaxHeightMeters(maxHeightMeters);
	  		elevationData.setMinHeightMeters(minHeightMeters);

	  		elevationData.setOrigHeightMeter(origHeightMeter);
	  		elevationData.setDestHeightMeter(destHeightMeter);

	  		elevationData.setTotalInclineMeter(totalInclineMeter);
	  		elevationData.setTotalDeclineMeters(totalDeclineMeters);

	  		elevationData.setMaxInclinePercent(maxInclinePercent);
	  		elevationData.setMaxDeclinePercent(maxDeclinePercent);
	  		
	  		cp.setElevationData(elevationData);
	  		
		}
		c.close();		

		// load description
		sql = "select description from Descriptions where cycle_path = ? and locale = ?";

		// With several description rows for one locale, the first row the query returns wins.
		c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(id), locale });

		if (c.moveToFirst()) {

			String desc = c.getString(c.getColumnIndex(COLUMN_DESCRIPTION));

			cp.setDescription(desc);
		}
		c.close();

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();

		return cp;
	}

	/**
	 * Returns null when no row has the id. Otherwise the coord text is split at the comma, so
	 * "11.5,48.1" gives x 11.5 and y 48.1, and the point is typed as a coordinate Odv with its
	 * name and link.
	 */
	public CyclePathPoint getCyclePathPoint(long id) {

		CyclePathPoint result = null;

		Cursor c = openHelper.getDatabase().rawQuery("select * from CyclePathPoints where _id = ?", new String[] { String.valueOf(id) });

		if (c.moveToFirst()) {
			String coord = c.getString(c.getColumnIndex(COLUMN_COORD));
			String name = c.getString(c.getColumnIndex(COLUMN_NAME));
			String link = c.getString(c.getColumnIndex(COLUMN_URL));

			double x = Double.valueOf(coord.split(",")[0]);
			double y = Double.valueOf(coord.split(",")[1]);

			result = new CyclePathPoint(id);
			result.setType(Odv.TYPE_ODV_COORD);
			result.setName(name);
			result.setCoords(x, y);
			result.setUrl(link);
		}
		c.close();

		return result;
	}

	/**
	 * Returns all columns of paths whose title contains the constraint anywhere, ignoring ASCII
	 * case; the constraint is bound as a parameter, and the caller must close the cursor.
	 */
	public Cursor getCyclePaths(String constraint) {

		MDVLogger.d(LOG_TAG, "select * from CyclePaths where title like '%' || ? || '%' collate nocase");

		return openHelper.getDatabase().rawQuery("select * from CyclePaths where title like '%' || ? || '%' collate nocase", new String[] { constraint });
	}

	/**
	 * Returns null when no row has the official id; otherwise the first match is loaded through
	 * getCyclePath.
	 */
	public CyclePath getCyclePathWithOfficialID(long officialID) {

		long cyclePathID = -1;
		
		Cursor c = openHelper.getDatabase().rawQuery("select _id from CyclePaths where official_id = ?", new String[] { String.valueOf(officialID) });

		if (c.moveToFirst()) {
			
			cyclePathID = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
		}
		c.close();

		return (cyclePathID != -1 ? getCyclePath(cyclePathID) : null);
	}

	/**
	 * Marks each favourite loaded through this helper as pinned before returning it.
	 */
	@Override
	protected FavoriteOdv getFavoriteOdv(long rowId) {

		FavoriteOdv odv = super.getFavoriteOdv(rowId);

		odv.setPinned(true);

		return odv;
	}

	/**
	 * Builds one or two queries by type and returns a cursor the caller must close: title matches
	 * first and, where a description query exists, description matches appended through a
	 * MergeCursor. Types 1 and 2 search the user-ordered paths and sort by ordering position; type
	 * 0 searches type 0 paths sorted by orderColumn and excludes title hits from the description
	 * query; type 3 joins both type 0 searches in one UNION. orderColumn is put into the SQL as
	 * is, so it must be a column name.
	 */
	public Cursor getFilteredCyclePaths(int cyclePathType, String orderColumn, CharSequence constraint) {

		Cursor descriptionCursor = null;
		Cursor titleCursor = null;

		String sqlTitle = "";
		String sqlDescription = "";
		String[] values = new String[0];

		if (cyclePathType == 2) {

			// Type 2 keeps ordered paths with a negative official_id; the cycle_path_type column
			// is not checked.
			sqlTitle = "select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.stored_locally, cp.ts_modified, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ?  and cp.official_id < 0 and ( cp.title like '%' || ? || '%' collate nocase  ) order by CyclePathsOrdering.position";

			sqlDescription = "select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.stored_locally, cp.ts_modified, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ?  and cp.official_id < 0 and ( Descriptions.description like '%' || ? || '%' collate nocase ) order by CyclePathsOrdering.position";

			values = new String[] { locale, constraint.toString() };

		} else if (cyclePathType == 1) {

			// Type 1 keeps ordered paths with official_id of 0 or more; the cycle_path_type column
			// is not checked.
			sqlTitle = "select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.stored_locally, cp.ts_modified, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ? and cp.official_id > -1 and ( cp.title like '%' || ? || '%' collate nocase  ) order by CyclePathsOrdering.position";

			sqlDescription = "select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.stored_locally, cp.ts_modified, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ? and cp.official_id > -1 and ( Descriptions.description like '%' || ? || '%' collate nocase ) order by CyclePathsOrdering.position";

			values = new String[] { locale, constraint.toString() };

		} else if (cyclePathType == 0) {

			// The title query runs right away so its ids can be excluded from the description
			// query.
			values = new String[] { String.valueOf(cyclePathType), locale, constraint.toString() };

			sqlTitle = "select c.*, d.description as description from CyclePaths c left outer join Descriptions d on c._id = d.cycle_path where c.cycle_path_type = ? and (d.locale = ? or d.locale is null)  and ( c.title like '%' || ? || '%' collate nocase  ) order by " + orderColumn + " asc";

			MDVLogger.d(LOG_TAG, "query: " + sqlTitle + " values: " + Arrays.toString(values));
						
			titleCursor = openHelper.getDatabase().rawQuery(sqlTitle, values);
			
			// One ? placeholder per title hit, so three hits give "?, ?, ?" inside NOT IN.
			List<Long> pIds = new ArrayList<Long>();
			
			String sqlVariables = "";
			
			while (titleCursor.moveToNext()) {
				
				if (!sqlVariables.equals("")) sqlVariables += ", ";
				
				pIds.add(titleCursor.getLong(titleCursor.getColumnIndex(COLUMN_PRIMARY_ID)));
				
				sqlVariables += "?";
			}
			
			// exclude the paths already matched by title
			sqlDescription = "select c.*, d.description as description from CyclePaths c, Descriptions d where c._id = d.cycle_path and c.cycle_path_type = ? and d.locale = ? and (  d.description like '%' || ? || '%' collate nocase ) and c._id NOT IN ( "+ sqlVariables +" ) order by " + orderColumn + " asc";
			
			// Argument order follows the placeholders: type, locale, constraint, then the excluded
			// ids, so three title hits give an array of six.
			values = new String[3 + pIds.size()];
			
			values[0] = String.valueOf(cyclePathType);
			values[1] = locale;
			values[2] = constraint.toString();
			
			for (int i = 3; i < values.length; i++) {
				values[i] = String.valueOf(pIds.get(i-3));				
			}						
			
			// position cursor at first position
			titleCursor.moveToFirst();

		} else if (cyclePathType == 3) {
			
			// Both halves bind type 0 whatever type was requested; UNION merges a path found by
			// both searches into one row when both rows are identical.
			sqlTitle = "select c.*, d.description as description from CyclePaths c left outer join Descriptions d on c._id = d.cycle_path where c.cycle_path_type = ? and (d.locale = ? or d.locale is null)  and ( c.title like '%' || ? || '%' collate nocase  ) UNION select c.*, d.description as description from CyclePaths c, Descriptions d where c._id = d.cycle_path and c.cycle_path_type = ? and d.locale = ? and (  d.description like '%' || ? || '%' collate nocase ) order by " + orderColumn + " asc";
			
			values = new String[] {String.valueOf(0), locale, constraint.toString(), String.valueOf(0), locale, constraint.toString()};	
		}
		
		// Type 0 already ran its title query; the other branches run it here.
		if (titleCursor == null) {
			
			MDVLogger.d(LOG_TAG, "query: " + sqlTitle + " values: " + Arrays.toString(values));
			
			titleCursor = openHelper.getDatabase().rawQuery(sqlTitle, values);			
		}
		
		// Only the branches that set a description query get a second cursor; the UNION branch
		// leaves it empty and returns a single cursor.
		if (!sqlDescription.equals("")) {			
						
			MDVLogger.d(LOG_TAG, "query: " + sqlDescription + " values: " + Arrays.toString(values));
			
			descriptionCursor = openHelper.getDatabase().rawQuery(sqlDescription, values);
		}

		return  (descriptionCursor != null ? new MergeCursor(new Cursor[] {titleCursor, descriptionCursor}) : titleCursor) ;
	}


	/**
	 * Optionally recomputes distance_current_position, then returns type 0 paths whose title or
	 * locale description contains the constraint, nearest first. Both searches share one UNION
	 * query, so sqlDescription stays empty and no MergeCursor is built; orderColumn is not used.
	 */
	public Cursor getFilteredCyclePathsOrderedByDistance(Odv currentPosition,boolean updatePosition, int cyclePathType, String orderColumn, CharSequence constraint) {

		Cursor descriptionCursor = null;
		Cursor titleCursor = null;

		String sqlTitle = "";
		String sqlDescription = "";
		String[] values = new String[0];
		
		// The distance update commits in its own transaction before the query is run, so the query
		// sorts by the new values.
		openHelper.getDatabase().beginTransaction();

		if (updatePosition) {			
			updateDistanceValues(currentPosition);
		}
		
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
		
		if (cyclePathType == 0) {
						
			sqlTitle = "select c.*, d.description as description " +
			           "from CyclePaths c left outer join Descriptions d on c._id = d.cycle_path " +
			                "where c.cycle_path_type = ? and " +
			                  "(d.locale = ? or d.locale is null)  and "+ 
			                  "( c.title like '%' || ? || '%' collate nocase  ) " + 
			           "UNION "+ 
			                  "select c.*, d.description as description "+ 
			           "from CyclePaths c, Descriptions d "+
			                "where c._id = d.cycle_path and "+
			                     "c.cycle_path_type = ? and "+
			                     "d.locale = ? and "+
			                     "(  d.description like '%' || ? || '%' collate nocase ) "+
			                     "order by distance_current_position asc";
			
			values = new String[] {
					                String.valueOf(cyclePathType), locale, constraint.toString(),
					                String.valueOf(cyclePathType), locale, constraint.toString()
				                    };
		}
         
		MDVLogger.d(LOG_TAG, "query: " + sqlTitle + " values: " + Arrays.toString(values));
		MDVLogger.d(LOG_TAG, "query: " + " values: " + Arrays.toString(values));

		titleCursor = openHelper.getDatabase().rawQuery(sqlTitle, values);
              
		if (!sqlDescription.equals("")) {

			descriptionCursor = openHelper.getDatabase().rawQuery(sqlDescription, values);
		}

		return (descriptionCursor != null ? new MergeCursor(new Cursor[] {titleCursor, descriptionCursor}) : titleCursor);
	}

	/**
	 * Chooses a query by orderColumn: title, length and total_upward pick their own sort, and
	 * every other value falls through to the region ordering.
	 */
	public Cursor getOfficialCyclePaths(String orderColumn) {

		Cursor c = null;

		if (orderColumn.equals(COLUMN_TITLE)) {

			c = getOfficialCyclePathsOrderedByTitle();

		} else if (orderColumn.equals(COLUMN_LENGTH)) {

			c = getOfficialCyclePathsOrderedByLength();

		} else if (orderColumn.equals(COLUMN_TOTAL_UPWARD)) {

			c = getOfficialCyclePathsOrderedByElevation();

		} else {

			c = getOfficialCyclePathsOrderedByRegion();
		}

		return c;
	}

	/**
	 * Optionally refreshes distances, then returns type 0 paths nearest first, inside one
	 * transaction that covers the update and the query call. Paths without partial paths keep
	 * Integer.MAX_VALUE and sort last.
	 */
	public Cursor getOfficialCyclePathsOrderedByDistance(Odv odv, boolean updateDistanceValuesInDB) {

		openHelper.getDatabase().beginTransaction();
		
		long begin = SystemClock.elapsedRealtime();
		
		if (updateDistanceValuesInDB) {
			updateDistanceValues(odv);
		}
        
		// Elapsed milliseconds are divided by 1000 as longs, so 1750 ms logs as 1 and anything
		// under a second logs as 0.
		MDVLogger.d("BENCHMARK", "getOfficialCyclePathsOrderedByDistance "+(SystemClock.elapsedRealtime() - begin)/1000);

		// The left join with "locale or null" keeps paths that have no description at all, but a
		// path whose descriptions exist only in other locales drops out.
		String sql = "select cp._id as _id, cp.official_id, cp.title as title, cp.length, cp.total_upward, cp.stored_locally, cp.thumb_uri, cp.ts_modified, cp.distance_current_position, des.description from CyclePaths cp left outer join Descriptions des on cp._id = des.cycle_path where cycle_path_type = ? and (des.locale = ? or des.locale is null) order by  distance_current_position  asc";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(0), locale });		
		
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
		
		return c;
	}

	protected Cursor getOfficialCyclePathsOrderedByElevation() {

		// Same row set as the title ordering, sorted by total_upward, smallest first.
		String sql = "select cp._id as _id, cp.official_id, cp.title as title, cp.length, cp.total_upward, cp.stored_locally, cp.thumb_uri, cp.ts_modified, cp.distance_current_position, des.description from CyclePaths cp left outer join Descriptions des on cp._id = des.cycle_path where cycle_path_type = ? and (des.locale = ? or des.locale is null) order by total_upward asc";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(0), locale });

		MDVLogger.v(LOG_TAG, "ordered by elevation count: " + c.getCount());

		return c;
	}

	protected Cursor getOfficialCyclePathsOrderedByLength() {

		// Since length is text, the cast to real makes "9.5" sort before "12"; compared as text,
		// "12" would come first.
		String sql = "select cp._id as _id, cp.official_id, cp.title as title, cp.length, cp.total_upward, cp.stored_locally, cp.thumb_uri, cp.ts_modified, cp.distance_current_position, des.description from CyclePaths cp left outer join Descriptions des on cp._id = des.cycle_path where cycle_path_type = ? and (des.locale = ? or des.locale is null) order by cast(length as real) asc";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(0), locale });

		MDVLogger.v(LOG_TAG, "ordered by length count: " + c.getCount());

		return c;
	}
	
	/**
	 * Returns one row per path-region link, so a path in two regions appears twice, and paths
	 * without a description in the locale are left out. The region label comes from the Regions
	 * column named by locale; rows sort by region_id, then title. _id is the link row's id, and
	 * the path's id is in cyclepath_id.
	 */
	private Cursor getOfficialCyclePathsOrderedByRegion() {

		String sql = "select "
				+ "cpr._id, "
				+ "r. " + locale + " as region, "
				+ "cp._id as cyclepath_id, "
				+ "cp.title, "
				+ "cp.official_id, "
				+ "cp.length, "
				+ "cp.total_upward, "
				+ "cp.stored_locally, "
				+ "cp.thumb_uri, "
				+ "cp.ts_modified, "
				+ "cp.distance_current_position, "
				+ "d.description "
				+ "from CyclePathRegions cpr, CyclePaths cp, Regions r, Descriptions d "
				+ "where cpr.cycle_path = cp._id and cpr.region = r._id and cp._id = d.cycle_path and d.locale = ? "
				+ "order by r.region_id , cp.title";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { locale });

		return c;
	}

	/**
	 * collate unicode uses the Unicode collation Android registers, giving a language-aware title
	 * order.
	 */
	protected Cursor getOfficialCyclePathsOrderedByTitle() {

		String sql = "select cp._id as _id, cp.official_id, cp.title as title, cp.length, cp.total_upward, cp.stored_locally, cp.thumb_uri, cp.ts_modified, cp.distance_current_position, des.description from CyclePaths cp left outer join Descriptions des on cp._id = des.cycle_path where cycle_path_type = ? and (des.locale = ? or des.locale is null) order by title collate unicode asc";

		Cursor c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(0), locale });

		MDVLogger.v(LOG_TAG, "ordered by title count: " + c.getCount());

		return c;
	}

	/**
	 * Returns only paths that have both an ordering row and a description in the helper's locale,
	 * in position order, so the most recently added entry comes first.
	 */
	public Cursor getSavedCyclePaths() {

		MDVLogger.d(LOG_TAG,"getSavedCyclePaths select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ?  order by CyclePathsOrdering.position");
		
		Cursor c = openHelper.getDatabase().rawQuery(
				
				"select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, CyclePathsOrdering.position, Descriptions.description from CyclePaths cp, CyclePathsOrdering, Descriptions where cp._id = CyclePathsOrdering.cycle_path and cp._id = Descriptions.cycle_path and Descriptions.locale = ?  order by CyclePathsOrdering.position", new String[] { locale });
		
		return c;
	}
	
	/**
	 * Loads each path from getSavedCyclePaths through getCyclePath, two queries per path, keeping
	 * the ordering position order.
	 */
	public List<CyclePath> getSavedCyclePathsAsList() {
		
		List<CyclePath> result = new ArrayList<CyclePath>();
		
		Cursor c = getSavedCyclePaths();
		
		while (c.moveToNext()) {
			
			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			
			result.add(getCyclePath(id));
		}
		
		c.close();
		
		return result;
	}
	
	/**
	 * Selects rows with stored_locally above 0 and official_id above 0, in table order.
	 */
	public List<CyclePath> getSavedOfficialCyclePathsAsList() {

		List<CyclePath> result = new ArrayList<CyclePath>();

		Cursor c = openHelper.getDatabase().rawQuery("select _id from CyclePaths where stored_locally > 0 and official_id > 0", null);

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));

			result.add(getCyclePath(id));
		}

		c.close();

		return result;
	}

	/**
	 * Returns official ids, not row ids, with the same filter as getSavedOfficialCyclePathsAsList.
	 */
	public List<Long> getSavedOfficialCyclePathIdsAsList() {
		
		List<Long> retVal = new ArrayList<Long>();
		
		Cursor c = openHelper.getDatabase().rawQuery("select official_id from CyclePaths where stored_locally > 0 and official_id > 0", null);

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_OFFICIAL_ID));

			retVal.add(id);
		}
		
		c.close();
		
		return retVal;
	}

	/**
	 * With SavedRoutes_NoDescription set, the locale filter is dropped, so a path with
	 * descriptions in two locales appears once per description; otherwise only rows for the
	 * helper's locale come back. Either way, paths without any description row are absent, and
	 * rows are sorted by ts_modified, smallest first.
	 */
	public Cursor getSavedOfficialCyclePaths() {

		Cursor c;

		if (AppConfig.getInstance().SavedRoutes_NoDescription == true) {

			MDVLogger.d(LOG_TAG, "getSavedOfficialCyclePaths select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.length, cp.total_upward, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and cp.stored_locally > 0 and official_id > -1 order by cp.ts_modified");

			c = openHelper.getDatabase().rawQuery("select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.length, cp.total_upward, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and cp.stored_locally > 0 and official_id > -1 order by cp.ts_modified", null);

		} else {

			MDVLogger.d(LOG_TAG, "getSavedOfficialCyclePaths select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.length, cp.total_upward, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and Descriptions.locale = ? and cp.stored_locally > 0 and official_id > -1 order by cp.ts_modified");

			c = openHelper.getDatabase().rawQuery("select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.length, cp.total_upward, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and Descriptions.locale = ? and cp.stored_locally > 0 and official_id > -1 order by cp.ts_modified", new String[] { locale });
		}

		return c;
	}
	
	/**
	 * Own routes here are rows with official_id of 0 or below and stored_locally above 0, each
	 * loaded through getCyclePath.
	 */
	public List<CyclePath> getSavedOwnRoutesAsList() {

		List<CyclePath> result = new ArrayList<CyclePath>();

		Cursor c = openHelper.getDatabase().rawQuery("select _id from CyclePaths where stored_locally > 0 and official_id <= 0", null);

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));

			result.add(getCyclePath(id));
		}

		c.close();

		return result;
	}
	
	/**
	 * Same two variants as getSavedOfficialCyclePaths, for rows with a negative official_id; no
	 * stored_locally filter is applied here.
	 */
	public Cursor getSavedOwnRoutes() {

		Cursor c;

		if (AppConfig.getInstance().SavedRoutes_NoDescription == true) {

			MDVLogger.d(LOG_TAG, "getSavedOwnRoutesselect cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and official_id < 0 order by cp.ts_modified");

			c = openHelper.getDatabase().rawQuery("select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and official_id < 0 order by cp.ts_modified", null);

		} else {

			MDVLogger.d(LOG_TAG, "getSavedOwnRoutesselect cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and Descriptions.locale = ?  and official_id < 0 order by cp.ts_modified");

			c = openHelper.getDatabase().rawQuery("select cp._id, cp.title, cp.size_on_sdcard, cp.cycle_path_type, cp.official_id, cp.cycle_trip, cp.cycle_duration, cp.cycle_distance, cp.stored_locally, cp.save_later, cp.ts_modified, cp.thumb_uri, cp.length, Descriptions.description from CyclePaths cp, Descriptions where cp._id = Descriptions.cycle_path and Descriptions.locale = ?  and official_id < 0 order by cp.ts_modified", new String[] { locale });
		}

		return c;

	}


	/**
	 * Appends one row holding the JSON text; the database assigns _id, which later serves as the
	 * key in getBigBrotherData.
	 */
	public void insertBigBrotherData(String jsonData) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_DATA, jsonData);
		openHelper.getDatabase().insert(BIG_BROTHER_TABLE, null, values);
	}

	/**
	 * Puts the path at position 0 in one transaction. A path should get an ordering row only once;
	 * a second call for the same path adds a second row.
	 */
	public void insertCyclePathOrdering( CyclePath cyclePath) {
		
		openHelper.getDatabase().beginTransaction();
		
		// Every existing entry moves up first, so positions 0, 1, 2 become 1, 2, 3 and position 0
		// is free.
		openHelper.getDatabase().execSQL("update CyclePathsOrdering set position = position + 1");
		
		ContentValues values = new ContentValues();
		
		values.put(CYCLE_PATH_ORDERING_CYCLE_PATH_ID, cyclePath.getId());
		values.put(COLUMN_POSITION, 0);
		
		openHelper.getDatabase().insert(CYCLE_PATH_ORDERING_TABLE, null, values);

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();				
	}

	/**
	 * Reuses a point with equal name and coordinate text and returns its id; otherwise inserts one
	 * and returns the new row id. Because points are shared this way, deletion checks
	 * cyclePathPointIsReferenced before removing one.
	 */
	private long insertCyclePathPoint(CyclePathPoint point) {

		long id;
		Cursor c;
				
		c = openHelper.getDatabase().rawQuery("select * from CyclePathPoints where name = ? and coord = ?", new String[] { point.getName(), point.getCoords() });

		if (c.moveToNext()) {

			id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));

		} else {

			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, point.getName());
			values.put(COLUMN_COORD, point.getCoords());
			values.put(COLUMN_URL, point.getUrl());

			id = openHelper.getDatabase().insert(CYCLE_PATH_POINTS_TABLE, null, values);


		}
		c.close();

		return id;
	}

	/**
	 * Replaces an imported path in one transaction: deleteOfficialCyclePathPhysically clears the
	 * children of an existing row with the same official id, that row is updated or a new type 0
	 * row is inserted, and descriptions, sights, notes, images, inns with links and partial paths
	 * are inserted from cp under the row id. cp's id is set to that id at the end.
	 */
	public long insertJSONCyclePath(CyclePath cp) {

		ContentValues values;
		
		long cyclePathID = -1;
		
		openHelper.getDatabase().beginTransaction();

		// Delete already existing official cyclepath (recreate it from JSON-File) 
		cyclePathID = deleteOfficialCyclePathPhysically(cp);
		
		values = new ContentValues();
		
		// Updating instead of inserting keeps the row id and the columns not listed here, such as
		// stored_locally, save_later, the tile flags and ts_modified.
		if (cyclePathID > -1) {
	
			values.put(COLUMN_TITLE                   , cp.getTitle());
			values.put(COLUMN_OFFICIAL_ID             , cp.getOfficialID());
			values.put(CYCLE_PATH_TYPE                , 0);
			values.put(COLUMN_LENGTH                  , cp.getLength());
			values.put(COLUMN_THUMB_URI, cp.getThumbUri());
			
			if (cp.getElevationData() != null) {
	
				ElevationData ed = cp.getElevationData();
	
				values.put(COLUMN_TOTAL_UPWARD        , ed.getTotalUpwardMeters());
	            values.put(COLUMN_TOTAL_DOWNWARD      , ed.getTotalDownwardMeters());
	            values.put(COLUMN_MAX_HEIGHT          , ed.getMaxHeightMeters());
	            values.put(COLUMN_MIN_HEIGHT          , ed.getMinHeightMeters());
	            
	            values.put(COLUMN_ORIGIN_HEIGHT       , ed.getOrigHeightMeter());
	            values.put(COLUMN_DESTINATION_HEIGHT  , ed.getDestHeightMeter());
	            
	            values.put(COLUMN_TOTAL_INCLINE       , ed.getTotalInclineMeter());
	            values.put(COLUMN_TOTAL_DECLINE       , ed.getTotalDeclineMeters());
	            
	            values.put(COLUMN_MAX_INCLINE_PERCENT , ed.getMaxInclinePercent());
	            values.put(COLUMN_MAX_DECLINE_PERCENT , ed.getMaxDeclinePercent());	            
	  		}
			
			openHelper.getDatabase().update(CYCLE_PATH_TABLE, values, COLUMN_PRIMARY_ID + " = ?", new String[] {String.valueOf(cyclePathID)});
			
		} else {
	
			// A new row takes its saved state, flags and size from cp and gets the current time in
			// milliseconds as ts_modified.
			values.put(COLUMN_TITLE, cp.getTitle());
			values.put(COLUMN_OFFICIAL_ID, cp.getOfficialID());
			values.put(COLUMN_STORED_LOCALLY, cp.getLocallyStored());
			values.put(CYCLE_PATH_TYPE, 0);
			values.put(COLUMN_MODIFIED_TIMESTAMP, System.currentTimeMillis());
			values.put(COLUMN_STORED_SAT_TILES     , cp.isSatelliteTilesSupport());
			values.put(COLUMN_STORED_HYBRID_TILES  , cp.isHybridTilesSupport());
			values.put( COLUMN_SAVE_LATER, cp.isSaveLater());
	
			values.put(COLUMN_LENGTH, cp.getLength());
			values.put(COLUMN_SIZE_ON_SDCARD, cp.getSizeOnSDCard());
			values.put(COLUMN_THUMB_URI, cp.getThumbUri());
			
			if (cp.getElevationData() != null) {
	
				ElevationData ed = cp.getElevationData();
	
				values.put(COLUMN_TOTAL_UPWARD        , ed.getTotalUpwardMeters());
	            values.put(COLUMN_TOTAL_DOWNWARD      , ed.getTotalDownwardMeters());
	            values.put(COLUMN_MAX_HEIGHT          , ed.getMaxHeightMeters());
	            values.put(COLUMN_MIN_HEIGHT          , ed.getMinHeightMeters());
	            
	            values.put(COLUMN_ORIGIN_HEIGHT       , ed.getOrigHeightMeter());
	            values.put(COLUMN_DESTINATION_HEIGHT  , ed.getDestHeightMeter());
	            
	            values.put(COLUMN_TOTAL_INCLINE       , ed.getTotalInclineMeter());
	            values.put(COLUMN_TOTAL_DECLINE       , ed.getTotalDeclineMeters());
	            
	            values.put(COLUMN_MAX_INCLINE_PERCENT , ed.getMaxInclinePercent());
	            values.put(COLUMN_MAX_DECLINE_PERCENT , ed.getMaxDeclinePercent());
			}
			
			cyclePathID = openHelper.getDatabase().insert(CYCLE_PATH_TABLE, null, values);
		}

		// insert descriptions
		Iterator<Description> iter = cp.getDescriptions().iterator();

		while (iter.hasNext()) {

			Description description = iter.next();

			// The same ContentValues is reused for every row, so it is cleared first to keep
			// columns of the previous row out.
			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
			values.put(COLUMN_DESCRIPTION, description.getText());
			values.put(COLUMN_LOCALE, description.getLocale());

			openHelper.getDatabase().insert(DESCRIPTION_TABLE, null, values);
		}

		// insert sights
		Iterator<Sight> iter1 = cp.getSights().iterator();

		while (iter1.hasNext()) {

			Sight sight = iter1.next();

			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY       , cyclePathID);
			values.put(COLUMN_NAME, sight.getName());
			values.put(COLUMN_SIGHT, sight.getText());
			values.put(COLUMN_LOCALE, sight.getLocale());

			openHelper.getDatabase().insert(SIGHTS_TABLE, null, values);
		}

		// insert notes
		Iterator<Note> iter2 = cp.getNotes().iterator();

		while (iter2.hasNext()) {

			Note note = iter2.next();

			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
			values.put(NOTE_NOTE, note.getText());
			values.put(COLUMN_LOCALE, note.getLocale());

			openHelper.getDatabase().insert(NOTES_TABLE, null, values);
		}

		//images
		Iterator<Image> iter3 = cp.getImages().iterator();

		while (iter3.hasNext()) {

			Image image = iter3.next();

			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
			values.put(COLUMN_FILE, image.getFile());
			values.put(COLUMN_DE, image.getCaptionDE());
			values.put(COLUMN_EN, image.getCaptionEN());
			values.put(COLUMN_IMG_TYPE, image.getType());
			values.put(COLUMN_INDEX, image.getIndex());

			openHelper.getDatabase().insert(IMAGES_TABLE, null, values);
		}

		// insert cycle friendly inns
		Iterator<CycleFriendlyInn> iter4 = cp.getCycleFriendlyInns().iterator();

		while (iter4.hasNext()) {

			CycleFriendlyInn cfi = iter4.next();

			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
			// Each inn row stores the path's official id as well as its row id.
			values.put(COLUMN_OFFICIAL_ID, cp.getOfficialID());
			values.put(COLUMN_NAME, cfi.getName());
			values.put(COLUMN_STREET, cfi.getStreet());
			values.put(COLUMN_CITY, cfi.getPlace());
			values.put(COLUMN_EMAIL, cfi.getEmail());
			values.put(COLUMN_PHONE, cfi.getPhone());
			values.put(COLUMN_COORD, cfi.getCoords());
			values.put(COLUMN_INDEX, cfi.getIndex());
			values.put(COLUMN_ZIP,cfi.getZip());

			long innID = openHelper.getDatabase().insert(CYCLE_FRIENDLY_INNS_TABLE, null, values);

			// insert links
			values.clear();

			Iterator<CycleFriendlyInnLink> iter5 = cfi.getLinks().iterator();

			while (iter5.hasNext()) {

				CycleFriendlyInnLink link = iter5.next();

				// Each link sets the same five keys, so the previous link's values are overwritten
				// without a clear.
				values.put(COLUMN_CYCLE_FRIENDLY_INN_, innID);
				values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
				values.put(COLUMN_URL, link.getUrl());
				values.put(COLUMN_NAME, link.getName());
				values.put(COLUMN_LINK_TYPE, link.getType());

				openHelper.getDatabase().insert(CYCLE_FRIENDLY_INN_LINKS_TABLE, null, values);

			}			
		}

		// insert partial cycle paths
		for (int i = 0; i < cp.getPartialTripCount(); i++) {

			// The casts require each partial trip to be a PartialCyclePath with CyclePathPoint end
			// points; any other type throws ClassCastException.
			PartialCyclePath partialCyclePath = (PartialCyclePath) cp.getPartialTrip(i);

			// insert origin
			long originID = insertCyclePathPoint((CyclePathPoint) partialCyclePath.getOrigin());

			// insert destination
			long destinationID = insertCyclePathPoint((CyclePathPoint) partialCyclePath.getDestination());

			// insert partial cycle path
			values.clear();
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathID);
			values.put(COLUMN_ORIGIN, originID);
			values.put(COLUMN_DESTINATION, destinationID);
			values.put(COLUMN_ROUTE, partialCyclePath.getCoordString());
			// idx stores the list position so loadPartialTrips can restore the order.
			values.put(COLUMN_INDEX, i);

			values.put(COLUMN_MOT, partialCyclePath.getMot());
			values.put(COLUMN_NAME, partialCyclePath.getName());

			openHelper.getDatabase().insert(PARTIAL_CYCLE_PATH_TABLE, null, values);

		}

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();

		cp.setId(cyclePathID);

		return cyclePathID;
	}

	/**
	 * With shared set, the row found by getOdvRowId is reused; when it returns -1, or shared is
	 * false, a new row is inserted and its row id returned. A null place name is stored as an
	 * empty string, and coordinates from another map are written as -1.0 for both axes.
	 */
	protected long insertOdv(Odv odv, boolean shared) {

		long rowId = -1;

		if (shared) {
			rowId = getOdvRowId(odv);
		}

		if (rowId == -1) {

			double x = odv.getCoordX();
			double y = odv.getCoordY();

			String odvMapName = odv.getMapName();

			String mapName = AppConfig.getInstance().Map_Name;

			// coordinates of another map are not stored
			if (!odvMapName.equals(mapName)) {
				x = -1.0;
				y = -1.0;
			}

			ContentValues values = new ContentValues();
			values.put("odv_type", odv.getType());
			values.put("id", odv.getID());
			values.put(COLUMN_NAME, odv.getName());
			values.put("place_name", odv.getPlaceName() == null ? "" : odv.getPlaceName());
			values.put("coord_X", x);
			values.put("coord_Y", y);
			values.put("omc", odv.getOmc());
			values.put("placeID", odv.getPlaceID());

			rowId = openHelper.getDatabase().insert(ODV_TABLE, "place_name", values);
		}
		return rowId;
	}

	/**
	 * Updates the row whose _id equals cp's id or, when none exists, inserts one and stores the
	 * new id in cp; then writes the locale description and, with a loaded route, replaces the
	 * region links, all in one transaction. Returns the row id. Elevation columns are not written
	 * here, so an update keeps the stored ones.
	 */
	public long insertOrUpdateCyclePath(CyclePath cp) {

		long rowID=-1;
		long begin = SystemClock.elapsedRealtime();
		openHelper.getDatabase().beginTransaction();
		ContentValues values = new ContentValues();
		values.put(COLUMN_TITLE, cp.getTitle());
		values.put(COLUMN_OFFICIAL_ID, cp.getOfficialID());
		values.put(COLUMN_STORED_LOCALLY, cp.getLocallyStored());
		values.put(CYCLE_PATH_TYPE, cp.getType());
		values.put(COLUMN_MODIFIED_TIMESTAMP, cp.getModifiedTimeStamp());
		values.put(COLUMN_STORED_SAT_TILES, cp.isSatelliteTilesSupport());
		values.put(COLUMN_STORED_HYBRID_TILES, cp.isHybridTilesSupport());
		values.put(COLUMN_SAVE_LATER, cp.isSaveLater());
		values.put(COLUMN_LENGTH, cp.getLength());
		values.put(COLUMN_SIZE_ON_SDCARD, cp.getSizeOnSDCard());
		values.put(COLUMN_THUMB_URI, cp.getThumbUri());
		values.put(COLUMN_CYCLE_DISTANCE, cp.getCycleDistance());
		values.put(COLUMN_CYCLE_DURATION, cp.getCycleDuration());
		values.put(COLUMN_CYCLE_TRIP, cp.isCycleTrip());

		String val[] = new String[1];
		val[0] = String.valueOf(cp.getId());
		Cursor c = openHelper.getDatabase().rawQuery(
				"select " + COLUMN_PRIMARY_ID
						+ " from " + CYCLE_PATH_TABLE + " where "
						+ COLUMN_PRIMARY_ID + " =?", val);
		if (c.moveToFirst()) {
			rowID = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			openHelper.getDatabase().update(CYCLE_PATH_TABLE, values,
					COLUMN_PRIMARY_ID + " = " + rowID, null);
		} else {
			rowID = openHelper.getDatabase().insert(CYCLE_PATH_TABLE, null,
					values);
			// The id must be on cp before insertOrUpdateDescription runs, since the description
			// row is keyed by it.
			cp.setId(rowID);
		}

		c.close();

		insertOrUpdateDescription(cp);
		
		// Region links are rewritten only when the route is loaded; otherwise the stored links
		// stay as they are.
		if (cp.isRouteLoaded()) {
		insertOrUpdateRegions(cp);
		}
		
		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();		
		MDVLogger.d("BENCHMARK", "CyclePathDBHelper:insertCyclePath took " + (SystemClock.elapsedRealtime() - begin));
		return rowID;
	}
	
	/**
	 * Keeps one description per path and locale: updates the first existing row for cp's id and
	 * the helper's locale, or inserts a new one.
	 */
	private void insertOrUpdateDescription(CyclePath cp) {

		Cursor c = openHelper.getDatabase().rawQuery("select _id from Descriptions where cycle_path = ? and locale = ?", new String[] { String.valueOf(cp.getId()), locale });

		ContentValues values = new ContentValues();

		values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cp.getId());
		values.put(COLUMN_DESCRIPTION, cp.getDescription());
		values.put(COLUMN_LOCALE, locale);

		if (c.moveToFirst()) {

			long descID = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));

			openHelper.getDatabase().update(DESCRIPTION_TABLE, values, COLUMN_PRIMARY_ID + " = " + descID, null);

		} else {

			openHelper.getDatabase().insert(DESCRIPTION_TABLE, null, values);

		}
		c.close();
	}
	
	
	
	/**
	 * Adds a path-region link only when that pair is not stored yet, so repeated calls leave one
	 * row; an existing row is not changed.
	 */
	public void insertOrUpdateRegion(long cyclePathId, long regionId) {
		
		Cursor c = openHelper.getDatabase().query(CYCLE_PATH_REGIONS_TABLE, new String[] {COLUMN_PRIMARY_ID},
				                                  COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ? and " + COLUMN_REGION_FOREIGN_KEY+ " = ?",
				                                  new String[] {String.valueOf(cyclePathId), String.valueOf(regionId)},
				                                  null, null, null);
		
		if (!c.moveToNext()) {
			ContentValues values = new ContentValues();
		
			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePathId);
			values.put(COLUMN_REGION_FOREIGN_KEY, regionId);
		
			openHelper.getDatabase().insert(CYCLE_PATH_REGIONS_TABLE, null, values);
		}
		c.close();
		
	}	
	
	/**
	 * Replaces all region links of the path with those in cp.getRegions(); duplicate regions in
	 * the list give duplicate links.
	 */
	private void insertOrUpdateRegions(CyclePath cp) {

		// Deleting first makes this a full replace: an empty region list leaves the path with no
		// links.
		openHelper.getDatabase().execSQL("delete from " + CYCLE_PATH_REGIONS_TABLE + " where " + COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new Long[] { cp.getId() });
		
		Iterator<Region> iter = cp.getRegions().iterator();

		while (iter.hasNext()) {

			Region region = iter.next();

			// insert new one
			ContentValues values = new ContentValues();

			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cp.getId());
			values.put(COLUMN_REGION_FOREIGN_KEY, region.getId());

			openHelper.getDatabase().insert(CYCLE_PATH_REGIONS_TABLE, null, values);
		}
	}

	/**
	 * Stores one partial trip at list position index, reusing matching Odv rows for its end
	 * points, and writes the departure and arrival stamps that loadPartialTrips restores as the
	 * end points' real times.
	 */
	private void insertPartialCyclePath(CyclePath cp, PartialTrip pcp, int index) {

		long originID = insertOdv(pcp.getOrigin(), true);
		long destID = insertOdv(pcp.getDestination(), true);

		ContentValues values = new ContentValues();

		values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cp.getId());
		values.put(COLUMN_ORIGIN, originID);
		values.put(COLUMN_DESTINATION, destID);
		values.put(COLUMN_MOT, pcp.getMot());
		values.put(COLUMN_LINEID, pcp.getLineID());
		values.put(COLUMN_LINE_NAME, pcp.getLineName());
		values.put(COLUMN_TOWARDSTEXT, pcp.getTowardsText());
		values.put(COLUMN_ROUTE, pcp.getCoordString());

		values.put(COLUMN_DEPARTURE_STAMP, pcp.getDepartureStamp());
		values.put(COLUMN_ARRIVAL_STAMP, pcp.getArrivalStamp());

		values.put(COLUMN_INDEX, index);

		// A PartialCyclePath gets the new row id, which insertTurnInstructions then uses as its
		// foreign key.
		long id = openHelper.getDatabase().insert(PARTIAL_CYCLE_PATH_TABLE, null, values);

		if (pcp instanceof PartialCyclePath) {
			((PartialCyclePath) pcp).setId(id);
		}
	}

	/**
	 * Rewrites the partial trips and turn instructions of the path: the old rows are deleted
	 * first, then each trip is inserted with its index and, for PartialCyclePath trips, its turn
	 * instructions. No transaction is opened here.
	 */
	public void insertPartialCyclePaths(CyclePath cyclePath) {

		// delete existing partial cyclepaths first

		openHelper.getDatabase().delete(PARTIAL_CYCLE_PATH_TABLE, CyclePathDBHelper.COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePath.getId()) });

		// delete existing turn instructions

		openHelper.getDatabase().delete(TURNINSTRUCTIONS_TABLE, CyclePathDBHelper.COLUMN_CYCLE_PATH_FOREIGN_KEY + " = ?", new String[] { String.valueOf(cyclePath.getId()) });

		if (!cyclePath.isPartialTripsLoaded()) {

			loadPartialTrips(cyclePath);
		}

		for (int i = 0; i < cyclePath.getPartialTrips().size(); i++) {

			PartialTrip pcp = cyclePath.getPartialTrips().get(i);

			// The trip row must be inserted before its turn instructions, because that insert sets
			// the partial path id they reference.
			insertPartialCyclePath(cyclePath, pcp, i);

			if (pcp instanceof PartialCyclePath) {

				insertTurnInstructions(cyclePath, (PartialCyclePath) pcp);
			}
		}
	}

	/**
	 * Writes each instruction with the cycle path id, the partial path id and its list position as
	 * idx; pcp's id must already be the stored row id, as insertPartialCyclePath sets it.
	 */
	protected void insertTurnInstructions(CyclePath cyclePath, PartialCyclePath pcp) {

		ArrayList<TurnInstruction> turnInstructions = pcp.getTurnInstructions();

		for (int j = 0; j < turnInstructions.size(); j++) {

			TurnInstruction ti = turnInstructions.get(j);

			ContentValues values = new ContentValues();

			values.put(COLUMN_CYCLE_PATH_FOREIGN_KEY, cyclePath.getId());
			values.put(COLUMN_PARTIAL_CYCLE_PATH_FOREIGN_KEY, pcp.getId());
			values.put(COLUMN_LOCATION_NAME, ti.getLocationName());
			values.put(COLUMN_DISTANCE, ti.getDistance());
			values.put(COLUMN_X, ti.getX());
			values.put(COLUMN_Y, ti.getY());

			// Only the HIKE_PATH_NAME attribute is stored; without that key the column stays null.
			if (ti.getAttributes() != null) {
				if (ti.getAttributes().containsKey("HIKE_PATH_NAME")) {
					values.put(COLUMN_HIKE_PATH_NAME, (String) ti.getAttributes().get("HIKE_PATH_NAME"));
				}
			}
			values.put(COLUMN_INDEX, j);

			openHelper.getDatabase().insert(TURNINSTRUCTIONS_TABLE, null, values);
		}
	}

	/**
	 * Replaces cp's inns with the stored ones in idx order, running one link query per inn and
	 * attaching each link with its row id; a path without inns gets an empty list. The load time
	 * is logged in milliseconds.
	 */
	public void loadCycleFriendlyInns(CyclePath cyclePath) {
		
		long begin = System.currentTimeMillis();
		String sql;
		Cursor c;

		sql = "select * from " + CYCLE_FRIENDLY_INNS_TABLE + " where cycle_path = ? order by idx asc";

		c = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(cyclePath.getId()) });

		List<CycleFriendlyInn> inns = new ArrayList<CycleFriendlyInn>();

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			long officialID = c.getLong(c.getColumnIndex(COLUMN_OFFICIAL_ID));
			String name = c.getString(c.getColumnIndex(COLUMN_NAME));
			String street = c.getString(c.getColumnIndex(COLUMN_STREET));
			String city = c.getString(c.getColumnIndex(COLUMN_CITY));
			String zip = c.getString(c.getColumnIndex(COLUMN_ZIP));
			String email = c.getString(c.getColumnIndex(COLUMN_EMAIL));
			String phone = c.getString(c.getColumnIndex(COLUMN_PHONE));
			String coord = c.getString(c.getColumnIndex(COLUMN_COORD));
			int position = c.getInt(c.getColumnIndex(COLUMN_INDEX));

			CycleFriendlyInn cfi = new CycleFriendlyInn(id, officialID, name, street, zip, city, email, phone, coord);

			cfi.setIndex(position);

			inns.add(cfi);

			sql = "select * from " + CYCLE_FRIENDLY_INN_LINKS_TABLE + " where " + COLUMN_CYCLE_FRIENDLY_INN_ + " = ?";

			Cursor d = openHelper.getDatabase().rawQuery(sql, new String[] { String.valueOf(id) });

			while (d.moveToNext()) {

				long linkID = d.getLong(d.getColumnIndex(COLUMN_PRIMARY_ID));

				String url = d.getString(d.getColumnIndex(COLUMN_URL));
				String linkName = d.getString(d.getColumnIndex(COLUMN_NAME));
				String type = d.getString(d.getColumnIndex(COLUMN_LINK_TYPE));

				CycleFriendlyInnLink link = new CycleFriendlyInnLink(linkName, url, type);
				link.setModelId(linkID);

				cfi.addLink(link);
			}
			d.close();
		}
		c.close();

		cyclePath.setCycleFriendlyInns(inns);
		
		MDVLogger.d(LOG_TAG,"Loading inns of cyclepath (id, officialID) " + cyclePath.getId() + "," + cyclePath.getOfficialID() + " took: " + (System.currentTimeMillis() - begin));
	}

	/**
	 * Replaces cp's images with those stored for it in idx order. The caption comes from the
	 * column named by locale, so a locale without such a column makes getColumnIndex return -1 and
	 * the read fail.
	 */
	public void loadImages(CyclePath cp) {

		Cursor c = openHelper.getDatabase().rawQuery("select * from " + IMAGES_TABLE + " where cycle_path = ? order by idx asc", new String[] { String.valueOf(cp.getId()) });

		List<Image> images = new ArrayList<Image>(3);

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			String file = c.getString(c.getColumnIndex(COLUMN_FILE));
			// the caption columns are named after the locale
			String caption = c.getString(c.getColumnIndex(locale));
			String type = c.getString(c.getColumnIndex(COLUMN_IMG_TYPE));
			int pos = c.getInt(c.getColumnIndex(COLUMN_INDEX));

			Image image = new Image(id, file, caption, type, pos);

			images.add(image);

		}
		c.close();

		cp.setImages(images);
	}

	/**
	 * Replaces cp's notes with those for the helper's locale, in the order the query returns them.
	 */
	public void loadNotes(CyclePath cp) {

		Cursor c = openHelper.getDatabase().rawQuery("select _id, note from Notes where cycle_path = ? and locale = ?", new String[] { String.valueOf(cp.getId()), locale });

		List<Note> notes = new ArrayList<Note>();

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			String text = c.getString(c.getColumnIndex(COLUMN_NOTE));

			Note note = new Note(id, text);

			notes.add(note);
		}

		c.close();

		cp.setNotes(notes);
	}

	/**
	 * Clears and rebuilds the path's partial trips in idx order, resolving each end point by id
	 * and loading each trip's turn instructions. Returns false when any end point row is missing;
	 * that end point is rebuilt from the route text as shown below. The trips are marked loaded in
	 * every case.
	 */
	public boolean loadPartialTrips(CyclePath cyclePath) {

		boolean retVal = true;
		
		long begin = System.currentTimeMillis();
		
		cyclePath.getPartialTrips().clear();

		openHelper.getDatabase().beginTransaction();

		Cursor c = openHelper.getDatabase().rawQuery("select * from PartialCyclePaths where cycle_path = ? order by idx", new String[] { String.valueOf(cyclePath.getId()) });

		while (c.moveToNext()) {

			long id = c.getInt(c.getColumnIndex(COLUMN_PRIMARY_ID));
			long origID = c.getLong(c.getColumnIndex(COLUMN_ORIGIN));
			long destID = c.getLong(c.getColumnIndex(COLUMN_DESTINATION));
			int mot = c.getInt(c.getColumnIndex(COLUMN_MOT));
			String lineName = c.getString(c.getColumnIndex(COLUMN_LINE_NAME));
			String towards = c.getString(c.getColumnIndex(COLUMN_TOWARDSTEXT));
			String route = c.getString(c.getColumnIndex(COLUMN_ROUTE));

			long departureStamp = c.getLong(c.getColumnIndex(COLUMN_DEPARTURE_STAMP));
			long arrivalStamp = c.getLong(c.getColumnIndex(COLUMN_ARRIVAL_STAMP));

			Odv origin;
			Odv destination;

			// CyclePathPoints ids are used when isOfficialCyclePath is true and Odvs ids
			// otherwise; insertJSONCyclePath writes the former and insertPartialCyclePath the
			// latter.
			if (cyclePath.isOfficialCyclePath()) {

				origin = getCyclePathPoint(origID);
				destination = getCyclePathPoint(destID);

			} else {
				// load origin and destination
				origin = getOdv(origID);
				destination = getOdv(destID);
			}

			IllegalStateException ise;
			
			if (origin == null) {
								
				retVal = false;
				
				ise = new IllegalStateException("no origin found! for partial trip of cycle path " + cyclePath.getTitle());
				MDVLogger.w(LOG_TAG, ise.getMessage(), ise);
				
				// fall back to the first route coordinate
				try {
					
					// The route is space-separated "x,y" pairs, so "11.5,48.1 11.6,48.2" gives an
					// origin at 11.5, 48.1.
					String[] coords = route.split(" ");					

					origin = new Odv();
					origin.setType(Odv.TYPE_ODV_COORD);
					origin.setName("");
					origin.setCoordX(Double.parseDouble(coords[0].split(",")[0]));
					origin.setCoordY(Double.parseDouble(coords[0].split(",")[1]));
					
				} catch (Exception e) {
					MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
					origin = new Odv();
				}									
				
			}
			
			if (destination == null) {
				
				retVal = false;
				
				ise = new IllegalStateException("no destination found! for partial trip of cycle path " + cyclePath.getTitle());
				MDVLogger.w(LOG_TAG, ise.getMessage(), ise);
				
				// fall back to the last route coordinate
				try {
					
					// With the same route "11.5,48.1 11.6,48.2" the last pair gives a destination
					// at 11.6, 48.2.
					String[] coords = route.split(" ");
					
					destination = new Odv();
					destination.setType(Odv.TYPE_ODV_COORD);
					destination.setName("");
					destination.setCoordX(Double.parseDouble(coords[coords.length -1].split(",")[0]));
					destination.setCoordY(Double.parseDouble(coords[coords.length -1].split(",")[1]));
					
				} catch (NumberFormatException e) {
					MDVLogger.e(LOG_TAG, e.getLocalizedMessage(), e);
					destination = new Odv();
				}
			}

			PartialCyclePath pt = new PartialCyclePath(id);

			// The stored stamps become the end points' real times, mirroring what
			// insertPartialCyclePath wrote.
			origin.setRealTime(departureStamp);
			pt.setOrigin(origin);

			destination.setRealTime(arrivalStamp);
			pt.setDestination(destination);

			pt.setMot(mot);
			pt.setLineName(lineName);
			pt.setTowardsText(towards);
			pt.setCoordString(route);

			// load turn instructions
			loadTurnInstructions(pt);

			cyclePath.getPartialTrips().add(pt);
		}
		c.close();

		cyclePath.setPartialTripsLoaded(true);

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();

		MDVLogger.d(LOG_TAG,"Loading partial trips of cyclepath (id, officialID) " + cyclePath.getId() + "," + cyclePath.getOfficialID() + " took: " + (System.currentTimeMillis() - begin));
		
		return retVal;
	}

	/**
	 * Replaces cp's sights with those for the helper's locale, each built from its row id, name
	 * and text.
	 */
	public void loadSights(CyclePath cp) {

		Cursor c = openHelper.getDatabase().rawQuery("select * from " + SIGHTS_TABLE + " where cycle_path = ? and locale = ?", new String[] { String.valueOf(cp.getId()), locale });

		List<Sight> sights = new ArrayList<Sight>();

		while (c.moveToNext()) {

			long id = c.getLong(c.getColumnIndex(COLUMN_PRIMARY_ID));
			String text = c.getString(c.getColumnIndex(COLUMN_SIGHT));
			String name = c.getString(c.getColumnIndex(COLUMN_NAME));

			Sight sight = new Sight(id, name, text);

			sights.add(sight);
		}

		c.close();

		cp.setSights(sights);

	}

	/**
	 * Appends pcp's instructions, found by its row id, in idx order to its current list, so the
	 * list should be empty before the call to avoid duplicates.
	 */
	public void loadTurnInstructions(PartialCyclePath pcp) {

		Cursor c = openHelper.getDatabase().query(TURNINSTRUCTIONS_TABLE, null, CyclePathDBHelper.COLUMN_PARTIAL_CYCLE_PATH_FOREIGN_KEY + " = ?",
				new String[] { String.valueOf(pcp.getId()) }, null, null, CyclePathDBHelper.COLUMN_INDEX);

		while (c.moveToNext()) {

			String locationName = c.getString(c.getColumnIndex(COLUMN_LOCATION_NAME));
			float x = c.getFloat(c.getColumnIndex(COLUMN_X));
			float y = c.getFloat(c.getColumnIndex(COLUMN_Y));
			String hikePathName = c.getString(c.getColumnIndex(COLUMN_HIKE_PATH_NAME));
			float distance = c.getFloat(c.getColumnIndex(COLUMN_DISTANCE));

			TurnInstruction turnInstruction = new TurnInstruction();
			turnInstruction.setLocationName(locationName);
			turnInstruction.setX(x);
			turnInstruction.setY(y);
			// The attribute is added even when the column is null, so each loaded instruction
			// carries the key.
			turnInstruction.addAttribute("HIKE_PATH_NAME", hikePathName);
			turnInstruction.setDistance(distance);

			pcp.getTurnInstructions().add(turnInstruction);

		}
		c.close();
	}

	/**
	 * Counts rows whose stored_locally is exactly 2 and sums their size_on_sdcard; firstValue is
	 * the count and secondValue the sum, both 0 when no row matches.
	 */
	public TwoReturnValues<Integer, Long> numberOfStoredCyclePahtsAndSize() {

		TwoReturnValues<Integer, Long> retVal = new TwoReturnValues<Integer, Long>();
		int amount = 0;

		long size = 0;

		openHelper.getDatabase().beginTransaction();

		Cursor c = openHelper.getDatabase().rawQuery("select size_on_sdcard from CyclePaths where stored_locally = 2", null);

		while (c.moveToNext()) {
			amount++;

			size += c.getLong(c.getColumnIndex(CyclePathDBHelper.COLUMN_SIZE_ON_SDCARD));
		}
		c.close();

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();

		retVal.firstValue = amount;
		retVal.secondValue = size;

		return retVal;
	}

	/**
	 * True when at least one LastOdvs row points at the Odv row id.
	 */
	protected boolean odvReferencedInLastOdv(long odvRowID) {

		Cursor c = openHelper.getDatabase().rawQuery(
				"select distinct odv from " + LAST_ODV_TABLE + " where odv = ?", new String[] { String.valueOf(odvRowID) });

		boolean retVal = (c.getCount() > 0 ? true : false);

		c.close();

		return retVal;
	}

	/**
	 * True when any LastTrips row has the id as its origin or destination.
	 */
	private boolean odvReferencedInLastTrip(long odvRowID) {

		Cursor c = openHelper.getDatabase().rawQuery(
				"select ROWID from " + LAST_TRIP_TABLE + " where " + COLUMN_ORIGIN + " = ? or " + COLUMN_DESTINATION + " = ?",
				new String[] { String.valueOf(odvRowID), String.valueOf(odvRowID) });

		boolean retVal = (c.getCount() > 0 ? true : false);

		c.close();

		return retVal;
	}

	/**
	 * Counts by loading all rows of tableName into a cursor; tableName is put into the query as
	 * is, so it must name a table.
	 */
	public int rowCount(String tableName) {

		int retVal = 0;

		Cursor c = openHelper.getDatabase().query(tableName, null, null, null, null, null, null);

		retVal = c.getCount();

		c.close();

		return retVal;
	}

	/**
	 * Cuts each value longer than 30 characters to its first 29, so a 40-character value prints
	 * 29; a null prints as "null", and columns are joined with "|", a tab and "|".
	 */
	private String rowToString(Cursor c) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String data = c.getString(i);
			if (data != null && data.length() > 30) {
				data = data.substring(0, 29);
			}
			sb.append(data).append("|").append("\t").append("|");
		}
		return sb.toString();
	}

	/**
	 * Sets stored_locally to 2 on every row where it is above 0, in one transaction; rows at 0
	 * keep 0.
	 */
	public void updateAllSavedCyclepathsToPartialStoredState() {

		openHelper.getDatabase().beginTransaction();

		ContentValues cv = new ContentValues();

		cv.put(COLUMN_STORED_LOCALLY, 2);

		openHelper.getDatabase().update(CYCLE_PATH_TABLE, cv, COLUMN_STORED_LOCALLY + " > ?", new String[] { String.valueOf(0) });

		openHelper.getDatabase().setTransactionSuccessful();
		openHelper.getDatabase().endTransaction();
	}

	/**
	 * Moves one path's position by one; other rows are not touched, so swapping neighbours at 2
	 * and 3 takes one call with increase and one without.
	 */
	public void updateCyclePathOrdering(long cyclePathId, boolean increase) {
		
		String sql = "update CyclePathsOrdering set position = position + 1 where cycle_path = ?"; 

		if (!increase) {
			
			sql = "update CyclePathsOrdering set position = position - 1 where cycle_path = ?";
		}

		openHelper.getDatabase().execSQL(sql, new String[] {String.valueOf(cyclePathId)});
	}
	
	/**
	 * Sets the position directly; other rows are not shifted, so two paths can end up at the same
	 * position.
	 */
	public void updateCyclePathOrdering(long cyclePathId, int position) {
		
		openHelper.getDatabase().execSQL("update CyclePathsOrdering set position = ? where cycle_path = ?", new String[]{String.valueOf(position),String.valueOf(cyclePathId)});
	}
 	
	/**
	 * Resets every path's distance to Integer.MAX_VALUE, then parses each partial path's route,
	 * takes the smallest distanceTo over its points, keeps the minimum per cycle path across its
	 * partial paths and writes it truncated to int. Paths without partial paths keep the reset
	 * value.
	 */
	private void updateDistanceValues(Odv odv) {
		
		ContentValues cv = new ContentValues();
		
		cv.put(COLUMN_DISTANCE_CURRENT_POSITION, Integer.MAX_VALUE);
		
		openHelper.getDatabase().update(CYCLE_PATH_TABLE, cv, null, null);

		Cursor c = openHelper.getDatabase().rawQuery("select cycle_path, route from PartialCyclePaths", null); 

		HashMap<Long, Integer> distances = new HashMap<Long, Integer>();
		
		// minimal distance of each cycle path over all its partial paths
		while (c.moveToNext()) {
			
			long cyclePathID = c.getLong(0);
			String coords = c.getString(1);
			
			Route route = new Route();
			Route.parseRoute(route, coords, 500);
			
			// A route with no points keeps Double.MAX_VALUE, which the int cast turns into
			// Integer.MAX_VALUE, the same as the reset value.
			double minDistance = Double.MAX_VALUE;
			
			for (RoutePoint routePoint : route.getPoints()) {
				
				double distance = odv.distanceTo((float) routePoint.getX(), (float) routePoint.getY());
				
				if (distance < minDistance) {
					minDistance = distance;
				}				
			}
			
			// Example: partial paths with minima 812.7 and 430.2 first store 812, then 430.2 is
			// below 812 and 430 is stored.
			if (distances.containsKey(cyclePathID)) {
				
				int oldDistance = distances.get(cyclePathID);
				
				if (minDistance < oldDistance) {
					
					distances.put(cyclePathID, (int) minDistance);
				}
				
			} else {
				distances.put(cyclePathID, (int) minDistance);
			}					
		}
		c.close();
		
		// Only paths that have at least one partial path get a row update here.
		for (Map.Entry<Long, Integer> entry : distances.entrySet()) {
			
			cv.clear();			
			cv.put(COLUMN_DISTANCE_CURRENT_POSITION, entry.getValue());
						
			openHelper.getDatabase().update(CYCLE_PATH_TABLE, cv, CyclePathDBHelper.COLUMN_PRIMARY_ID + " = ?", new String[] {String.valueOf(entry.getKey())});
		}				
	}
	

	/**
	 * Stores the Odv as a favourite with an empty second argument, then calls
	 * removeExcessiveLastOdvs with MAX_LAST_ODVS.
	 */
	public void updateFavouriteOdv(Odv odv) {

		insertOrUpdateFavoriteOdv(odv, "");

		removeExcessiveLastOdvs(MAX_LAST_ODVS);
	}


	/**
	 * Records the Odv as a last Odv, then calls removeExcessiveLastOdvs with MAX_LAST_ODVS.
	 */
	public void updateLastOdv(Odv odv) {

		insertOrUpdateLastOdv(odv);

		removeExcessiveLastOdvs(MAX_LAST_ODVS);
	}
	
	/**
	 * Listener with a completion callback and a progress callback that carries a long value.
	 */
	public interface SQLListener {

		void onFinished();
		
		void onProgress(long progress);
		
	}	
	

}
