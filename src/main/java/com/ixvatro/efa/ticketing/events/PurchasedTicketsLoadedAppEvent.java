/*
 * Carries the purchased tickets of every managing backend, collected and posted by
 * TicketingManager.loadPurchasedTickets on a worker thread.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Posted when the purchased tickets are loaded.
 */
public class PurchasedTicketsLoadedAppEvent {

	private final List<Ticket> purchasedTickets;

	public PurchasedTicketsLoadedAppEvent(List<Ticket> purchasedTickets) {
		this.purchasedTickets = purchasedTickets;
	}

	public List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}
}
