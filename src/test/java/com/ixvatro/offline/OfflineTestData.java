/*
 * Builds a small set of offline timetable records in the constructor and writes them to a
 * directory in two layouts. writeImportFiles writes one file per record type. writeLoaderFiles
 * writes, for most types, an index file plus a single data file numbered _0. Each data file is the
 * records' own serialize output joined back to back. The service restrictions file in both layouts
 * starts with three 4-byte day values ahead of its single record.
 */
package com.ixvatro.offline;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small offline timetable written in the binary formats the loaders read: bus 10 runs
 * Hauptbahnhof (100) - Marktplatz (101) at 8:00 and 9:00 on every day of January 2024; at the
 * Marktplatz one changes to bus 20. Note 1 belongs to the journey pattern, note 2 to the second trip.
 */
public class OfflineTestData {

	/**
	 * The first day in yyyyMMdd form; it heads the service restrictions file.
	 */
	public static final int FIRST_DAY = 20240101;
	/**
	 * Shared by the firstDepartures record and note index 2, which ties note 2 to one trip of that
	 * record.
	 */
	public static final int FIRST_DEPARTURES_ID = 1000;

	private static final DataConverter DC = DataConverter.getInstance();

	final Place place = new Place();
	final Stop[] stops = { new Stop(100, "Hauptbahnhof", (short) 1), new Stop(101, "Marktplatz", (short) 1),
			new Stop(102, "Rathaus", (short) 1) };
	final Line[] lines = { line(10, "Bus 10"), line(20, "Bus 20") };
	final Direction direction = new Direction((short) 1, "Marktplatz");
	final Note[] notes = { note(1, "Nur werktags"), note(2, "Verstaerkerfahrt") };
	/**
	 * Note index 1 has no first-departures id (-1) and is the one the journey pattern names
	 * through noteIndexID 1; index 2 names FIRST_DEPARTURES_ID with sequence number 1, the second
	 * launch.
	 */
	final NoteIndex[] noteIndices = { noteIndex(1, -1, -1, 1), noteIndex(2, FIRST_DEPARTURES_ID, 1, 2) };
	final ServiceRestrictions restriction = new ServiceRestrictions();
	final JourneyPatternTime pattern = new JourneyPatternTime();
	final FirstDepartures firstDepartures = new FirstDepartures();
	final LineConnection connection = new LineConnection();

	public OfflineTestData() {
		place.id = 1;
		place.name = "Musterstadt";
		// Coordinate pairs are assigned in the order of the stops array, so Hauptbahnhof gets
		// (4468000, 827000).
		int[][] coords = { { 4468000, 827000 }, { 4469000, 827500 }, { 4470000, 828000 } };
		for (int i = 0; i < stops.length; i++) {
			stops[i].realX = coords[i][0];
			stops[i].realY = coords[i][1];
		}
		stops[0].addServingLine((short) 10);
		stops[1].addServingLine((short) 10);
		stops[1].addServingLine((short) 20);
		stops[2].addServingLine((short) 20);
		restriction.id = 1;
		restriction.validity = new int[] { 0xfffffffe };
		pattern.id = 1;
		// PartialRoute is an inner class, so it is created through the pattern instance; its
		// stops, duration and waitDuration arrays run in parallel, one entry per stop.
		JourneyPatternTime.PartialRoute pr = pattern.new PartialRoute();
		pr.directionId = 1;
		pr.noteIndexID = 1;
		pr.stops = new int[] { 100, 101 };
		pr.duration = new byte[] { 0, 5 };
		pr.waitDuration = new byte[] { 0, 1 };
		pattern.partialRoutes = new JourneyPatternTime.PartialRoute[] { pr };
		firstDepartures.id = FIRST_DEPARTURES_ID;
		firstDepartures.lineID = 10;
		firstDepartures.serviceRestrictionID = 1;
		// stored out of order: the SQLite loader gives them back by time
		firstDepartures.launches = new FirstDepartures.TripLaunch[] { launch(9 * 60), launch(8 * 60) };
		connection.sourceLineID = 10;
		LineConnection.Interchange in = connection.new Interchange();
		in.fromStopID = 101;
		in.toStopID = 101;
		in.targetLineID = 20;
		in.interchangeTime = 2;
		in.serviceRestrictionID = 1;
		connection.interchanges = new LineConnection.Interchange[] { in };
	}

	private static Line line(int id, String name) {
		Line l = new Line();
		l.id = (short) id;
		l.name = name;
		l.motType = 5;
		l.overallServiceRestrictionID = 1;
		return l;
	}

	private static Note note(int id, String text) {
		Note n = new Note();
		n.id = (short) id;
		n.text = text;
		return n;
	}

	private static NoteIndex noteIndex(int id, int firstDeparturesID, int sequenceNumber, int noteID) {
		NoteIndex ni = new NoteIndex();
		ni.id = (short) id;
		ni.firstDeparturesID = firstDeparturesID;
		ni.sequenceNumber = (short) sequenceNumber;
		ni.noteIDs = new short[] { (short) noteID };
		return ni;
	}

	/**
	 * Not static because TripLaunch is an inner class that needs the firstDepartures instance.
	 */
	private FirstDepartures.TripLaunch launch(int minutes) {
		FirstDepartures.TripLaunch l = firstDepartures.new TripLaunch();
		l.depTime = (short) minutes;
		l.journeyPatternID = 1;
		return l;
	}

	/**
	 * Records are written back to back with no separator or count, so a reader has to know each
	 * record's length from its format.
	 */
	private static byte[] bytes(IJPDataSerializable... records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IJPDataSerializable r : records) {
			byte[] b = r.serialize();
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private byte[] serviceRestrictionsFile() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is three DWORD day values of 4 bytes each, FIRST_DAY twice and then the last
		// day, followed by the single restriction record.
		for (int day : new int[] { FIRST_DAY, FIRST_DAY, 20240131 }) {
			out.write(DC.DWORDToBytes(day), 0, 4);
		}
		byte[] b = restriction.serialize();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	private static void write(File dir, String name, byte[] b) throws IOException {
		// The finally block closes the stream even if the write throws.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(b);
		} finally {
			out.close();
		}
	}

	/** one file per record type, as SQliteDynamicLoader.importData reads them */
	public void writeImportFiles(File dir) throws IOException {
		// The result of mkdirs is ignored, so an existing directory is fine.
		dir.mkdirs();
		write(dir, "directions.efaoffline", bytes(direction));
		write(dir, "firstDepartures.efaoffline", bytes(firstDepartures));
		write(dir, "journeyPatternTimes.efaoffline", bytes(pattern));
		write(dir, "lines.efaoffline", bytes(lines));
		write(dir, "lineConnections.efaoffline", bytes(connection));
		write(dir, "notes.efaoffline", bytes(notes));
		write(dir, "places.efaoffline", bytes(place));
		write(dir, "stops.efaoffline", bytes(stops));
		write(dir, "serviceRestrictions.efaoffline", serviceRestrictionsFile());
	}

	/** index files and data files numbered _0, as FileDynamicLoader reads them */
	public void writeLoaderFiles(File dir) throws IOException {
		dir.mkdirs();
		writeIndexed(dir, "stops", true, bytes(stops), 100, 101, 102);
		// Only stops and firstDepartures use 4-byte ids in their index; all other types use 2-byte
		// ids.
		writeIndexed(dir, "firstDepartures", true, bytes(firstDepartures), FIRST_DEPARTURES_ID);
		writeIndexed(dir, "places", false, bytes(place), 1);
		writeIndexed(dir, "lines", false, bytes(lines), 10, 20);
		writeIndexed(dir, "directions", false, bytes(direction), 1);
		writeIndexed(dir, "journeyPatternTimes", false, bytes(pattern), 1);
		writeIndexed(dir, "lineConnections", false, bytes(connection), 10);
		writeIndexed(dir, "notes", false, bytes(notes), 1, 2);
		writeIndexed(dir, "noteIndex", false, bytes(noteIndices), 1, 2);
		// Service restrictions get no index in this layout either; the same headed file is written
		// as for import.
		write(dir, "serviceRestrictions.efaoffline", serviceRestrictionsFile());
	}

	/** all records in file _0; index entries of id (4 bytes for int ids, else 2) and file number */
	private static void writeIndexed(File dir, String name, boolean intIds, byte[] data, int... ids) throws IOException {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		for (int id : ids) {
			byte[] b = intIds ? DC.DWORDToBytes(id) : DC.WORDToBytes(id);
			index.write(b, 0, b.length);
			index.write(DC.WORDToBytes(0), 0, 2);
		}
		write(dir, name + ".index", index.toByteArray());
		write(dir, name + "_0.efaoffline", data);
	}
}
