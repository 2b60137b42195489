/*
 * Handles an information request passed in by another app and shows its answer. onCreate fetches
 * the organisation list. onStart sends the intent's non-empty REF_EXT_VBA_RESULT value as an
 * information query behind a wait dialog. Both replies arrive in onDataAvailable, told apart by
 * their response tag, and an empty pending text marks success. The organisation list refreshes the
 * tariffs; the query result is shown at once when its KVP matches the stored ACTIVE_KVP, and
 * otherwise TarifDownloader is asked to select the requested KVP, while continueTask hides the
 * progress dialog and shows the result the same way.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Vector;

import unnamed.ActivityTask;
import unnamed.AuskunftManager;
import unnamed.DataListener;
import unnamed.FetchTask;
import unnamed.GlobalUtil;
import unnamed.HtdDialog;
import unnamed.ProcessDataHandler;
import unnamed.TarifDownloader;
import unnamed.TicketDatabase;
import unnamed.TicketNavigator;

/*******************************************************************************
 * Activity, die eine Anfrage mit Rückgabe (Antwort) bearbeitet.
 *******************************************************************************
 */
public class HTDExtAuskActivity extends HTDActivity implements
		DialogInterface.OnClickListener, DataListener, ActivityTask {

	private static String logTag = "HTDExtAuskActivity";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * unnamed.DataListener#onDataAvailable(java.lang.String)
	 */
	@Override
	public void onDataAvailable(String responseTag) {
		Log.i(logTag, "onDataAvailable(" + responseTag + ")");
		String pendingText;
		// The response tag chooses the source of the pending text: ProcessDataHandler for the
		// organisation list, AuskunftManager for every other tag.
		if (responseTag.compareTo("generic.ListOrganisationProzess") == 0) {
			pendingText = ProcessDataHandler.takePendingMessage();
		} else {
			// Benötigte TABs downloaden, wenn noch nicht vorhanden, sonst
			// direkt in Listenansicht
			pendingText = AuskunftManager.takePendingText();
		}
		// An empty pending text means the request succeeded; any other text is the error shown in
		// the outer else branch.
		if (pendingText.length() == 0) {
			if (responseTag.compareTo("generic.ListOrganisationProzess") == 0) {
				// Antwort auf ListOrgansations - Prozess
				Vector orgs = ProcessDataHandler
						.getOrganisations();
				// An empty organisation list takes the error dialog instead of a tariff update.
				if (orgs.size() == 0) {
					HtdDialog.showResourceTitleDialog(this,
							R.string.title_Fehler,
							pendingText, R.drawable.ic_fehler,
							R.string.polish_command_ok, this, false);
				} else {	
					// Tarife neu laden
					TicketDatabase db = TicketDatabase.getInstance(this);
					db.updateTarife(orgs);
				}
			} else {
				// Antwort auf Auskunfts-Prozess
				// wenn angefordertes Kvp nicht aktiviert, downloaden
				SharedPreferences prefs = TicketNavigator.getContext()
						.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
				// -1 is the default when no KVP has been stored yet, so in that case any requested
				// KVP other than -1 goes to the download branch.
				int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
				int requestedKvp = AuskunftManager.getActiveKvp();
				if (requestedKvp == activeKvp) {
					Log.i(logTag, "data available...");
					AuskunftManager.showResult(this, true);
				} else {
					TarifDownloader downloader = new TarifDownloader(this, this, this);
					downloader.selectTarif(requestedKvp);
				}
			}
		} else {
			// Fehler anzeigen
			HtdDialog.showResourceTitleDialog(this, R.string.title_Fehler,
					pendingText, R.drawable.ic_fehler,
					R.string.polish_command_ok, this, false);
		}
	}

	@Override
	public void continueTask() {
		hideProgressDialog();
		Log.i(logTag, "data available...");
		AuskunftManager.showResult(this, true);
	}

	/**
	 * The same listener serves every dialog opened here, so any button only closes the dialog.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// An jeden Klick wird der Dialog geschlossen...
		dialog.dismiss();
	}

	/**
	 * Initialisierung, wird ausgeführt, wenn Activity zum ersten Mal aufgerufen
	 * wird
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onStart, so the organisation list is requested alongside the
		// information query when the activity is created.
		FetchTask task = new FetchTask(this, null, "generic.ListOrganisationProzess"); 
		task.execute(new String[] { null, "listOrganisations", null });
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
	protected void onStart() {
		super.onStart();
		final String defaultAction = "";
		String action;
		Bundle params = getIntent().getExtras();
		// Missing extras and a missing key both fall back to the empty default action, which leads
		// to the error dialog below.
		action = (params != null ? params.getString("REF_EXT_VBA_RESULT") : null);
		action = (action != null ? action : defaultAction);
		if (action.length() > 0) {
			// Dialog mit Wartecursor solange Daten noch nicht geladen
			Dialog d = HtdDialog.showWaitDialog(this);

			FetchTask fetchTask = new FetchTask(this, d,
					"generic.AuskunftProzess");
			// The request body is an rqp element with the value ext, followed by a ref element
			// carrying the caller's action value.
			String dummy = "" + GlobalUtil.buildXmlElement("rqp",
					"ext", null, null);
			String request = dummy
					+ (GlobalUtil.buildXmlElement("ref", action, null, null));
			fetchTask.execute(new String[] { request, "inf", null });

		} else {
			HtdDialog.showIconTitleDialog(this, R.string.title_Fehler,
					R.string.msg_KeineWerteVonAuskunftApp,
					R.string.polish_command_ok, this, true);
		}
	}

}
