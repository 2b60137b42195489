/*
 * Stores search history and favorites in SQLite. The history tables (LastOdvs, LastTrips) hold row
 * ids into the Odvs table, where insertOdv shares one row among equal odvs; every delete from
 * history is followed by cleanUpUnusedOdvs, so unreferenced Odvs rows go away. The favorite tables
 * hold each odv as serialized XML, so they never point into Odvs and are matched by deserializing
 * rows. Each insert-or-update deletes the matching row and inserts a new one with the current time
 * in ts; reads sort by ts descending, so touching an entry moves it to the front.
 */
package com.ixvatro.efa.profile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.xml.serializer.XmlElement;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.serializer.EFAXmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Keeps the user's history (last odvs, last trips) and favorites (odvs, trips) in SQLite.
 * History entries refer to shared rows of the Odvs table; favorites keep their odvs as EFA XML
 * (see EFAXmlSerializer) together with the label. Newest entries come first.
 */
public class ProfileDBHelper extends MDVDBHelper {

	/**
	 * Rows of this table are referred to by LastOdvs.odv and by LastTrips.origin and destination;
	 * only history tables refer to it.
	 */
	private static final String ODV_TABLE = "Odvs";
	private static final String LAST_ODV_TABLE = "LastOdvs";
	private static final String LAST_TRIP_TABLE = "LastTrips";
	private static final String FAVORITE_ODV_TABLE = "FavoriteOdvs";
	private static final String FAVORITE_TRIP_TABLE = "FavoriteTrips";

	private final EFAXmlSerializer serializer = new EFAXmlSerializer();

	public ProfileDBHelper(Context context, String databaseName, int currentVersion) {
		super(context, databaseName, currentVersion);
	}

	/**
	 * Deletes the rows of the Odvs table that no history entry refers to.
	 */
	protected void cleanUpUnusedOdvs() {
		// Favorites are not consulted because they keep their own XML copy. A row still used as
		// the origin or destination of any trip survives, even after its last-odv entry is gone.
		database.execSQL("DELETE FROM " + ODV_TABLE + " WHERE ROWID NOT IN (SELECT odv FROM " + LAST_ODV_TABLE
				+ ") AND ROWID NOT IN (SELECT origin FROM " + LAST_TRIP_TABLE + ") AND ROWID NOT IN (SELECT destination FROM "
				+ LAST_TRIP_TABLE + ")");
	}

	public void clearFavoriteOdvs() {
		database.delete(FAVORITE_ODV_TABLE, null, null);
	}

	public void clearFavoriteTrips() {
		database.delete(FAVORITE_TRIP_TABLE, null, null);
	}

	public void clearLastOdvs() {
		database.delete(LAST_ODV_TABLE, null, null);
		cleanUpUnusedOdvs();
	}

	public void clearLastTrips() {
		database.delete(LAST_TRIP_TABLE, null, null);
		cleanUpUnusedOdvs();
	}

	public boolean containsFavoriteOdv(Odv odv) {
		// Matching goes through getFavoriteOdvRowId, which deserializes favorites one by one, so
		// the cost grows with the number of favorites.
		return getFavoriteOdvRowId(odv) != -1;
	}

	public boolean containsFavoriteTrip(Connection connection) {
		return getFavoriteTripRowId(connection.getOrigin(), connection.getDestination()) != -1;
	}

	public boolean isLastTrip(Odv origin, Odv destination) {
		return getLastTripRowId(origin, destination) != -1;
	}

	/**
	 * @return the odv of the given row of the Odvs table, null if there is no such row
	 */
	protected Odv getOdv(long rowId) {
		Odv odv = null;
		Cursor c = database.rawQuery("SELECT odv_type, id, name, place_name, coord_X, coord_Y, omc, placeID FROM " + ODV_TABLE
				+ " WHERE ROWID = ?", new String[] { String.valueOf(rowId) });
		if (c.moveToFirst()) {
			// The odv is always tagged with the app's map, matching insertOdv, which stores the
			// coordinates of any other map as -1.
			odv = new Odv(AppConfig.getInstance().Map_Name);
			odv.setType(c.getString(0));
			odv.setID(c.getString(1));
			odv.setName(c.getString(2));
			odv.setPlaceName(c.getString(3));
			odv.setCoords(c.getDouble(4), c.getDouble(5));
			odv.setOmc(c.getInt(6));
			odv.setPlaceID(c.getInt(7));
		}
		c.close();
		return odv;
	}

	/**
	 * @return the row of the Odvs table that holds the same odv (type, id, name and place), -1 if none
	 */
	protected long getOdvRowId(Odv odv) {
		long rowId = -1;
		// Null and empty values count as equal on both sides (IFNULL in SQL, nn for the
		// arguments), so an odv with no place name matches a row whose place_name is NULL or ''.
		// Coordinates, omc and placeID are not compared, and the first matching row wins.
		Cursor c = database.rawQuery("SELECT ROWID FROM " + ODV_TABLE
				+ " WHERE IFNULL(odv_type, '') = ? AND IFNULL(id, '') = ? AND IFNULL(name, '') = ? AND IFNULL(place_name, '') = ?",
				new String[] { nn(odv.getType()), nn(odv.getID()), nn(odv.getName()), nn(odv.getPlaceName()) });
		if (c.moveToFirst())
			rowId = c.getLong(0);
		c.close();
		return rowId;
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Stores the odv in the Odvs table; a shared odv reuses an equal row. Coordinates of another
	 * map than the app's are stored as -1.
	 */
	protected long insertOdv(Odv odv, boolean shared) {
		// With shared false a new row is always inserted, even for an odv that is already stored.
		long rowId = shared ? getOdvRowId(odv) : -1;
		if (rowId == -1) {
			boolean ownMap = AppConfig.getInstance().Map_Name.equals(odv.getMapName());
			ContentValues values = new ContentValues();
			values.put("odv_type", odv.getType());
			values.put("id", odv.getID());
			values.put("name", odv.getName());
			values.put("place_name", nn(odv.getPlaceName()));
			values.put("coord_X", ownMap ? odv.getCoordX() : -1.0);
			values.put("coord_Y", ownMap ? odv.getCoordY() : -1.0);
			values.put("omc", odv.getOmc());
			values.put("placeID", odv.getPlaceID());
			// "place_name" is the null-column hack SQLite needs when all values are null; insert
			// returns -1 on failure.
			rowId = database.insert(ODV_TABLE, "place_name", values);
		}
		return rowId;
	}

	protected String odvToXml(Odv odv) {
		return serializer.toXml(odv, null).toString();
	}

	protected void xmlToOdv(String xml, Odv odv) {
		try {
			// The stored string is re-encoded as UTF-8 bytes for the XML reader; if no element
			// comes back, the odv is left as the caller created it.
			XmlElement elem = XmlElement.fromXmlString(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			if (elem != null)
				serializer.fromXml(elem, odv);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the favorite odv of the given row of the FavoriteOdvs table
	 */
	protected FavoriteOdv getFavoriteOdv(long rowId) {
		// A missing row yields an empty FavoriteOdv rather than null.
		FavoriteOdv fav = new FavoriteOdv();
		Cursor c = database.rawQuery("SELECT odv, label FROM " + FAVORITE_ODV_TABLE + " WHERE ROWID = ?",
				new String[] { String.valueOf(rowId) });
		if (c.moveToFirst()) {
			xmlToOdv(c.getString(0), fav);
			fav.setLabel(c.getString(1));
		}
		c.close();
		return fav;
	}

	public ArrayList<FavoriteOdv> getFavoriteOdvs() {
		ArrayList<FavoriteOdv> favs = new ArrayList<FavoriteOdv>();
		// One query fetches the ordered row ids, then one more query runs per favorite.
		for (long rowId : getRowIds(FAVORITE_ODV_TABLE))
			favs.add(getFavoriteOdv(rowId));
		return favs;
	}

	public ArrayList<FavoriteConnection> getFavoriteTrips() {
		ArrayList<FavoriteConnection> favs = new ArrayList<FavoriteConnection>();
		Cursor c = database.rawQuery("SELECT origin, destination, label FROM " + FAVORITE_TRIP_TABLE + " ORDER BY ts DESC", null);
		while (c.moveToNext()) {
			Odv origin = new Odv();
			xmlToOdv(c.getString(0), origin);
			Odv destination = new Odv();
			xmlToOdv(c.getString(1), destination);
			favs.add(new FavoriteConnection(origin, destination, c.getString(2)));
		}
		c.close();
		return favs;
	}

	public ArrayList<Odv> getLastOdvs() {
		ArrayList<Odv> odvs = new ArrayList<Odv>();
		Cursor c = database.rawQuery("SELECT odv FROM " + LAST_ODV_TABLE + " ORDER BY ts DESC", null);
		while (c.moveToNext()) {
			// History rows whose Odvs row is gone are skipped instead of being returned as null.
			Odv odv = getOdv(c.getLong(0));
			if (odv != null)
				odvs.add(odv);
		}
		c.close();
		return odvs;
	}

	public ArrayList<Connection> getLastTrips() {
		ArrayList<Connection> trips = new ArrayList<Connection>();
		Cursor c = database.rawQuery("SELECT origin, destination FROM " + LAST_TRIP_TABLE + " ORDER BY ts DESC", null);
		while (c.moveToNext()) {
			Odv origin = getOdv(c.getLong(0));
			Odv destination = getOdv(c.getLong(1));
			// A trip is listed only if both of its odvs can be loaded.
			if (origin != null && destination != null)
				trips.add(new Connection(origin, destination));
		}
		c.close();
		return trips;
	}

	/**
	 * Replaces an equal favorite (Odv.equalsForEFA), so the entry also becomes the newest.
	 */
	public void insertOrUpdateFavoriteOdv(Odv odv, String label) {
		// If no equal favorite exists the id is -1, which matches no row. The delete then does
		// nothing and the call is a plain insert.
		database.delete(FAVORITE_ODV_TABLE, "ROWID = ?", new String[] { String.valueOf(getFavoriteOdvRowId(odv)) });
		ContentValues values = new ContentValues();
		values.put("odv", odvToXml(odv));
		values.put("label", label);
		// The fresh ts puts the entry first in every read ordered by ts descending.
		values.put("ts", System.currentTimeMillis());
		database.insert(FAVORITE_ODV_TABLE, null, values);
	}

	public void insertOrUpdateFavoriteTrip(Odv origin, Odv destination, String label) {
		database.delete(FAVORITE_TRIP_TABLE, "ROWID = ?", new String[] { String.valueOf(getFavoriteTripRowId(origin, destination)) });
		ContentValues values = new ContentValues();
		values.put("origin", odvToXml(origin));
		values.put("destination", odvToXml(destination));
		values.put("label", label);
		values.put("ts", System.currentTimeMillis());
		database.insert(FAVORITE_TRIP_TABLE, null, values);
	}

	public void insertOrUpdateLastOdv(Odv odv) {
		long odvId = insertOdv(odv, true);
		// Because the odv row is shared, deleting by its id removes any older history entry for
		// the same odv before the new one is added.
		database.delete(LAST_ODV_TABLE, "odv = ?", new String[] { String.valueOf(odvId) });
		ContentValues values = new ContentValues();
		values.put("odv", odvId);
		values.put("ts", System.currentTimeMillis());
		database.insert(LAST_ODV_TABLE, null, values);
	}

	/**
	 * @return the row id of the (new) history entry
	 */
	public long insertOrUpdateLastTrip(Odv origin, Odv destination) {
		long originId = insertOdv(origin, true);
		long destinationId = insertOdv(destination, true);
		// Deleting the same origin/destination pair first keeps one history entry per pair; the
		// new row's ts moves it to the front.
		database.delete(LAST_TRIP_TABLE, "origin = ? AND destination = ?",
				new String[] { String.valueOf(originId), String.valueOf(destinationId) });
		ContentValues values = new ContentValues();
		values.put("origin", originId);
		values.put("destination", destinationId);
		values.put("ts", System.currentTimeMillis());
		// SQLiteDatabase.insert returns -1 if the row could not be written.
		return database.insert(LAST_TRIP_TABLE, null, values);
	}

	public void removeExcessiveLastOdvs(int howManyToKeep) {
		removeExcessive(LAST_ODV_TABLE, howManyToKeep);
	}

	public void removeExcessiveLastTrips(int howManyToKeep) {
		removeExcessive(LAST_TRIP_TABLE, howManyToKeep);
	}

	public void removeFavoriteOdv(Odv odv) {
		database.delete(FAVORITE_ODV_TABLE, "ROWID = ?", new String[] { String.valueOf(getFavoriteOdvRowId(odv)) });
	}

	public void removeFavoriteTrip(Connection connection) {
		database.delete(FAVORITE_TRIP_TABLE, "ROWID = ?",
				new String[] { String.valueOf(getFavoriteTripRowId(connection.getOrigin(), connection.getDestination())) });
	}

	public void removeLastOdv(Odv odv) {
		// If the odv is not in Odvs the id is -1 and nothing is deleted.
		database.delete(LAST_ODV_TABLE, "odv = ?", new String[] { String.valueOf(getOdvRowId(odv)) });
		cleanUpUnusedOdvs();
	}

	public void removeLastTrip(Connection connection) {
		database.delete(LAST_TRIP_TABLE, "ROWID = ?",
				new String[] { String.valueOf(getLastTripRowId(connection.getOrigin(), connection.getDestination())) });
		cleanUpUnusedOdvs();
	}

	public void replaceFavoriteOdvs(ArrayList<FavoriteOdv> favs) {
		// Each entry goes through insertOrUpdateFavoriteOdv, so equal odvs in the list collapse
		// into the last of them.
		clearFavoriteOdvs();
		for (FavoriteOdv fav : favs)
			insertOrUpdateFavoriteOdv(fav, fav.getLabel());
	}

	public void replaceFavoriteTrips(ArrayList<FavoriteConnection> favs) {
		clearFavoriteTrips();
		for (FavoriteConnection fav : favs)
			insertOrUpdateFavoriteTrip(fav.getOrigin(), fav.getDestination(), fav.getLabel());
	}

	/**
	 * @return the row ids of the table, newest first
	 */
	private ArrayList<Long> getRowIds(String table) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = database.rawQuery("SELECT ROWID FROM " + table + " ORDER BY ts DESC", null);
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private long getFavoriteOdvRowId(Odv odv) {
		// Rows are checked newest first, and the first equalsForEFA match is returned; every check
		// deserializes one favorite.
		for (long rowId : getRowIds(FAVORITE_ODV_TABLE)) {
			if (getFavoriteOdv(rowId).equalsForEFA(odv))
				return rowId;
		}
		return -1;
	}

	private long getFavoriteTripRowId(Odv origin, Odv destination) {
		long result = -1;
		Cursor c = database.rawQuery("SELECT ROWID, origin, destination FROM " + FAVORITE_TRIP_TABLE, null);
		// The loop stops at the first row whose origin and destination both match.
		while (result == -1 && c.moveToNext()) {
			Odv o = new Odv();
			xmlToOdv(c.getString(1), o);
			Odv d = new Odv();
			xmlToOdv(c.getString(2), d);
			if (o.equalsForEFA(origin) && d.equalsForEFA(destination))
				result = c.getLong(0);
		}
		c.close();
		return result;
	}

	private long getLastTripRowId(Odv origin, Odv destination) {
		long result = -1;
		// Both odvs are resolved to their Odvs rows first. If either is not stored, its id is -1
		// and no history row matches.
		Cursor c = database.rawQuery("SELECT ROWID FROM " + LAST_TRIP_TABLE + " WHERE origin = ? AND destination = ?",
				new String[] { String.valueOf(getOdvRowId(origin)), String.valueOf(getOdvRowId(destination)) });
		if (c.moveToFirst())
			result = c.getLong(0);
		c.close();
		return result;
	}

	private void removeExcessive(String table, int howManyToKeep) {
		// Negative counts are raised to 0, which deletes every row. Example: with 12 rows and
		// howManyToKeep 10, the subquery keeps the 10 newest by ts and the 2 oldest are deleted.
		database.execSQL("DELETE FROM " + table + " WHERE ROWID NOT IN (SELECT ROWID FROM " + table + " ORDER BY ts DESC LIMIT ?)",
				new Object[] { Math.max(howManyToKeep, 0) });
		// Odvs rows used only by the deleted entries are removed afterwards.
		cleanUpUnusedOdvs();
	}
}
