package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the tickets of a trip (the fares of the trip response) as copies a backend may mark
 * purchasable.
 */
public class AvailableTicketsLoader {

	/**
	 * Section of the tickets without an own traffic network.
	 */
	public static final String GENERIC_TICKET_SECTION_KEY = "AvailableTicketsLoader.Generic";

	public interface AvailableTicketsLoaderCallback {
		public void onTicketLoadingStarted();

		public void onTicketsLoaded(List<Ticket> tickets, String trafficNetworkId, AvailableTicketsLoader loader);

		public void onTicketsLoadingFailed(Exception error);
	}

	private AvailableTicketsLoaderCallback callback;

	public void setCallback(AvailableTicketsLoaderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Reports the trip's tickets to the callback on the calling thread.
	 */
	public void loadTickets(Context context, Trip trip) {
		// Without a callback nothing happens, not even a start notice.
		if (callback == null)
			return;
		callback.onTicketLoadingStarted();
		// The failure comes after onTicketLoadingStarted, so the callback always sees a start
		// first.
		if (trip == null || trip.getTickets() == null) {
			callback.onTicketsLoadingFailed(new IllegalArgumentException("No trip selected"));
			return;
		}
		List<Ticket> tickets = new ArrayList<Ticket>();
		String trafficNetworkId = null;
		for (Ticket t : trip.getTickets()) {
			Ticket ticket = new Ticket(t);
			// the uid identifies the ticket again after a reload (one-click purchase)
			if (ticket.getUid() == null)
				ticket.setUid(ticket.getKey());
			// The network of the first ticket that has one, or null if none has.
			if (trafficNetworkId == null)
				trafficNetworkId = ticket.getTrafficNetworkId();
			tickets.add(ticket);
		}
		callback.onTicketsLoaded(tickets, trafficNetworkId, this);
	}
}
