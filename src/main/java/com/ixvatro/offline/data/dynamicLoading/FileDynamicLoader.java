/*
 * Serves timetable records on demand from resource files under a data directory, so only the
 * records that are asked for are parsed. initFromPermanentStorage first reads the .index files
 * into registries that map each record id to the number of the data file holding it. It then fills
 * the caller's service restriction, first departure and note index tables. Each load method looks
 * up that file number, opens "<kind>_<n>.efaoffline" as a class resource and scans its records in
 * order through readNext until the wanted key turns up. readNext keeps its buffer position in
 * instance fields shared by every stream, so resetStreamReader must run before a new stream is
 * read.
 */
package com.ixvatro.offline.data.dynamicLoading;

import com.ixvatro.offline.MobileOfflineJPException;
import com.ixvatro.offline.data.AssignedStop;
import com.ixvatro.offline.data.ConnectionInfo;
import com.ixvatro.offline.data.Direction;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.IJPDataSerializable;
import com.ixvatro.offline.data.JourneyPatternTime;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Note;
import com.ixvatro.offline.data.NoteIndex;
import com.ixvatro.offline.data.Place;
import com.ixvatro.offline.data.ServiceRestrictions;
import com.ixvatro.offline.data.Stop;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loader for dynamic data loading from stream or file.
 * <ul>
 * <li> Use a data directory at construction</li>
 * <li> Return all needed data
 * </ul>
 */
public class FileDynamicLoader implements IDynamicLoader {
	
	/**
	 * Each HashMap registry maps an Integer record id to the Short number of the data file that
	 * holds the record, read from 6-byte index entries; absence shows as a null lookup.
	 */
	HashMap assignedStopsRegistry;
	
	HashMap connectionInfosRegistry;
	
	ShortRegistry directionRegistry;
	
	/**
	 * Keyed by int ids from 6-byte index entries, unlike the ShortRegistry fields, which read
	 * 4-byte entries with short ids.
	 */
	IntegerRegistry firstDeparturesRegistry;
	
	/**
	 * True after resetStreamReader; tells the next readNext to fill readBuffer from the start of
	 * its stream before parsing anything.
	 */
	private boolean isReaderReset = true;
	
	ShortRegistry journeyPatternRegistry;
	
	/**
	 * Offset of the last byte in readBuffer that holds stream data; it becomes -2 after an empty
	 * stream, since readFully then returns -1.
	 */
	private int lastValidDataIndex = 0;
	
	ShortRegistry lineConnectionsRegistry;
	
	ShortRegistry lineRegistry;
	
	ShortRegistry noteIndexRegistry;
	
	ShortRegistry noteRegistry;
	
	ShortRegistry placeRegistry;
	
	ShortRegistry poiRegistry;
	
	private int previousReadIndex = 0;
	
	/**
	 * Shared window onto the current stream; a record must fit in these 20000 bytes, since
	 * readNext fails when nothing can be parsed from a buffer it has only just filled.
	 */
	private final byte[] readBuffer = new byte[20000];
	
	/**
	 * Offset of the next unparsed byte in readBuffer, moved forward by each deserialize call.
	 */
	private int readIndex = 0;
	
	HashMap serviceRestrictionsRegistry;
	
	HashMap stopsRegistry;
	
	private final String dataDir;
	
	public FileDynamicLoader(String dataDir) {
		this.assignedStopsRegistry = new HashMap();
		this.connectionInfosRegistry = new HashMap();
		this.serviceRestrictionsRegistry = new HashMap();
		this.stopsRegistry = new HashMap();
		this.directionRegistry = new ShortRegistry();
		this.firstDeparturesRegistry = new IntegerRegistry();
		this.journeyPatternRegistry = new ShortRegistry();
		this.lineConnectionsRegistry = new ShortRegistry();
		this.lineRegistry = new ShortRegistry();
		this.noteIndexRegistry = new ShortRegistry();
		this.noteRegistry = new ShortRegistry();
		this.placeRegistry = new ShortRegistry();
		this.poiRegistry = new ShortRegistry();
		this.dataDir = dataDir;
	}
	
	/**
	 * Read all first departure files to get the structure
	 */
	public void fillHelperTables(Hashtable serviceRestrictionToFirstDepartures, Hashtable lineToFirstDepartures) {
		int index = 0;
		// Data files are numbered from 0; the loop moves on to the next number until
		// getResourceAsStream returns null for one.
		InputStream in = getClass().getResourceAsStream(this.dataDir + "firstDepartures_0.efaoffline");
		// One FirstDepartures object is reused for every record, which works because only its
		// field values are copied into new boxed keys and values.
		FirstDepartures fd = new FirstDepartures();
		int count = 0;
		long begin = System.currentTimeMillis();
		while (in != null) {
			try {
				// Relies on the caller having reset the reader for the first file; later files are
				// reset at the foot of the loop.
				while (this.readNext(in, fd)) {
					++count;
					Short lineKey = new Short(fd.lineID);
					if (!lineToFirstDepartures.containsKey(lineKey)) {
						ArrayList fds = new ArrayList();
						lineToFirstDepartures.put(lineKey, fds);
					}
					// Appends the id under its line, so each line's list keeps the order in which
					// its first departures appear in the files.
					ArrayList fds = (ArrayList)lineToFirstDepartures.get(lineKey);
					fds.add(new Integer(fd.id));
					Short key = new Short(fd.serviceRestrictionID);
					// Per service restriction, one first departure id is kept for each line; a
					// later record with the same restriction and line replaces the earlier id.
					if (serviceRestrictionToFirstDepartures.containsKey(key)) {
						HashMap lineIdToFdId = (HashMap)serviceRestrictionToFirstDepartures.get(key);
						lineIdToFdId.put(new Short(fd.lineID), new Integer(fd.id));
					} else {
						HashMap lineIdToFdId = new HashMap();
						lineIdToFdId.put(new Short(fd.lineID), new Integer(fd.id));
						serviceRestrictionToFirstDepartures.put(key, lineIdToFdId);
					}
				}
			}
			catch (MobileOfflineJPException e) {
				// A parse failure stops only the current file; the loop still tries the next
				// number.
				e.printStackTrace();
			}
			++index;
			in = getClass().getResourceAsStream(this.dataDir+"firstDepartures_" + index + ".efaoffline");
			// Resets after the next stream is opened but before it is read, so leftover buffered
			// bytes of the finished file are not parsed as the start of the next one.
			this.resetStreamReader();
		}
		System.out.println("Reading " + count + " first departures took " + (System.currentTimeMillis() - begin) + "ms.");
	}
	
	/**
	 * Loads every record from the numbered noteIndex files into noteIndex under each record's own
	 * key. A new template is made after each stored entry, since the stored object itself is the
	 * table value. A parse failure ends the whole loop, not just the current file.
	 */
	protected void fillNoteIndex(Hashtable noteIndex) {
		int index = 0;
		boolean fileFound = true;
		NoteIndex template = new NoteIndex();
		while (fileFound) {
			this.resetStreamReader();
			final String filename = this.dataDir + "noteIndex_" + index + ".efaoffline";
			final InputStream in = getClass().getResourceAsStream(filename);
			// The loop ends at the first number for which no resource exists.
			if (in == null) {
				break;
			}
			boolean done = false;
			while (!done) {
				try {
					if (this.readNext(in, template)) {
						noteIndex.put(template.getKey(), template);
						template = new NoteIndex();
					} else {
						done = true;
					}
				}
				catch (Exception e) {
					fileFound = false;
					done = true;
				}
			}
			++index;
		}
	}
	
	/**
	 * Read an index from file to registry. This works for id -> index mappings from an index file mapping to a multi
	 * file database.
	 */
	protected void fillRegistry(HashMap registry, String filename) {
		int bytesRead = 0;
		byte[] b = new byte[6];
		final InputStream in = getClass().getResourceAsStream(filename);
		// Each entry is 6 bytes: an id decoded by getDWORD from bytes 0 to 3 and a file number by
		// getWORD from bytes 4 and 5. A trailing entry shorter than 6 bytes is skipped, and the
		// loop ends when readFully returns -1. Example: 14 bytes give two entries, then a 2-byte
		// remainder that is dropped, then -1.
		while (bytesRead > -1) {
			try {
				// A null stream ends in the catch below, leaving the registry as it was.
				bytesRead = readFully(in, b, 0, b.length);
				if (bytesRead == 6) {
					int id = (int)DataConverter.getInstance().getDWORD(b, 0);
					short fileIndex = (short)DataConverter.getInstance().getWORD(b, 4);
					registry.put(new Integer(id), new Short(fileIndex));
				}
			}
			catch (Exception e) {
				System.out.println("Error filling registry for from '" + filename + "'!");
				// Returns at once, so no entry count is printed on this path.
				return;
			}
		}
		System.out.println("'" + filename + "' has " + registry.size() + " entries.");
	}
	
	/**
	 * Read an index from file to registry. This works for id -> index mappings from an index file mapping to a multi
	 * file database.
	 */
	protected void fillRegistry(IntegerRegistry registry, String filename) {
		int bytesRead = 0;
		byte[] b = new byte[6];
		final InputStream in = getClass().getResourceAsStream(filename);
		while (bytesRead > -1) {
			try {
				bytesRead = readFully(in, b, 0, b.length);
				if (bytesRead == 6) {
					int id = (int)DataConverter.getInstance().getDWORD(b, 0);
					short fileIndex = (short)DataConverter.getInstance().getWORD(b, 4);
					// Stored as add(fileIndex, id), so the registry array is indexed by id and
					// holds the file number.
					registry.add(fileIndex, id);
				}
			}
			catch (Exception e) {
				System.out.println("Error filling registry for from '" + filename + "'!");
				break;
			}
		}
		System.out.println("'" + filename + "' has " + registry.size() + " entries.");
	}
	
	/**
	 * Read an index from file to registry. This works for id -> index mappings from an index file mapping to a multi
	 * file database.
	 */
	protected void fillRegistry(ShortRegistry registry, String filename) {
		int bytesRead = 0;
		// Entries here are 4 bytes: a WORD id in bytes 0 and 1 and a WORD file number in bytes 2
		// and 3, both cast to short.
		byte[] b = new byte[4];
		final InputStream in = getClass().getResourceAsStream(filename);
		// A missing index resource is only reported and leaves the registry empty.
		if (in != null) {
			while (bytesRead > -1) {
				try {
					bytesRead = readFully(in, b, 0, b.length);
					if (bytesRead == 4) {
						short id = (short)DataConverter.getInstance().getWORD(b, 0);
						short fileIndex = (short)DataConverter.getInstance().getWORD(b, 2);
						registry.add(fileIndex, id);
					}
				}
				catch (Exception e) {
					System.out.println("Error filling registry for from '" + filename + "'!");
					break;
				}
			}
			System.out.println("'" + filename + "' has " + registry.size() + " entries.");
		} else {
			System.out.println("File '" + filename + "' not given.");
		}
	}
	
	/**
	 * Read the service restrictions file and store all service restrictions into vector
	 */
	protected void fillServiceRestrictions(Vector serviceRestrictions) {
		InputStream in = getClass().getResourceAsStream(this.dataDir + "serviceRestrictions.efaoffline");
		try {
			// These 12 bytes are the three 4-byte day values that loadParameters reads; they go
			// into readBuffer only to step past them, and the first readNext then overwrites the
			// buffer from the following byte.
			readFully(in, this.readBuffer, 0, 12);
			ServiceRestrictions sr = new ServiceRestrictions();
			// A fresh object follows each stored one, since the vector keeps the references.
			while (this.readNext(in, sr)) {
				serviceRestrictions.addElement(sr);
				sr = new ServiceRestrictions();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	@Override
	public int getAssignedStopsCount() {
		return this.assignedStopsRegistry.size();
	}
	
	@Override
	public int getConnectionInfoCount() {
		return this.connectionInfosRegistry.size();
	}
	
	@Override
	public int getDirectionsCount() {
		return this.directionRegistry.size();
	}
	
	@Override
	public ArrayList<Integer> getFirstDepartureIDSForLine(short lineID) {
		return null;
	}
	
	@Override
	public int getFirstDeparturesCount() {
		return this.firstDeparturesRegistry.size();
	}
	
	@Override
	public ArrayList<Integer> getFirstDeparturesForServiceRestrictions(short[] serviceRestrictionIDs, short lineID) {
		return null;
	}
	
	@Override
	public int getJourneyPatternCount() {
		return this.journeyPatternRegistry.size();
	}
	
	@Override
	public String getLastError() {
		return null;
	}
	
	@Override
	public int getLineConnectionCount() {
		return this.lineConnectionsRegistry.size();
	}
	
	@Override
	public int getLineCount() {
		return this.lineRegistry.size();
	}
	
	@Override
	public int getNoteCount() {
		return this.noteIndexRegistry.size();
	}
	
	@Override
	public int getNoteIndexCount() {
		return this.noteIndexRegistry.size();
	}
	
	@Override
	public int getPlaceCount() {
		return this.placeRegistry.size();
	}
	
	@Override
	public int getServiceRestrictionCount() {
		return this.serviceRestrictionsRegistry.size();
	}
	
	@Override
	public int getStopConnectionCount() {
		return 0;
	}
	
	@Override
	public int getStopCount() {
		return this.stopsRegistry.size();
	}
	
	@Override
	public boolean importData(String directory, Hashtable serviceRestrictionToFirstDepartures) {
		// no need to import any data
		return true;
	}
	
	@Override
	public boolean initFromPermanentStorage(Hashtable serviceRestrictionToFirstDepartures,
			Hashtable lineToFirstDepartures, Vector serviceRestrictions, Hashtable noteIndex) {
		// The registries need no reader state, but each of the three following steps reads through
		// readNext and so is preceded by a reset. Any exception ends the sequence silently, and
		// the method returns true in every case.
		try {
			// fill registries
			this.fillRegistry(this.assignedStopsRegistry, this.dataDir + "assignedStops.index");
			this.fillRegistry(this.connectionInfosRegistry, this.dataDir + "connectionInfos.index");
			this.fillRegistry(this.directionRegistry, this.dataDir + "directions.index");
			this.fillRegistry(this.firstDeparturesRegistry, this.dataDir + "firstDepartures.index");
			this.fillRegistry(this.journeyPatternRegistry, this.dataDir + "journeyPatternTimes.index");
			this.fillRegistry(this.lineConnectionsRegistry, this.dataDir + "lineConnections.index");
			this.fillRegistry(this.lineRegistry, this.dataDir + "lines.index");
			this.fillRegistry(this.noteIndexRegistry, this.dataDir + "noteIndex.index");
			this.fillRegistry(this.noteRegistry, this.dataDir + "notes.index");
			this.fillRegistry(this.placeRegistry, this.dataDir + "places.index");
			this.fillRegistry(this.poiRegistry, this.dataDir + "pois.index");
			this.fillRegistry(this.stopsRegistry, this.dataDir + "stops.index");
			// read prepared data
			this.resetStreamReader();
			this.fillServiceRestrictions(serviceRestrictions);
			this.resetStreamReader();
			this.fillHelperTables(serviceRestrictionToFirstDepartures, lineToFirstDepartures);
			this.resetStreamReader();
			this.fillNoteIndex(noteIndex);
		}
		catch (Exception e) {
		}
		return true;
	}
	
	@Override
	public void loadAssignedStops(Integer key, Hashtable assignedStops) {
		if (key != null) {
			// A null result means the id is not in the index, and nothing is loaded.
			Short index = (Short)this.assignedStopsRegistry.get(key);
			if (index != null) {
				AssignedStop as = new AssignedStop();
				this.resetStreamReader();
				this.loadEntry(this.dataDir + "assignedStops_" + index + ".efaoffline", key, as, assignedStops);
			}
		}
	}
	
	@Override
	public void loadConnectionInfos(Integer key, Hashtable table) {
		// since many connection infos can have the same key, the loadEntry method
		// can't be used here, but another method has to be written. Take care if changes to
		// loadEntry are applied here also...
		if (key != null) {
			Short index = (Short)this.connectionInfosRegistry.get(key);
			if (index != null) {
				ArrayList listOfConnectionsInfos;
				// The template is replaced only after it is stored, so non-matching records are
				// parsed into the same object.
				ConnectionInfo ci = new ConnectionInfo();
				this.resetStreamReader();
				InputStream in = getClass().getResourceAsStream(this.dataDir + "connectionInfos_" + index + ".efaoffline");
				// need search table to store only infos for connection we search for now
				if (table.containsKey(key)) {
					listOfConnectionsInfos = (ArrayList)table.get(key);
				} else {
					listOfConnectionsInfos = new ArrayList();
					table.put(key, listOfConnectionsInfos);
				}
				boolean done = false;
				// Scans to the end of the file, because matching records need not be adjacent.
				while (!done) {
					try {
						if (this.readNext(in, ci)) {
							if (ci.getKey().equals(key)) {
								listOfConnectionsInfos.add(ci);
								ci = new ConnectionInfo();
							}
							continue;
						} else {
							done = true;
						}
					}
					catch (Exception e) {
						System.out.println("[FileDynamicLoader] Error loading entry '" + key + "' in file '" + this.dataDir
								+ "connectionInfos_" + index + ".efaoffline" + "':");
						e.printStackTrace();
						done = true;
					}
				}
			}
		}
	}
	
	@Override
	public Direction loadDirections(short key, Hashtable table) {
		// getRecordID gives -1 for ids outside the array, and the cast keeps that negative, so
		// such keys skip the file scan.
		short index = (short)this.directionRegistry.getRecordID(key);
		Direction dir;
		if (index >= 0) {
			dir = new Direction();
			this.resetStreamReader();
			this.loadEntry(this.dataDir + "directions_" + index + ".efaoffline", new Short(key), dir, table);
		} else {
			// The new Direction is returned whether or not the scan finds the key; only a match
			// puts it into table.
			dir = null;
		}
		return dir;
	}
	
	/**
	 * Store a key and an object to some table (hashtable). This method is called for objects with as unique key
	 * (Integer or Short). The method does not work for objects, that are mapped to a key, and of which more than one
	 * object can share a specific key! Override this method in such a case.
	 */
	protected void loadEntry(final String filename, final Object key, final IJPDataSerializable template, final Hashtable table) {
		final InputStream in = getClass().getResourceAsStream(filename);
		boolean done = false;
		while (!done) {
			try {
				if (this.readNext(in, template)) {
					// equals on wrapper types is false across types, so key must be boxed the same
					// way as the record's getKey() result, for example Short against Short.
					if (template.getKey().equals(key)) {
						table.put(key, template);
						done = true;
					}
					continue;
				} else {
					done = true;
				}
			}
			catch (Exception e) {
				System.out.println("[FileDynamicLoader] Error loading entry '" + key + "' in file '" + filename + "':");
				e.printStackTrace();
				done = true;
			}
		}
	}

	@Override
	public void loadFirstDepartures(Integer key, Hashtable serviceRestrictionToFirstDepartures,
			Hashtable firstDepartures) {
		if (key != null) {
			// Unboxes key for the IntegerRegistry lookup; -1 means the id is unknown.
			int index = this.firstDeparturesRegistry.getRecordID(key);
			if (index >= 0) {
				FirstDepartures fd = new FirstDepartures();
				this.resetStreamReader();
				InputStream in = getClass().getResourceAsStream(this.dataDir + "firstDepartures_" + index + ".efaoffline");
				// Records are matched by their id field rather than by getKey().
				int fdID = ((Integer) key).intValue();
				boolean done = false;
				while (!done) {
					try {
						if (this.readNext(in, fd)) {
							if (fd.id == fdID) {
								firstDepartures.put(key, fd);
								done = true;
							}
						} else {
							done = true;
						}
					}
					catch (Exception e) {
						System.out.println("[FileDynamicLoader] Error loading entry '" + key + "' in file '" + this.dataDir
								+ "firstDepartures_" + index + ".efaoffline" + "':");
						e.printStackTrace();
						done = true;
					}
				}
			}
		}
	}
	
	@Override
	public void loadJourneyPatternTimes(Short key, Hashtable table) {
		if (key != null) {
			int index = this.journeyPatternRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				JourneyPatternTime jp = new JourneyPatternTime();
				this.resetStreamReader();
				short jpID = key.shortValue();
				InputStream in = getClass().getResourceAsStream(this.dataDir + "journeyPatternTimes_" + index + ".efaoffline");
				boolean done = false;
				while (!done) {
					try {
						if (this.readNext(in, jp)) {
							if (jp.id == jpID) {
								table.put(key, jp);
								done = true;
							}
						} else {
							done = true;
						}
					}
					catch (Exception e) {
						System.out.println("[FileDynamicLoader] Error loading entry '" + key + "' in file '" + this.dataDir
								+ "journeyPatternTimes_" + index + ".efaoffline" + "':");
						e.printStackTrace();
						done = true;
					}
				}
			}
		}
	}
	
	@Override
	public void loadLineConnections(Short key, Hashtable table) {
		if (key != null) {
			// The cast keeps the -1 of an unknown id negative, so the scan is skipped.
			short index = (short)this.lineConnectionsRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				LineConnection lc = new LineConnection();
				this.resetStreamReader();
				this.loadEntry(this.dataDir + "lineConnections_" + index + ".efaoffline", key, lc, table);
			}
		}
	}
	
	@Override
	public void loadLines(Short key, Hashtable table) {
		if (key != null) {
			short index = (short)this.lineRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				Line line = new Line();
				this.resetStreamReader();
				short lineID = key.shortValue();
				InputStream in = getClass().getResourceAsStream(this.dataDir + "lines_" + index + ".efaoffline");
				boolean done = false;
				while (!done) {
					try {
						if (this.readNext(in, line)) {
							// Matched by the id field; the first match is stored and ends the
							// scan.
							if (line.id == lineID) {
								table.put(key, line);
								done = true;
							}
						} else {
							done = true;
						}
					}
					catch (Exception e) {
						System.out.println("[FileDynamicLoader] Error loading entry '" + key + "' in file '" + this.dataDir
								+ "lines_" + index + ".efaoffline" + "':");
						e.printStackTrace();
						done = true;
					}
				}
			}
		}
	}
	
	@Override
	public void loadNoteIndices(Short key, Hashtable table) {
		if (key != null) {
			short index = (short)this.noteIndexRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				NoteIndex ni = new NoteIndex();
				this.resetStreamReader();
				this.loadEntry(this.dataDir + "noteIndex_" + index + ".efaoffline", key, ni, table);
			}
		}
	}
	
	@Override
	public Note loadNotes(Short key, Hashtable table) {
		// Stays null when key is null or unknown; otherwise the new Note is returned, found or
		// not.
		Note note = null;
		if (key != null) {
			short index = (short)this.noteRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				note = new Note();
				this.resetStreamReader();
				this.loadEntry(this.dataDir + "notes_" + index + ".efaoffline", key, note, table);
			}
		}
		return note;
	}
	
	@Override
	public HashMap loadParameters() {
		HashMap params = new HashMap();
		// The first 12 bytes of serviceRestrictions.efaoffline hold firstDay, firstValidDay and
		// lastValidDay as three 4-byte values in that order; they are returned as decimal strings,
		// and fillServiceRestrictions skips the same 12 bytes.
		byte[] b = new byte[4];
		InputStream in = getClass().getResourceAsStream(this.dataDir + "serviceRestrictions.efaoffline");
		try {
			readFully(in, b, 0, b.length);
			int firstDay = (int)DataConverter.getInstance().getDWORD(b, 0);
			readFully(in, b, 0, b.length);
			int firstValidDay = (int)DataConverter.getInstance().getDWORD(b, 0);
			readFully(in, b, 0, b.length);
			int lastValidDay = (int)DataConverter.getInstance().getDWORD(b, 0);
			params.put("firstDay", firstDay + "");
			params.put("firstValidDay", firstValidDay + "");
			params.put("lastValidDay", lastValidDay + "");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	@Override
	public Place loadPlaces(Short key, Hashtable places) {
		Place place = null;
		if (key != null) {
			int index = this.placeRegistry.getRecordID(key.shortValue());
			if (index >= 0) {
				place = new Place();
				this.resetStreamReader();
				this.loadEntry(this.dataDir + "places_" + index + ".efaoffline", key, place, places);
			}
		}
		return place;
	}
	
	@Override
	public void loadPOIs(Short key, Hashtable table) {
	}
	
	@Override
	public void loadStopConnections(Integer key, Hashtable table) {
	}
	
	@Override
	public void loadStops(Integer key, Hashtable table) {
		if (key != null) {
			// Stop ids are Integers, so their file numbers come from the HashMap registry, where
			// an unknown id gives null.
			final Short index = (Short)this.stopsRegistry.get(key);
			if (index != null) {
				Stop s = new Stop();
				this.resetStreamReader();
				int stopID = ((Number) key).intValue();
				InputStream in = getClass().getResourceAsStream(this.dataDir + "stops_" + index + ".efaoffline");
				boolean done = false;
				while (!done) {
					try {
						if (this.readNext(in, s)) {
							if (s.id == stopID) {
								table.put(key, s);
								done = true;
							}
						} else {
							done = true;
						}
					}
					catch (MobileOfflineJPException e) {
						e.printStackTrace();
						done = true;
					}
				}
			}
		}
	}
	
	/**
	 * Parses the next record of in into object and returns true, or returns false when the stream
	 * has no more data. It keeps its place in readBuffer across calls, so every call between two
	 * resetStreamReader calls must pass the same stream.
	 */
	protected synchronized boolean readNext(InputStream in, IJPDataSerializable object) throws MobileOfflineJPException {
		boolean z = false;
		if (this.isReaderReset) {
			try {
				// With an empty stream readFully returns -1, lastValidDataIndex becomes -2 and the
				// check below returns false at once.
				this.lastValidDataIndex = (readFully(in, this.readBuffer, 0, this.readBuffer.length) - 1);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			this.isReaderReset = false;
		}

		if (readIndex <= lastValidDataIndex) {
			while (true) {
				previousReadIndex = readIndex;
				try {
					// deserialize returns the offset just past the record it read.
					readIndex = object.deserialize(readBuffer, readIndex);
					return true;
				} catch (MobileOfflineJPException e1) {
					// A failure at offset 0 means even a freshly filled buffer holds no whole
					// record, so refilling cannot help.
					if (readIndex == 0) {
						throw new MobileOfflineJPException("Reading from stream failed: The buffer is not yet read at all but " +
								"the " + "data cannot be deserialized!");
					}
					// move the unread rest to the front and refill the buffer behind it
					for (int i=readIndex; i<readBuffer.length; i++) {
						readBuffer[i-readIndex] = readBuffer[i];
					}
					try {
						// The tail from readIndex onward is now at the front; reading readIndex
						// bytes into the freed end refills the buffer. Example: with readIndex
						// 19950, 50 bytes move to 0 to 49, up to 19950 bytes are read from 50
						// onward, and a read of 1000 gives lastValidDataIndex 20000 - 19950 + 1000
						// - 1 = 1049.
						int bytesRead = readFully(in, readBuffer, readBuffer.length - readIndex, readIndex);
						if (bytesRead > 0) {
							lastValidDataIndex = readBuffer.length - readIndex + bytesRead - 1;
						} else {
							// No more data means the last, partial record cannot be completed, so
							// the loop ends and the method returns false.
							break;
						}
					} catch (IOException e) {
						throw new MobileOfflineJPException(e.getMessage());
					}
					// Retries the failed record from the start of the shifted buffer.
					readIndex = 0;
					if (readIndex > lastValidDataIndex) {
						break;
					}
				}
			}
		}
		return z;
	}
	
	/**
	 * Reads until len bytes are stored or the stream ends. Returns the number of bytes read, or -1
	 * if the stream was already at its end.
	 */
	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		// Needed because InputStream.read may return fewer bytes than asked before the end.
		// Example: asking for 6 bytes of a stream with 4 left returns 4, and the next call returns
		// -1.
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return (total == 0 && len > 0) ? -1 : total;
	}
	
	/**
	 * Puts readNext back into its first-call state so the next call fills readBuffer afresh from
	 * whatever stream it is given; each load method calls it before opening its stream.
	 */
	protected synchronized void resetStreamReader() {
		this.readIndex = 0;
		this.previousReadIndex = 0;
		this.lastValidDataIndex = (this.readBuffer.length - 1);
		this.isReaderReset = true;
	}

	@Override
	public void saveParameters(Hashtable parameters) {
	}

	/**
	 * Maps a short id to a record number by direct array index, so a lookup is one array read and
	 * memory grows with the largest id, not with the number of entries.
	 */
	public class ShortRegistry {
		
		private short[] keys;
		
		private int size;
		
		public ShortRegistry() {
			this.keys = new short[1024];
			this.size = 0;
		}
		
		/**
		 * Every element of ids must be a Short, or the cast throws.
		 */
		public void add(int recordID, ArrayList ids) {
			for (int i = 0; i < ids.size(); ++i) {
				Short key = (Short)ids.get(i);
				this.add(recordID, key.shortValue());
			}
		}
		
		public void add(int recordID, short key) {
			// Grows before storing when key lies past the end; size counts every call, so adding
			// the same key twice counts twice.
			if (key >= this.keys.length) {
				this.enlargeTo(key + 1);
			}
			this.keys[key] = (short)recordID;
			++this.size;
		}
		
		public void clear() {
			this.keys = new short[1024];
			this.size = 0;
		}
		
		private void enlargeTo(int newSize) {
			// Grows by at least 1024 slots. Example: with 1024 slots, key 1500 asks for 1501,
			// which is raised to 2048; key 5000 asks for 5001, which is kept.
			if (newSize - this.keys.length < 1024) {
				newSize = this.keys.length + 1024;
			}
			final short[] newKeys = new short[newSize];
			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			// New slots hold -1, the value getRecordID also returns for keys outside the array.
			for (int i = this.keys.length; i < newSize; ++i) {
				newKeys[i] = -1;
			}
			this.keys = null;
			this.keys = newKeys;
		}
		
		public float getFilledPercentage() {
			// Example: 512 entries in 1024 slots give 50.0; duplicate adds can push it past 100.
			return 100.0f * this.size / this.keys.length;
		}
		
		public int getRecordID(int key) {
			// Out-of-range keys, negative ones included, give -1 instead of an exception.
			return (key >= 0 && key < this.keys.length) ? this.keys[key] : -1;
		}
		
		public int size() {
			return this.size;
		}
	}

	/**
	 * Same direct-index scheme as ShortRegistry with int keys and int record numbers, used where
	 * ids come from 4-byte index fields.
	 */
	public class IntegerRegistry {
		
		private int[] keys;
		
		private int size;
		
		public IntegerRegistry() {
			this.keys = new int[1024];
			this.size = 0;
		}
		
		public void add(int recordID, ArrayList ids) {
			for (int i = 0; i < ids.size(); ++i) {
				Integer key = (Integer)ids.get(i);
				this.add(recordID, key.intValue());
			}
		}
		
		public void add(int recordID, int key) {
			// Grows exactly as ShortRegistry does, by at least 1024 slots; size counts every call,
			// duplicates included.
			if (key >= this.keys.length) {
				this.enlargeTo(key + 1);
			}
			this.keys[key] = recordID;
			++this.size;
		}
		
		public void clear() {
			this.keys = new int[1024];
			this.size = 0;
		}
		
		private void enlargeTo(int newSize) {
			if (newSize - this.keys.length < 1024) {
				newSize = this.keys.length + 1024;
			}
			final int[] newKeys = new int[newSize];
			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			for (int i = this.keys.length; i < newSize; ++i) {
				newKeys[i] = -1;
			}
			this.keys = null;
			this.keys = newKeys;
		}
		
		public float getFilledPercentage() {
			return 100.0f * this.size / this.keys.length;
		}
		
		public int getRecordID(int key) {
			return (key >= 0 && key < this.keys.length) ? this.keys[key] : -1;
		}
		
		public int size() {
			return this.size;
		}
	}
}
