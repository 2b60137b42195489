/*
 * Checks that two loaders give DataManager the same timetable: one reads files placed on the test
 * class path, the other imports files into SQLite. Each reading test passes its loader to the
 * DataManager singleton's init, checks the shared values through assertTimetable, then reads
 * loader-specific data such as first departures, parameters, restrictions and line connections.
 * The SQLite tests write their import files into a TemporaryFolder. The last test cuts bytes off
 * one of these files to check that the import fails and that the error names the broken part.
 */
package com.ixvatro.offline.data.dynamicLoading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvatro.offline.OfflineTestData;
import com.ixvatro.offline.data.DataManager;
import com.ixvatro.offline.data.FirstDepartures;
import com.ixvatro.offline.data.LineConnection;
import com.ixvatro.offline.data.Stop;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicLoaderTest {

	/**
	 * JUnit gives each test a new folder and deletes it afterwards, so the two SQLite tests never
	 * see each other's import files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * FileDynamicLoader reads from the class path: the files go into a folder of the test classes.
	 * 
	 * @return the data directory to hand to the loader
	 */
	public static String writeClassPathData() throws Exception {
		// The folder that holds robolectric.properties on the class path is used as the root, so
		// the files land where class-path lookups find them; new File(URI) only works while that
		// resource is a plain file, not an entry inside a jar.
		File root = new File(DynamicLoaderTest.class.getResource("/robolectric.properties").toURI()).getParentFile();
		new OfflineTestData().writeLoaderFiles(new File(root, "offlinetestdata"));
		// A class-path path matching the folder written above, not a file system path.
		return "/offlinetestdata/";
	}

	/**
	 * Both loaders must yield these values from the same OfflineTestData; for example, journey
	 * pattern 1's first partial route runs from stop 100 to stop 101, with duration[1] of 5, and
	 * an unknown stop id such as 999 gives null rather than an exception.
	 */
	private static void assertTimetable(DataManager dm) {
		Stop stop = dm.getStop(101);
		assertEquals("Marktplatz", stop.name);
		assertArrayEquals(new short[] { 10, 20 }, stop.servingLines);
		assertEquals(4469000, stop.realX);
		assertEquals("Musterstadt", dm.getPlace(stop.placeId).name);
		assertEquals("Bus 20", dm.getLine((short) 20).name);
		assertEquals(5, dm.getLine((short) 20).getMot());
		assertEquals("Nur werktags", dm.getNote((short) 1).text);
		assertArrayEquals(new int[] { 100, 101 }, dm.getJourneyPatternTime((short) 1).partialRoutes[0].stops);
		assertEquals(5, dm.getJourneyPatternTime((short) 1).partialRoutes[0].duration[1]);
		assertNull(dm.getStop(999));
	}

	@Test
	public void fileLoaderReadsTheTimetable() throws Exception {
		FileDynamicLoader loader = new FileDynamicLoader(writeClassPathData());
		assertTrue(DataManager.getInstance().init(loader));
		assertTimetable(DataManager.getInstance());

		Hashtable fds = new Hashtable();
		// Fills fds keyed by the first-departures id; the second table is passed empty and never
		// checked in this test.
		loader.loadFirstDepartures(OfflineTestData.FIRST_DEPARTURES_ID, new Hashtable(), fds);
		FirstDepartures fd = (FirstDepartures) fds.get(OfflineTestData.FIRST_DEPARTURES_ID);
		assertEquals(10, fd.lineID);
		assertEquals(2, fd.launches.length);
		// Parameters come back as a map of strings, so the day is compared as text.
		assertEquals("20240101", loader.loadParameters().get("firstDay"));
	}

	@Test
	public void sqliteLoaderImportsTheTimetable() throws Exception {
		File dir = tmp.newFolder("import");
		new OfflineTestData().writeImportFiles(dir);
		SQliteDynamicLoader loader = new SQliteDynamicLoader(RuntimeEnvironment.getApplication());
		// An empty database makes init return false, which proves the data below comes from
		// importData.
		assertFalse("no data before the import", DataManager.getInstance().init(loader));

		// The directory path needs a trailing slash; getLastError is the assertion message, so a
		// failed import shows its reason.
		assertTrue(loader.getLastError(), loader.importData(dir.getPath() + "/", new Hashtable()));
		assertTrue(DataManager.getInstance().init(loader));
		assertTimetable(DataManager.getInstance());
		assertEquals(3, loader.getStopCount());

		Hashtable srToFds = new Hashtable();
		Hashtable fds = new Hashtable();
		loader.loadFirstDepartures(OfflineTestData.FIRST_DEPARTURES_ID, srToFds, fds);
		FirstDepartures fd = (FirstDepartures) fds.get(OfflineTestData.FIRST_DEPARTURES_ID);
		// Departure times are given as hours times 60, so 480 and 540.
		assertEquals(8 * 60, fd.launches[0].depTime);
		assertEquals(9 * 60, fd.launches[1].depTime);
		// The keys are boxed as Short; an Integer key would not equal them, so get would return
		// null.
		assertEquals(OfflineTestData.FIRST_DEPARTURES_ID, ((HashMap) srToFds.get((short) 1)).get((short) 10));

		Vector restrictions = new Vector();
		// Only the third collection, the restrictions Vector, is checked here; it must hold
		// exactly one entry.
		loader.initFromPermanentStorage(new Hashtable(), new Hashtable(), restrictions, new Hashtable());
		assertEquals(1, restrictions.size());
		assertEquals("20240131", loader.loadParameters().get("lastValidDay"));

		Hashtable connections = new Hashtable();
		loader.loadLineConnections((short) 10, connections);
		LineConnection.Interchange in = ((LineConnection) connections.get((short) 10)).interchanges[0];
		assertEquals(20, in.targetLineID);
		assertEquals(2, in.interchangeTime);
	}

	@Test
	public void sqliteImportOfACutFileFailsNamingIt() throws Exception {
		File dir = tmp.newFolder("import");
		new OfflineTestData().writeImportFiles(dir);
		RandomAccessFile stops = new RandomAccessFile(new File(dir, "stops.efaoffline"), "rw");
		// Dropping the last 3 bytes truncates the stops file; importData must then return false,
		// with an error that starts with "Stops:".
		stops.setLength(stops.length() - 3);
		stops.close();
		SQliteDynamicLoader loader = new SQliteDynamicLoader(RuntimeEnvironment.getApplication());

		assertFalse(loader.importData(dir.getPath() + "/", new Hashtable()));
		assertTrue(loader.getLastError(), loader.getLastError().startsWith("Stops:"));
	}
}
