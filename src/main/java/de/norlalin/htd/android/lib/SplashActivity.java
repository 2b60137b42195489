/*
 * Shows a splash image with a progress bar while five data updates run, then finishes with
 * RESULT_FIRST_USER. onCreate reads the optional portal url, minimum display time and initial KVP
 * from the extras. It then chooses the active KVP, records the app version and starts the updates
 * through UpdateManager, which reports back through the ResultListener methods. Each onFinished
 * advances the bar, and once all five have finished, returnToCaller ends the activity. A failure
 * opens one error dialog, whose button also ends it.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Date;

import unnamed.ActiveSelection;
import unnamed.GlobalUtil;
import unnamed.HtdDialog;
import unnamed.ProcessDataHandler;
import unnamed.ResultListener;
import unnamed.TicketNavigator;
import unnamed.UpdateManager;

/**
 * Show a splash screen
 */
public class SplashActivity extends Activity implements
		DialogInterface.OnClickListener, ResultListener {
	/**
	 * Number of updates started in onCreate and number finished so far; comparing them decides
	 * when the splash ends.
	 */
	private int updateCount = 0;
	private int updatedCount = 0;
	private ProgressBar progressBar = null;
	private ImageView backgroundImage = null;
	private Dialog errorDialog = null;
	private UpdateManager dataUpdater = null;
	/**
	 * Both in milliseconds: startTime is set in onStart, and minSplashTime is converted from
	 * seconds in onCreate.
	 */
	private long startTime = 0;
	private long minSplashTime = 0;
	/**
	 * Stays -1 unless the caller passes setInitialKvp; it is used only when no ACTIVE_KVP is
	 * stored.
	 */
	private int initialKvp = -1;

	private void returnToCaller() {
		Log.i("SplashActivity", "returnToCaller");
		// Hilfsbild mindestens x Sekunden anzeigen
		long now = (new Date()).getTime();
		// Sleeps in 100 ms steps and counts the steps instead of rereading the clock. For example,
		// a 3000 ms minimum reached 1200 ms after start sleeps 18 times. A startTime still at 0
		// skips the wait.
		while (startTime + minSplashTime > now) {
			try {
				Thread.sleep(100);
				now += 100;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The caller gets RESULT_FIRST_USER with an empty intent, both after all updates and after
		// the error dialog.
		setResult(Activity.RESULT_FIRST_USER, new Intent());
		finish();
	}

	/**
	 * Update erfolgreich beendet
	 */
	@Override
	public void onFinished() {
		Log.i("SplashActivity", "onDataUpdateDone");
		updatedCount++;
		progressBar.setProgress(updatedCount);
		Log.i("SplashActivity", "updateCount = " + updateCount);
		Log.i("SplashActivity", "updated = " + updatedCount);
		// Ends once the finished count reaches updateCount, e.g. on the fifth completion of five.
		if (updateCount <= updatedCount) {
			returnToCaller();
		}
	}

	/**
	 * Fehlermeldung
	 * 
	 * @param errorMessage
	 */
	@Override
	public void onResult(String errorMessage) {
		Log.i("SplashActivity", "onDataUpdateFailed");
		// Only the first error opens a dialog, because errorDialog is never reset. An exception
		// while showing it is swallowed and leaves the field null, so a later error tries again.
		if (errorDialog == null) {
			try {
				errorDialog = HtdDialog.showResourceTitleDialog(SplashActivity.this,
						R.string.title_Fehler, errorMessage,
						R.drawable.ic_fehler, R.string.polish_command_ok, this,
						false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * onClick für Error Dialog
	 * 
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content
	 *      .DialogInterface, int)
	 */
	public void onClick(DialogInterface arg0, int arg1) {
		// A click ends the splash only when the error dialog exists.
		if (errorDialog != null) {
			errorDialog.dismiss();
			returnToCaller();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle params = getIntent().getExtras();
		if (params != null) {
			String urlPrefsEntry = params.getString("url");
			if (urlPrefsEntry != null && urlPrefsEntry.length() > 0) {
				TicketNavigator.setPortalUrl(params.getString("url"));
			}
			// getInt yields 0 for an absent key, which means no minimum time; a value of 3 becomes
			// 3000 ms.
			minSplashTime = params.getInt("minSplashTime");
			minSplashTime *= 1000;
			if (params.containsKey("setInitialKvp")) {
				initialKvp = params.getInt("setInitialKvp");
			}
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		backgroundImage = (ImageView) findViewById(R.id.imageBackground);
		progressBar = (ProgressBar) findViewById(R.id.progressLoading);

		if (TicketNavigator.getIcon() != null) {
			backgroundImage.setImageDrawable(TicketNavigator.getIcon());
		}

		TicketNavigator.setContext(this);
		ProcessDataHandler.setContext(this);
		// Anzeigen, dass wir irgendwas tun
		progressBar.setProgress(0);
		dataUpdater = new UpdateManager(this, this);
		SharedPreferences prefs = GlobalUtil.getPrefs(this);
		// aktives KVP holen
		int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
		// Example: with nothing stored and setInitialKvp 7, the result is 7; a stored 4 wins over
		// it.
		ActiveSelection.activeKvp = (activeKvp == -1 ? initialKvp : activeKvp);
		Display display = getWindowManager().getDefaultDisplay();
		int storedAppVersion = prefs.getInt("ACTIVE_APP_VERSION", 0);
		try {
			int appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			// The stored version defaults to 0, so a first run writes any positive versionCode; an
			// installed version that is not higher leaves the stored one unchanged.
			if (appVersion > storedAppVersion) {
				// App wurde aktualisiert
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("ACTIVE_APP_VERSION", appVersion);
				edit.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Daten aktualisieren
		updateCount = 5;
		dataUpdater.listOrganisations(false);
		dataUpdater.syncTicketStore(false);
		dataUpdater.manageNews(false);
		dataUpdater.checkForUpdate(display, ActiveSelection.activeKvp, 0, false);
		dataUpdater.downloadStyleInfo(ActiveSelection.activeKvp, false);
		progressBar.setMax(updateCount);
	}

	/**
	 * Startzeit merken, wird von Android aufgerufen
	 */
	protected void onStart() {
		super.onStart();
		// onStart follows onCreate, so the minimum splash time counts from after the updates were
		// started.
		startTime = (new Date()).getTime();
	}

}
