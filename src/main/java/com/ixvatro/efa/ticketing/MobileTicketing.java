package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticketing backend: finds the purchasable tickets of a trip and buys them.
 */
public abstract class MobileTicketing {

	/**
	 * @return the backend's name, the one stored in a ticket as its selected backend
	 */
	public String getName() {
		// The simple class name by default, so renaming a subclass changes the name stored in
		// tickets unless this is overridden.
		return getClass().getSimpleName();
	}

	/**
	 * @return the views of this backend, null if it has none
	 */
	public MobileTicketingUI getUI() {
		return null;
	}

	public abstract void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException;

	public abstract boolean userIsAuthenticated();

	public abstract boolean supportsPurchasedTicketsManagement();

	/**
	 * Loads the trip's tickets and reports them (or the failure) to result, on any thread.
	 */
	public abstract void loadAvailableTickets(Trip trip, Context context, TicketingManager.AvailableTicketsSharedResult result);

	/**
	 * Buys the ticket and reports to the callback, on any thread; only a confirmed purchase is
	 * reported as purchased.
	 */
	public abstract void purchaseTicket(Ticket ticket, MobileTicketingCallback mobileTicketingCallback);

	/**
	 * @return the purchased tickets kept by this backend; called off the UI thread
	 */
	public List<Ticket> loadPurchasedTickets() throws MobileTicketingException {
		// By default an empty new list, for backends that keep no purchased tickets.
		return new ArrayList<Ticket>();
	}

	/**
	 * Result of an activity this backend started from the ticketing activity.
	 *
	 * @return true if the result was this backend's
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// False by default: the result is left for others to handle.
		return false;
	}
}
