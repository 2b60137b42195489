/*
 * Runs a chain of server processes that reloads the active tariff when its version differs, and
 * also sends the standalone news, ticket-store sync and organisation-list requests. Every process
 * starts through startProcess with this object as listener, so each result comes back to
 * onDataAvailable. That method picks the next step by process name and by the counters
 * pendingDownloads and styleStep. checkForUpdate must run first for the version chain, because it
 * stores the display, progress flag and active kvp/pv that the later steps read. Most paths end in
 * finishUpdate, which notifies the ResultListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.Vector;

/**
 * Kommuniziert mit dem Server, um die aktuellen Tarifdaten zu aktualisieren.
 * Verwendete Prozesse im Backend-Server: generic.TarifVersionProzess, generic.DownloadProzess, generic.ListOrganisationProzess,
 * web.ManageNewsProcess, generic.SyncTicketStoreProzess
 * Das Updaten erfolgt als Hintergrundprozess, der ResultListener wird benachrichtigt, sobald es fertig ist.
 */
public class UpdateManager implements DataListener {

	private Context context = null;
	private Display display = null;
    /**
     * Set by checkForUpdate and reused as the progress flag for every later download in the chain.
     */
    private boolean force = false;
	/**
	 * Steps still to run after the first two downloads; see onDataAvailable.
	 */
	private int styleStep = 0;
	/**
	 * Downloads still outstanding from the first pair; their results are held back until it
	 * reaches zero.
	 */
	private int pendingDownloads = 0;
	private ResultListener listener = null;

	public UpdateManager(Context context, ResultListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * A non-empty pending message from ProcessDataHandler goes to onResult, otherwise onFinished
	 * is called; with no listener nothing is reported.
	 */
	private void finishUpdate() {
		if (listener != null) {
			String msg = ProcessDataHandler.takePendingMessage();
            if (msg == null || msg.length() == 0) {
				listener.onFinished();
			} else {
				listener.onResult(msg);
			}
		}
	}

	private void downloadTariffs(int kvpId, int pvId, boolean doProgress) {
		String xmlData = "<downloadTarife kvpId=\"" + kvpId + "\"";
        // A pvId of 0 requests no version, so the attribute is left out.
        if (pvId != 0) {
            // A space separates pvId from the closing quote of kvpId.
            xmlData += " pvId=\"" + pvId + "\"";
		}
		xmlData += "/>";

		startProcess("generic.DownloadProzess", xmlData, null, null, doProgress);
	}

	/**
	 * Requests the template sized to the display's full width and height in pixels.
	 */
	private void downloadTemplate(Display mDisplay, int kvpId, boolean doProgress) {
		String xmlData = "<downloadTemplate width=\"" + mDisplay.getWidth() + "\"" +
			" height=\"" + mDisplay.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"" +
			"/>";

		startProcess("generic.DownloadProzess", xmlData, null, null, doProgress);
	}

	private void startProcess(String processName, String message1, String message2, String message3, boolean doProgress) {
		Dialog waitDialog = doProgress?HtdDialog.showWaitDialog(context):null;
        // The value is discarded here; finishUpdate calls this again at the end to choose the
        // callback.
        ProcessDataHandler.takePendingMessage();
		FetchTask proc = new FetchTask(this, waitDialog, processName);
		proc.execute(new String[]{message1, message2, message3});
	}

	private void downloadLogo(Display mDisplay, int kvpId, boolean doProgress) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(displayMetrics);

        int logoWidth = 240;
        int logoHeight = 64;

        // The logo size follows screen density: high gives 180x48, medium 120x32, low 90x24, and
        // any other density keeps 240x64.
        switch(displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                logoHeight = 24;
                logoWidth = 90;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                logoHeight = 32;
                logoWidth = 120;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                logoHeight = 48;
                logoWidth = 180;
                break;
        }

		String xmlData = "<downloadLogo width=\"" + logoWidth + "\"" +
			" height=\"" + logoHeight + "\" color=\"32\" kvpId=\"" + kvpId + "\"" +
			"/>";

		startProcess("generic.DownloadProzess", xmlData, null, null, doProgress);
	}

	private void requestVersion(int kvpId, boolean doProgress) {
        String xmlData = "<getVersion kvpId=\"" + kvpId + "\"/>";
		startProcess("generic.TarifVersionProzess", xmlData, null, null, doProgress);
	}

	private void downloadTopseller(int kvpId, int pvId, boolean doProgress) {
        String xmlData = "<downloadTopseller kvpId=\"" + kvpId + "\"";
        if (pvId != 0) {
            xmlData += " pvId=\"" + pvId + "\"";
        }
        xmlData += "/>";

		startProcess("generic.DownloadProzess", xmlData, null, null, doProgress);
	}

	public void downloadStyleInfo(int kvpId, boolean doProgress) {
        // The same kvpId is sent as both kvpId and orgId.
        String xmlData = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId +  "\"/>";
		startProcess("generic.DownloadProzess", xmlData, null, null, doProgress);
	}

	/**
	 * check if tarifdata must be updated
	 *
	 */
	public void checkForUpdate(Display currentDisplay, int activeKvp, int activePv, boolean doProgress) {
        // An argument of -1 is replaced by the stored preference value.
        if (activeKvp == -1) {
            activeKvp = GlobalUtil.getPrefs(context).getInt("ACTIVE_KVP", -1);
        }
		display = currentDisplay;
        force = doProgress;
		// Stored in the shared static selection, which the later download steps read instead of
		// parameters.
		ActiveSelection.activeKvp = activeKvp;
		ActiveSelection.activePv = activePv;

        // If the preference is unset too, nothing is requested and the listener is notified at
        // once.
        if (ActiveSelection.activeKvp != -1) {
            requestVersion(ActiveSelection.activeKvp, force);
        } else {
            Log.i("UpdateManager", "dont update / kein Tarif aktiv");
            finishUpdate();
        }
    }

	/**
	 * Reagiert auf Prozessergebnisse des UpdateManagers
	 * 
	 * Wenn der Tarif aktualisiert werden muss, werden nacheinander folgende Prozesse gestartet:
	 * 1.) generic.TarifVersionProzess
	 * 2.) generic.DownloadProzess: downloadTarife, downloadTopseller
	 * 3.) generic.DownloadProzess: downloadStyleInfo (nur mit downloadStyling)
	 * 4.) generic.DownloadProzess: downloadTemplate
	 * 5.) generic.DownloadProzess: downloadLogo
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onDataAvailable(String processName) {
		if (processName.compareTo("generic.TarifVersionProzess") == 0) {
			//prüfen ob aktualisiert werden muss
			String newVersion = "";
			SharedPreferences prefs = GlobalUtil.getPrefs(context);
			newVersion = prefs.getString("ACTIVE_TM_VERSION", "");
			String currentVer = TariffStore.getInstance(this.context).getVersion();
			Log.i("UpdateManager", "currVer (Server):" + newVersion);
			Log.i("UpdateManager", "currVer (App):" + TariffStore.getInstance(this.context).getVersion());
			// Compares the version in the ACTIVE_TM_VERSION preference with the loaded tariff's
			// version; any difference, not only a higher one, starts the download.
			if (currentVer.compareTo(newVersion) != 0) { //neue Version vorhanden
				Log.i("UpdateManager", "download new...");
				boolean styleApp = false;
				try {
                    ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    // A missing key gives false, the Bundle default.
                    styleApp = bundle.getBoolean("downloadStyling");
                } catch (PackageManager.NameNotFoundException e) {
                    styleApp = false;
                }
                if (styleApp) {
                    // Two download results arrive first, from tariffs and topseller; the chain
                    // continues only after both. Then each DownloadProzess result decrements the
                    // counter. With 4, style info starts at 3, then template at 2, logo at 1, and
                    // the last step finishes. With 3, the chain starts with the template.
                    styleStep = 4;
                } else {
                    styleStep = 3;
                }
				pendingDownloads = 2;
				downloadTariffs(ActiveSelection.activeKvp, ActiveSelection.activePv, force);
				downloadTopseller(ActiveSelection.activeKvp, ActiveSelection.activePv, force);
				Vector<Integer> dummy = new Vector<Integer>();
				// Passes an empty id list to syncDocuments for the active kvp.
				TicketDatabase.getInstance(this.context).syncDocuments(ActiveSelection.activeKvp, dummy);
			} else { //Version unverändert - nichts weiter tun
				Log.i("UpdateManager", "dont update...");
				this.finishUpdate();
			}
		} else if (processName.compareTo("generic.DownloadProzess") == 0) {
            // Pre-decrement: with 2 pending, the first result returns here and the second brings
            // the count to 0 and falls through. Once it is 0, every later result skips this check.
            if (pendingDownloads > 0 && --pendingDownloads > 0) {
                return;
            }
            styleStep--;
            switch (styleStep) {
                case 3:
                    downloadStyleInfo(ActiveSelection.activeKvp, force);
                    break;
                case 2:
                    downloadTemplate(display, ActiveSelection.activeKvp, force);
                    break;
                case 1:
                    downloadLogo(display, ActiveSelection.activeKvp, force);
                    break;
			// Reached once styleStep is 0 after the logo; any further DownloadProzess result also
			// lands here as styleStep drops below zero.
			default:
				this.finishUpdate();
                    break;
            }
        } else if (processName.compareTo("generic.ListOrganisationProzess") == 0) {
			// Passes the organisations held by ProcessDataHandler to updateTarife, then reports
			// completion.
			TicketDatabase.getInstance(this.context).updateTarife(ProcessDataHandler.getOrganisations());
			this.finishUpdate();
		} else if (processName.equals("generic.RegisterNotificationIdProzess")) {
			//keine weitere Aktion
		} else {
			// Any other process, news and ticket-store sync included, only reports completion.
			this.finishUpdate();
		}
	}

	public void manageNews(boolean doProgress) {
        SharedPreferences prefs = this.context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
        String regNum = prefs.getString("REG_MOB", "");
        String uid = TicketDatabase.getInstance(context).getConfigValue("uid");
        // Without both a stored REG_MOB number and a uid, no request is sent and completion is
        // reported at once.
        if (regNum.length() > 0 && uid.length() > 0) {
            startProcess("web.ManageNewsProcess", regNum, "alias", null, doProgress);
        } else {
            finishUpdate();
        }
	}

    public void syncTicketStore(boolean doProgress) {
        SharedPreferences prefs = this.context.getSharedPreferences(GlobalUtil.prefsName, Context.MODE_PRIVATE);
        String regNum = prefs.getString("REG_MOB", "");
        String uid = TicketDatabase.getInstance(context).getConfigValue("uid");
        if (regNum.length() > 0 && uid.length() > 0) {
            startProcess("generic.SyncTicketStoreProzess", null, "syncStore", null, doProgress);
        } else {
            finishUpdate();
        }
    }

	public void listOrganisations(boolean doProgress) {
		// Tariffs not yet loaded are deleted before the list is requested; the result is handled
		// under ListOrganisationProzess.
		TicketDatabase.getInstance(this.context).deleteNotLoadedTarife();
		startProcess("generic.ListOrganisationProzess", null, "listOrganisations", null, doProgress);
	}

}
