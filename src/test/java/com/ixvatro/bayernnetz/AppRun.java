package com.ixvatro.bayernnetz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app the way Android starts it: the manifest's launcher intent, the splash, the main
 * screen and the activity of its current tab (Robolectric's TabHost records tabs without starting
 * them, so the tab's intent is started here with the main screen as its parent).
 */
public class AppRun {

	public Activity splash;
	public BayernnetzActivity main;

	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/**
	 * Class.forName needs an explicit component in the intent. Setting mParent makes getParent()
	 * return the given activity, as it would for a tab inside the main screen.
	 */
	public static <T extends Activity> T start(Intent intent, Activity parent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		if (parent != null)
			ReflectionHelpers.setField(controller.get(), "mParent", parent);
		// setup() runs the activity through create, start and resume and makes it visible.
		return controller.setup().get();
	}

	/** Launcher intent, splash, then the activity the splash hands over to. */
	public AppRun startApp() throws Exception {
		// idle(3000) lets the splash run its delay. If it has not started the next activity by
		// then, getNextStartedActivity is null and start fails.
		splash = start(launcherIntent(), null);
		idle(3000);
		main = start(shadowOf(splash).getNextStartedActivity(), null);
		return this;
	}

	/** The activity of the tab with the given tag, started as the TabHost would start it. */
	public Activity openTab(String tag) throws Exception {
		main.getTabHost().setCurrentTabByTag(tag);
		// The tab's intent is read from the recorded spec, because Robolectric's TabHost does not
		// start it.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return start(intent, main);
	}

	/** Lets worker threads and the main looper run for the given time. */
	public static void idle(long millis) throws InterruptedException {
		// Each step sleeps 20 ms of real time so worker threads can progress, then advances the
		// main looper by 100 ms. For example, idle(3000) is 30 steps, about 600 ms of real sleep.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Waits (at most 20 s) until the condition holds. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 200 rounds of idle(100) give 20 s of looper time. One last check follows the loop, so a
		// late success still counts.
		for (int i = 0; i < 200; i++) {
			if (condition.call())
				return true;
			idle(100);
		}
		return condition.call();
	}

	/** The texts of the visible views, one a line, with the item count of each list. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ListView)
			sb.append("[list of ").append(((ListView) v).getCount()).append("]\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Draws the activity's window into a PNG (needs Robolectric's native graphics mode). */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a size of 0, so a window that has not been laid out still gives a
		// 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
