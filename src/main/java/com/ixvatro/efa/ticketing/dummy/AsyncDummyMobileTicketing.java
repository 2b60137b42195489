/*
 * Simulates a ticketing backend locally: each call starts a new thread, so every callback and
 * result arrives off the calling thread. Login only sets a flag in this object. A purchase needs
 * that flag and the storage from initStorageBackend; it then stamps purchase and validity times,
 * saves the ticket and reports it. The available tickets are the trip's own, and those with a fare
 * are marked purchasable under this backend's name.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.PurchaseTicketException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.Date;
import java.util.List;

/**
 * Local backend without a server: the trip's tickets with a fare are purchasable after a login,
 * and purchased tickets are kept in the ticketing database. Every call answers on a worker thread.
 */
public class AsyncDummyMobileTicketing extends MobileTicketing {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long VALIDITY = 24 * 60 * 60 * 1000L;

	private AsyncDummyStorage storage;
	private boolean loggedIn = false;

	/**
	 * Starts a new thread for each call, named after this backend.
	 */
	private static void runAsync(Runnable runnable) {
		new Thread(runnable, "AsyncDummyMobileTicketing").start();
	}

	@Override
	public MobileTicketingUI getUI() {
		// Returns a new UI object on every call, bound to this backend.
		return new AsyncDummyUI(this);
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		// Must run before purchases or loading purchased tickets, which both fail while storage is
		// null.
		storage = new AsyncDummyStorage(storageManager.getDatabase());
		storageManager.registerStorageBackend(storage);
	}

	public void login(final AuthenticatorCallback callback) {
		runAsync(new Runnable() {
			public void run() {
				// The flag is set before the callback, so userIsAuthenticated is already true when
				// onUserLoggedIn runs.
				loggedIn = true;
				callback.onUserLoggedIn();
			}
		});
	}

	@Override
	public boolean userIsAuthenticated() {
		return loggedIn;
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return true;
	}

	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		runAsync(new Runnable() {
			public void run() {
				AvailableTicketsLoader loader = new AvailableTicketsLoader();
				loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
					public void onTicketLoadingStarted() {
					}

					public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader) {
						for (Ticket ticket : tickets) {
							// Tickets without a fare stay as loaded, not purchasable and without a
							// backend. The backend name set here is what TicketingManager uses to
							// route the purchase back to this backend.
							if (ticket.getFare() > 0) {
								ticket.setPurchasable(true);
								ticket.setSelectedTicketingBackend(getName());
							}
						}
						// Sends one complete report, so this backend counts as done in the shared
						// result.
						result.addResult(trip, tickets, true);
					}

					public void onTicketsLoadingFailed(Exception error) {
						result.reportError(new AvailableTicketsLoadingException(error));
					}
				});
				loader.loadTickets(context, trip);
			}
		});
	}

	@Override
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback mobileTicketingCallback) {
		runAsync(new Runnable() {
			public void run() {
				// Checked on the worker thread; the failure goes through the callback instead of
				// being thrown.
				if (!loggedIn || storage == null) {
					mobileTicketingCallback.exceptionThrown(new PurchaseTicketException("Not logged in"));
					return;
				}
				try {
					// bought now, valid from the chosen date (else now) for VALIDITY
					ticket.setPurchasedAt(new Date());
					if (ticket.getValidFrom() == null)
						ticket.setValidFrom(ticket.getPurchasedAt());
					// A ticket valid from 08:00 one day is valid until 08:00 the next day.
					ticket.setValidTo(new Date(ticket.getValidFrom().getTime() + VALIDITY));
					// The ticket is saved before it is reported, so a storage failure is reported
					// as a purchase failure and the ticket is never reported as bought.
					storage.savePurchasedTicket(ticket);
					mobileTicketingCallback.ticketPurchased(ticket);
				} catch (TicketingStorageException e) {
					mobileTicketingCallback.exceptionThrown(new PurchaseTicketException(e));
				}
			}
		});
	}

	@Override
	public List<Ticket> loadPurchasedTickets() throws MobileTicketingException {
		if (storage == null)
			throw new TicketingStorageException("Storage not initialised");
		List<Ticket> tickets = storage.loadPurchasedTickets();
		// Stored tickets are tagged with this backend's name so the manager can find their UI.
		for (Ticket ticket : tickets)
			ticket.setSelectedTicketingBackend(getName());
		return tickets;
	}
}
