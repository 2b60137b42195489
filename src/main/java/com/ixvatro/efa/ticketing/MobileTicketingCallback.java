package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

/**
 * Receives the outcome of a backend's purchase of one ticket; a null exception means the user
 * cancelled.
 */
public interface MobileTicketingCallback {

	/**
	 * TicketingManager counts only the first answer per ticket, whichever of the two methods gives
	 * it.
	 */
	public void ticketPurchased(Ticket ticket);

	public void exceptionThrown(MobileTicketingException e);
}
