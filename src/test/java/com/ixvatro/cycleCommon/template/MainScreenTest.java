package com.ixvatro.cycleCommon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ixvatro.bayernnetz.AppRun;
import com.ixvatro.bayernnetz.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.cycleCommon.efa.content.CycleNavigationIntentManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static StandInServer server;

	// Robolectric keeps the app's static singletons between test classes: the profile manager
	// (preferences of an earlier test's app) is dropped before and after, so each app starts new.
	@BeforeClass
	public static void startServer() throws Exception {
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
		server = StandInServer.startAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		ReflectionHelpers.setStaticField(ProfileManager.class, "instance", null);
	}

	@Test
	public void theTabLastChosenComesBackAtTheNextStart() throws Exception {
		AppRun first = new AppRun().startApp();
		// With no stored choice, the first start opens the "BfR" tab.
		assertEquals("BfR", first.main.getTabHost().getCurrentTabTag());
		first.main.findViewById(R.id.tab_button_routing).performClick();
		assertEquals("routing", first.main.getTabHost().getCurrentTabTag());

		// Both starts in one test share the profile manager, so the tab stored by the first start
		// is read here; only the class hooks drop it.
		AppRun next = new AppRun().startApp();
		assertEquals("routing", next.main.getTabHost().getCurrentTabTag());
		assertTrue(next.main.findViewById(R.id.tab_button_routing).isSelected());
	}

	/** A shared trip link whose destination stop has no place name (exported as an empty last field) opens. */
	@Test
	public void sharedTripToAStopWithoutPlaceNameOpens() throws Exception {
		new AppRun().startApp();
		// The trailing colon leaves the place field empty. The link must still be accepted (true)
		// and still set the stop name.
		assertTrue(new CycleNavigationIntentManager().handleURIParameters(Uri.parse("bfr://trips?destination=stop:1000:Marienplatz:")));
		// The handler leaves the parsed stop in the global data under "Destination".
		assertEquals("Marienplatz", ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getName());
	}
}
