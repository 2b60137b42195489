/*
 * Maps numeric function ids to the fragment to show, and carries out requests that arrive in an
 * ExternalConnector. Both public fragment factories go through createFragmentFor, which takes the
 * id from the connector when one is given and sets HTDActivity.showUi. Some ids start FetchTasks
 * whose results reach the new fragment as its DataListener. processConnector handles the requests
 * that need no screen and writes a result code into the connector, with 1 used for success and 2
 * for failure. The context, tariff store, ParityBlock connection state and portal URL are shared
 * static state, and the context must be set through setContext or processConnector before the
 * methods that use it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

public class TicketNavigator {

	public static final int btnTicketsId = R.id.btn_GekaufteTickets;
	public static final int btnRegionsId = R.id.btn_Regionen;
	public static final int btnInfoId = R.id.btn_Auskunft;
	public static final int btnNotifyId = R.id.btn_Mitteilungen;
	public static final int btnBuyId = R.id.btn_TicketKauf;
	public static final int btnFavoritesId = R.id.btn_Favoriten;

	private static final String TAG = TicketNavigator.class.getName();

	/**
	 * Read by getPreference, getVersionName and the database and fetch calls below, all of which
	 * dereference it.
	 */
	private static Context context = null;
	private static TariffStore ticketStore = null;
	private static ParityBlock connectionState = null;
	private static Drawable icon = null;
	private static String portalUrl = "http://203.0.113.47/portals/dataportal";

	/**
	 * @return the context
	 */
	public static Context getContext() {
		return context;
	}

	public static Fragment createFragment(int func) {
		// Funktions-ID mittels "dominanter" ExternalConnectorFunctions
		// (UI-gesteuert)
		return createFragmentFor(func, null);
	}

	/**
	 * When conn is non-null, its start function replaces func, so the 0 passed by
	 * createFragmentFromConnector is never used.
	 */
	private static Fragment createFragmentFor(int func, ExternalConnector conn) {
		BaseFragment argFragment = null;

		// showUi starts as true here; only ids 11, 31, 60 and 99 turn it off and return null, and
		// those are the ids processConnector handles.
		HTDActivity.showUi = true;
		if (conn != null) {
			// Funktions-ID mittels passivem ExternalConnector (extern
			// gesteuert)
			func = conn.getStartFunction();
		}

		switch (func) {
		case 1:
		case 40:
			// Without a connector, this case opens the region tariff screen. With a known request
			// id, or with an inline request, it creates an info fragment that receives the
			// matching fetch result. With neither, it falls back to the region tariff screen.
			if (conn == null) {
				argFragment = new RegionTariffFragment();
				break;
			}
			if (!TextUtils.isEmpty(conn.getAuskunftRequestID())) {
				// Auskunft ueber eine bereits bekannte Anfrage-ID
				ProcessDataHandler.takePendingMessage();
				ProcessDataHandler.setContext(context);
				argFragment = new ExternalAuskunftFragment(conn);
				FetchTask task = new FetchTask((DataListener) argFragment, null,
						"generic.AuskunftProzess");
				String request = "";
				// The request is an rqp element with value ext followed by a ref element holding
				// the request id; "inf" is passed as the task's second parameter.
				request += GlobalUtil.buildXmlElement("rqp", "ext", null, null);
				task.execute(request
						+ GlobalUtil.buildXmlElement("ref",
								conn.getAuskunftRequestID(), null, null),
						"inf", null);
				break;
			}
			if (TextUtils.isEmpty(conn.getAuskunftRequest())) {
				argFragment = new RegionTariffFragment();
				break;
			}
			ProcessDataHandler.setContext(context);
			argFragment = new ExternalAuskunftFragment(conn);
			try {
				ProcessDataHandler.takePendingMessage();
				new FetchTask((DataListener) argFragment, null,
						"ext.AuskunftsAnfrageProzess").execute(
						"<requestVbaResponse />" + conn.getAuskunftRequest(),
						null, null);
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: ", e);
			}
			break;

		case 2:
			argFragment = new RegionListFragment();
			break;

		case 3:
			argFragment = new NewsFragment();
			break;

		case 4:
			argFragment = new TicketsFragment();
			break;

		case 5:
			argFragment = new SettingsFragment();
			break;

		case 6:
			argFragment = new FavoritesFragment();
			break;

		case 7:
			argFragment = new OverviewFragment();
			break;

		case 11:
		case 31:
		case 60:
		case 99:
			HTDActivity.showUi = false;
			argFragment = null;
			break;

		case 20:
			AuskunftManager.reset();
			argFragment = new AuskunftFragment();
			break;

		case 21:
			AuskunftManager.reset();
			argFragment = AuskunftManager.getProvider(10);
			break;

		case 23:
			AuskunftManager.reset();
			argFragment = AuskunftManager.getProvider(20);
			break;

		case 25:
			argFragment = new StatusFragment();
			break;

		case 30:
			// This case reads the favorite id from the connector. When loadTicket returns 0, the
			// next params and the current ticket are passed to Navigator. Otherwise a notice is
			// shown, the favorite is deleted and the region tariff screen opens. An unknown id
			// leaves the result null.
			int id = conn.getFavorit();
			FormTemplate formTemplate = TicketDatabase.getInstance(context)
					.getFavorit(id);
			if (formTemplate != null) {
				if (getConnectionState().loadTicket(
						formTemplate.getXmlData()) == 0) {
					Bundle bundle = new Bundle();
					int[] nextParams = getConnectionState().getNextParams();
					String curTicket = getConnectionState()
							.getCurrentTicket();
					bundle.putIntArray("nextParams", nextParams);
					bundle.putString("currTicket", curTicket);
					argFragment = Navigator.create(bundle, null);

				} else {
					HtdDialog.showIconTitleDialog(
							context,
							R.string.title_Hinweis,
							R.string.err_favorit_alte_tarifversion,
							R.string.polish_command_ok, null, true);
					TicketDatabase.getInstance(context).deleteFavorit(
							formTemplate);
					argFragment = new RegionTariffFragment();
				}
			}
			break;
		case 71:
			if (conn != null && conn.getTopseller() != 0) {
				int kvpId = conn.getInitialKvp();
				KvpInfo kvpInfo = TicketDatabase.getInstance(context)
						.getTopseller(kvpId);
				TariffStore ticketStore = getTicketStore(context);
				if (kvpInfo != null
						&& StringUtils.isNotEmpty(kvpInfo.getXmlData())) {
					ticketStore.initTopsellers(kvpInfo.getXmlData());
					Product foundProd = null;
					for (Product prod : ticketStore.getTopsellerEntries()) {
						// Topseller numbers in the connector count from 1 and product numbers
						// count from 0, so a connector value of 3 matches the product numbered 2.
						if (prod.getNumber() == conn.getTopseller() - 1) {
							foundProd = prod;
							break;
						}
					}
					if (foundProd != null) {
						int[] inputParams = foundProd.getParams();
						ParityBlock newBlock = new ParityBlock();
						// A new ParityBlock replaces the shared state, then the product's params
						// and its values at indexes 0 to 5 are copied into it.
						setConnectionState(newBlock);
						newBlock = getConnectionState();
						newBlock.setParams(inputParams);

						for (int i = 0; i <= 5; i++) {
							newBlock.setValue(i, foundProd.getValues()[i]);
						}
						int[] nextParams = new int[inputParams.length - 1];
						// When the block has the flag for the first param, that param is dropped,
						// so params {7, 8, 9} become {8, 9}; otherwise the whole list goes to
						// Navigator.
						if (newBlock.hasFlag(inputParams[0])) {
							for (int i = 0; i < inputParams.length - 1; i++) {
								nextParams[i] = inputParams[i + 1];
							}
						} else {
							nextParams = inputParams;
						}
						Bundle bundle2 = new Bundle();
						bundle2.putIntArray("nextParams", nextParams);
						bundle2.putString("currTicket",
								getConnectionState().getCurrentTicket());
						argFragment = Navigator.create(bundle2, null);
					}
				}

			}
			break;
		default:
			// Any unknown id shows the error screen.
			argFragment = new ErrorFragment();
			break;
		}

		return argFragment;
	}

	public static Fragment createFragmentFromConnector(ExternalConnector conn) {
		return createFragmentFor(0, conn);
	}

	/**
	 * Verarbeitet den eingehenden Request-Connector und fügt
	 * Antwort-Informationen hinzu
	 * 
	 * @return den mit Result-Daten angereicherten Transfer-Container
	 */
	public static ExternalConnector processConnector(Context ctx,
			ExternalConnector conn) {
		Context context = ctx;
		// The given context also replaces the shared static one, so later getContext calls return
		// it.
		TicketNavigator.context = context;
		byte[] decodedData = null;
		switch (conn.getStartFunction()) {
		// Resets the app: it keeps the active KVP and the tariff structure version, clears all
		// preferences, deletes the app files and the database, then writes those two values back.
		case 80: {
			try {
				// Einstellungen merken
				SharedPreferences prefs = context.getSharedPreferences(
						GlobalUtil.prefsName, Activity.MODE_PRIVATE);
				int kvp = prefs.getInt("ACTIVE_KVP", -1);
				String tarifversion = prefs.getString(
						"TARIF_STRUKTUR_VERSION", "");
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();

				// Nutzerdaten löschen
				TicketNavigator.clearAppData(context);
				TicketDatabase.getInstance(context).resetDatabase();
				editor = prefs.edit();
				editor.putString("TARIF_STRUKTUR_VERSION", tarifversion);
				editor.putInt("ACTIVE_KVP", kvp);
				editor.commit();
				conn.setResult(1);
			} catch (Exception e) {
				conn.setResult(2);
			}
			break;
		}
		case 60:
			try {
				// get() blocks until the favorites task finishes; then its favorites and result
				// are copied onto the incoming connector.
				ExternalConnector conn2 = (ExternalConnector) new FavoritesTask(
						context, conn).execute(new Void[0]).get();
				conn.setFavoriten(conn2.getFavoriten());
				conn.setResult(conn2.getResult());
				Log.i(TAG, "response: " + conn.getResult());
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: ", e);
			}
			break;
		case 99:
			// Übertrage Nutzer- und Freischaltdaten an HTD

			try {
				// Both msisdn and PIN are required. The msisdn is stored as uid before the unlock
				// request, and get() waits for that request before result 1 is set.
				if (!TextUtils.isEmpty(conn.getMsisdn())
						&& !TextUtils.isEmpty(conn.getPin())) {
					TicketDatabase.getInstance(context).setConfigItem("uid",
							conn.getMsisdn());
					FetchTask fa = new FetchTask(null, null,
							"generic.FreischaltenProzess");
					fa.execute(null, "nutzerFreischalten", conn.getPin());
					fa.get();
					conn.setResult(1);
				} else {
					Log.e(TAG, "Msisdn or Pin may not be NULL");
					conn.setResult(2);
				}
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error: ", e);
				conn.setResult(2);
			}
			break;
		case 11:
			String xmlString = conn.getTicketkaufResponse();
			// The result starts at 2 and becomes 1 only after the whole purchase response has been
			// parsed and stored.
			conn.setResult(2);
			if (StringUtils.isNotEmpty(xmlString)) {
				try {
					// Base64-kodierte Kaufantwort dekodieren
					decodedData = Base64Util.convert(xmlString
							.getBytes("UTF-8"), 0, xmlString
							.getBytes("UTF-8").length);
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
				if (decodedData[0] == '<') {
					try {
						xmlString = new String(decodedData);
						Node permitNode = LogFormatter.parse(xmlString);
						TicketOrder order = new TicketOrder(permitNode);
						// Each permit is stored as a permit record and, through storeTicket, as a
						// section. When isConfirmTicket is set, a confirmation fetch starts for
						// each permit without waiting for it.
						for (Permit permit : order.getPermits()) {
							TicketDatabase tdb = TicketDatabase
									.getInstance(context);
							tdb.storeBerechtigung(permit);
							TicketNavigator.storeTicket(
									TicketNavigator.getContext(), permit);
							if (conn.isConfirmTicket())
								new FetchTask(null, null,
										"generic.TicketBestaetigungProzess")
										.execute(permit.getTicketId(),
												"confirmTicket", null);
						}
						NotificationHelper notificationHelper = NotificationHelper
								.getInstance(context.getApplicationContext());
						notificationHelper
								.updateNotification(TicketNavigator
										.getContext()
										.getString(R.string.notify_new_ticket));
						conn.setResult(1);
					} catch (Exception e1) {
						System.out.println(e1);
					}
				}
			}

			break;
		case 31:
			int ticketId = conn.getFavorit();
			TicketDatabase tdb = TicketDatabase.getInstance(context);
			// Sets 1 when the favorite could be deleted by id, and 2 otherwise.
			if(tdb.deleteFavoritById(ticketId))
				conn.setResult(1);
			else
				conn.setResult(2);
			break;
		default:
			// Any other function gets result 2.
			conn.setResult(2);
		}
		return conn;
	}

	/**
	 * Created on the first call; later calls return that same store whatever context they pass.
	 */
	public static TariffStore getTicketStore(Context context) {
		if (ticketStore == null) {
			ticketStore = TariffStore.getInstance(context);
		}
		return ticketStore;
	}

	/**
	 * Reads the shared preferences through the static context and returns an empty string for a
	 * missing key.
	 */
	public static String getPreference(String key) {
		SharedPreferences prefs = TicketNavigator.getContext()
				.getSharedPreferences(GlobalUtil.prefsName,
						Activity.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	public static void setContext(Activity ctx) {
		context = ctx;
	}

	public static void storeTicket(Context context, Permit pespPermit) {
		// Only permits whose second section value is not 1 are stored. The section takes its name,
		// description and data from the form template of the shared connection state.
		if (pespPermit.getSections()[1] != 1) {
			FormTemplate formTemplate = TicketNavigator.getConnectionState()
					.getFormTemplate();

			Section abschnitt = new Section(pespPermit.getKvpId(),
					formTemplate.getDisplayName(),
					formTemplate.getDescription(), formTemplate.getXmlData(),
					pespPermit.getSections()[0], pespPermit.getSections()[1]);
			int result;
			result = TicketDatabase.getInstance(context).updateAbschnitt(
					abschnitt);
			Log.d(TAG, "Abschnitt in Datenbank-Ergebnis: " + result);

			// For ticket codes, the section is written again once for each known KVP id, each time
			// with the id prefix of the data replaced.
			if (TariffStore.isTicketCode(pespPermit.getKvpId())) {
				for (Integer kvpIdValue : TariffStore.getKvpIds()) {
					int kvpId = kvpIdValue;
					formTemplate.setKvpId(kvpId);
					// Laengenpraefixierte KVP-ID am Anfang der Daten ersetzen
					String xmlData = formTemplate.getXmlData();
					// The data starts with a two-digit length followed by the id: "05" followed by
					// a five-character id cuts at index 7, and GlobalUtil.lengthPrefixed builds
					// the new prefix.
					xmlData = xmlData
							.substring(Integer.valueOf(xmlData.substring(0, 2)) + 2);
					String prefix = GlobalUtil.lengthPrefixed(String.valueOf(kvpId));
					formTemplate.setXmlData(prefix + xmlData);
					abschnitt.setKvpId(kvpId);
					abschnitt.setXml(formTemplate.getXmlData());
					TicketDatabase.getInstance(context).updateAbschnitt(
							abschnitt);
				}
				Log.e(TAG, "### VRR - Mehrfahrtenkarten ###");
			}
		}
	}

	public static void handleTargetUrl(Bundle args) {
		if (args != null) {
			String newTargetUrl = args.getString("targetUrl");
			if (StringUtils.isNotEmpty(newTargetUrl)) {
				// The portal path is appended to the given target URL.
				setPortalUrl(newTargetUrl.concat("/portals/dataportal"));

			}
		}
	}

	public static void setConnectionState(ParityBlock new1) {
		connectionState = new1;
	}

	public static void setTicketStore(TariffStore ticketStore2) {
		ticketStore = ticketStore2;
	}

	/**
	 * Deletes depth-first, children before their directory, and returns false at the first failure
	 * without trying the rest.
	 */
	static public boolean deleteRecursive(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Created on demand, so callers always get a non-null block.
	 */
	public static ParityBlock getConnectionState() {
		if (connectionState == null) {
			connectionState = new ParityBlock();
		}
		return connectionState;
	}

	/**
	 * Deletes every entry of the cache directory's parent except lib.
	 */
	public static void clearAppData(Context context) {
		File cacheDirectory = context.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				if (!fileName.equals("lib")) {
					deleteRecursive(new File(applicationDirectory, fileName));
					Log.i("TAG", "*** File /data/data/APP_PACKAGE/" + fileName
							+ " DELETED ***");
				}
			}
		}
	}

	public static void setPortalUrl(String portalUrl) {
		TicketNavigator.portalUrl = portalUrl;
	}

	/**
	 * Returns "undefined" when the package lookup fails.
	 */
	public static String getVersionName() {
		String versionName = "undefined";
		try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(
					context.getApplicationInfo().packageName, 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public static Drawable getIcon() {
		return icon;
	}

	public static String getPortalUrl() {
		return portalUrl;
	}
}
