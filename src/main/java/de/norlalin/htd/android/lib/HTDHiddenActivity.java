/*
 * Runs without a title bar as an entry point for other apps. onCreate points TicketNavigator and
 * ProcessDataHandler at this activity and passes the manifest meta-data to
 * TicketNavigator.handleTargetUrl. onStart then dispatches on the start function of the
 * ExternalConnector found in the intent extras. Codes 50 and 70 hand the connector to
 * OrgSwitchTask or TopsellerFinder; any other code is logged and the connector is returned through
 * finishForResult.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import unnamed.OrgSwitchTask;
import unnamed.ProcessDataHandler;
import unnamed.TicketNavigator;
import unnamed.TopsellerFinder;

public class HTDHiddenActivity extends Activity {

	/**
	 * Read Metadata from AndroidManifest
	 * @return Bundle
	 */
	public Bundle getMetaData() {
		// Starts as an empty Bundle, so an unknown package yields empty meta-data; on success it
		// is replaced by ApplicationInfo.metaData, which is null when the manifest declares no
		// meta-data.
		Bundle metaData = new Bundle();
		try {
			ApplicationInfo ai;
			ai = this.getPackageManager().getApplicationInfo(this.getPackageName(),
			        PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * Gibt ExternalConnector an aufgerufene App zurück
	 */
	public void finishForResult(ExternalConnector ec) {
		Log.v("HTDHiddenActivity", "finishForResult!");
		
		Intent result = new Intent();

		// The connector goes back under the same EXTERNAL_CONNECTOR key that onStart reads it
		// from, with RESULT_OK for the calling app.
		result.putExtra("EXTERNAL_CONNECTOR", ec);
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		
		// Window features have to be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
		
		super.onCreate(bundle);
		Log.v("HTDHiddenActivity", "onCreate(...)");
		
		// read targetUrl from AndroidManifest.xml
		// and set values for TicketNavigator
		TicketNavigator.setContext(this);
		TicketNavigator.handleTargetUrl(getMetaData());
		
		ProcessDataHandler.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read ExternalConnector from Bundle
		Bundle extras = getIntent().getExtras();

		// Without this extra, no task starts and the activity does not finish itself.
		if (extras != null && extras.containsKey("EXTERNAL_CONNECTOR")) {
			ExternalConnector ec = (ExternalConnector) extras
					.getSerializable("EXTERNAL_CONNECTOR");

			switch (ec.getStartFunction()) {
			case 50:
				// wechsle die Aktive Organisation
				new OrgSwitchTask(this, ec).switchToOrg();
				break;
			case 70:
				// Topseller bestimmen
				new TopsellerFinder(this, ec).switchToOrg();
				break;
			default:
				Log.e("HTDHiddenActivity", "Funktion: "+ ec.getStartFunction() + " nicht gefunden!");
				finishForResult(ec);
			}
		}
	}

}
