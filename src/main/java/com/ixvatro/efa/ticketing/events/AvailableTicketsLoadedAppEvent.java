package com.ixvatro.efa.ticketing.events;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * Posted when the tickets available for the selected trip are loaded.
 */
public class AvailableTicketsLoadedAppEvent {

	/**
	 * Merged from all backends, one ticket per uid. A copy detached from the collecting result.
	 */
	private final List<Ticket> availableTickets;

	public AvailableTicketsLoadedAppEvent(List<Ticket> availableTickets) {
		this.availableTickets = availableTickets;
	}

	public List<Ticket> getAvailableTickets() {
		return availableTickets;
	}
}
