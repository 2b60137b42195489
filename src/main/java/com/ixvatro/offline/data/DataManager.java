package com.ixvatro.offline.data;

import com.ixvatro.offline.data.dynamicLoading.IDynamicLoader;
import com.ixvatro.offline.data.dynamicLoading.LastAccessRestrictedHashtable;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Access to the offline timetable data: keeps the records read so far and asks the loader for the
 * others.
 */
public class DataManager {

	/** encoding of the texts in the data files */
	public static final String DATA_ENCODING = "ISO-8859-1";

	/**
	 * One instance per process, created on first use under the class lock.
	 */
	private static DataManager instance = null;

	private IDynamicLoader loader = null;
	/**
	 * These tables drop their least recently used entries beyond their limit; a later get loads
	 * them again through the loader.
	 */
	private final Hashtable stops = new LastAccessRestrictedHashtable();
	private final Hashtable places = new LastAccessRestrictedHashtable();
	private final Hashtable lines = new LastAccessRestrictedHashtable();
	private final Hashtable notes = new LastAccessRestrictedHashtable();
	private final Hashtable journeyPatternTimes = new LastAccessRestrictedHashtable();
	/**
	 * Kept whole in memory, because getNoteIndex(int, short) searches only what this table holds.
	 */
	private final Hashtable noteIndex = new Hashtable();
	private final Hashtable serviceRestrictionToFirstDepartures = new Hashtable();
	private final Hashtable lineToFirstDepartures = new Hashtable();
	private final Vector serviceRestrictions = new Vector();

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Takes the loader of the data and reads what is kept in memory as a whole.
	 * 
	 * @return false if the loader has no data
	 */
	public synchronized boolean init(IDynamicLoader loader) {
		// Every table is emptied first, so records of an earlier loader never mix with the new
		// data.
		this.loader = loader;
		stops.clear();
		places.clear();
		lines.clear();
		notes.clear();
		journeyPatternTimes.clear();
		noteIndex.clear();
		serviceRestrictionToFirstDepartures.clear();
		lineToFirstDepartures.clear();
		serviceRestrictions.clear();
		// Only the tables kept whole are filled here; the others fill on demand.
		return loader.initFromPermanentStorage(serviceRestrictionToFirstDepartures, lineToFirstDepartures,
				serviceRestrictions, noteIndex);
	}

	/** the stop, null if unknown */
	public synchronized Stop getStop(int id) {
		Integer key = Integer.valueOf(id);
		// The loader is asked only on a miss. A key it doesn't have is asked for again on every
		// call, since the miss isn't recorded. Before init there is no loader and only cached
		// records are returned.
		if (!stops.containsKey(key) && loader != null) {
			loader.loadStops(key, stops);
		}
		return (Stop) stops.get(key);
	}

	public synchronized Place getPlace(short id) {
		Short key = Short.valueOf(id);
		if (!places.containsKey(key) && loader != null) {
			loader.loadPlaces(key, places);
		}
		return (Place) places.get(key);
	}

	public synchronized Line getLine(short id) {
		Short key = Short.valueOf(id);
		if (!lines.containsKey(key) && loader != null) {
			loader.loadLines(key, lines);
		}
		return (Line) lines.get(key);
	}

	public synchronized Note getNote(short id) {
		Short key = Short.valueOf(id);
		if (!notes.containsKey(key) && loader != null) {
			loader.loadNotes(key, notes);
		}
		return (Note) notes.get(key);
	}

	public synchronized JourneyPatternTime getJourneyPatternTime(short id) {
		Short key = Short.valueOf(id);
		if (!journeyPatternTimes.containsKey(key) && loader != null) {
			loader.loadJourneyPatternTimes(key, journeyPatternTimes);
		}
		return (JourneyPatternTime) journeyPatternTimes.get(key);
	}

	public synchronized NoteIndex getNoteIndex(short id) {
		Short key = Short.valueOf(id);
		if (!noteIndex.containsKey(key) && loader != null) {
			loader.loadNoteIndices(key, noteIndex);
		}
		return (NoteIndex) noteIndex.get(key);
	}

	/**
	 * The note index of one trip, null if it has none.
	 */
	public synchronized NoteIndex getNoteIndex(int firstDeparturesID, short sequenceNumber) {
		// A linear scan over the note indices in memory; nothing is loaded here.
		for (Iterator it = noteIndex.values().iterator(); it.hasNext();) {
			NoteIndex ni = (NoteIndex) it.next();
			if (ni.firstDeparturesID == firstDeparturesID && ni.sequenceNumber == sequenceNumber) {
				return ni;
			}
		}
		return null;
	}

	/**
	 * @param time ms since 1970
	 * @return the local date as yyyymmdd
	 */
	public int getDate(long time) {
		// Uses the device's default time zone, so the same instant can give another date
		// elsewhere.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// MONTH counts from 0, hence the + 1; e.g. month index 2, day 5 adds 305.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @param time ms since 1970
	 * @return the local time as hhmm
	 */
	public int getTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Example: 14:07 gives 1407; seconds are dropped.
		return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
	}
}
