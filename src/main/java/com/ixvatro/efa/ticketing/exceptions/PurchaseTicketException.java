package com.ixvatro.efa.ticketing.exceptions;

/**
 * Purchasing a ticket failed; the ticket is not paid.
 */
public class PurchaseTicketException extends MobileTicketingException {

	/**
	 * HandyTicketDELib passes a text saying why nothing was paid.
	 */
	public PurchaseTicketException(String s) {
		super(s);
	}

	public PurchaseTicketException(Throwable throwable) {
		super(throwable);
	}
}
