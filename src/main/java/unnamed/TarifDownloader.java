package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;

import de.norlalin.htd.android.lib.R;

/**
 * Lädt die Tarifdaten eines Tarifs vom Server.
 * Verwendete Prozesse im Backend-Server: generic.DownloadProzess
 * Das Laden erfolgt als Hintergrundprozess.
 */
public class TarifDownloader implements DataListener {

   private Activity context;
   private Context activity;
   private ActivityTask listener = null;
   private boolean showProgress = false;
   /**
    * Static, so it is shared by all instances. Starting a new download resets the count for every
    * instance.
    */
   private static int downloadCount = 0;
   
   public TarifDownloader(Activity context, Context activity, ActivityTask listener) {
      this.context = context;
      this.activity = activity;
      this.listener = listener;
   }
   
	/**
	 * Starts four downloads in a row without waiting. The template download has no listener, so
	 * only three results are counted: tariffs, logo and topseller.
	 */
	private void downloadTarife(int kvpId, String versionReq) {
		TarifDownloader.downloadCount = 0;

      String xmlData = "<downloadTarife kvpId=\"" + kvpId + "\"";
      if (versionReq.length() > 0) {
         // A space separates pvId from the preceding attribute.
         xmlData += " pvId=\"" + versionReq + "\"";
      }

      xmlData += "/>";
		startDownload(this, "generic.DownloadProzess", xmlData, null, null);

      DisplayMetrics metrics = new DisplayMetrics();
      this.context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      int logoHeight = 64;
      int logoWidth = 240;

      switch(metrics.densityDpi) {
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

      xmlData = "<downloadLogo width=\"" + logoWidth + "\" height=\"" + logoHeight + "\" color=\"32\" kvpId=\"" + kvpId + "\"" + "/>";

      ActiveSelection.activeKvp = kvpId;
      startDownload(this, "generic.DownloadProzess", xmlData, null, null);
      // The template uses the logo dimensions, not the screen size.
      xmlData = "<downloadTemplate width=\"" + logoWidth + "\"" +
              " height=\"" + logoHeight + "\" color=\"32\" kvpId=\"" + kvpId + "\"" +
              "/>";

      startDownload(null, "generic.DownloadProzess", xmlData, null, null);
      xmlData = "<downloadTopseller kvpId=\"" + kvpId + "\"" +
              "/>";
      startDownload(this, "generic.DownloadProzess", xmlData, null, null);
   }
   
   /**
    * Lädt den Tarif
    *
    * @param kvpId Nummer des Tarifs in der Datenbank
    */
   public void selectTarif(int kvpId) {
      TicketDatabase sm = TicketDatabase.getInstance(activity);
      KvpInfo kvpInfo = sm.getTarif(kvpId);
      
      // Downloads when nothing is stored. Otherwise it loads the tariff and topsellers from the
      // database and continues at once.
      if (kvpInfo == null || kvpInfo.getXmlData().length() <= 0) {
         downloadTarife(kvpId, "");
      } else {
         TicketNavigator.setTicketStore(TariffStore.getInstance(activity));
         TicketNavigator.getTicketStore(activity).initFromString(kvpInfo.getXmlData());
         GlobalUtil.setActiveKvp(context, kvpInfo.getKvpId());
         KvpInfo topsellerInfo = sm.getTopseller(kvpId);
         if (topsellerInfo != null && StringUtils.isNotEmpty(topsellerInfo.getXmlData())) {
            TicketNavigator.getTicketStore(activity).initTopsellers(topsellerInfo.getXmlData());
         } else {
            TicketNavigator.getTicketStore(activity).clearTopsellers();
         }
         //Tarifdaten sind wieder vollstaendig wenn ich rauskomme...
         if (listener != null) {
            listener.continueTask();
         }
      }
   }
   
   /**
    * Lädt einen Tarif, egal ob Vorhanden
    *
    * @param kvpId      Nummer des Tarifs in der Datenbank
    * @param versionReq Produktversion (pvId), leer für keine
    */
   public void selectTarifWithVersion(int kvpId, String versionReq) {
      downloadTarife(kvpId, versionReq);
   }
   
   /**
    * Startet einen Serverprozess im Hintergrund, optional mit Fortschrittsdialog
    *
    */
   protected void startDownload(DataListener dataListener, String processId, String message1, String message2, String message3) {
      Dialog waitDialog = null;
      
      if (showProgress) {
         String waitMsg = context.getString(R.string.msg_Working);
         waitDialog = HtdDialog.showProgressDialog(context, context.getString(R.string.msg_BitteWarten), waitMsg);
      }
      
      FetchTask proc = new FetchTask(dataListener, waitDialog, processId);
      proc.execute(new String[] { message1, message2, message3 });
   }

	/**
	 * Reagiert auf Serverergebnisse von downloadTarife, downloadLogo
	 * und downloadTopseller
	 * 
	 * Nach dem Updateprozess wird ein ActivityTask bescheid gegeben, 
	 * mit dem vorherigen Prozess weiterzumachen
	 */
	@Override
	public void onDataAvailable(String processName) {
      if (processName.compareTo("generic.DownloadProzess") == 0) {
         downloadCount++;
         // The listener continues on the third counted result and again on any later ones.
         if (downloadCount >= 3) {
            if (listener != null) {
               listener.continueTask();
            }
         }
      }
   }
   
   public void setShowProgress(boolean showProgress) {
      this.showProgress = showProgress;
   }
}
