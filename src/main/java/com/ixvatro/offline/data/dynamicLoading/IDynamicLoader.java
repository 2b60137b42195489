package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads the records of the offline data on demand into the tables the DataManager keeps.
 * Each load method puts what it finds for the key into the given table.
 */
public interface IDynamicLoader {

	int getAssignedStopsCount();

	int getConnectionInfoCount();

	int getDirectionsCount();

	/** the first departures ids known for the line, null if not known yet */
	ArrayList<Integer> getFirstDepartureIDSForLine(short lineID);

	int getFirstDeparturesCount();

	ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] serviceRestrictionIDs, short lineID);

	int getJourneyPatternCount();

	/** the error of the last import or initialisation, null or "" for none */
	String getLastError();

	int getLineConnectionCount();

	int getLineCount();

	int getNoteCount();

	int getNoteIndexCount();

	int getPlaceCount();

	int getServiceRestrictionCount();

	int getStopConnectionCount();

	int getStopCount();

	/** takes the data files of the directory into the loader's own storage */
	boolean importData(String directory, Hashtable serviceRestrictionToFirstDepartures);

	/** fills the tables that are kept in memory as a whole; false if there is no data */
	boolean initFromPermanentStorage(Hashtable serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures,
			Vector serviceRestrictions, Hashtable noteIndex);

	/**
	 * DataManager reads back only the key it asked for, whatever else a load puts into the table.
	 */
	void loadAssignedStops(Integer key, Hashtable assignedStops);

	void loadConnectionInfos(Integer key, Hashtable table);

	/**
	 * Returns a Direction besides filling the table, as loadNotes and loadPlaces return their
	 * types.
	 */
	Direction loadDirections(short key, Hashtable table);

	void loadFirstDepartures(Integer key, Hashtable serviceRestrictionToFirstDepartures, Hashtable firstDepartures);

	void loadJourneyPatternTimes(Short key, Hashtable table);

	void loadLineConnections(Short key, Hashtable table);

	void loadLines(Short key, Hashtable table);

	void loadNoteIndices(Short key, Hashtable table);

	Note loadNotes(Short key, Hashtable table);

	/** "firstDay", "firstValidDay" and "lastValidDay" of the data, as yyyymmdd strings */
	HashMap loadParameters();

	Place loadPlaces(Short key, Hashtable places);

	void loadPOIs(Short key, Hashtable table);

	void loadStopConnections(Integer key, Hashtable table);

	/**
	 * If nothing is found for the key the table stays unchanged, and DataManager.getStop returns
	 * null.
	 */
	void loadStops(Integer key, Hashtable table);

	/**
	 * Counterpart of loadParameters; it takes a Hashtable where that one returns a HashMap.
	 */
	void saveParameters(Hashtable parameters);
}
