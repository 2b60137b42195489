/*
 * Carries one purchase progress state, plus the purchased tickets reloaded after a purchase for
 * the updated state.
 */
package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Progress of a purchase: STATE_STARTED, STATE_FINISHED, or STATE_PURCHASED_TICKETS_UPDATED with
 * the purchased tickets loaded again.
 */
public class TicketPurchaseProgressUpdateAppEvent {

	/**
	 * TicketingManager posts started once, finished after the last ticket's answer, and then
	 * updated if a reload was needed.
	 */
	public static final int STATE_STARTED = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_PURCHASED_TICKETS_UPDATED = 2;

	private final int state;
	/**
	 * TicketingManager passes null with STATE_STARTED and STATE_FINISHED.
	 */
	private final List<Ticket> purchasedTickets;

	public TicketPurchaseProgressUpdateAppEvent(int state, List<Ticket> purchasedTickets) {
		this.state = state;
		this.purchasedTickets = purchasedTickets;
	}

	public int getState() {
		return state;
	}

	public List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}
}
