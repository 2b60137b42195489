/*
 * Sells tickets through an external ticket library's activities, chaining them with
 * startActivityForResult and onActivityResult. purchaseTicket stores the ticket, its callback and
 * its network id in fields. onActivityResult reads those fields and advances a small state
 * machine: the update screen leads to the hidden network switch, and a successful switch is
 * remembered in an app preference so later purchases go straight to the purchase screen. Every
 * handled result ends in finishPurchase, which clears the pending state and reports to the stored
 * callback. Ticket loading uses the shared loader and marks only the tickets this backend can
 * sell.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.List;
import java.util.Map;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.SplashActivity;
import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * Bridge to the HandyTicket library: tickets of the traffic networks in available_kvp_ids.csv
 * are bought in the library's own screens. Before the first purchase (and after the user chose
 * another network) the library updates its data (SplashActivity) and switches to the network
 * (HTDHiddenActivity, function 50); then HTDActivity runs the purchase (function 1). The switch
 * and a purchase count only when the library returns its connector with result RESULT_OK.
 */
public class HandyTicketDELib extends MobileTicketing {

	/**
	 * App preference set to "true" after the first successful network switch. While it is absent,
	 * each purchase starts with the update screen.
	 */
	private static final String KEY_SYNCHRONIZED = "htdlib_synchronized";
	/**
	 * Request codes of the three library screens. onActivityResult claims only results carrying
	 * one of them.
	 */
	private static final int REQUEST_SPLASH = 0x4801;
	private static final int REQUEST_SYNCHRONIZE = 0x4802;
	private static final int REQUEST_PURCHASE = 0x4803;

	/**
	 * State of the single purchase in progress, shared between purchaseTicket and the result
	 * handling. A new purchase replaces it.
	 */
	private Ticket pendingTicket;
	private MobileTicketingCallback pendingCallback;
	private int pendingKvp;

	@Override
	public MobileTicketingUI getUI() {
		return new HandyTicketDELibUI(this);
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
	}

	/**
	 * The library asks for its login itself.
	 */
	@Override
	public boolean userIsAuthenticated() {
		return true;
	}

	/**
	 * The library keeps and shows the purchased tickets itself.
	 */
	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

	/**
	 * @return the kvp id of the ticket's traffic network, else of the network the user chose, -1 if
	 *         none
	 */
	private static int kvpOf(Ticket ticket, Context context) {
		// Example: a ticket whose network id is not in the map, with a stored selection "12",
		// gives 12. A selection that is not a number gives -1.
		Map<String, HTDTrafficNetworkSelectionDialog.TrafficNetwork> networks = HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworksByNet(context);
		if (ticket.getTrafficNetworkId() != null && networks.containsKey(ticket.getTrafficNetworkId()))
			return networks.get(ticket.getTrafficNetworkId()).kvp;
		String selected = ProfileManager.getInstance(context).getAppPreference(HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK);
		try {
			return selected == null ? -1 : Integer.parseInt(selected);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			public void onTicketLoadingStarted() {
			}

			public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
				for (Ticket ticket : tickets) {
					// Only tickets with a price and a known network become purchasable here. The
					// others are passed on unchanged.
					if (ticket.getFare() > 0 && kvpOf(ticket, context) >= 0) {
						ticket.setPurchasable(true);
						ticket.setSelectedTicketingBackend(getName());
					}
				}
				result.addResult(trip, tickets, true);
			}

			public void onTicketsLoadingFailed(Exception error) {
				result.reportError(new AvailableTicketsLoadingException(error));
			}
		});
		loader.loadTickets(context, trip);
	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		final Activity activity = TicketingBaseActivity.currentTicketingActivity;
		// Activity results arrive through the open ticketing screen, so without one the purchase
		// fails at once.
		if (activity == null) {
			mobileTicketingCallback.exceptionThrown(new PurchaseTicketException("No ticketing screen open"));
			return;
		}
		pendingTicket = ticket;
		pendingCallback = mobileTicketingCallback;
		// Stored before any screen starts, because startLibrary and the later result handling read
		// pendingKvp and the callback from these fields.
		pendingKvp = kvpOf(ticket, activity);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ProfileManager.getInstance(activity).getAppPreference(KEY_SYNCHRONIZED) == null) {
					Intent intent = new Intent(activity, SplashActivity.class);
					if (AppConfig.getInstance().HandyTicketDEBaseURL != null)
						intent.putExtra("url", AppConfig.getInstance().HandyTicketDEBaseURL);
					// The update screen gets the network id as a plain extra because it runs
					// before any connector is built.
					intent.putExtra("minSplashTime", 0);
					intent.putExtra("setInitialKvp", pendingKvp);
					activity.startActivityForResult(intent, REQUEST_SPLASH);
				} else {
					startLibrary(activity, HTDActivity.class, ExternalConnector.FUNKTION_TICKETKAUF, REQUEST_PURCHASE);
				}
			}
		});
	}

	private void startLibrary(Activity activity, Class<?> activityClass, int function, int requestCode) {
		ExternalConnector connector = new ExternalConnector();
		connector.setStartFunction(function);
		connector.setInitialKvp(pendingKvp);
		connector.setDoUpdate(false);
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
		if (AppConfig.getInstance().HandyTicketDEBaseURL != null)
			intent.putExtra("url", AppConfig.getInstance().HandyTicketDEBaseURL);
		activity.startActivityForResult(intent, requestCode);
	}

	private void finishPurchase(boolean purchased, String error) {
		// The fields are cleared before the callback runs, so a late or repeated result finds no
		// callback and reports nothing.
		MobileTicketingCallback callback = pendingCallback;
		Ticket ticket = pendingTicket;
		pendingCallback = null;
		pendingTicket = null;
		if (callback == null)
			return;
		if (purchased)
			callback.ticketPurchased(ticket);
		else
			callback.exceptionThrown(error == null ? null : new PurchaseTicketException(error));
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = TicketingBaseActivity.currentTicketingActivity;
		// Results of other requests are not handled here, and the method returns false for them.
		if (requestCode != REQUEST_SPLASH && requestCode != REQUEST_SYNCHRONIZE && requestCode != REQUEST_PURCHASE)
			return false;
		if (activity == null) {
			// Without a screen no further library activity can start, so the pending purchase ends
			// as failed.
			finishPurchase(false, "No ticketing screen open");
			return true;
		}
		ExternalConnector connector = data == null ? null : (ExternalConnector) data.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		if (requestCode == REQUEST_SPLASH) {
			// The update screen's result code is not checked; the network switch starts in any
			// case.
			startLibrary(activity, HTDHiddenActivity.class, ExternalConnector.FUNKTION_SYNCHRONISATION, REQUEST_SYNCHRONIZE);
		} else if (requestCode == REQUEST_SYNCHRONIZE) {
			if (resultCode == Activity.RESULT_OK && connector != null && connector.getResult() == ExternalConnector.RESULT_OK) {
				// Remembered only after a confirmed switch, so a failed switch is retried with the
				// next purchase.
				ProfileManager.getInstance(activity).setAppPreference(KEY_SYNCHRONIZED, "true");
				startLibrary(activity, HTDActivity.class, ExternalConnector.FUNKTION_TICKETKAUF, REQUEST_PURCHASE);
			} else {
				finishPurchase(false, activity.getString(R.string.handy_ticket_synchronization_failed));
			}
		} else if (resultCode == Activity.RESULT_OK && connector != null && connector.getResult() == ExternalConnector.RESULT_OK) {
			finishPurchase(true, null);
		} else if (connector != null && connector.getResult() == ExternalConnector.RESULT_ERROR) {
			finishPurchase(false, activity.getString(R.string.handy_ticket_purchase_failed));
		} else {
			// left without buying
			finishPurchase(false, null);
		}
		return true;
	}
}
