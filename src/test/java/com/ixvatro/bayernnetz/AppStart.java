package com.ixvatro.bayernnetz;

import android.app.Activity;

import com.ixvatro.standin.StandInServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; README: "Start"): runs the app in Robolectric from the manifest's launcher
 * intent with the stand-in server running, follows the activities it starts and prints each screen's
 * activity and texts, with a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static StandInServer server;

	// Before the application is created, which already fetches from the servers.
	@BeforeClass
	public static void startServer() throws Exception {
		// The server is started once for the class and stopped at the end of start().
		server = StandInServer.startAsProxy();
	}

	@Test
	public void start() throws Exception {
		AppRun app = new AppRun().startApp();
		show("1-splash", app.splash);
		show("2-main", app.main);
		// The tab opened is whichever one the main screen shows first.
		Activity tab = app.openTab(app.main.getTabHost().getCurrentTabTag());
		// A first start offers the cycle-path data; the start accepts, as a new user would.
		android.widget.TextView update = tab.findViewById(R.id.cycle_paths_update_status_view_button);
		String offer = tab.getString(R.string.update_cyclepaths);
		// waitFor returns false after its 20 s, so when there is no offer the tap is skipped
		// rather than failing the run.
		if (update != null && AppRun.waitFor(() -> update.isShown() && offer.contentEquals(update.getText()))) {
			System.out.println("(tapping \"" + update.getText() + "\")");
			update.performClick();
			// After the tap, it waits until the list shows at least one entry before the tab is
			// shown.
			AppRun.waitFor(() -> ((android.widget.ListView) tab.findViewById(R.id.list)).getCount() > 0);
		}
		show("3-tab-" + app.main.getTabHost().getCurrentTabTag(), tab);
		server.stop();
	}

	private static void show(String name, Activity activity) throws Exception {
		// The path is relative to the working directory of the test run.
		File png = new File("target/screens/" + name + ".png");
		AppRun.screenshot(activity, png);
		System.out.println("=== " + activity.getClass().getName() + "  (" + png + ")");
		// texts already ends each line with a newline, so print adds none.
		System.out.print(AppRun.texts(activity.getWindow().getDecorView()));
	}
}
