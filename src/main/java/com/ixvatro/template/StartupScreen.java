package com.ixvatro.template;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.ixvatro.common.R;

/**
 * Splash screen: shows the startup layout and after {@link #getDuration()} milliseconds hands over to
 * the main class that subclasses set.
 */
public abstract class StartupScreen extends Activity {

	protected Class<?> mainClass;

	private final Handler handler = new Handler();

	private final Runnable switcher = new Runnable() {
		@Override
		public void run() {
			switchToMainScreen();
		}
	};

	protected void setMainClass(Class<?> mainClass) {
		this.mainClass = mainClass;
	}

	protected abstract long getDuration();

	protected abstract void switchToMainScreen();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_screen);
		// The switch is posted once for each creation and runs on this screen's thread after
		// getDuration milliseconds.
		handler.postDelayed(switcher, getDuration());
	}

	@Override
	protected void onDestroy() {
		// Removing the pending switch stops a screen closed before the delay ends from still
		// opening the main screen.
		handler.removeCallbacks(switcher);
		super.onDestroy();
	}
}
